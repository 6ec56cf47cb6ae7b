/*
 * Jackson-bound holder for two values, a hasInAppSubscription flag and a list of link strings.
 * When the JSON omits them they stay false and an empty list, and unknown properties are ignored.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserDeleted {

    @JsonProperty("hasInAppSubscription")
    private boolean hasInAppSubscription = false;

    /**
     * setLinks can replace this with null, and getLinks returns whatever is stored.
     */
    @JsonProperty("links")
    private ArrayList<String> links = new ArrayList<>();

    public boolean isHasInAppSubscription() {
        return hasInAppSubscription;
    }

    public void setHasInAppSubscription(boolean hasInAppSubscription) {
        this.hasInAppSubscription = hasInAppSubscription;
    }

    public ArrayList<String> getLinks() {
        return links;
    }

    public void setLinks(ArrayList<String> links) {
        this.links = links;
    }

}

/*
 * Extends ProductItem with advertising fields read from JSON: a badge map, a type string and
 * secure_data. It overrides isAds to report true and getBadge to return its own badge map, so code
 * handling ProductItem lists can tell these entries apart.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Advertisements extends ProductItem {

    @JsonProperty("badge")
    private HashMap<String, String> badge;

    @JsonProperty("type")
    private String type;

    /**
     * Stays an empty string rather than null when the JSON has no secure_data key.
     */
    @JsonProperty("secure_data")
    private String secure_data = "";

    private boolean isAds = true;

    public Advertisements() {
    }

    @Override
    public boolean isAds() {
        return isAds;
    }

    @Override
    public HashMap<String, String> getBadge() {
        return badge;
    }

    public String getSecure_data() {
        return secure_data;
    }
}

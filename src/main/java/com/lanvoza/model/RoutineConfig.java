/*
 * Jackson-mapped publishing configuration that holds the allowed media platforms and the
 * publication rules. It has getters only, so both values come solely from deserialization, and
 * either one is null when the JSON omits it.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RoutineConfig implements Serializable {
    @JsonProperty("allowed_media_platforms")
    private ArrayList<MediaPlatform> allowed_media_platforms;
    @JsonProperty("publication_rules")
    private Rules publication_rules;

    public ArrayList<MediaPlatform> getAllowed_media_platforms() {
        return allowed_media_platforms;
    }

    public Rules getPublication_rules() {
        return publication_rules;
    }
}

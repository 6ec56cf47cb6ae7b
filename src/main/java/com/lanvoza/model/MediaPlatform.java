/*
 * Read-only platform description that Jackson fills from JSON, dropping unknown keys and leaving
 * out null fields on write.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Social platform allowed for links. A link is accepted only when its host is one of domains.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MediaPlatform implements Serializable {

    @JsonProperty("key")
    private String key;

    @JsonProperty("name")
    private String name;

    @JsonProperty("icon")
    private String icon;

    /**
     * Starts empty so getDomains gives a list when the key is absent; an explicit JSON null
     * replaces it, and callers get the live list, not a copy.
     */
    @JsonProperty("domains")
    private ArrayList<String> domains = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public ArrayList<String> getDomains() {
        return domains;
    }
}

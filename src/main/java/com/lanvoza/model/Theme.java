/*
 * Theme description read from JSON, with an id, a name, a short description and several boolean
 * flags. The flags default to false when their keys are absent, since primitives cannot hold null.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Theme {
    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("is_beta")
    private boolean beta;

    @JsonProperty("description_short")
    private String descriptionShort;

    @JsonProperty("is_selector")
    private boolean selector = false;

    @JsonProperty("is_default")
    private boolean defaultTheme = false;

    /**
     * Set from "is_search_available"; it stays false unless the JSON sets it.
     */
    @JsonProperty("is_search_available")
    private boolean search_available = false;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isBeta() {
        return beta;
    }

    public boolean isSelector() {
        return selector;
    }

    public boolean isDefault() {
        return defaultTheme;
    }

    public String getDescriptionShort() {
        return descriptionShort;
    }

    public boolean isSearch_available() {
        return search_available;
    }

    /**
     * String conversion shows the theme name, and it returns null when no name was read.
     */
    @Override
    public String toString(){
        return name;
    }
}

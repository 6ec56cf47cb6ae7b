/*
 * Wraps a single url string read from JSON, with no way to change it after parsing.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackgroundUrl {

    @JsonProperty("url")
    String url;

    public BackgroundUrl() {
    }

    public String getUrl() {
        return url;
    }
}

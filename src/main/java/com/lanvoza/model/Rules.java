/*
 * Read-only holder for a text, its title and a version, all filled by Jackson straight into the
 * fields because no setters exist; unknown keys are ignored.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Rules {

    @JsonProperty("text")
    String text;

    @JsonProperty("title")
    String title;

    @JsonProperty("version")
    String version;

    public String getVersion() {
        return version;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}

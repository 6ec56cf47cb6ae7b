package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Texts of a banner for one language. The one-argument constructor builds a local banner that has
 * only a text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BandeauLanguage {

    @JsonProperty("text")
    private String text;

    @JsonProperty("button_text")
    private String button_text;

    @JsonProperty("url")
    private String url;

    public BandeauLanguage() {
    }

    public BandeauLanguage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getButton_text() {
        return button_text;
    }

    public String getUrl() {
        return url;
    }
}

/*
 * Holds a bandeau's id, type, linked sondage id, logo, target languages and countries, and colors
 * for background, text and button, all read from JSON. A second constructor builds one locally
 * from an id, a Drawable icon and two colors, leaving the other fields null. Fields are
 * package-private, so Bandeau reads languages and countries directly when it builds its locale
 * condition.
 */
package com.lanvoza.model;

import android.graphics.drawable.Drawable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BandeauInfo {

    @JsonProperty("id")
    String id;

    @JsonProperty("type")
    String type;

    @JsonProperty("sondage_id")
    String sondageId;

    @JsonProperty("logo")
    String logo;

    @JsonProperty("languages")
    ArrayList<String> languages;

    @JsonProperty("countries")
    ArrayList<String> countries;

    @JsonProperty("background_color")
    String background_color;

    @JsonProperty("text_color")
    String text_color;

    @JsonProperty("button_text_color")
    String button_text_color;

    @JsonProperty("button_background_color")
    String button_background_color;

    /**
     * No JSON key maps here; only the four-argument constructor sets it, so parsed instances
     * return null from getIcon.
     */
    Drawable icon;

    public BandeauInfo() {
    }

    public BandeauInfo(String id, Drawable icon, String background_color, String text_color) {
        this.id = id;
        this.icon = icon;
        this.background_color = background_color;
        this.text_color = text_color;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        // Returns an empty string for a missing type, so callers can compare it without a null
        // check.
        return type == null ? "" : type;
    }

    public String getSondageId() {
        return sondageId;
    }

    public String getLogo() {
        return logo;
    }

    public String getBackground_color() {
        return background_color;
    }

    public String getText_color() {
        return text_color;
    }

    public String getButton_text_color() {
        return button_text_color;
    }

    public String getButton_background_color() {
        return button_background_color;
    }

    public Drawable getIcon() {
        return icon;
    }
}

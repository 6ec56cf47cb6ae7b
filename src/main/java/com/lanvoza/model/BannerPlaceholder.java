/*
 * Serializable placeholder data for a banner image. It holds a list of color strings and a blur
 * hash string with its width and height, read from JSON and changeable through setters.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BannerPlaceholder implements Serializable {

    /**
     * Built from the runtime class name, so it reads IB-BannerPlaceholder here, and IB- plus the
     * subclass name in any subclass.
     */
    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    @JsonProperty("colors")
    private ArrayList<String> colors;

    @JsonProperty("blur_hash")
    private String blur_hash;
    /**
     * Both sizes are primitive ints and read as 0 when the JSON omits them.
     */
    @JsonProperty("blur_hash_width")
    private int blur_hash_width;
    @JsonProperty("blur_hash_height")
    private int blur_hash_height;

    public ArrayList<String> getColors() {
        return colors;
    }

    public void setColors(ArrayList<String> colors) {
        this.colors = colors;
    }

    public String getBlur_hash() {
        return blur_hash;
    }

    public void setBlur_hash(String blur_hash) {
        this.blur_hash = blur_hash;
    }

    public int getBlur_hash_width() {
        return blur_hash_width;
    }

    public BannerPlaceholder() {
    }

    public void setBlur_hash_width(int blur_hash_width) {
        this.blur_hash_width = blur_hash_width;
    }

    public int getBlur_hash_height() {
        return blur_hash_height;
    }

    public void setBlur_hash_height(int blur_hash_height) {
        this.blur_hash_height = blur_hash_height;
    }
}

/*
 * Holds a compact score summary for a product: a validity value, a score out of 20, flags for
 * approximate and unrated scores, and two photo flags. getNote and getNoteFormatted build display
 * text from the score, and both return "" when the product is unrated or has no score. The two
 * argument constructors fill separate groups of fields and leave the others at their defaults.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.DecimalFormat;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductLight implements Serializable {

    @JsonProperty("valid")
    private Integer valid;

    @JsonProperty("is_approximate_score")
    private boolean is_approximate_score;

    @JsonProperty("is_unrated")
    private boolean is_unrated;

    @JsonProperty("score")
    private Float score;

    /**
     * These two flags carry no JSON names and are set through the second constructor or their
     * setters.
     */
    private boolean can_add_photo;
    private boolean hasPhotoObsolete;

    public ProductLight() {
    }

    public ProductLight(boolean can_add_photo, boolean hasPhotoObsolete) {
        this.can_add_photo = can_add_photo;
        this.hasPhotoObsolete = hasPhotoObsolete;
    }

    public ProductLight(Integer valid, boolean is_approximate_score, boolean is_unrated, Float score) {
        this.valid = valid;
        this.is_approximate_score = is_approximate_score;
        this.is_unrated = is_unrated;
        this.score = score;
    }

    public Integer getValid() {
        return valid;
    }

    public void setValid(Integer valid) {
        this.valid = valid;
    }

    public boolean is_approximate_score() {
        return is_approximate_score;
    }

    public void setApproximate_score(boolean is_approximate_score) {
        this.is_approximate_score = is_approximate_score;
    }

    public boolean is_unrated() {
        return is_unrated;
    }

    public void setUnrated(boolean is_unrated) {
        this.is_unrated = is_unrated;
    }

    public Float getScore() {
        return score;
    }

    public void setScore(Float score) {
        this.score = score;
    }

    public boolean isCan_add_photo() {
        return can_add_photo;
    }

    public void setCan_add_photo(boolean can_add_photo) {
        this.can_add_photo = can_add_photo;
    }

    public boolean isHasPhotoObsolete() {
        return hasPhotoObsolete;
    }

    public void setHasPhotoObsolete(boolean hasPhotoObsolete) {
        this.hasPhotoObsolete = hasPhotoObsolete;
    }

    public String getNote() {
        // "0.#" keeps at most one decimal and drops a trailing zero, so 14.0 gives "14" and 13.56
        // gives "13.6".
        return (is_unrated || score == null) ? "" : new DecimalFormat("0.#").format(score);
    }

    public String getNoteFormatted(){
        String note = "";
        // For example, an approximate score of 12.5 gives "±12.5/20", and a plain score of 15.0
        // gives "15/20".
        if(!(is_unrated || score == null)){
            if(this.is_approximate_score)
                note = "±";
            note += new DecimalFormat("0.#").format(score)+"/20";
        }

        return note;
    }
}

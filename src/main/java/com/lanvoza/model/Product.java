/*
 * Jackson-mapped base model holding three permission flags (list photo, add photo, edit info), the
 * message for each denied action, and a footer message; ProductComment and ProductDetail extend it
 * with their own fields. Unknown JSON keys are ignored when reading, and null fields are left out
 * when writing.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Product {


    @JsonProperty("can_list_photo")
    private boolean can_list_photo;

    @JsonProperty("can_add_photo")
    private boolean can_add_photo;

    @JsonProperty("can_edit_info")
    private boolean can_edit_info;

    @JsonProperty("cannot_list_photo_message")
    private String cannot_list_photo_message;

    @JsonProperty("cannot_add_photo_message")
    private String cannot_add_photo_message;

    @JsonProperty("cannot_edit_info_message")
    private String cannot_edit_info_message;

    @JsonProperty("incis_footer_message")
    private String incis_footer_message;


    public Product() {

    }

    /**
     * Primitive flags read false when their key is absent from the JSON, so a missing permission
     * counts as not granted.
     */
    public boolean can_edit_info() {
        return can_edit_info;
    }

    public boolean can_list_photo() {
        return can_list_photo;
    }

    public boolean can_add_photo() {
        return can_add_photo;
    }

    public String getCannot_edit_info_message() {
        return cannot_edit_info_message;
    }

    public String getCannot_add_photo_message() {
        return cannot_add_photo_message;
    }

    public String getCannot_list_photo_message() {
        return cannot_list_photo_message;
    }

    public String getIncis_footer_message() {
        return incis_footer_message;
    }

    /**
     * Only can_add_photo has a setter, so it alone can be changed locally after parsing; the other
     * flags keep their parsed values.
     */
    public void setCan_add_photo(boolean can_add_photo) {
        this.can_add_photo = can_add_photo;
    }
}

/*
 * Jackson-mapped, Serializable header message for a product: its text, an icon with an option to
 * hide it, text and background colours held as strings, a via_scan flag, an Android icon asset
 * name and an onclick value, all read-only after parsing.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductHeaderMessage implements Serializable {


    @JsonProperty("message")
    private String message;

    /**
     * hide_icon is primitive and reads false when absent, while via_scan is a boxed Boolean that
     * stays null, so callers must tell null apart from false.
     */
    @JsonProperty("hide_icon")
    private boolean hide_icon;

    @JsonProperty("icon")
    private String icon;

    @JsonProperty("text_color")
    private String text_color;

    @JsonProperty("background_color")
    private String background_color;

    @JsonProperty("via_scan")
    private Boolean via_scan;

    @JsonProperty("android_icon_asset")
    private String android_icon_asset;


    @JsonProperty("onclick")
    private String onclick;




    public String getMessage() {
        return message;
    }

    public boolean isHide_icon() {
        return hide_icon;
    }

    public String getIcon() {
        return icon;
    }

    public String getText_color() {
        return text_color;
    }

    public String getBackground_color() {
        return background_color;
    }

    public Boolean getVia_scan() {
        return via_scan;
    }

    public String getAndroid_icon_asset() {
        return android_icon_asset;
    }

    public String getOnclick() {
        return onclick;
    }
}

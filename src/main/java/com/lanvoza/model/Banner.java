/*
 * Describes a banner read from JSON: whether it is active, a URL, background, logo, text and text
 * color, an optional button, a noPremium flag, a uuid and a capping count. The nested BannerButton
 * carries its own active flag, text, colors and URL. Defaults fill in values the JSON omits, and
 * there are no setters.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Banner {

    /**
     * A primitive boolean, so a banner without the key reads as inactive.
     */
    @JsonProperty("active")
    boolean active;

    @JsonProperty("url")
    String url;

    @JsonProperty("background")
    String background;

    @JsonProperty("logo")
    String logo;

    @JsonProperty("text")
    String text;

    @JsonProperty("textColor")
    String textColor;

    @JsonProperty("button")
    BannerButton button;

    /**
     * Defaults to false, and capping to 5, when their keys are absent from the JSON.
     */
    @JsonProperty("noPremium")
    Boolean noPremium = false;

    @JsonProperty("uuid")
    String uuid;

    @JsonProperty("capping")
    Integer capping = 5;


    public Banner() {
    }

    public boolean isActive() {
        return active;
    }

    public String getUrl() {
        return url;
    }

    public String getBackground() {
        return background;
    }

    public String getLogo() {
        return logo;
    }

    public String getText() {
        return text;
    }

    public String getTextColor() {
        return textColor;
    }

    public BannerButton getButton() {
        return button;
    }

    public Boolean getNoPremium() {
        return noPremium;
    }

    public String getUuid() {
        return uuid;
    }

    public Integer getCapping() {
        return capping;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public class BannerButton {

        @JsonProperty("active")
        boolean active;

        @JsonProperty("text")
        String text;

        /**
         * Text color defaults to #FFFFFF and color to #E5265C when the JSON omits them.
         */
        @JsonProperty("textColor")
        String textColor = "#FFFFFF";

        @JsonProperty("color")
        String color = "#E5265C";

        @JsonProperty("url")
        String url;

        public BannerButton() {
        }

        public boolean isActive() {
            return active;
        }

        public String getText() {
            return text;
        }

        public String getTextColor() {
            return textColor;
        }

        public String getColor() {
            return color;
        }

        public String getUrl() {
            return url;
        }
    }
}

/*
 * Maps the JSON of a banner picture to read-only fields: Jackson fills the private fields by their
 * @JsonProperty names, drops unknown keys and, when writing, leaves out null fields. No setter
 * exists, so each getter returns what was read.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Banner picture of a routine, either uploaded or picked from the photo search. Author and
 * placeholder are null when the server leaves them out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BannerImage implements Serializable {

    @JsonProperty("url")
    private String url;

    @JsonProperty("thumbnail")
    private String thumbnail;

    @JsonProperty("link")
    private String link;

    @JsonProperty("source")
    private String source;

    /**
     * Primitive int, so a missing width reads as 0 rather than null, and NON_NULL still writes it.
     */
    @JsonProperty("width")
    private int width;

    @JsonProperty("height")
    private int height;

    @JsonProperty("author")
    private Author author;

    @JsonProperty("placeholder")
    private BannerPlaceholder placeholder;

    public String getUrl() {
        return url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getLink() {
        return link;
    }

    public String getSource() {
        return source;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Author getAuthor() {
        return author;
    }

    public BannerPlaceholder getPlaceholder() {
        return placeholder;
    }

    /**
     * Photographer credit; like its parent it drops unknown keys and is Serializable, so it can
     * travel inside a serialized BannerImage.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Author implements Serializable {

        @JsonProperty("name")
        private String name;

        @JsonProperty("link")
        private String link;

        public String getName() {
            return name;
        }

        public String getLink() {
            return link;
        }
    }
}

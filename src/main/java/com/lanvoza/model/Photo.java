/*
 * Maps a photo from JSON, with url, type, ean, id, width, height, thumbnail and userId values. The
 * constructor's url parameter is annotated with the "url" key, so Jackson builds each instance
 * through it and fills the remaining keys into the fields. Only url, type, ean, id and userId have
 * getters.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)


public class Photo implements Serializable {

    @JsonProperty("url")
    private String url;

    @JsonProperty("type")
    private String type;

    @JsonProperty("ean")
    private String ean;


    @JsonProperty("id")
    private String id;




    @JsonProperty("width")
    private Integer width;

    @JsonProperty("height")
    private Integer height;


    @JsonProperty("thumbnail")
    private String thumbnail;

    @JsonProperty("userId")
    private String userId;


    public Photo(@JsonProperty("url") String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public String getEan() {
        return this.ean;
    }

    public String getId() {
        return this.id;
    }


    public String getUserId() {
        return this.userId;
    }

    public String getType() {
        return type;
    }
}

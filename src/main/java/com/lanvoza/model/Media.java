package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Link to a social platform, owned by a profile or a routine (object_id). A Media built in code has
 * no id until the server has saved it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Media implements Serializable {

    @JsonProperty("id")
    private String id;

    @JsonProperty("object_id")
    private String object_id;

    @JsonProperty("platform")
    private MediaPlatform mediaPlatform;

    @JsonProperty("url")
    private String url;

    public Media() {
    }

    public Media(String object_id, MediaPlatform mediaPlatform, String url) {
        this.object_id = object_id;
        this.mediaPlatform = mediaPlatform;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getObject_id() {
        return object_id;
    }

    public MediaPlatform getMediaPlatform() {
        return mediaPlatform;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

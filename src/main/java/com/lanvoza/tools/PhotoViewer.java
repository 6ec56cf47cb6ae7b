package com.lanvoza.tools;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

/**
 * Local photo of a collection waiting to be sent. Type is 0 for the product, 1 for ingredients and
 * 2 for information. Each photo gets its own random id and its creation time in seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PhotoViewer implements Serializable {

    @JsonProperty("id")
    private String id;

    @JsonProperty("file")
    private File file;

    @JsonProperty("type")
    private int type;

    @JsonProperty("ean")
    private String ean;

    @JsonProperty("created_at")
    private long created_at;

    /**
     * Jackson uses this constructor when a stored collection is read back.
     */
    public PhotoViewer() {
    }

    public PhotoViewer(File file, int type, String ean) {
        this.id = UUID.randomUUID().toString();
        this.file = file;
        this.type = type;
        this.ean = ean;
        this.created_at = System.currentTimeMillis() / 1000;
    }

    public String getId() {
        return id;
    }

    public File getFile() {
        return file;
    }

    public int getType() {
        return type;
    }

    public long getCreated_at() {
        return created_at;
    }
}

/*
 * Serializable pair, read from JSON, of a replyAs string and an id string. There are no setters,
 * so both are fixed after parsing.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BrandReplyAs implements Serializable {

    @JsonProperty("replyAs")
    private String replyAs;
    @JsonProperty("id")
    private String id;

    public BrandReplyAs() {
    }

    public String getId() {
        return id;
    }

    public String getReplyAs() {
        return replyAs;
    }

}

/*
 * Survey status read from JSON: an id, a user key, and active and completed flags.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Sondage implements Serializable {

    @JsonProperty("id")
    String id;
    @JsonProperty("user_key")
    String user_key;
    /**
     * Boolean wrappers keep an absent key as null, unlike false, so callers that unbox these flags
     * must check for null first.
     */
    @JsonProperty("is_active")
    Boolean is_active;
    @JsonProperty("is_completed")
    Boolean is_completed;

    public String getId() {
        return id;
    }

    public String getUser_key() {
        return user_key;
    }

    public Boolean getIs_active() {
        return is_active;
    }

    public Boolean getIs_completed() {
        return is_completed;
    }
}

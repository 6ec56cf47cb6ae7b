/*
 * Serializable avatar data read from JSON: a timestamp, a letter, an avatar string and a hexa
 * string. setAvatar is the only way to change a value after parsing.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Avatar implements Serializable {

    @JsonProperty("timestamp")
    String timestamp = "";

    /**
     * The JSON key letter is stored under the name lettre.
     */
    @JsonProperty("letter")
    String lettre;
    @JsonProperty("avatar")
    String avatar;
    @JsonProperty("hexa")
    String hexa;


    public Avatar() {
    }

    public String getLettre() {
        return lettre;

    }

    public String getAvatar() {
        return avatar;
    }

    public String getHexa() {
        return hexa;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getTimestamp() {
        return timestamp;
    }
}

/*
 * Holds a user profile's social-network links, sex and bio as plain strings that Jackson binds to
 * and from JSON; the setters store values unchecked, so any string or null is accepted.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown keys in incoming JSON are skipped instead of failing deserialization, and fields still
 * null are left out on output, so a fresh profile serializes as {}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Profile {

    /**
     * Jackson needs this no-argument constructor to create the object before it fills the fields.
     */
    public Profile() {
    }

    /**
     * Each annotation binds the field to the JSON key written here.
     */
    @JsonProperty("url_instagram")
    private String url_instagram;

    @JsonProperty("url_twitter")
    private String url_twitter;

    @JsonProperty("url_facebook")
    private String url_facebook;

    @JsonProperty("url_blog")
    private String url_blog;

    @JsonProperty("sexe")
    private String sexe;

    @JsonProperty("bio")
    private String bio;

    public String getUrl_instagram() {
        return url_instagram;
    }

    public void setUrl_instagram(String url_instagram) {
        this.url_instagram = url_instagram;
    }

    public String getUrl_twitter() {
        return url_twitter;
    }

    public void setUrl_twitter(String url_twitter) {
        this.url_twitter = url_twitter;
    }

    public String getUrl_facebook() {
        return url_facebook;
    }

    public void setUrl_facebook(String url_facebook) {
        this.url_facebook = url_facebook;
    }

    public String getUrl_blog() {
        return url_blog;
    }

    public void setUrl_blog(String url_blog) {
        this.url_blog = url_blog;
    }

    public String getSexe() {
        return sexe;
    }

    public void setSexe(String sexe) {
        this.sexe = sexe;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }


}

/*
 * Holds a user's profile as mapped from JSON: gender text, bio, media list, and links to Facebook,
 * Twitter, Instagram and a blog. Each accessor passes its field through unchanged except
 * getMedias, which creates the media list the first time it is needed.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Profil implements Serializable {

    @JsonProperty("sexe")
    private String sexe;

    @JsonProperty("bio")
    private String bio;

    @JsonProperty("medias")
    private ArrayList<Media> medias;

    @JsonProperty("url_facebook")
    private String url_facebook;

    @JsonProperty("url_twitter")
    private String url_twitter;

    @JsonProperty("url_instagram")
    private String url_instagram;

    @JsonProperty("url_blog")
    private String url_blog;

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

    public ArrayList<Media> getMedias() {
        // The new list is stored in the field, so items added to the returned list stay in the
        // profile. Once this getter has run, the field is no longer null and is written when the
        // profile is serialized.
        if (medias == null) {
            medias = new ArrayList<>();
        }
        return medias;
    }

    /**
     * Passing null clears the list, and the next getMedias call starts a fresh empty one.
     */
    public void setMedias(ArrayList<Media> medias) {
        this.medias = medias;
    }
}

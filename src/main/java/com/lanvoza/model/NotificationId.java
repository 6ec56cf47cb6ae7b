/*
 * Maps one notification entry from JSON, with its hash, update time, read flag, integer id list,
 * topic, text and style strings, action, ean, comment and routine ids and url. Only the read flag
 * and isReadRequestSent can change after reading, through setRead and setReadRequestSent. getBody
 * turns a null body into "", while most other getters return the stored field as it is.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)


public class NotificationId {



    @JsonProperty("hash")
     private String hash;

    @JsonProperty("updated_at")
    private long updated_at;


    @JsonProperty("isRead")
    private boolean isRead;

    /**
     * Unlike the other ids here, this one is a list of integers.
     */
    @JsonProperty("id")
    private ArrayList<Integer> id;


    @JsonProperty("id_topic")
    private String id_topic;


    @JsonProperty("title")
    private String title;

    @JsonProperty("body")
    private String body;


    @JsonProperty("title_style")
    private String title_style;

    @JsonProperty("body_style")
    private String body_style;

    @JsonProperty("action")
    private String action;

    @JsonProperty("ean")
    private String ean;


    @JsonProperty("id_commentaire")
    private String id_commentaire;

    @JsonProperty("id_routine")
    private String id_routine;

    @JsonProperty("url")
    private String url;
    /**
     * Starts false on each new instance and changes only through setReadRequestSent.
     */
    private boolean isReadRequestSent = false;




    public String getEan() {
        return ean;
    }

    /**
     * Builds a new one-element list on each call: ean "123" gives ["123"], and a null ean gives a
     * list holding one null. Changes to the returned list do not reach the field.
     */
    public ArrayList<String> getEans() {
        ArrayList<String> list = new ArrayList<>();
        list.add(ean);
        return list;
    }

    public String getId_topic() {
        return id_topic;
    }

    public ArrayList<Integer> getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body == null ? "" : body;
    }

    public String getTitle_style() {
        return title_style;
    }

    public String getAction() {
        return action;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public long getUpdated_at() {
        return updated_at;
    }


    public String getBody_style() {
        return body_style;
    }


    public boolean isReadRequestSent() {
        return isReadRequestSent;
    }

    public void setReadRequestSent(boolean readRequestSent) {
        isReadRequestSent = readRequestSent;
    }

    /**
     * Notification.isVu reads this flag, so setting it true makes the enclosing group count as
     * read.
     */
    public void setRead(boolean read) {
        isRead = read;
    }

    public String getUrl() {
        return url;
    }

    public String getId_commentaire() {
        return id_commentaire;
    }

    public String getId_routine() {
        return id_routine;
    }

    public String getHash(){
        return hash;
    }
}

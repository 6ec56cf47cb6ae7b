/*
 * Maps a grouped notification from JSON, holding its title, subtitle, miniature, id, update time
 * and the NotificationId entries found under the "notifications" key. Unknown keys are ignored on
 * reading and null fields are left out on writing. Title, subtitle and miniature come back as ""
 * when null. The group's read state is not stored but derived from its entries.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)


public class Notification {


    @JsonProperty("updated_at")
    private long updated_at;



    @JsonProperty("title")
    private String title;



    @JsonProperty("image")
    private String image;

    @JsonProperty("miniature")
    private String miniature;

    @JsonProperty("id")
    private String id;


    @JsonProperty("subtitle")
    private String subtitle;



    /**
     * Stays null when the JSON has no "notifications" key; sortNotificationsId and isVu walk it
     * directly, so they need it filled first.
     */
    @JsonProperty("notifications")
    private ArrayList<NotificationId> notificationsId;

    public String getTitle() {
        return title == null ? "" : title;
    }



    public ArrayList<NotificationId> getNotificationsId() {
        return notificationsId;
    }


    public void sortNotificationsId(){
        Collections.sort(notificationsId, new Comparator<NotificationId>() {
            @Override
            public int compare(NotificationId notificationId, NotificationId t1) {
                // Subtracting the first argument from the second sorts newest first: entries
                // updated at 100 and 200 compare as 200 - 100 = 100, so the one at 100 moves after
                // the one at 200.
                return (int)(t1.getUpdated_at()-notificationId.getUpdated_at());
            }
        });
    }


    public String getSubtitle() {
        return subtitle==null ? "" : subtitle;
    }

    public String getMiniature() {
        return miniature == null ? "" : miniature;
    }

    public String getId() {
        return id;
    }

    //Vrai dès qu'une des notifications groupées est lue
    public boolean isVu() {
        // An empty list returns false.
        for(NotificationId notificationId : notificationsId){
            if(notificationId.getIsRead() == true){
                return true;
            }
        }
        return false;
    }



    /**
     * This getter and getEan, getBody, getId_users, getCreated_at and getAction return fixed 0 or
     * "" values whatever the JSON holds.
     */
    public Integer getId_topic() {
        return 0;
    }

    public String getEan() {
        return "";
    }

    public String getBody() {
        return "";
    }

    public Integer getId_users() {
        return 0;
    }

    public long getCreated_at() {
        return 0;
    }

    public long getUpdated_at() {
        return updated_at;
    }

    public String getAction() {
        return "";
    }


}

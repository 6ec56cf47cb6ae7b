/*
 * Jackson-mapped model of a product entry with its author, comments, subscription, moderation and
 * translation state, built on the permission fields of Product. Getters turn absent strings and
 * lists into empty values, so callers rarely need null checks. Title and image take precedence
 * over nom_produit and miniature, and the two setters keep that rule by clearing the older field.
 * Translation text lives in a map filled lazily by updateTranslation, while two plain flags track
 * translation display and loading.
 */
package com.lanvoza.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductComment extends Product {

    @JsonProperty("id")
    private Integer id;

    @JsonProperty("ean")
    private String ean;

    @JsonProperty("marque_produit")
    private String marque_produit;

    @JsonProperty("nom_produit")
    private String nom_produit;

    @JsonProperty("miniature")
    private String miniature;

    @JsonProperty("type")
    private String type;

    @JsonProperty("link")
    private String link;

    @JsonProperty("topic_link")
    private String topic_link;

    @JsonProperty("last_comment")
    private Comment last_comment;

    @JsonProperty("author")
    private String author;

    @JsonProperty("created_at")
    private long created_at = 0;

    @JsonProperty("is_subscribed")
    private boolean isSubscribed = false;

    @JsonProperty("manual_unsubscribed")
    private boolean manualUnsubscribed = false;

    @JsonProperty("title")
    private String title;

    @JsonProperty("image")
    private String image;

    @JsonProperty("user_id")
    private Integer id_user;

    @JsonProperty("first_comment")
    private Comment first_comment;

    @JsonProperty("is_image_deleted")
    private boolean image_delete = false;

    @JsonProperty("avatar")
    private Avatar avatar;

    @JsonProperty("is_locked")
    private boolean locked;

    @JsonProperty("badges")
    private ArrayList<Badge> badges;

    @JsonProperty("is_solved")
    private boolean solved;

    @JsonProperty("is_reported_error")
    private boolean reported_error;

    @JsonProperty("is_favorite")
    private boolean favorite = false;

    @JsonProperty("valid_incis")
    private Integer valid_incis;

    @JsonProperty("themes")
    private ArrayList<String> themes;

    @JsonProperty("is_private")
    private boolean topic_private;

    @JsonProperty("hide_private_message")
    private boolean hide_private_message = false;

    @JsonProperty("stats")
    private Map<String, StatCount> stats;

    @JsonProperty("detected_language")
    private String detected_language;

    @JsonProperty("translations")
    private HashMap<String, String> translation;

    /**
     * commentsFound is a boxed Integer and commentsCount a String, so either may be null when its
     * key is absent.
     */
    @JsonProperty("commentsFound")
    private Integer commentsFound;

    @JsonProperty("commentsCount")
    private String commentsCount;

    @JsonProperty("comments")
    private ArrayList<Comment> comments;

    @JsonProperty("eans")
    private ArrayList<String> eans;

    private boolean isTranslate = false;
    private boolean isLoadingTranslation = false;

    public Integer getId() {
        return id;
    }

    /**
     * A present eans list wins over the single ean field and its first entry is returned; the list
     * must then be non-empty, since get(0) on an empty list throws IndexOutOfBoundsException.
     */
    public String getEan() {
        return (eans != null) ? eans.get(0) : ean;
    }

    public String getMarque_produit() {
        return marque_produit;
    }

    public String getTitle() {
        return (title == null) ? "" : title;
    }

    public String getImage() {
        return (image == null) ? "" : image;
    }

    /**
     * getTitle never returns null, so the test reduces to a non-empty title; for example title
     * "Shampoo" gives "Shampoo", while an absent title with nom_produit null gives "".
     */
    public String getNom_produit() {
        return (getTitle() != null && !getTitle().equals("")) ?
                getTitle() :
                (nom_produit == null) ? "" : nom_produit;
    }

    /**
     * Same precedence as getNom_produit: a non-empty image is returned, else miniature, else "".
     */
    public String getMiniature() {
        return (getImage() != null && !getImage().equals("")) ?
                getImage() :
                (miniature == null) ? "" : miniature;
    }

    public Comment getLast_comment() {
        return last_comment;
    }

    public String getType() {
        return type;
    }

    public String getLink() {
        return (link == null) ? "" : link;
    }

    public long getCreated_at() {
        return created_at;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

    public boolean isManualUnsubscribed() {
        return manualUnsubscribed;
    }

    public void setManualUnsubscribed(boolean manualUnsubscribed) {
        this.manualUnsubscribed = manualUnsubscribed;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * An empty title is ignored and leaves both fields unchanged; a non-empty one clears
     * nom_produit so getNom_produit returns the new title. A null argument throws
     * NullPointerException from equals.
     */
    public void setTitle(String title) {
        if (!title.equals("")) {
            this.nom_produit = null;
            this.title = title;
        }
    }

    /**
     * Mirrors setTitle: an empty image is ignored, a non-empty one clears miniature so
     * getMiniature returns it; null throws NullPointerException.
     */
    public void setImage(String image) {
        if(!image.equals("")) {
            this.miniature = null;
            this.image = image;
        }
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getId_user() {
        return id_user;
    }

    public Comment getFirst_comment() {
        return first_comment;
    }

    public boolean isImage_delete() {
        return image_delete;
    }

    public void setImageDelete(boolean b) {
        image_delete = b;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }


    /**
     * When no translations were parsed a new empty map is returned on each call, so entries put
     * into it are not kept; updateTranslation is the way to store one.
     */
    public HashMap<String, String> getTranslation() {
        return (translation == null) ? new HashMap<>() : translation;
    }



    /**
     * Returns false when no language was detected; otherwise true when the detected language
     * differs from the persisted app language, read with a value derived from LocaleHelper.LOCALE
     * through Tools.convertOldISOLang as the second argument. For example detected "en" against
     * persisted "fr" gives true.
     */
    public boolean canTranslation(Context context) {

        if(detected_language == null || detected_language.equals("")){
            return false;
        }

        String lang = LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()));

        return !detected_language.equals(lang);
    }


    public Avatar getAvatar() {
        return avatar;
    }



    public boolean isLocked() {
        return locked;
    }



    /**
     * Like getBadges, getComments and getEans, this returns a fresh empty list when the field is
     * null, so adding to the result does not change the model.
     */
    public ArrayList<String> getThemes() {
        return (themes == null) ? new ArrayList<>() : themes;
    }


    public boolean isPrivate() {
        return topic_private;
    }


    public boolean isSolved() {
        return solved;
    }

    public boolean isReported_error() {
        return reported_error;
    }


    public ArrayList<Badge> getBadges() {
        return (badges == null) ? new ArrayList<>() : badges;
    }


    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }


    public boolean isFavorite() {
        return favorite;
    }

    public void setSolved(boolean is) {
        this.solved = is;
    }

    public Integer getValid_incis() {
        return valid_incis;
    }

    public Map<String, StatCount> getStats() {
        return stats;
    }

    public String getDetected_language() {
        return detected_language;
    }

    public boolean isTopic_private() {
        return topic_private;
    }



    public Integer getCommentsFound() {
        return commentsFound;
    }

    public String getCommentsCount() {
        return commentsCount;
    }

    public ArrayList<Comment> getComments() {
        return (comments == null) ? new ArrayList<>() : comments;
    }

    public ArrayList<String> getEans() {
        return (eans == null) ? new ArrayList<>() : eans;
    }

    public boolean isTranslate() {
        return isTranslate;
    }

    public void setTranslate(boolean translate) {
        isTranslate = translate;
    }

    public boolean isLoadingTranslation() {
        return isLoadingTranslation;
    }

    public void setLoadingTranslation(boolean loadingTranslation) {
        isLoadingTranslation = loadingTranslation;
    }

    /**
     * Creates the map on first use, then stores title under lang, replacing any earlier text for
     * the same key.
     */
    public void updateTranslation(String lang, String title) {
        if(translation == null){
            translation = new HashMap<>();
        }
        translation.put(lang, title);
    }

    public void setDetected_language(String detected_language) {
        this.detected_language = detected_language;
    }

    public String getTopic_link() {
        return topic_link;
    }

    public boolean isHide_private_message() {
        return hide_private_message;
    }
}

/*
 * Jackson-mapped comment with its replies, like state, author data, badges and translations, plus
 * client-side display state that is not mapped to named JSON fields. Replies form a tree:
 * addReponse and deleteReponse keep reponse_count, each reply's parent link and the is_last flag
 * on the final reply in step, so replies should be changed through them rather than through
 * getReponses. Like counters are changed in place on the StatCount, and translations are cached
 * per language through updateTranslation.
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

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Comment
{
    @JsonProperty("commentaire") private String commentaire;
    @JsonProperty("detected_language") private String detected_language;
    /**
     * Maps a language code to translated text, filled from JSON or by updateTranslation.
     */
    @JsonProperty("translations") private HashMap<String, String> translation;
    @JsonProperty("locale") private String locale;
    @JsonProperty("id_ref") private String id_ref;
    @JsonProperty("id_users") private Integer id_users;
    @JsonProperty("username") private String username;
    @JsonProperty("reponse_count") private Integer reponse_count;
    @JsonProperty("created_at") private long created_at;
    @JsonProperty("edited_at") private long edited_at;
    @JsonProperty("id_auto") private String id;
    @JsonProperty("is_like") private boolean liked;
    @JsonProperty("like") private StatCount likeCount;
    @JsonProperty("is_followed") private boolean followed;
    @JsonProperty("is_blocked") private boolean blocked;
    @JsonProperty("is_comment_blocked") private boolean comment_blocked;
    @JsonProperty("reponses") private ArrayList<Comment> reponses;
    @JsonProperty("avatar") private Avatar avatar;
    @JsonProperty("badges") private ArrayList<Badge> badges;
    @JsonProperty("is_dislike") private boolean disliked;
    @JsonProperty("is_collapsed") private boolean isCollapsed = false;
    @JsonProperty("is_private") private boolean is_private = false;
    @JsonProperty("private_to_user_id") private String private_to_user_id;
    @JsonProperty("share_link") private String share_link;

    /**
     * type, is_last, isLoadingTranslation, isTranslate and link carry no JSON annotation and are
     * set through setters. addReponse sets type to 1 and manages is_last for replies.
     */
    private int type;
    private boolean is_last = false;
    private boolean isLoadingTranslation = false;
    private boolean isTranslate = false;
    private String link = "";

    @JsonProperty("is_first") private boolean is_first = false;



    public Comment() {}

    public String getId()
    {
        return id;
    }

    public String getUsername()
    {
        return username;
    }

    public String getLocale()
    {
        return locale;
    }

    public String getCommentaire()
    {
        return commentaire;
    }

    public Integer getReponse_count()
    {
        // A missing reponse_count reads as 0, which addReponse and deleteReponse build on.
        return reponse_count == null ? 0 : reponse_count;
    }

    public boolean hasReponse()
    {
        return reponses != null && !reponses.isEmpty();
    }

    public StatCount getLikeCount() {
        return likeCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public boolean isDisliked() {
        return disliked;
    }

    public void setDisliked(boolean disliked) {
        this.disliked = disliked;
    }

    public boolean isFollowed() {
        return followed;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isComment_blocked() {
        return comment_blocked;
    }

    public void setComment_blocked(boolean comment_blocked) {
        this.comment_blocked = comment_blocked;
    }

    public long getCreated_at()
    {
        return created_at;
    }

    public long getEdited_at()
    {
        return edited_at;
    }

    public ArrayList<Comment> getReponses() {
        return reponses;
    }

    public String getId_ref() {
        return id_ref;
    }

    public Integer getId_users() {
        return id_users;
    }

    public void setLikeCount(StatCount likeCount)
    {
        this.likeCount = likeCount;
    }

    public void setLiked(boolean liked)
    {
        this.liked = liked;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDetected_language()
    {
        return detected_language == null ? "" : detected_language;
    }

    public HashMap<String, String> getTranslation()
    {
        // When no map exists, a new empty one is returned but not stored, so entries put into it
        // are lost. updateTranslation stores them.
        return translation == null ? new HashMap<>() : translation;
    }

    public void updateTranslation(String lang, String translation)
    {
        // Creates the map on first use, so a comment parsed without translations can still cache
        // one.
        if(this.translation == null)
        {
            this.translation = new HashMap<>();
        }
        this.translation.put(lang, translation);
    }

    public void addLikeCount()
    {
        // Requires a non-null likeCount. The formatted text is rewritten only while the new count
        // is below 1000; at 1000 or more it keeps whatever text it had before.
        likeCount.setCount(likeCount.getCount() + 1);
        if(likeCount.getCount() < 1000)
        {
            likeCount.setFormattedCount(String.valueOf(likeCount.getCount()));
        }
    }

    public void deleteLikeCount()
    {
        // Follows the same rule as addLikeCount, e.g. going from 1000 down to 999 rewrites the
        // text to "999".
        likeCount.setCount(likeCount.getCount() - 1);
        if(likeCount.getCount() < 1000)
        {
            likeCount.setFormattedCount(String.valueOf(likeCount.getCount()));
        }
    }

    public void addReponse(Comment reponse)
    {
        // The first reply creates the list and resets reponse_count to 0 before counting, so any
        // count read from JSON without a reply list is replaced.
        if(reponses == null)
        {
            reponses = new ArrayList<>();
            reponse_count = 0;
        }

        // Clears the flag on the previous final reply so only the new one carries is_last.
        if(!this.reponses.isEmpty())
        {
            reponses.get(reponses.size() - 1).setIs_last(false);
        }

        // Marks the reply as type 1, links it back to this comment and makes it the last one. E.g.
        // with 2 replies, adding a third clears is_last on the second and sets reponse_count to 3.
        reponse.setType(1);
        reponse.setParentComment(this);
        reponse.setIs_last(true);

        reponses.add(reponse);
        reponse_count = getReponse_count() + 1;
    }

    public void deleteReponse(Comment reponse)
    {
        // Requires a non-null reply list. remove matches with equals, which Comment does not
        // override, so the same instance must be passed. The count is decremented after the remove
        // call.
        reponses.remove(reponse);
        reponse_count = getReponse_count() - 1;

        // The reply that is now final gets is_last back; an emptied list needs nothing.
        if(!this.reponses.isEmpty())
        {
            reponses.get(reponses.size() - 1).setIs_last(true);
        }
    }

    public void setCommentaire(String commentaire)
    {
        this.commentaire = commentaire;
    }


    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public boolean canTranslation(Context context)
    {
        // With no detected language there is nothing to translate from.
        if(detected_language == null || detected_language.equals("")) return false;

        // Compares with the language LocaleHelper.getPersistedLang returns, given the converted
        // LocaleHelper.LOCALE language as its second argument. Translation is offered only when
        // the two differ.
        String currentLocale = LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()));
        return !detected_language.equals(currentLocale);
    }

    public boolean isFirst()
    {
        return is_first;
    }

    public ArrayList<Badge> getBadges()
    {
        // Returns a fresh empty list, which is not stored, when badges are absent.
        return badges == null ? new ArrayList<>() : badges;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean is_last() {
        return is_last;
    }

    public void setIs_last(boolean is_last) {
        this.is_last = is_last;
    }

    /**
     * Set by addReponse; null for comments not added as replies.
     */
    private Comment parentComment;

    public Comment getParentComment() {
        return parentComment;
    }

    public void setParentComment(Comment parentComment) {
        this.parentComment = parentComment;
    }

    public void setDetected_language(String detected_language) {
        this.detected_language = detected_language;
    }

    public boolean isLoadingTranslation() {
        return isLoadingTranslation;
    }

    public void setLoadingTranslation(boolean loadingTranslation) {
        isLoadingTranslation = loadingTranslation;
    }

    public boolean isTranslate() {
        return isTranslate;
    }

    public void setTranslate(boolean translate) {
        isTranslate = translate;
    }

    public boolean isCollapsed() {
        return isCollapsed;
    }

    public void setCollapsed(boolean collapsed) {
        isCollapsed = collapsed;
    }

    public boolean isPrivate() {
        return is_private;
    }

    public String getPrivate_to_user_id() {
        return private_to_user_id;
    }

    public void setPrivate_to_user_id(String private_to_user_id) {
        this.private_to_user_id = private_to_user_id;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void refreshCount( int factor)
    {
        // factor is added to the count, e.g. -1 to take back a like. The formatted text follows
        // the same below-1000 rule as addLikeCount, and likeCount must be non-null.
        likeCount.setCount(likeCount.getCount() + factor);
        if(likeCount.getCount() < 1000)
        {
            likeCount.setFormattedCount(String.valueOf(likeCount.getCount()));
        }
    }

    public String getShare_link()
    {
        return share_link;
    }

    public void setShare_link(String share_link)
    {
        this.share_link = share_link;
    }
}

/*
 * Jackson-mapped, Serializable detail view of a product, adding brand, category, composition,
 * vote, subscription and header-message data to the Product permission fields. Some state is not
 * read from JSON: the inciCompositions list and the like, dislike, comment and per-locale comment
 * counts are filled through setters after parsing. The vote methods adjust those counts in place,
 * isMasquedIngredients folds the compositions into one value, and getRestrictedInci merges their
 * restricted entries for a connected user, so compositions and counts must be set before those
 * calls.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvoza.App;
import com.lanvoza.tools.UserUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductDetail extends Product implements Serializable {

    @JsonProperty("id")
    private String id;

    /**
     * Brand, brand id and the three category fields default to empty strings, so they read ""
     * rather than null when their keys are absent.
     */
    @JsonProperty("marque_produit")
    private String marque_produit = "";

    @JsonProperty("nom_produit")
    private String nom_produit;


    @JsonProperty("id_marque_produit")
    private String id_marque_produit = "";

    /**
     * Boxed Floats, so each is null when its key is absent; callers must check before unboxing.
     */
    @JsonProperty("indice_sur20_incis")
    private Float indice_sur20_incis;

    @JsonProperty("indice_sur20_incis_alt")
    private Float indice_sur20_incis_alt;

    @JsonProperty("miniature")
    private String miniature;

    @JsonProperty("image")
    private String image;

    @JsonProperty("idFavorites")
    private String idFavorites;

    @JsonProperty("message")
    private String message;

    @JsonProperty("valid_incis")
    private Integer valid_incis;

    @JsonProperty("groupe")
    private ArrayList<Groupe> groupes;

    /**
     * Not mapped from JSON; starts as an empty list and is filled by addInciComposition or
     * replaced by setInciCompositions.
     */
    private ArrayList<InciComposition> inciCompositions = new ArrayList<InciComposition>();

    @JsonProperty("eans")
    private ArrayList<String> eans;

    /**
     * None of these counts is mapped from JSON; they stay null until their setters run, except
     * localeCommentCount, which the constructor sets to an empty map.
     */
    private StatCount likeCount;
    private StatCount dislikeCount;
    private StatCount commentCount;
    private HashMap<String, StatCount> localeCommentCount;

    @JsonProperty("categorie_id")
    private String categorie_id = "";
    @JsonProperty("categorie_depth")
    private String categorie_depth = "";
    @JsonProperty("categorie_name")
    private String categorie_name = "";

    /**
     * Whether the current user liked or disliked; the two flags are independent fields and are not
     * kept exclusive here.
     */
    @JsonProperty("is_like")
    private boolean isLike;
    @JsonProperty("is_dislike")
    private boolean isDislike;

    @JsonProperty("is_subscribed")
    private boolean isSubscribed;

    @JsonProperty("manual_unsubscribed")
    private boolean manualUnsubscribed;

    /**
     * Initialised to empty lists so they are non-null when the keys are absent; restrictedInci is
     * also rebuilt by getRestrictedInci.
     */
    @JsonProperty("naturalExtracts")
    private ArrayList<InciComposant> naturalExtracts = new ArrayList<InciComposant>();

    @JsonProperty("restrictedInci")
    private ArrayList<InciComposant> restrictedInci = new ArrayList<InciComposant>();

    @JsonProperty("header_message")
    private ProductHeaderMessage headerMessage;

    @JsonProperty("topLevelCategory")
    private String topLevelCategory;

    /**
     * Boxed Booleans that stay null when absent, unlike the primitive flags below, which default
     * to false.
     */
    @JsonProperty("hasPhotoObsolete")
    private Boolean hasPhotoObsolete;

    @JsonProperty("hasPrix")
    private Boolean hasPrix;

    @JsonProperty("hasUserSubmittedPhoto")
    private Boolean hasUserSubmittedPhoto;

    @JsonProperty("isUserImage")
    private boolean isUserImage = false;

    @JsonProperty("is_unrated")
    private boolean unrated = false;

    @JsonProperty("is_approximative_note")
    private boolean approximative_note = false;

    @JsonProperty("share_link")
    private String share_link;

    @JsonProperty("similar")
    private Similar similar;

    @JsonProperty("can_edit_category")
    private boolean can_edit_category;

    @JsonProperty("is_searchable")
    private boolean searchable;

    @JsonProperty("product_names")
    private ArrayList<ProductName> productNames;

    @JsonProperty("information")
    private ArrayList<Information> information = new ArrayList<Information>();

    @JsonProperty("userFavoriteCategories")
    private  ArrayList<Integer> userFavoriteCategories = new ArrayList<Integer>();



    public ProductDetail() {
        this.localeCommentCount = new HashMap<>();
    }

    public String getNom_produit() {
        return nom_produit;
    }

    public String getMarque_produit() {
        return marque_produit;
    }

    public String getId_marque_produit() {
        return id_marque_produit;
    }

    public Float getIndice_sur20_incis() {
        return indice_sur20_incis;
    }

    public Float getIndice_sur20_incis_alt() {
        return indice_sur20_incis_alt;
    }

    public ArrayList<Groupe> getGroupes() {
        return groupes;
    }

    public ArrayList<String> getEans() {
        return eans;
    }

    public String getMiniature() {
        return miniature;
    }

    public String getImage() {
        return image;
    }


    public String getFavorites() {
        return idFavorites;
    }

    public String getMessage() {
        return message;
    }

    public Integer getValid_incis() {
        return valid_incis;
    }


    /**
     * Returns "" instead of null when no top-level category was parsed.
     */
    public String getTopLevelCategory() {
        return (topLevelCategory == null) ? "" : topLevelCategory;
    }

    public ProductHeaderMessage getHeaderMessage() {
        return headerMessage;
    }

    public boolean isUnrated() {
        return unrated;
    }

    public Similar getSimilar() {
        return similar;
    }

    public void setInciCompositions(ArrayList<InciComposition> inciCompositions) {
        this.inciCompositions = inciCompositions;
    }

    public void addInciComposition(InciComposition compo){
        inciCompositions.add(compo);
    }

    public ArrayList<InciComposition> getInciCompositions() {
        return inciCompositions;
    }


    public Boolean getHasUserSubmittedPhoto() {
        return hasUserSubmittedPhoto;
    }

    public Boolean getHasPhotoObsolete() {
        return hasPhotoObsolete;
    }

    public String getShare_link() {
        return share_link;
    }

    public void setLikeCount(StatCount likeCount) {
        this.likeCount = likeCount;
    }

    public void setDislikeCount(StatCount dislikeCount) {
        this.dislikeCount = dislikeCount;
    }


    public boolean isLike() {
        return isLike;
    }

    public boolean isDislike() {
        return isDislike;
    }

    public void setLike(boolean like) {
        isLike = like;
    }

    public void setDislike(boolean dislike) {
        isDislike = dislike;
    }

    public StatCount getLikeCount() {
        return likeCount;
    }

    public StatCount getDislikeCount() {
        return dislikeCount;
    }


    public String getId() {
        return id;
    }

    /**
     * Needs likeCount set first, or it throws NullPointerException. The count goes up by one and
     * the formatted text is rewritten only while the new count is under 1000; for example 41
     * becomes 42 and "42", while at or above 1000 the formatted text keeps its earlier value.
     */
    public void addLikeCount() {
        int nb = likeCount.getCount();
        likeCount.setCount(nb + 1);
        if(likeCount.getCount() < 1000){
            likeCount.setFormattedCount(String.valueOf(likeCount.getCount()));
        }
    }

    /**
     * Same rules as addLikeCount, subtracting one: 42 becomes 41 and "41".
     */
    public void deleteLikeCount() {
        int nb = likeCount.getCount();
        likeCount.setCount(nb -1);
        if(likeCount.getCount() < 1000){
            likeCount.setFormattedCount(String.valueOf(likeCount.getCount()));
        }
    }

    /**
     * addDislikeCount and deleteDislikeCount repeat the like logic on dislikeCount, which must be
     * set through setDislikeCount first.
     */
    public void addDislikeCount() {
        int nb = dislikeCount.getCount();
        dislikeCount.setCount(nb+1);
        if(dislikeCount.getCount() < 1000){
            dislikeCount.setFormattedCount(String.valueOf(dislikeCount.getCount()));
        }
    }

    public void deleteDislikeCount() {
        int nb = dislikeCount.getCount();
        dislikeCount.setCount(nb -1);
        if(dislikeCount.getCount() < 1000){
            dislikeCount.setFormattedCount(String.valueOf(dislikeCount.getCount()));
        }
    }

    public void setCommentCount(StatCount c) {
        this.commentCount = c;
    }

    public StatCount getCommentCount() {
        return this.commentCount;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public boolean isManualUnsubscribed() {
        return manualUnsubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

    public void setManualUnsubscribed(boolean manualUnsubscribed) {
        this.manualUnsubscribed = manualUnsubscribed;
    }


    /**
     * Returns the largest isMasquedIngredients value over all compositions, or 0 when the list is
     * null or empty; for example compositions giving 0, 2 and 1 yield 2.
     */
    public int isMasquedIngredients() {

        int visibleIncis = 0;

        if (inciCompositions == null) {
            return visibleIncis;
        }

        for (InciComposition compo : inciCompositions) {
            visibleIncis = Math.max(visibleIncis, compo.isMasquedIngredients());
        }

        return visibleIncis;
    }

    public void setLocaleCommentCount(HashMap<String, StatCount> localeCommentCount) {
        this.localeCommentCount = localeCommentCount;
    }

    public HashMap<String, StatCount> getLocaleCommentCount() {
        return localeCommentCount;
    }


    /**
     * For a user who is not connected the stored list is returned as parsed. For a connected user
     * each composition's restricted entries are appended to the field, duplicates are dropped
     * through a HashSet relying on InciComposant equality, and the result is sorted by getNom;
     * because the field itself is replaced, repeated calls return the same merged set.
     */
    public ArrayList<InciComposant> getRestrictedInci() {
        UserUtils userUtils = UserUtils.getInstance(App.getContext());
        if (userUtils.isConnect()) {
            userUtils.getUser();

            for (InciComposition composition : this.inciCompositions) {
                if (composition.getInciRestricted().size() > 0) {
                    this.restrictedInci.addAll(composition.getInciRestricted());
                }
            }
            // The HashSet loses the list order, which the sort that follows restores as an order
            // by name.
            HashSet<InciComposant> removeDuplicates = new HashSet<InciComposant>(this.restrictedInci);
            this.restrictedInci = new ArrayList<InciComposant>(removeDuplicates);
            Collections.sort(this.restrictedInci, (o1, o2) -> o1.getNom().compareTo(o2.getNom()));
        }
        return this.restrictedInci;
    }

    public boolean isUserImage() {
        return isUserImage;
    }

    /**
     * can_edit_category is a primitive flag, false when the key is absent, alongside the edit,
     * list and add permissions inherited from Product.
     */
    public boolean can_edit_category() {
        return can_edit_category;
    }

    public void setNom_produit(String nom_produit) {
        this.nom_produit = nom_produit;
    }

    public void setMarque_produit(String marque_produit) {
        this.marque_produit = marque_produit;
    }

    public void setId_marque_produit(String id_marque_produit) {
        this.id_marque_produit = id_marque_produit;
    }

    public boolean isApproximative_note() {
        return approximative_note;
    }

    public boolean isSearchable() {
        return searchable;
    }

    /**
     * getProductNames and getInformation return a fresh empty list when the field is null, so
     * additions to the result are not stored.
     */
    public ArrayList<ProductName> getProductNames() {
        return (productNames == null) ? new ArrayList<>() : productNames;
    }

    public String getCategorie_id() {
        return categorie_id;
    }

    public void setCategorie_id(String categorie_id) {
        this.categorie_id = categorie_id;
    }

    public String getCategorie_depth() {
        return categorie_depth;
    }

    public void setCategorie_depth(String categorie_depth) {
        this.categorie_depth = categorie_depth;
    }

    public String getCategorie_name() {
        return categorie_name;
    }

    public void setCategorie_name(String categorie_name) {
        this.categorie_name = categorie_name;
    }

    public ArrayList<Information> getInformation() {
        return (information == null) ? new ArrayList<>() : information;
    }

    /**
     * Unlike those getters, this returns the field itself, which starts as an empty list but can
     * be replaced with null through the setter.
     */
    public ArrayList<Integer> getUserFavoriteCategories() {
        return userFavoriteCategories;
    }

    public void setUserFavoriteCategories(ArrayList<Integer> userFavoriteCategories) {
        this.userFavoriteCategories = userFavoriteCategories;
    }

    public void setHasPhotoObsolete(Boolean hasPhotoObsolete) {
        this.hasPhotoObsolete = hasPhotoObsolete;
    }
}

/*
 * Holds one product as read from JSON, on top of the Product base type: name, brand, EANs, scores
 * out of 20, thumbnail, store name, badges, stats, filters and flags. Getters for the thumbnail,
 * store name, EAN list and filters turn a null field into an empty value, while the other getters
 * return the field as it is. Several fields have no setter and are filled only from JSON through
 * their @JsonProperty names or keep their field defaults.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Extra JSON keys are ignored instead of failing the read, and null fields are left out when
 * writing; primitive fields such as pao and the booleans are never null, so they are always
 * written.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductItem extends Product implements Serializable {

    @JsonProperty("nom_produit")
    private String nom_produit;

    @JsonProperty("marque_produit")
    private String marque_produit;

    @JsonProperty("valid_incis")
    private Integer valid_incis;

    @JsonProperty("ean")
    private ArrayList<String> ean;

    @JsonProperty("indice_sur20_incis")
    private Float indice_sur20_incis;

    @JsonProperty("indice_sur20_incis_alt")
    private Float indice_sur20_incis_alt;

    @JsonProperty("miniature")
    private String miniature;

    @JsonProperty("nom_gms")
    private String nom_gms;

    private boolean isAds = false;

    @JsonProperty("id")
    private String id;

    /**
     * Starts as an empty string, so getLink returns "" rather than null when the payload has no
     * link key.
     */
    @JsonProperty("link")
    private String link = "";

    @JsonProperty("is_unrated")
    boolean unrated = false;

    @JsonProperty("message")
    private String message;

    @JsonProperty("pao")
    private int pao;

    private String type = "custom";

    private HashMap<String, String> badge;

    @JsonProperty("stats")
    private Map<String, StatCount> stats;

    @JsonProperty("filters")
    private HashMap<String, ArrayList<String>> filters;

    /**
     * Stays false when the JSON has no is_approximative_note key.
     */
    @JsonProperty("is_approximative_note")
    private boolean approximative_note = false;

    @JsonProperty("id_entite")
    private Integer id_entite;

    @JsonProperty("hasPhotoObsolete")
    private Boolean hasPhotoObsolete;

    public ProductItem() {
    }

    public String getNom_produit() {
        return nom_produit;
    }

    public String getMarque_produit() {
        return marque_produit;
    }

    /**
     * Reads the miniature field, which setImage_produit writes; a missing thumbnail comes back as
     * "".
     */
    public String getImage_produit() {
        return miniature == null ? "" : miniature;
    }

    /**
     * The empty list returned for a null field is a new object that is not stored, so adding to it
     * does not change this item; call setEan to attach values.
     */
    public ArrayList<String> getEan() {
        return ean == null ? new ArrayList<>() : ean;
    }

    public Float getIndice_sur20_incis() {
        return indice_sur20_incis;
    }

    public Float getIndice_sur20_incis_alt() {
        return indice_sur20_incis_alt;
    }

    public String getNom_gms() {
        return nom_gms == null ? "" : nom_gms;
    }

    /**
     * As with getEan, the empty map for a null field is not kept, so entries put into it are lost.
     */
    public HashMap<String, ArrayList<String>> getFilters() {
        return filters == null ? new HashMap<String, ArrayList<String>>() : filters;
    }

    public boolean isAds() {
        return isAds;
    }

    public String getId() {
        return id;
    }


    public String getLink() {
        return link;
    }

    public boolean isUnrated() {
        return unrated;
    }

    public HashMap<String, String> getBadge() {
        return badge;
    }

    public Map<String, StatCount> getStats() {
        return stats;
    }

    public Integer getValid_incis() {
        return valid_incis;
    }

    public String getMessage() {
        return message;
    }

    public boolean isApproximative_note() {
        return approximative_note;
    }

    public Integer getId_entite() {
        return id_entite;
    }

    public Boolean getHasPhotoObsolete() {
        return hasPhotoObsolete;
    }

    public void setNom_produit(String nom_produit) {
        this.nom_produit = nom_produit;
    }

    public void setIndice_sur20_incis(Float indice_sur20_incis) {
        this.indice_sur20_incis = indice_sur20_incis;
    }

    public void setValid_incis(Integer valid_incis) {
        this.valid_incis = valid_incis;
    }

    public void setMarque_produit(String marque_produit) {
        this.marque_produit = marque_produit;
    }

    public void setEan(ArrayList<String> ean) {
        this.ean = ean;
    }

    public void setUnrated(boolean unrated) {
        this.unrated = unrated;
    }

    public void setApproximative_note(boolean approximative_note) {
        this.approximative_note = approximative_note;
    }

    public void setImage_produit(String miniature) {
        this.miniature = miniature;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * pao is an int, so a payload without the key yields 0.
     */
    public int getPao() {
        return pao;
    }
}

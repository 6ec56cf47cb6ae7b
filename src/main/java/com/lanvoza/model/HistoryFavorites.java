/*
 * Holds one product entry read from or written to JSON through Jackson, with each field bound to
 * the snake_case key in its annotation. Unknown JSON properties are ignored, and null fields are
 * left out on output. The name, marque, image and miniature getters return an empty string in
 * place of null. The score and status getters pass null through. Instances order themselves newest
 * first by created_at through compareTo, so a plain sort of a list puts the latest entry at the
 * head.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HistoryFavorites extends Product implements Comparable<HistoryFavorites>, Serializable {

    @JsonProperty("id")
    private String id;

    @JsonProperty("created_at")
    private long created_at;

    @JsonProperty("ean")
    private String ean;

    @JsonProperty("nom_produit")
    private String nom_produit;

    @JsonProperty("marque_produit")
    private String marque_produit;

    @JsonProperty("image")
    private String image;

    @JsonProperty("miniature")
    private String miniature;

    @JsonProperty("indice_sur20_incis")
    private Float indice_sur20_incis;

    @JsonProperty("indice_sur20_incis_alt")
    private Float indice_sur20_incis_alt;

    /**
     * Without an is_unrated key in the JSON, this stays false.
     */
    @JsonProperty("is_unrated")
    boolean unrated = false;

    @JsonProperty("is_approximative_note")
    private boolean approximative_note = false;

    @JsonProperty("status")
    private String status;

    /**
     * The JSON key is id_produit, but the value is stored and exposed as id_titre.
     */
    @JsonProperty("id_produit")
    private String id_titre;

    public void setEan(String ean) {
        this.ean = ean;
    }

    public void setCreatedAt(long created_at) {
        this.created_at = created_at;
    }

    public String getEan() {
        return ean;
    }

    public String getId() {
        return id;
    }

    public long getCreated_at() {
        return created_at;
    }

    /**
     * Callers get "" rather than null when the JSON had no nom_produit.
     */
    public String getNom_produit() {
        return (nom_produit == null) ? "" : nom_produit;
    }

    public Float getIndice_sur20_incis() {
        return indice_sur20_incis;
    }

    public String getMarque_produit() {
        return (marque_produit == null) ? "" : marque_produit;
    }

    public String getImage() {
        return (image == null) ? "" : image;
    }

    public String getMiniature() {
        return (miniature == null) ? "" : miniature;
    }

    public boolean isUnrated() {
        return unrated;
    }

    /**
     * The argument is compared against this, the reverse of natural order, so larger timestamps
     * sort first: created_at 200 comes before 100, and equal timestamps compare as 0.
     */
    public int compareTo(HistoryFavorites comparePerson) {
        return java.lang.Double.compare(comparePerson.getCreated_at(), this.getCreated_at());
    }

    public void setId(String id) { this.id = id; }

    public void setImage(String image) { this.image = image; }

    public void setMiniature(String miniature) { this.miniature = miniature; }

    public String getStatus() {
        return status;
    }

    public boolean isApproximative_note() {
        return approximative_note;
    }

    public Float getIndice_sur20_incis_alt() {
        return indice_sur20_incis_alt;
    }

    public String getId_titre() {
        return id_titre;
    }

    public void setId_titre(String id_titre) {
        this.id_titre = id_titre;
    }
}

/*
 * Jackson-mapped product entry, extending Product, with brand, name, EAN, status, creation time,
 * scores, photos and a variant. Some getters smooth over missing values: valid_incis becomes 0,
 * the brand becomes an empty string, and the displayed name gets the brand in front when there is
 * one. Instances sort newest first through compareTo on created_at.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Collection extends Product implements Comparable<Collection>, Serializable
{
    @JsonProperty("id") private String id;
    @JsonProperty("status") private String status;
    @JsonProperty("marque_produit") private String marque_produit;
    @JsonProperty("nom_produit") private String nom_produit;
    @JsonProperty("valid_incis") private Integer valid_incis;
    @JsonProperty("ean") private String ean;
    @JsonProperty("flag") private String flag;
    @JsonProperty("created_at") private long created_at;
    @JsonProperty("indice_sur20_incis") private Float indice_sur20_incis;
    @JsonProperty("indice_sur20_incis_alt") private Float indice_sur20_incis_alt;
    /**
     * Default false, kept when the JSON has no is_unrated or is_approximative_note field.
     */
    @JsonProperty("is_unrated") private boolean unrated = false;
    @JsonProperty("is_approximative_note") private boolean approximative_note = false;
    @JsonProperty("message") private String message;
    @JsonProperty("variant") private Prediction variant;
    @JsonProperty("photos") private ArrayList<Photo> photos;
    @JsonProperty("is_hidden") private boolean is_hidden;

    public boolean isHidden() {
        return is_hidden;
    }

    public Integer getValid_incis()
    {
        // A missing valid_incis reads as 0, so callers can unbox it without a null check.
        return valid_incis == null ? 0 : valid_incis;
    }

    public String getNom_produit()
    {
        // The brand is put in front only when it is non-empty, e.g. brand X and name Y give "X Y".
        // With no brand the bare name is returned, which may be null.
        if(marque_produit != null && !marque_produit.equals(""))
        {
            return marque_produit + " " + nom_produit;
        }
        return nom_produit;
    }

    public String getMarque_produit()
    {
        return marque_produit == null ? "" : marque_produit;
    }

    public ArrayList<Photo> getPhotos()
    {
        return photos;
    }

    public long getCreated_at()
    {
        return created_at;
    }


    public String getId()
    {
        return id;
    }

    public String getEan()
    {
        return ean;
    }


    public String getFlag()
    {
        return flag;
    }

    public String getStatus()
    {
        return status;
    }


    public Float getIndice_sur20_incis()
    {
        return indice_sur20_incis;
    }


    @Override
    public int compareTo(Collection collection)
    {
        // The arguments are swapped so that a larger created_at sorts first: 200 comes before 100,
        // giving newest-first order.
        return Long.compare(collection.getCreated_at(), getCreated_at());
    }

    public boolean isUnrated() {
        return unrated;
    }

    public boolean isApproximative_note() {
        return approximative_note;
    }

    public Float getIndice_sur20_incis_alt() {
        return indice_sur20_incis_alt;
    }

    public Prediction getVariant() {
        return variant;
    }

    public String getMessage() {
        return message;
    }
}

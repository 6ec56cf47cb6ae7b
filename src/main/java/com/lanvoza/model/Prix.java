/*
 * Maps a price offer from JSON, with titre, nom_boutique, url_go, an amount and a currencyCode.
 * The Java field prix reads the JSON key "prixTTC", and the amount is a boxed Float that stays
 * null when the key is missing. Unknown keys are ignored, and the getters return the stored values
 * unchanged.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

public class Prix {

    @JsonProperty("titre")
    private String titre;

    @JsonProperty("nom_boutique")
    private String nom_boutique;


    @JsonProperty("url_go")
    private String url_go;

    @JsonProperty("prixTTC")
    private Float prix;

    @JsonProperty("currencyCode")
    private String currencyCode;


    public String getTitre() {
        return titre;
    }

    public String getNom_boutique() {
        return nom_boutique;
    }

    public String getUrl_go() {
        return url_go;
    }

    public Float getPrix() {
        return prix;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}

/*
 * Jackson-mapped product group with a name, shop name, best price, image and a list of Prix
 * entries. Unknown JSON fields are ignored.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Groupe
{
    @JsonProperty("id_groupe") private Integer id_groupe;
    @JsonProperty("nom_groupe") private String nom_groupe;
    @JsonProperty("boutique_nom") private String boutique_nom;
    /**
     * The JSON field prix_neuf is exposed as getMeilleurPrix.
     */
    @JsonProperty("prix_neuf") private Float meilleurPrix;
    @JsonProperty("url_img_gp") private Miniature image;
    @JsonProperty("liste_prix") private ArrayList<Prix> prix;

    public ArrayList<Prix> getPrix() {
        return prix;
    }

    public String getNom_groupe()
    {
        return nom_groupe;
    }

    public String getImage_produit(Integer initialSize)
    {
        // Hands size selection to Miniature.getMiniature; image must be non-null.
        return image.getMiniature(initialSize);
    }

    public String getBoutique_nom()
    {
        return boutique_nom;
    }

    public Float getMeilleurPrix()
    {
        return meilleurPrix;
    }
}

/*
 * Response of a search request, mapped by Jackson: matching products, category trees, filters, a
 * cursor mark, a status and code, a result count, advertisements, ingredients and ad settings.
 * Unknown keys are ignored, and most getters return exactly what the JSON held.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Search {

    @JsonProperty("results")
    private ArrayList<ProductItem> products;

    @JsonProperty("arborescences")
    private ArrayList<Category> categories;

    @JsonProperty("filtres")
    private ArrayList<Filtre> filtres;

    @JsonProperty("cursorMark")
    private String cursorMark;

    @JsonProperty("code")
    private int code;

    /**
     * The result count arrives as text, so callers must parse it before doing arithmetic with it.
     */
    @JsonProperty("numFound")
    private String numFound;

    @JsonProperty("advertisements")
    private ArrayList<Advertisements> advertisements;

    @JsonProperty("status")
    private String status;

    /**
     * Starts empty, so the getter gives an empty list when the key is absent, though an explicit
     * JSON null still replaces it.
     */
    @JsonProperty("ingredients")
    private ArrayList<IngredientSearch> ingredients = new ArrayList<IngredientSearch>();

    /**
     * Defaults of active false and position 0 apply when the response has no "admob" key; the map
     * is an anonymous HashMap subclass and so keeps a reference to its Search instance.
     */
    @JsonProperty("admob")
    private HashMap<String, Object> admob = new HashMap<String, Object>() {{
        put("active", false);
        put("position", 0);}
    };

    public ArrayList<ProductItem> getProducts() {
        return products;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public ArrayList<Filtre> getFiltres() {
        return filtres;
    }

    public String getCursorMark() {
        return cursorMark;
    }

    public int getCode() {
        return code;
    }

    public String getNumFound() {
        return numFound;
    }

    /**
     * Never returns null; when absent, a new empty list is made on each call, so items added to it
     * are not kept.
     */
    public ArrayList<Advertisements> getAdvertisements() {
        if (advertisements==null){
            return(new ArrayList<Advertisements>());
        }else{
            return advertisements;
        }
    }

    public HashMap<String, Object> getAdmob() {
        return admob;
    }

    public ArrayList<IngredientSearch> getIngredients() {
        return ingredients;
    }
}

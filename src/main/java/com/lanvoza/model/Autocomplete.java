/*
 * Groups autocomplete suggestions from one JSON reply into brand-category, keyword, product and
 * ingredient lists. The brand and category lists have no annotated key and are filled through
 * their setters. Every list getter returns a new empty list when its field is null, so callers can
 * iterate without checks.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Autocomplete {

    @JsonProperty("BrandsCategories")
    private ArrayList<BrandsCategories> brandsCategories;

    @JsonProperty("Keywords")
    private ArrayList<Keyword> keywords;

    @JsonProperty("Products")
    private ArrayList<ProductItem> products;

    @JsonProperty("Ingredients")
    private ArrayList<IngredientAutocomplete> ingredients;


    /**
     * Not tied to a JSON property name by annotation; setBrands and setCategories assign them.
     */
    private ArrayList<BrandAutocomplete> brands;
    private ArrayList<CategoryAutocomplete> categories;

    public Autocomplete() {
    }

    /**
     * The empty list given for a null field is a fresh object that this instance does not keep, so
     * later calls do not see changes made to it.
     */
    public ArrayList<Keyword> getKeywords() {
        return keywords == null ? new ArrayList<>() : keywords;
    }

    public ArrayList<BrandsCategories> getBrandsCategories() {
        return brandsCategories == null ? new ArrayList<>() : brandsCategories;
    }

    public ArrayList<ProductItem> getProducts() {
        return products == null ? new ArrayList<>() : products;
    }

    public ArrayList<IngredientAutocomplete> getIngredients() {
        return ingredients == null ? new ArrayList<>() : ingredients;
    }

    public ArrayList<BrandAutocomplete> getBrands() {
        return brands == null ? new ArrayList<>() : brands;
    }

    public void setIngredients(ArrayList<IngredientAutocomplete> ingredients) {
        this.ingredients = ingredients;
    }

    public void setBrands(ArrayList<BrandAutocomplete> brands) {
        this.brands = brands;
    }

    public void setCategories(ArrayList<CategoryAutocomplete> categories) {
        this.categories = categories;
    }

    public ArrayList<CategoryAutocomplete> getCategories() {
        return categories == null ? new ArrayList<>() : categories;
    }
}

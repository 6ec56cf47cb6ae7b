/*
 * Holds an editable copy of a product's identity: id, EAN, title, per-locale names, image, brand,
 * category, and flags for category editing and search visibility. setTitleLocale changes the name
 * for one locale, which marks that name as modified, and wasEmpty reads that name's flag. clone is
 * the shallow Object copy, so a clone shares its titleNames list and ProductName objects with the
 * source. equals compares only the locale-to-title pairs, the brand and the category.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductModify implements Cloneable {

    @JsonProperty("id")
    private Integer id;

    @JsonProperty("ean")
    private String ean;

    @JsonProperty("title")
    private String title;

    @JsonProperty("title_names")
    private ArrayList<ProductName> titleNames;

    @JsonProperty("image")
    private String image;

    @JsonProperty("can_edit_category")
    private boolean can_edit_category;

    @JsonProperty("searchable")
    private boolean searchable;

    @JsonProperty("brand")
    private Brand brand;

    @JsonProperty("category")
    private Category category;

    public ProductModify() {
    }

    public ProductModify(Integer id, String ean, String title, ArrayList<ProductName> titleNames, String image, boolean can_edit_category, boolean searchable) {
        this.id = id;
        this.ean = ean;
        this.title = title;
        this.titleNames = titleNames;
        this.image = image;
        this.can_edit_category = can_edit_category;
        this.searchable = searchable;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    /**
     * Replaces any existing category with a new one built from the id and name; setMarque does the
     * same for the brand.
     */
    public void setCat(Integer id, String name){
        this.category = new Category(id, name);
    }

    public Category getCategory() {
        return category;
    }

    public Integer getId() {
        return id;
    }

    public String getEan() {
        return ean;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<ProductName> getTitleNames() {
        // A null list comes back as a new empty list that is not stored.
        return titleNames == null ? new ArrayList<>() : titleNames;
    }

    public String getImage() {
        return image;
    }

    public boolean can_edit_category() {
        return can_edit_category;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setTitleLocale(String title, String locale) {
        // Reads the field directly, so titleNames must be non-null. Only the first name whose
        // locale matches is updated, and a locale with no match changes nothing.
        for(ProductName productName : titleNames){
            if(productName.getLocale().equals(locale)) {
                productName.setTitle(title);
                break;
            }
        }
    }

    public void setMarque(Integer id, String name){
        this.brand = new Brand(id, name);
    }

    public Brand getBrand() {
        return brand;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    /**
     * Returns the wasEmpty flag of the first name with this locale, or false when no name matches.
     */
    public boolean wasEmpty(String locale){
        for(ProductName productName : titleNames){
            if(productName.getLocale().equals(locale)) {
                return productName.isWasEmpty();
            }
        }
        return false;
    }

    @Override
    public ProductModify clone() {
        ProductModify obj = null;
        try{
            // Object.clone copies each field reference without copying the lists or objects they
            // point to; the class implements Cloneable, so the catch path leaves obj null only if
            // that exception is thrown.
            obj = (ProductModify) super.clone();
        } catch(CloneNotSupportedException ignored){}

        return obj;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if(obj instanceof ProductModify){
            ProductModify objProduct = (ProductModify) obj;
            // Titles are keyed by locale, so list order does not matter and a repeated locale
            // keeps its last title. Because getTitle maps null to "", a null title and an empty
            // one count as equal. For example, [fr:"A", en:null] equals [en:"", fr:"A"].
            HashMap<String, String> oldTitles = new HashMap<>();
            HashMap<String, String> newTitles = new HashMap<>();

            for(ProductName productName : this.titleNames){
                oldTitles.put(productName.getLocale(), productName.getTitle());
            }

            for(ProductName productName : objProduct.titleNames){
                newTitles.put(productName.getLocale(), productName.getTitle());
            }

            // Brand and category are compared null-safely; id, EAN, image and both flags take no
            // part.
            equals = oldTitles.equals(newTitles)
                    && ((getBrand() == null && objProduct.getBrand() == null) || (getBrand() != null && getBrand().equals(objProduct.getBrand())))
                    && ((getCategory() == null && objProduct.getCategory() == null) || (getCategory() != null && getCategory().equals(objProduct.getCategory())));
        }
        return equals;
    }

}

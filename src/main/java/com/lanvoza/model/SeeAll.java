package com.lanvoza.model;

/**
 * "See all products" row closing a list of subcategories.
 */
public class SeeAll {

    private String categoryName;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
}

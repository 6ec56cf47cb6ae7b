/*
 * Collects favorite categories in a list that starts empty. addCategories appends one at a time,
 * and setCategories swaps in a whole list that later adds then extend.
 */
package com.lanvoza.tools;

import com.lanvoza.model.FavoritesCategory;

import java.util.ArrayList;

public class FavoriteSearchBuilder {
    private ArrayList<FavoritesCategory> categories;
    public FavoriteSearchBuilder() {
        this.categories = new ArrayList<>();
    }
    public ArrayList<FavoritesCategory> getCategories() {
        return categories;
    }
    public void setCategories(ArrayList<FavoritesCategory> categories) {
        this.categories = categories;
    }

    /**
     * Throws NullPointerException if setCategories was given null.
     */
    public void addCategories(FavoritesCategory category){
        this.categories.add(category);
    }

}

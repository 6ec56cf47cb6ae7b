/*
 * Callbacks around a FavoritesCategory: preparing and closing an edit sheet, reporting an edit
 * with its new string or its failure, and preparing a filter from a category list.
 */
package com.lanvoza.delegate;

import com.lanvoza.model.FavoritesCategory;

import java.util.ArrayList;

public interface HFDelegate {
    void prepareEdit(FavoritesCategory favoritesCategory);
    void closeEditFavoriteCategoryBottomSheet();
    void favoriteCategoryEdited(FavoritesCategory favoritesCategory, String newFavorite);
    void favoriteCategoryEditFail();
    void prepareFilter(ArrayList<FavoritesCategory> categoryList);
}

/*
 * Three callbacks: removal, validation carrying a list of favorites, and dismissal of an alert.
 */
package com.lanvoza.delegate;

import java.util.ArrayList;

public interface FavoritesDelegate {
    void removeFromFavorites();
    void validFavorite(ArrayList<Object> favorites);
    void onDismissAlert();
}

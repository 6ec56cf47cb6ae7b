/*
 * Favourite entry with no members beyond those of HistoryFavorites.
 */
package com.lanvoza.model;

public class Favorites extends HistoryFavorites {}

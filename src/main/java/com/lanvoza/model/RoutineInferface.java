/*
 * Callbacks for adding, updating or deleting a routine, updating a product at a position, and
 * choosing a favorite.
 */
package com.lanvoza.model;

public interface RoutineInferface {
    void addRoutine(Routine routine);
    void updateRoutine(Routine routine);
    void updateProduct(RoutineProduct product, Integer position);
    void favSelected(HistoryFavorites historyFavorites);
    void deleteRoutine(String id);
}

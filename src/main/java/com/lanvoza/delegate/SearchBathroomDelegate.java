/*
 * Receives a list of Routine results with the next page number, or an error.
 */
package com.lanvoza.delegate;

import com.lanvoza.model.Routine;

import java.util.ArrayList;

public interface SearchBathroomDelegate {
    void apiResult(ArrayList<Routine> routineList, Integer nextPage);
    void apiError(int code, String message);
}

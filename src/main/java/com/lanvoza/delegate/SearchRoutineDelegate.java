/*
 * Receives a list of Routine results without paging, or an error code and message.
 */
package com.lanvoza.delegate;

import com.lanvoza.model.Routine;

import java.util.ArrayList;

public interface SearchRoutineDelegate {
    void apiResult(ArrayList<Routine> routineList);
    void apiError(int code, String message);
}

/*
 * Callback for a list row moved from one position to another.
 */
package com.lanvoza.model;

public interface RecyclerViewRowTouchHelperContract {
    void onRowMoved(int fromPosition, int toPosition);
}

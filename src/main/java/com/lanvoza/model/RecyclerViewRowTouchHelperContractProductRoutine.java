/*
 * Extends the row-move callback with select and clear hooks that take routine product view
 * holders.
 */
package com.lanvoza.model;

import com.lanvoza.adapter.RoutineProductsAdapter;

public interface RecyclerViewRowTouchHelperContractProductRoutine extends RecyclerViewRowTouchHelperContract{
    void onRowSelected(RoutineProductsAdapter.ViewHolderRoutineProduct viewHolder);
    void onRowClear(RoutineProductsAdapter.ViewHolderRoutineProduct viewHolder);
}

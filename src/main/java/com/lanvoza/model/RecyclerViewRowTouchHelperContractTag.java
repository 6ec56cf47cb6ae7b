/*
 * Adds select and clear callbacks for tag view holders to row-move handling.
 */
package com.lanvoza.model;

import com.lanvoza.adapter.TagAdapter;

public interface RecyclerViewRowTouchHelperContractTag extends RecyclerViewRowTouchHelperContract{
    void onRowSelected(TagAdapter.ViewHolderTag viewHolder);
    void onRowClear(TagAdapter.ViewHolderTag viewHolder);
}

/*
 * Adds select and clear callbacks for file view holders to the row-move callback.
 */
package com.lanvoza.model;

import com.lanvoza.adapter.FileOCRViewAdapter;

public interface RecyclerViewRowTouchHelperContractFileOCR extends RecyclerViewRowTouchHelperContract{
    void onRowSelected(FileOCRViewAdapter.ViewHolderFile viewHolder);
    void onRowClear(FileOCRViewAdapter.ViewHolderFile viewHolder);
}

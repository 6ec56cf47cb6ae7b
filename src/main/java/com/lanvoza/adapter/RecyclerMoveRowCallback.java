/*
 * An ItemTouchHelper callback that turns long-press drags into row reordering, with swiping
 * disabled. The constructor's direction picks horizontal or vertical dragging. Each step of a drag
 * is reported to the contract as a from/to pair of adapter positions. The start and end of a drag
 * are forwarded to one of three narrower contract interfaces, chosen by the class of the dragged
 * holder, so a contract used with one of those holders must implement the matching interface or
 * the cast fails.
 */
package com.lanvoza.adapter;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.model.RecyclerViewRowTouchHelperContract;
import com.lanvoza.model.RecyclerViewRowTouchHelperContractFileOCR;
import com.lanvoza.model.RecyclerViewRowTouchHelperContractProductRoutine;
import com.lanvoza.model.RecyclerViewRowTouchHelperContractTag;

public class RecyclerMoveRowCallback extends ItemTouchHelper.Callback {

    private RecyclerViewRowTouchHelperContract touchHelperContract;

    /**
     * HORIZONTAL allows start/end dragging; VERTICAL or any other value allows up/down.
     */
    private int direction;

    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;

    public RecyclerMoveRowCallback(final RecyclerViewRowTouchHelperContract touchHelperContract, int direction) {
        this.touchHelperContract = touchHelperContract;
        this.direction = direction;
    }

    @Override
    public int getMovementFlags(final RecyclerView recyclerView,
                                final RecyclerView.ViewHolder viewHolder) {
        int dragFlags = direction == HORIZONTAL ? ItemTouchHelper.START | ItemTouchHelper.END: ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Zero swipe flags, matching isItemViewSwipeEnabled returning false.
        int swipeFlags = 0;

        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(final RecyclerView recyclerView,
                          final RecyclerView.ViewHolder viewHolderStart,
                          final RecyclerView.ViewHolder viewHolderEnd) {

        // Returns true whatever the contract does, so ItemTouchHelper treats each step as done;
        // reordering the data and notifying the adapter are left to the contract.
        touchHelperContract.onRowMoved(viewHolderStart.getBindingAdapterPosition(), viewHolderEnd.getBindingAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int swipeDir) {

    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only a drag start is forwarded here; on return to idle the holder can be null, and the
        // end is reported through clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof TagAdapter.ViewHolderTag) {
                TagAdapter.ViewHolderTag myViewHolder = (TagAdapter.ViewHolderTag) viewHolder;
                ((RecyclerViewRowTouchHelperContractTag) touchHelperContract).onRowSelected(myViewHolder);
            }else if(viewHolder instanceof FileOCRViewAdapter.ViewHolderFile){
                FileOCRViewAdapter.ViewHolderFile myViewHolder = (FileOCRViewAdapter.ViewHolderFile) viewHolder;
                ((RecyclerViewRowTouchHelperContractFileOCR) touchHelperContract).onRowSelected(myViewHolder);
            }else if(viewHolder instanceof RoutineProductsAdapter.ViewHolderRoutineProduct) {
                RoutineProductsAdapter.ViewHolderRoutineProduct myViewHolder = (RoutineProductsAdapter.ViewHolderRoutineProduct) viewHolder;
                ((RecyclerViewRowTouchHelperContractProductRoutine) touchHelperContract).onRowSelected(myViewHolder);
            }
        }

        // Called last so ItemTouchHelper's own selection handling runs after the contract sees the
        // selection.
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(final RecyclerView recyclerView,
                          final RecyclerView.ViewHolder viewHolder) {
        // clearView runs once the interaction and its settle animation have finished, so the
        // contract's onRowClear sees the row in its final place.
        super.clearView(recyclerView, viewHolder);

        // Holders of any other class get no start or end callbacks; only onMove reaches them.
        if (viewHolder instanceof TagAdapter.ViewHolderTag) {
            TagAdapter.ViewHolderTag myViewHolder = (TagAdapter.ViewHolderTag) viewHolder;
            ((RecyclerViewRowTouchHelperContractTag) touchHelperContract).onRowClear(myViewHolder);
        }else if(viewHolder instanceof FileOCRViewAdapter.ViewHolderFile) {
            FileOCRViewAdapter.ViewHolderFile myViewHolder = (FileOCRViewAdapter.ViewHolderFile) viewHolder;
            ((RecyclerViewRowTouchHelperContractFileOCR) touchHelperContract).onRowClear(myViewHolder);
        }else if(viewHolder instanceof RoutineProductsAdapter.ViewHolderRoutineProduct) {
            RoutineProductsAdapter.ViewHolderRoutineProduct myViewHolder = (RoutineProductsAdapter.ViewHolderRoutineProduct) viewHolder;
            ((RecyclerViewRowTouchHelperContractProductRoutine) touchHelperContract).onRowClear(myViewHolder);
        }
    }
}

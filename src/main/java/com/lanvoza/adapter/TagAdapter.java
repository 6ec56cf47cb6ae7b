/*
 * Lists the ingredients of one of several lists in a RecyclerView, numbered from 1 and styled as
 * ignored, matched or unmatched. Every method reads and edits only the inner list at
 * indexCompoActive. setIndexCompoActive switches lists without notifying, so a refresh such as
 * setItems or notifyDataSetChanged must follow. Rows can be dragged to reorder them through the
 * row touch contract. Each tap is told apart as single, reported to clickListener after 200 ms, or
 * double, which toggles ignore.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.AnalyseTagsActivity;
import com.lanvoza.R;
import com.lanvoza.model.InciComposant;
import com.lanvoza.model.RecyclerViewRowTouchHelperContractTag;
import com.lanvoza.tools.Tools;

import java.util.ArrayList;
import java.util.Collections;

public class TagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerViewRowTouchHelperContractTag {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    /**
     * Outer list of ingredient lists; the constructor and setItems replace it with the caller's
     * list, not a copy.
     */
    private ArrayList<ArrayList<InciComposant>> items = new ArrayList<>();
    private OnItemClickListener clickListener;
    private Context context;
    /**
     * Index of the inner list shown; it must lie within the outer list whenever that list is not
     * empty.
     */
    private int indexCompoActive = 0;

    public interface OnItemClickListener {
        void onItemClick(int pos, InciComposant item);
    }

    public TagAdapter(Context context, ArrayList<ArrayList<InciComposant>> items, OnItemClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag, parent, false);
        return new ViewHolderTag(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        int type = viewHolder.getItemViewType();
        // Every row uses the same tag layout, so the view type is not needed.
        configureViewHolderTag((ViewHolderTag) viewHolder, position);

    }

    @Override
    public int getItemCount() {
        // Zero when there is no outer list, the outer list is empty, or the active inner list is
        // null.
        return (items != null && items.size() > 0 && items.get(indexCompoActive) != null ? items.get(indexCompoActive).size() : 0);
    }

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        // Adjacent swaps shift the rows in between by one. Example: moving 1 to 4 swaps (1,2),
        // (2,3), (3,4), so the item ends at 4 and the old rows 2 to 4 move up to 1 to 3.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items.get(indexCompoActive), i, i+1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items.get(indexCompoActive), i, i-1);
            }
        }
        // Only the move is animated; the numbers shown stay as they were until onRowClear
        // refreshes.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onRowSelected(ViewHolderTag myViewHolder) {
        // Highlights the row while it is selected.
        myViewHolder.itemView.setBackgroundColor(context.getResources().getColor(R.color.lightGrey));
    }

    @Override
    public void onRowClear(ViewHolderTag myViewHolder) {
        myViewHolder.itemView.setBackgroundColor(Color.WHITE);
        // The full refresh renumbers every row after a drag.
        notifyDataSetChanged();
    }

    private void configureViewHolderTag(ViewHolderTag holderTag, int position) {

        InciComposant compo = items.get(indexCompoActive).get(position);

        // The number is padded by Tools.padLeft with spaces to the digit count of the list size,
        // e.g. width 2 for 12 rows, so numbers keep one width.
        String num = Tools.padLeft(String.valueOf(position + 1),String.valueOf(items.get(indexCompoActive).size()).length(), " ") + ".";
        holderTag.position.setText(num);
        holderTag.tag.setText(compo.getNom());
        holderTag.tag.setTextColor(context.getResources().getColor(R.color.black));

        // Reset first, since a recycled holder may carry the label from an ignored row.
        holderTag.ignored.setVisibility(View.GONE);
        // An ignored ingredient is greyed and marked ignored unless it is a may-contain entry;
        // matched and unmatched ones get their own shapes.
        if(compo.isIgnore()) {
            holderTag.linearLayoutTag.setBackground(context.getResources().getDrawable(R.drawable.shape_tag_ignored));
            holderTag.tag.setTextColor(context.getResources().getColor(R.color.grey));
            if(compo.isMaycontain()) {
                holderTag.ignored.setVisibility(View.GONE);
            } else {
                holderTag.ignored.setVisibility(View.VISIBLE);
            }
        } else if(compo.isMatch()) {
            holderTag.linearLayoutTag.setBackground(context.getResources().getDrawable(R.drawable.shape_comment));
        } else {
            holderTag.linearLayoutTag.setBackground(context.getResources().getDrawable(R.drawable.shape_tag_unmatched));
        }

        // One flag per binding, shared by the tap listener and its delayed check, marks a first
        // tap that is still waiting.
        final boolean[] firstClicked = {false};
        if(compo.isMaycontain()) {
            // May-contain rows ignore taps; the empty listener also replaces one left by a
            // recycled holder.
            holderTag.linearLayout.setOnClickListener(view -> {
                // Do nothing
            });
        } else {
            holderTag.linearLayout.setOnClickListener(view -> {
                if(!firstClicked[0]) {
                    firstClicked[0] = true;
                    // A second tap within 200 ms clears the flag, so this delayed check then does
                    // nothing. Otherwise it reports a single tap with the bound position.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(firstClicked[0]) {
                                // simple click
                                firstClicked[0] = false;
                                clickListener.onItemClick(position, compo);
                            }
                        }
                    }, 200);
                } else {
                    // double click
                    compo.setIgnore(!compo.isIgnore());
                    // After toggling ignore, the whole list is redrawn, and when the host is the
                    // analysis activity it recounts unmatched entries.
                    notifyDataSetChanged();
                    if(context instanceof AnalyseTagsActivity)
                        ((AnalyseTagsActivity) context).refreshCountUnmatched();
                    firstClicked[0] = false;
                }
            });
        }
    }

    public class ViewHolderTag extends RecyclerView.ViewHolder {
        private TextView position;
        private TextView tag;
        private TextView ignored;
        private LinearLayout linearLayout;
        private LinearLayout linearLayoutTag;

        public ViewHolderTag(View itemView) {
            super(itemView);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout);
            linearLayoutTag = (LinearLayout) itemView.findViewById(R.id.linearLayoutTag);
            position = (TextView) itemView.findViewById(R.id.textViewPosition);
            tag = (TextView) itemView.findViewById(R.id.textViewTag);
            ignored = (TextView) itemView.findViewById(R.id.textViewIgnored);
        }
    }

    /**
     * Replaces all lists and redraws. indexCompoActive is kept, so it must still fit the new list.
     */
    public void setItems(ArrayList<ArrayList<InciComposant>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void deleteItem(int index) {
        // A full refresh, because every later row's number changes.
        this.items.get(indexCompoActive).remove(index);
        notifyDataSetChanged();
    }

    public void updateItem(int index, InciComposant compo) {
        this.items.get(indexCompoActive).set(index, compo);
        // Only this row is redrawn, since numbering does not change.
        notifyItemChanged(index);
    }

    public ArrayList<InciComposant> getItems() {
        // Returns the live active list, so changes made to it bypass the adapter's notifications.
        return this.items.get(indexCompoActive);
    }

    public void setIndexCompoActive(int indexCompoActive) {
        // Does not notify; the caller must refresh the view.
        this.indexCompoActive = indexCompoActive;
    }
}

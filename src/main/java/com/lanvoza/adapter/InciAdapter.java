package com.lanvoza.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.InciComposant;

import java.util.ArrayList;

/**
 * Shows each ingredient's name in a single row type. Tapping a row hands that ingredient to the
 * click listener.
 */
public class InciAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    private ArrayList<InciComposant> items = new ArrayList<>();
    private OnItemClickListener clickListener;

    /**
     * The given list is copied, so later changes to the caller's list do not appear here. A null
     * list gives an empty adapter.
     */
    public InciAdapter(ArrayList<InciComposant> items, OnItemClickListener clickListener) {
        this.clickListener = clickListener;
        if(items != null) {
            this.items.addAll(items);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_ingredient, viewGroup, false);
        return new ViewHolder(v);
    }

    // This method returns the number of items present in the list
    @Override
    public int getItemCount() {
        if(items!=null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            default:
                configureViewHolder((ViewHolder) holder, position);
        }
    }

    private void configureViewHolder(ViewHolder holder, int position) {
        final InciComposant item = items.get(position);
        holder.textViewName.setText(item.getNom());
        // The action text is never shown in this list.
        holder.textViewAction.setVisibility(View.GONE);
        // The click listener must not be null by the time a row is tapped.
        holder.linearLayout.setOnClickListener(view -> clickListener.onItemClick(item));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout linearLayout;
        private TextView textViewName;
        private TextView textViewAction;

        public ViewHolder(View view) {
            super(view);

            linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
            textViewName = (TextView) view.findViewById(R.id.textViewName);
            textViewAction = (TextView) view.findViewById(R.id.textViewAction);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(InciComposant item);
    }

    /**
     * Returns the live list, not a copy. Changes made through it appear only after a notify call.
     */
    public ArrayList<InciComposant> getItems() {
        return items;
    }

    /**
     * Empties the list held until now unless it is the caller's own list, then keeps the caller's
     * list without copying it. Anyone
     * still holding the old list, from getItems or an earlier setItems, sees it emptied. Passing
     * null leaves zero rows.
     */
    public void setItems(ArrayList<InciComposant> items) {
        if(this.items!=null && this.items!=items){
            this.items.clear();
        }
        this.items=items;
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<InciComposant> items) {
        // Recreates the list if an earlier setItems(null) left none. A null argument only triggers
        // a redraw.
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        if(items!=null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }
}

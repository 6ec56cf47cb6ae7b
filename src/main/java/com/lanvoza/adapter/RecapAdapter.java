package com.lanvoza.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.model.Recap;

import java.util.ArrayList;

/**
 * Mixed list: Recap entries become change rows, and every other entry is a String section header.
 */
public class RecapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Integer value for Recap view */
    private final int RECAP = 1;

    /** ArrayList of Recap object and separator label */
    private ArrayList<Object> items;


    /**
     * Constructor for RecapAdapter
     */
    public RecapAdapter(ArrayList<Object> items) {
        this.items = items;
    }

    /**
     * Get the item view type
     *
     * @param p Integer position
     */
    @Override
    public int getItemViewType(int p) {
        // Anything that is not a Recap gets -1 and is bound as a header, so it must be a String.
        if (items.get(p) instanceof Recap) {
            return RECAP;
        }
        return -1;
    }

    /**
     * Count number of Recap objects and separator label
     *
     * @return Integer with number of Recap objects and number of separator label
     */
    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int type) {
        RecyclerView.ViewHolder vh;
        LayoutInflater inflater = LayoutInflater.from(p.getContext());
        View view;
        if(type == RECAP) {
            view = inflater.inflate(R.layout.item_recap, p, false);
            vh = new ViewHolderRecap(view);
        }else {
            view = inflater.inflate(R.layout.item_title_recap, p, false);
            vh = new ViewHolderHeader(view);
        }
        return vh;
    }

    /**
     * Configure the view for specified item view type
     *
     * @param holder            The RecyclerView.ViewHolder derivate object in which "write"
     * @param position          The position of item from which getting content
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == RECAP) {
            configureViewHolderProductName((ViewHolderRecap) holder, position);
        } else {
            configureDefaultViewHolder((ViewHolderHeader) holder, position);
        }
    }


    /**
     * Recap View Holder
     */
    private class ViewHolderRecap extends RecyclerView.ViewHolder {

        /** TextView with the recap label */
        TextView textViewLabel;

        /** TextView with the recap new value */
        TextView textViewNew;

        /** TextView with the recap old value */
        TextView textViewOld;

        public ViewHolderRecap(View itemView) {
            super(itemView);
            this.textViewLabel = (TextView) itemView.findViewById(R.id.textViewLabel);
            this.textViewNew = (TextView) itemView.findViewById(R.id.textViewNew);
            this.textViewOld = (TextView) itemView.findViewById(R.id.textViewOld);
        }

    }

    private void configureViewHolderProductName(final ViewHolderRecap holder, final int position) {

        final Recap recap = (Recap) items.get(position);
        // Uses the application context because this adapter holds no context of its own.
        Context context = App.getContext();
        holder.textViewLabel.setText(recap.getLabel());
        // An empty new value marks a removal and is shown in red. Only the brand label gets
        // replacement text. new_value must be non-null.
        if (recap.getNew_value().equals("")) {
            if (recap.getLabel().equals(context.getResources().getString(R.string.brand))){
                holder.textViewNew.setText(context.getResources().getString(R.string.brandRemoved));
            } else {
                holder.textViewNew.setText(recap.getNew_value());
            }
            holder.textViewNew.setTextColor(context.getResources().getColor(R.color.red));
        }else{
            holder.textViewNew.setText(recap.getNew_value());
            holder.textViewNew.setTextColor(context.getResources().getColor(R.color.black));
        }
        if(recap.getOld_value() != null){
            holder.textViewOld.setText(recap.getOld_value());
            holder.textViewOld.setVisibility(View.VISIBLE);
            // The strike-through flag is OR-ed onto the existing paint flags. A null old value
            // hides the view instead.
            holder.textViewOld.setPaintFlags(holder.textViewOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }else {
            holder.textViewOld.setVisibility(View.GONE);
        }


    }

    private void configureDefaultViewHolder(ViewHolderHeader holder, int position) {
        // Header entries are cast to String.
        holder.getLabel().setText((String) items.get(position));
    }
}

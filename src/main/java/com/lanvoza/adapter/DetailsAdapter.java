/*
 * Shows a vertical list of Information sections, each row holding a header label and its own
 * nested RecyclerView filled by a GridDetailsAdapter. The outer adapter only chooses the nested
 * list's layout, the header's visibility and the divider, from each section's display type and
 * header flag; the nested adapter draws the section's contents. Every row is inflated from
 * detail_grid, so there is a single view type.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.Information;

import java.util.ArrayList;

public class DetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May be null, in which case getItemCount reports zero rows; the list is kept by reference, so
     * later outside changes need a notify call to show.
     */
    private ArrayList<Information> items;
    private final Context context;

    public DetailsAdapter(Context context, ArrayList<Information> items ) {
        this.context = context;
        this.items = items;
    }

    /**
     * Caches the three views of a detail_grid row so that binding does not search the view tree
     * again.
     */
    public static class ViewHolderGrid extends RecyclerView.ViewHolder {
        private TextView textViewLabel;
        private RecyclerView recyclerViewGrid;
        private LinearLayout linearLayoutLabel;

        public ViewHolderGrid(View itemView) {
            super(itemView);
            textViewLabel = itemView.findViewById(R.id.textViewLabel);
            recyclerViewGrid = itemView.findViewById(R.id.recyclerViewGrid);
            linearLayoutLabel = itemView.findViewById(R.id.linearLayoutLabel);
        }

        public RecyclerView getRecyclerViewGrid() {
            return recyclerViewGrid;
        }

        public TextView getTextViewLabel() {
            return textViewLabel;
        }

        public LinearLayout getLinearLayoutLabel() {
            return linearLayoutLabel;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolderGrid pvh;

        View itemViewRecipes = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.detail_grid, parent, false);
        pvh = new ViewHolderGrid(itemViewRecipes);
        return pvh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only ever builds ViewHolderGrid.
        ViewHolderGrid holderGrid = (ViewHolderGrid) holder;

        Information information = items.get(position);
        // A fresh nested adapter is made on every bind, so a recycled row never keeps the previous
        // section's contents.
        GridDetailsAdapter gridAdapter = new GridDetailsAdapter(context, information);

        // Layout choice by display type: empty, logo and consumer_service give a vertical list,
        // packaging a horizontal strip, icon_grid a four-column grid, and any other value a
        // two-column grid; for example a type of "table" fails every test and gets
        // GridLayoutManager with 2 columns.
        if(information.getDisplay_type().equals("") || information.getDisplay_type().equals("logo") || information.getDisplay_type().equals("consumer_service")) {
            holderGrid.recyclerViewGrid.setLayoutManager(new LinearLayoutManager(context));
        } else {

        if(information.getDisplay_type().equals("packaging")) {
            holderGrid.recyclerViewGrid.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        } else {
            int nbColumns = information.getDisplay_type().equals("icon_grid") ? 4 : 2;
            holderGrid.recyclerViewGrid.setLayoutManager(new GridLayoutManager(context, nbColumns));
        }}

        // The whole label container is hidden, not just the text, so rows without a header take no
        // space for it.
        if(information.isHas_header()) {
            holderGrid.linearLayoutLabel.setVisibility(View.VISIBLE);
            holderGrid.textViewLabel.setText(information.getName());
        } else {
            holderGrid.linearLayoutLabel.setVisibility(View.GONE);
        }

        // Rows are recycled, so a divider added for an earlier consumer_service section is
        // stripped first; without this loop dividers would stack up or appear on sections that
        // should have none.
        while (holderGrid.recyclerViewGrid.getItemDecorationCount() > 0) {
            holderGrid.recyclerViewGrid.removeItemDecorationAt(0);
        }

        if(information.getDisplay_type().equals("consumer_service")) {
            DividerItemDecoration decoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
            decoration.setDrawable(context.getResources().getDrawable(R.drawable.divider));
            holderGrid.recyclerViewGrid.addItemDecoration(decoration);
        }

        // The inner list does not take part in nested scrolling, leaving scroll gestures to the
        // outer list.
        holderGrid.recyclerViewGrid.setNestedScrollingEnabled(false);
        holderGrid.recyclerViewGrid.setAdapter(gridAdapter);
    }

    @Override
    public int getItemCount() {
        if(items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

}

/*
 * Shows a list that mixes section titles and advantage rows, choosing the row kind from each
 * item's runtime class. A HashMap item becomes an advantage row with an icon and a label, and any
 * other item is taken as a String title. Each map must hold a drawable resource id under "icon"
 * and text under "label".
 */
package com.lanvoza.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.App;
import com.lanvoza.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdvantageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Object> items;
    /**
     * View type for map items; every other item reports -1 and gets the header layout.
     */
    private final int ADVANTAGE = 0;

    public AdvantageAdapter(ArrayList<Object> items) {
        super();
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, ["Title", {icon, label}] gives the types -1 then 0.
        if (items.get(position) instanceof HashMap) {
            return ADVANTAGE;
        }
        else {
            return -1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case ADVANTAGE:
                View viewAdvantage = inflater.inflate(R.layout.item_advantage, parent, false);
                vh = new ViewHolderAdvantage(viewAdvantage);
                break;
            default:
                View viewHeader = inflater.inflate(R.layout.item_header_account_menu, parent, false);
                vh = new ViewHolderHeader(viewHeader);
                break;
        }

        return vh;
    }

    public class ViewHolderAdvantage extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView label;

        public ViewHolderAdvantage(@NonNull View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.imageViewIcon);
            label = (TextView) itemView.findViewById(R.id.textViewLabel);
        }
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Non-map items are cast straight to String, so the list must hold only Strings and
        // HashMaps.
        if (holder.getItemViewType() != ADVANTAGE) {
            ViewHolderHeader header = (ViewHolderHeader) holder;
            header.getLabel().setText((String) items.get(position));
        }
        else {
            HashMap hashMap = (HashMap) items.get(position);
            ViewHolderAdvantage advantage = (ViewHolderAdvantage) holder;

            // The "icon" value is unboxed to int, so it must be a non-null Integer resource id.
            // Resources come from the application context, not from the parent view.
            advantage.icon.setImageDrawable(App.getContext().getResources().getDrawable((int) hashMap.get("icon")));
            advantage.label.setText((String) hashMap.get("label"));
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}

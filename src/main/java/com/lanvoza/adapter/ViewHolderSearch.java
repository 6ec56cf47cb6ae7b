/*
 * Caches a search row's name text and the icons before and after it, so an adapter can set the
 * text and show, hide or swap each icon on bind.
 */
package com.lanvoza.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;

class ViewHolderSearch extends RecyclerView.ViewHolder {

    private TextView name;
    private ImageView iconBefore;
    private ImageView iconAfter;

    public ViewHolderSearch(View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.textViewName);
        // Both icons are looked up even if a given row shows only one; a missing id leaves its
        // getter returning null.
        iconBefore = itemView.findViewById(R.id.imageViewBefore);
        iconAfter = itemView.findViewById(R.id.imageViewAfter);
    }

    public TextView getName() {
        return name;
    }

    public ImageView getIconBefore() {
        return iconBefore;
    }

    public ImageView getIconAfter() {
        return iconAfter;
    }
}

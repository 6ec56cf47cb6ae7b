/*
 * Caches a favorites header's back icon, label and menu icon, all looked up once in the
 * constructor. An adapter then reaches them through the getters to set text and attach click
 * handlers.
 */
package com.lanvoza.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;

public class ViewHolderHeaderFavorite extends RecyclerView.ViewHolder {

    private ImageView back;
    private TextView label;
    private ImageView menu;

    public ViewHolderHeaderFavorite(View itemView) {
        super(itemView);

        // Each lookup searches only this row's itemView, so ids shared with other rows do not
        // clash.
        back = itemView.findViewById(R.id.imageViewBack);
        label = itemView.findViewById(R.id.textViewLabel);
        menu = itemView.findViewById(R.id.imageViewMenu);
    }

    public ImageView getBack() {
        return back;
    }

    public TextView getLabel() {
        return label;
    }

    public ImageView getMenu() {
        return menu;
    }
}

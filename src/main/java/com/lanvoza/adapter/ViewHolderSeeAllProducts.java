/*
 * Caches the text view of a row that uses the same textViewButton id as the plain button holder,
 * so an adapter can bind it on each pass.
 */
package com.lanvoza.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;

class ViewHolderSeeAllProducts extends RecyclerView.ViewHolder {

    private TextView button;

    public ViewHolderSeeAllProducts(View itemView) {
        super(itemView);

        button = itemView.findViewById(R.id.textViewButton);
    }

    public TextView getButton() {
        return button;
    }
}

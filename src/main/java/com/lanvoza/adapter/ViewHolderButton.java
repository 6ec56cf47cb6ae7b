/*
 * Caches the button text view of a row, found once at creation, so a RecyclerView adapter can bind
 * it without searching the layout again.
 */
package com.lanvoza.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;

class ViewHolderButton extends RecyclerView.ViewHolder {

    private TextView button;

    public ViewHolderButton(View itemView) {
        super(itemView);

        button = itemView.findViewById(R.id.textViewButton);
    }

    public TextView getButton() {
        return button;
    }
}

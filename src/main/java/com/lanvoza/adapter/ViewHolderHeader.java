/*
 * Caches a header row's label, found once at creation, so an adapter can set its text on each bind
 * without a new lookup.
 */
package com.lanvoza.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;

public class ViewHolderHeader extends RecyclerView.ViewHolder {

    private TextView label;

    public ViewHolderHeader(View itemView) {
        super(itemView);
        label = itemView.findViewById(R.id.textViewLabel);
    }

    public TextView getLabel() {
        return label;
    }
}

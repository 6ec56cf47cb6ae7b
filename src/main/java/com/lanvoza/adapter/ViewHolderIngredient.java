/*
 * Caches an ingredient row's name and action text views so an adapter can fill both on each bind.
 */
package com.lanvoza.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;

class ViewHolderIngredient extends RecyclerView.ViewHolder {

    private TextView name;
    private TextView action;

    public ViewHolderIngredient(View itemView) {
        super(itemView);
        // findViewById returns null when the inflated layout lacks the id, so the getters would
        // return null.
        name = itemView.findViewById(R.id.textViewName);
        action = itemView.findViewById(R.id.textViewAction);
    }

    public TextView getName() {
        return name;
    }

    public TextView getAction() {
        return action;
    }
}

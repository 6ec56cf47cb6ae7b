/*
 * Wraps an ad row's item view for a RecyclerView and caches no child views.
 */
package com.lanvoza.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class ViewHolderAds extends RecyclerView.ViewHolder {
    public ViewHolderAds(View itemView) {
        super(itemView);
    }
}

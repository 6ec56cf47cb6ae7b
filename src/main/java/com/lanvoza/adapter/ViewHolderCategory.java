/*
 * Looks up the row's four child views once, when the holder is built, and keeps them in fields so
 * whoever binds the row can reach them through the getters without searching the view tree again
 * on each bind.
 */
package com.lanvoza.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;

/**
 * Category row (item_category): image, name, optional description and a trailing arrow.
 */
public class ViewHolderCategory extends RecyclerView.ViewHolder {

    private ImageView image;
    private TextView name;
    private TextView description;
    private ImageView imageViewArrow;

    /**
     * itemView must contain the four ids below; findViewById returns null for any missing id, and
     * that getter then returns null.
     */
    public ViewHolderCategory(View itemView) {
        super(itemView);

        image = itemView.findViewById(R.id.imageView);
        name = itemView.findViewById(R.id.textViewName);
        description = itemView.findViewById(R.id.textViewDescription);
        imageViewArrow = itemView.findViewById(R.id.imageViewArrow);
    }

    public ImageView getImage() {
        return image;
    }

    public TextView getName() {
        return name;
    }

    public TextView getDescription() {
        return description;
    }

    public ImageView getImageViewArrow() {
        return imageViewArrow;
    }
}

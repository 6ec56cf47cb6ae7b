/*
 * Shows a list of picked photo files plus one "add" entry, telling them apart by runtime class: a
 * String item is the add entry and a File item is a photo. New photos are inserted just before the
 * last element, so the add entry is meant to stay at the end. Taps on either kind are passed to
 * the listener with the item and its position.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class PhotoViewerAdapter extends RecyclerView.Adapter<PhotoViewerAdapter.ViewHolderComposant> {
    /**
     * View type for a String item; PHOTO is for a File, and any other item class gets -1.
     */
    private final int ADD = 1;
    private final int PHOTO = 2;
    private ArrayList<Object> items;
    private Context context;
    private OnItemClickListener listener;

    public PhotoViewerAdapter(Context c, ArrayList<Object> items, OnItemClickListener clickListener) {
        this.context = c;
        this.items = items;
        this.listener = clickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(Object item, View view, int p);
    }

    public File getItem(int i) {
        return (File) items.get(i);
    }

    /**
     * Inserts before the last element. Example: items [f1, "add"] of size 2 gets f2 at index 1,
     * giving [f1, f2, "add"], and index 3 - 2 = 1 is reported as inserted.
     */
    public void addItem(File photo) {
        items.add(items.size() - 1, photo);
        notifyItemInserted(items.size() - 2);
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        // Rebinds every row from the removed position on, so click handlers that captured their
        // old positions at bind time get the shifted ones.
        notifyItemRangeChanged(position, items.size());
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof String) {
            return ADD;
        }else if (items.get(position) instanceof File) {
            return PHOTO;
        }
        return -1;
    }

    @NonNull
    @Override
    public ViewHolderComposant onCreateViewHolder(ViewGroup p, int type) {
        // Both view types share one layout; only the binding differs.
        View view = LayoutInflater.from(p.getContext()).inflate(R.layout.item_photo_viewer, p, false);
        return new ViewHolderComposant(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderComposant holder, int position) {
        // Only photo rows load an image; the add row keeps whatever the layout shows.
        if(holder.getItemViewType() == PHOTO){
            File file = (File) items.get(position);

            Picasso.get().load(file).fit().centerCrop().into(holder.getImage());

        }

        // The position is captured at bind time, so it is right only until the list changes
        // without those rows being rebound.
        holder.getImage().setOnClickListener(view -> listener.onItemClick(items.get(position), view, position));
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Composant view holder
     */
    public class ViewHolderComposant extends RecyclerView.ViewHolder {

        private ImageView image;

        ViewHolderComposant(final View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.imageViewPhotoIngredient);
        }

        public ImageView getImage() {
            return image;
        }

    }
}

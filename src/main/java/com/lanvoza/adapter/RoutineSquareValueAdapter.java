/*
 * Shows a list of values as image tiles whose labels are hidden at first. One adapter-wide flag,
 * isTextViewVisible, controls the labels of every tile. Tapping any tile flips that flag and
 * rebinds all rows, so all labels appear or disappear together.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.ValeurFiltre;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RoutineSquareValueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    private final Context context;

    private final ArrayList<ValeurFiltre> items;
    private boolean isTextViewVisible = false;

    public RoutineSquareValueAdapter(final Context context, final ArrayList<ValeurFiltre> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_value_routine, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        ValeurFiltre valeurFiltre = items.get(position);
        // A null or empty image string means no picture: any pending load is cancelled and the
        // drawable and tint are cleared, so a recycled view shows no leftover image.
        if (valeurFiltre.getImage() != null && !valeurFiltre.getImage().equals("")) {
            Picasso.get().load(valeurFiltre.getImage()).fit().centerCrop().into(viewHolder.getImageView());
            // SRC_IN keeps the image's shape but paints it fully white.
            viewHolder.getImageView().setColorFilter(context.getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        } else {
            Picasso.get().cancelRequest(viewHolder.getImageView());
            viewHolder.getImageView().setImageDrawable(null);
            viewHolder.getImageView().clearColorFilter();
        }

        viewHolder.getTextView().setText(valeurFiltre.getLabel());

        // Read on every bind, so all rows follow the single shared flag.
        if(isTextViewVisible) {
            viewHolder.getTextView().setVisibility(View.VISIBLE);
        } else {
            viewHolder.getTextView().setVisibility(View.GONE);
        }

        viewHolder.itemView.setOnClickListener(view -> {
            // Flips the flag for the whole list, not just this tile, then rebinds every row so
            // they all pick up the new visibility.
            isTextViewVisible = !isTextViewVisible;
            notifyDataSetChanged();
        });

    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public static class ViewHolder extends  RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView textView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageViewValue);
            textView = itemView.findViewById(R.id.textViewValue);
        }

        public ImageView getImageView() {
            return imageView;
        }

        public TextView getTextView() {
            return textView;
        }
    }
}

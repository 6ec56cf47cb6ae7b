/*
 * Binds a list of routines into preview cards showing a banner image, title, view count and
 * comment count. onCreateViewHolder inflates one card layout, and onBindViewHolder passes it to
 * configureViewHolderRoutine. That method chooses the card background and image from the routine's
 * banner data, then fills the text fields. Tapping a card hands its Routine to the
 * OnItemClickListener given at construction. The list is held by reference, so a caller that
 * changes it must notify the adapter itself.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.lanvoza.R;
import com.lanvoza.model.Routine;
import com.lanvoza.model.StatCount;
import com.lanvoza.tools.BlurHashDecoder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RoutineApercuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String LOGTAG = "IB-"+this.getClass().getSimpleName();
    private Context context;
    private ArrayList<Routine> items;
    private OnItemClickListener clickListener;

    public RoutineApercuAdapter(Context context, ArrayList<Routine> items, OnItemClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(Routine routine);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        RecyclerView.ViewHolder holder;

        View viewRoutine = layoutInflater.inflate(R.layout.item_routine_preview, parent, false);
        holder = new ViewHolderRoutine(viewRoutine);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolderRoutine viewHolderRoutine = (ViewHolderRoutine)holder;
        configureViewHolderRoutine(viewHolderRoutine, position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    private void configureViewHolderRoutine(@NonNull ViewHolderRoutine holder, int position){

        Routine r = this.items.get(position);

        // A banner counts only when it is present and its URL is not empty; otherwise the default
        // drawable is shown with no background.
        if (r.getBanner() != null && !r.getBanner().getUrl().equals("")){

            // The placeholder decides what the card background shows behind the image: a decoded
            // blur hash first, then a color gradient, and otherwise nothing.
            if (r.getBanner().getPlaceholder() != null){
                if (r.getBanner().getPlaceholder().getBlur_hash() != null){
                    Bitmap bitmap = BlurHashDecoder.INSTANCE.decode(
                            r.getBanner().getPlaceholder().getBlur_hash(),
                            r.getBanner().getPlaceholder().getBlur_hash_width(),
                            r.getBanner().getPlaceholder().getBlur_hash_height(),
                            1,
                            true
                    );
                    RoundedBitmapDrawable roundedBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                    // The corner radius scales with the decoded bitmap's width; for example, a 20
                    // pixel wide bitmap gets a radius of 16.
                    roundedBitmapDrawable.setCornerRadius(bitmap.getWidth() * 0.8f);
                    holder.getCardViewGradient().setBackground(roundedBitmapDrawable);
                }else if(r.getBanner().getPlaceholder().getColors() != null
                        && r.getBanner().getPlaceholder().getColors().size() > 0){
                    int index = 0;
                    int size = r.getBanner().getPlaceholder().getColors().size();
                    // A gradient needs at least two colors, so a single color is used twice
                    if (r.getBanner().getPlaceholder().getColors().size() == 1)
                        size++;
                    int[] colors = new int[size];
                    // With one color, such as ["#FF0000"], size is 2 and the loop writes the same
                    // parsed value to index 0 and index 1. With several colors, each entry fills
                    // one slot in order. Color.parseColor throws IllegalArgumentException for a
                    // string it cannot parse.
                    for (String color : r.getBanner().getPlaceholder().getColors()) {
                        colors[index] = Color.parseColor(color);
                        index++;
                        if (r.getBanner().getPlaceholder().getColors().size() == 1)
                            colors[index] = Color.parseColor(color);

                    }
                    GradientDrawable gradientDrawable = new GradientDrawable(
                            GradientDrawable.Orientation.LEFT_RIGHT,
                            colors
                    );
                    // The radius is 8 density-independent pixels converted to pixels, for example
                    // 16 on a screen with density 2.0.
                    gradientDrawable.setCornerRadius(context.getResources().getDisplayMetrics().density * 8);
                    holder.getCardViewGradient().setBackground(gradientDrawable);
                } else {
                    // The background is cleared whenever no placeholder is drawn, because a
                    // recycled holder would otherwise keep the previous routine's background.
                    holder.getCardViewGradient().setBackground(null);
                }
            } else {
                // Without a placeholder, the default drawable is requested first. Picasso replaces
                // an earlier request for the same ImageView, so the banner load below is what ends
                // up in the view.
                Picasso.get()
                        .load(R.drawable.routine_banner)
                        .fit()
                        .centerCrop()
                        .into(holder.getImageView());
                holder.getCardViewGradient().setBackground(null);
            }

            // The thumbnail is preferred when present, and the full banner URL is loaded only when
            // the thumbnail is null.
            if (r.getBanner().getThumbnail()!=null){
                Picasso.get()
                        .load(r.getBanner().getThumbnail())
                        .fit()
                        .centerCrop()
                        .into(holder.getImageView());
            } else {
                Picasso.get()
                        .load(r.getBanner().getUrl())
                        .fit()
                        .centerCrop()
                        .into(holder.getImageView());
            }

        } else {
            Picasso.get()
                    .load(R.drawable.routine_banner)
                    .fit()
                    .centerCrop()
                    .into(holder.getImageView());
            holder.getCardViewGradient().setBackground(null);
        }

        holder.getTextViewTitle().setText(r.getTitle());
        // Both stats entries must exist for the keys "vues" and "commentaire"; each one's
        // formatted text is shown as is.
        holder.getTextViewCountVues().setText(r.getStats().get("vues").getFormatted());
        holder.getTextViewCountComments().setText(r.getStats().get("commentaire").getFormatted());
        // The whole card is clickable and reports the routine captured at bind time.
        holder.itemView.setOnClickListener(view -> clickListener.onItemClick(r));
    }

    /**
     * Looks up the card's child views once per inflated layout, so binding only has to set
     * content.
     */
    public class ViewHolderRoutine extends RecyclerView.ViewHolder {
        CardView cardView; // cardViewGradient
        ShapeableImageView imageView;
        TextView textViewTitle;
        TextView textViewCountVues;
        TextView textViewCountComments;

        public ViewHolderRoutine(@NonNull View itemView) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.cardView);
            this.imageView = itemView.findViewById(R.id.imageView);
            this.textViewTitle = itemView.findViewById(R.id.textViewTitle);
            this.textViewCountVues = itemView.findViewById(R.id.textViewCountVues);
            this.textViewCountComments = itemView.findViewById(R.id.textViewCountComments);
        }

        /**
         * The card returned here is the view with id cardView, and it receives the placeholder
         * backgrounds.
         */
        public CardView getCardViewGradient() {
            return cardView;
        }

        public ShapeableImageView getImageView() {
            return imageView;
        }

        public TextView getTextViewTitle() {
            return textViewTitle;
        }

        public TextView getTextViewCountVues() {
            return textViewCountVues;
        }

        public TextView getTextViewCountComments() {
            return textViewCountComments;
        }
    }
}

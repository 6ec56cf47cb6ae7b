/*
 * Binds a list of Routine objects to one inline card layout per row, showing a banner, title,
 * optional description, view and comment counts, and the author's avatar and username.
 * onCreateViewHolder inflates the card, and configureViewHolderRoutine fills it again on every
 * bind, so each branch sets every view it toggles and state never leaks from a recycled row. The
 * list is shared with setItems, addItems, removeItem and updateItem, which change it in place and
 * notify RecyclerView of exactly what changed. A tap on a row is reported through
 * OnItemClickListener.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.lanvoza.MasterActivity;
import com.lanvoza.R;
import com.lanvoza.api.RoutineApi;
import com.lanvoza.model.Routine;
import com.lanvoza.tools.BlurHashDecoder;
import com.lanvoza.tools.RoundedTransformation;
import com.lanvoza.tools.UserUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

public class RoutineInlineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    
    private Context context;
    private ArrayList<Routine> items;

    private OnItemClickListener clickListener;

    /**
     * The constructor casts the context to MasterActivity, so the adapter can only be built from
     * that activity; any other Context throws ClassCastException at construction.
     */
    private final MasterActivity masterActivity;

    private boolean isAutoTranslate;

    private final int ROUTINE = 0;

    private RoutineApi routineApi = new RoutineApi();

    /**
     * Replaces the backing list without notifying RecyclerView, so the caller must follow with a
     * notify call or the rows on screen and getItemCount disagree.
     */
    public void setItems(ArrayList<Routine> items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof Routine) {
            return ROUTINE;
        } else
            return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is not consulted here.
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_routine_inline, parent, false);
        return new ViewHolderRoutine(v1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        configureViewHolderRoutine((ViewHolderRoutine) holder, position);
    }

    /**
     * Fills a holder in four steps: banner and placeholder, text and stats, avatar, then the click
     * handler. Every field of item reached here (banner, stats, user, avatar) must be present,
     * since each is dereferenced without a null check except where tested.
     */
    private void configureViewHolderRoutine(ViewHolderRoutine holder, int position) {
        Routine item = items.get(position);

        // The banner counts as present only when its URL is non-empty; getUrl itself must be
        // non-null here because equals is called on it.
        if (item.getBanner() != null && !item.getBanner().getUrl().equals("")) {
            // The placeholder is painted on the card behind the image, and the real banner is then
            // loaded into the image view further down. A blur hash wins over colors. With neither,
            // the card background is cleared.
            if (item.getBanner().getPlaceholder() != null) {
                if (item.getBanner().getPlaceholder().getBlur_hash() != null) {
                    // The blur hash is decoded into a bitmap at the placeholder's stated width and
                    // height, then wrapped in a rounded drawable so it can sit behind the image as
                    // the card background.
                    Bitmap bitmap =
                            BlurHashDecoder.INSTANCE.decode(item.getBanner().getPlaceholder().getBlur_hash(),
                                    item.getBanner().getPlaceholder().getBlur_hash_width(),
                                    item.getBanner().getPlaceholder().getBlur_hash_height(), 1, true);
                    RoundedBitmapDrawable bmpDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                    bmpDrawable.setCornerRadius((float) bitmap.getWidth() * 0.8f);
                    holder.getCardViewGradient().setBackground(bmpDrawable);
                } else if (item.getBanner().getPlaceholder().getColors() != null && item.getBanner().getPlaceholder().getColors().size() > 0) {
                    // a single color is duplicated so the gradient has two stops
                    int[] colors = new int[item.getBanner().getPlaceholder().getColors().size() == 1 ? item.getBanner().getPlaceholder().getColors().size() + 1 : item.getBanner().getPlaceholder().getColors().size()];
                    int i = 0;
                    // Trace for ["#112233"]: the array has length 2, the first pass writes
                    // colors[0], i becomes 1, and the size check writes colors[1] too. For two or
                    // more colors the duplicate step never runs. Each string must be in a form
                    // Color.parseColor accepts or it throws IllegalArgumentException.
                    for (String color : item.getBanner().getPlaceholder().getColors()) {
                        colors[i] = Color.parseColor(color);
                        i++;
                        if (item.getBanner().getPlaceholder().getColors().size() == 1) {
                            colors[i] = Color.parseColor(color);
                        }
                    }

                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
                    // Converts 8dp to pixels, e.g. density 2.75 gives 22px, so the gradient
                    // corners match the card.
                    gradientDrawable.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
                    holder.getCardViewGradient().setBackground(gradientDrawable);
                } else {
                    holder.getCardViewGradient().setBackground(null);
                }
            } else {
                // Without placeholder data the default banner is requested first, but the banner
                // request just below targets the same ImageView, and Picasso cancels an earlier
                // request for a target when a new one is made.
                Picasso.get().load(R.drawable.routine_banner).fit().centerCrop().into(holder.getImageView());
                holder.getCardViewGradient().setBackground(null);
            }

            // A thumbnail is preferred over the full banner URL when both exist.
            if (item.getBanner().getThumbnail() != null) {
                Picasso.get().load(item.getBanner().getThumbnail())
                        .fit().centerCrop().into(holder.getImageView());
            } else {
                Picasso.get().load(item.getBanner().getUrl())
                        .fit().centerCrop().into(holder.getImageView());
            }
        } else {
            Picasso.get().load(R.drawable.routine_banner).fit().centerCrop().into(holder.getImageView());
            holder.getCardViewGradient().setBackground(null);
        }

        holder.getTextViewTitle().setText(item.getTitle());
        if (item.getDescription() != null && !item.getDescription().equals("")) {
            holder.getTextViewDescription().setText(item.getDescription());
            holder.getTextViewDescription().setVisibility(View.VISIBLE);
        } else {
            holder.getTextViewDescription().setVisibility(View.GONE);
        }
        // The stats map must hold both the "vues" and "commentaire" keys; a missing key yields
        // null and getFormatted then throws NullPointerException.
        holder.getTextViewCountVues().setText(item.getStats().get("vues").getFormatted());
        holder.getTextViewCountComments().setText(item.getStats().get("commentaire").getFormatted());

        //load avatar
        if (item.getUser().getAvatar().getAvatar() != null) {

            holder.getTextViewAvatar().setVisibility(View.GONE);
            holder.getImageViewAvatar().setVisibility(View.VISIBLE);
            holder.getImageViewDefaultAvatar().setVisibility(View.GONE);
            // Both cache policies are NO_CACHE, so the avatar is fetched again on every bind
            // instead of being served from Picasso's memory or disk cache.
            RequestCreator requestCreator = Picasso.get().load(item.getUser().getAvatar().getAvatar()).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE).transform(new RoundedTransformation());

            requestCreator.into(holder.getImageViewAvatar());
        } else {
            // Without an avatar image, the letter is shown if non-empty, otherwise the default
            // avatar icon, and in both cases the circle behind it is colored from the avatar's hex
            // value.
            holder.getImageViewAvatar().setVisibility(View.GONE);
            if (!item.getUser().getAvatar().getLettre().equals("")) {
                holder.getTextViewAvatar().setVisibility(View.VISIBLE);
                holder.getTextViewAvatar().setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                holder.getImageViewDefaultAvatar().setVisibility(View.GONE);
                holder.getTextViewAvatar().setText(item.getUser().getAvatar().getLettre());
            } else {
                holder.getTextViewAvatar().setVisibility(View.GONE);
                holder.getImageViewDefaultAvatar().setVisibility(View.VISIBLE);
            }
            ((GradientDrawable) holder.getLinearLayoutAvatar().getBackground().mutate()).setColor(Color.parseColor(item.getUser().getAvatar().getHexa()));
        }
        holder.getTextViewUsername().setText(item.getUser().getUsername());
        
        // The listener is set again on every bind so a tap reports the routine now bound to this
        // recycled view. clickListener must be non-null since it is called directly.
        holder.itemView.setOnClickListener(view -> {
            clickListener.onItemClick(item);
        });
        
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of throwing.
        return items != null ? items.size() : 0;
    }

    public RoutineInlineAdapter(Context context, ArrayList<Routine> items, OnItemClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;

        // The auto-translate flag is read once, when the adapter is built, and is true only when
        // the setting equals "1"; getSettings must not return null here.
        this.isAutoTranslate = UserUtils.getInstance(context).getSettings("auto_translate_comments").equals("1");
        masterActivity = ((MasterActivity) context);
    }

    /**
     * Appends to the existing list, so the list passed to the constructor or to setItems must be
     * non-null, then rebinds every row.
     */
    public void addItems(ArrayList<Routine> newItems) {
        items.addAll(newItems);                                         
        notifyDataSetChanged();                                            
    }

    /**
     * Removes the first routine whose id matches and notifies only that position, e.g. ids [a, b,
     * c] with "b" removes index 1 and calls notifyItemRemoved(1). The immediate return is
     * required, because continuing the for-each after remove would throw
     * ConcurrentModificationException. An unknown id leaves the list unchanged.
     */
    public void removeItem(String id) {
        if (items != null && items.size() > 0) {
            int i = 0;
            for (Routine item : items) {
                if (item.getId().equals(id)) {
                    items.remove(i);
                    notifyItemRemoved(i);
                    return;
                }
                i++;
            }
        }
    }

    /**
     * Replaces the first routine with the same id in place and rebinds only that row. Duplicate
     * ids after the first are left as they are, and an id not found changes nothing.
     */
    public void updateItem(Routine itemToUpdate) {
        if (items != null && items.size() > 0) {
            int i = 0;
            for (Routine item : items) {
                if (item.getId().equals(itemToUpdate.getId())) {
                    items.set(i, itemToUpdate);
                    notifyItemChanged(i);
                    return;
                }
                i++;
            }
        }
    }

    /**
     * onItemClick is invoked with the row's routine when the whole row is tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(Routine item);
        void onItemClickComments(Routine item);
    }

    /**
     * Looks up each child view once, when the holder is created, so binding only reads the cached
     * references.
     */
    public static class ViewHolderRoutine extends RecyclerView.ViewHolder {
        private CardView cardView;
        private ShapeableImageView imageView;
        private TextView textViewTitle;
        private TextView textViewDescription;
        private TextView textViewCountVues;
        private TextView textViewCountComments;
        private LinearLayout linearLayoutAvatar;
        private TextView textViewAvatar;
        private ImageView imageViewAvatar;
        private ImageView imageViewDefaultAvatar;
        private TextView textViewUsername;

        public ViewHolderRoutine(View v) {
            super(v);

            cardView = v.findViewById(R.id.cardView);
            imageView = v.findViewById(R.id.imageView);
            textViewTitle = v.findViewById(R.id.textViewTitle);
            textViewDescription = v.findViewById(R.id.textViewDescription);
            textViewCountVues = v.findViewById(R.id.textViewCountVues);
            textViewCountComments = v.findViewById(R.id.textViewCountComments);
            linearLayoutAvatar = v.findViewById(R.id.linearLayoutAvatar);
            textViewAvatar = v.findViewById(R.id.textViewAvatar);
            imageViewAvatar = v.findViewById(R.id.imageViewAvatar);
            imageViewDefaultAvatar = v.findViewById(R.id.imageViewDefaultAvatar);
            textViewUsername = v.findViewById(R.id.textViewUsername);
        }

        /**
         * Returns the card whose background carries the blur-hash or gradient placeholder behind
         * the banner image.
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

        public TextView getTextViewDescription() {
            return textViewDescription;
        }

        public TextView getTextViewCountVues() {
            return textViewCountVues;
        }

        public TextView getTextViewCountComments() {
            return textViewCountComments;
        }

        public LinearLayout getLinearLayoutAvatar() {
            return linearLayoutAvatar;
        }

        public TextView getTextViewAvatar() {
            return textViewAvatar;
        }

        public ImageView getImageViewAvatar() {
            return imageViewAvatar;
        }

        public ImageView getImageViewDefaultAvatar() {
            return imageViewDefaultAvatar;
        }

        public TextView getTextViewUsername() {
            return textViewUsername;
        }
    }
}

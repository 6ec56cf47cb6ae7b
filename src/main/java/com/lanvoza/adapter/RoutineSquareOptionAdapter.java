/*
 * Adapts one filter's values into a grid of selectable squares, or into shimmer placeholders while
 * the filter key is "placeholder-loading". The filter and its value list are held together and
 * replaced together by setFiltre. getItemViewType picks the layout, and onCreateViewHolder and
 * onBindViewHolder dispatch on that type. Each tap edits the shared ValeurFiltre checked flags and
 * rebinds the whole grid. getSingleItemChecked then reads the selection back from those flags.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.lanvoza.R;
import com.lanvoza.model.Filtre;
import com.lanvoza.model.ValeurFiltre;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RoutineSquareOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    private final Context context;

    /**
     * Same list object that the filter returns, so the checked flags changed on click are visible
     * to whoever holds the filter.
     */
    private ArrayList<ValeurFiltre> items;
    private Filtre filtre;

    /**
     * View type for real values; loading rows use -1, which falls into the default branches below.
     */
    private final int VALEUR = 0;

    public RoutineSquareOptionAdapter(final Context context, final Filtre filtre) {
        this.context = context;
        this.filtre = filtre;
        this.items = filtre.getValeurs();
    }

    /**
     * Replaces both the filter and its value list, which getItemViewType and getItemCount read
     * from.
     */
    public void setFiltre(final Filtre filtre) {
        this.filtre = filtre;
        this.items = filtre.getValeurs();
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends on the filter, not the position, so every row in one filter is either a
        // value square or a loading placeholder.
        if (!this.filtre.getKey().equals("placeholder-loading")) {
            return VALEUR;
        } else {
            return -1;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            default:
                View viewGridLoading = inflater.inflate(R.layout.item_loading_square_routine, parent, false);
                viewHolder = new ViewHolderGridLoading(viewGridLoading);
                break;
            case VALEUR:
                View viewGrid = inflater.inflate(R.layout.item_square_routine, parent, false);
                viewHolder = new ViewHolderGrid(viewGrid);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case VALEUR:
                configureViewHolderGrid((ViewHolderGrid) holder, position);
                break;
            default:
                configureViewHolderGridLoading((ViewHolderGridLoading) holder, position);
                break;
        }
    }

    private void configureViewHolderGrid(final ViewHolderGrid viewHolderGrid, final int i) {
        ValeurFiltre valeurFiltre = items.get(i);
        if (valeurFiltre.getDrawable() != null) {
            // Cancels any Picasso load still pending for this recycled view, so it cannot later
            // overwrite the local drawable.
            Picasso.get().cancelRequest(viewHolderGrid.getImageView());
            viewHolderGrid.getImageView().setImageDrawable(context.getDrawable(valeurFiltre.getDrawable()));
        } else {
            Picasso.get().load(valeurFiltre.getImage()).fit().centerInside().into(viewHolderGrid.getImageView());
        }

        // Both branches set all three styles, so a recycled view never keeps the colours of the
        // value it showed before.
        if (valeurFiltre.isChecked()) {
            viewHolderGrid.getImageView().setColorFilter(context.getColor(R.color.rose));
            viewHolderGrid.getLinearLayout().setBackground(context.getDrawable(R.drawable.shape_ib_secondary));
            viewHolderGrid.getTextView().setTextColor(context.getColor(R.color.rose));
        } else {
            viewHolderGrid.getImageView().setColorFilter(context.getColor(R.color.black));
            viewHolderGrid.getLinearLayout().setBackground(context.getDrawable(R.drawable.shape_contour_grey));
            viewHolderGrid.getTextView().setTextColor(context.getColor(R.color.black));
        }

        // A value without valeur shows only its icon; its label stays hidden.
        if (valeurFiltre.getValeur() == null) {
            viewHolderGrid.getTextView().setVisibility(View.GONE);
        } else {
            viewHolderGrid.getTextView().setText(valeurFiltre.getLabel());
            viewHolderGrid.getTextView().setVisibility(View.VISIBLE);
        }

        viewHolderGrid.itemView.setOnClickListener(view -> {
            // Radio filters keep exactly one checked value: all are cleared, then the tapped one
            // is set.
            if (this.filtre.getType().equals("radio")) {
                items.forEach(valeurFiltre1 -> valeurFiltre1.setChecked(false));
                valeurFiltre.setChecked(true);
            } else {
                // Tapping the value-less entry clears every other choice; tapping a valued entry
                // only toggles that one.
                if (valeurFiltre.getValeur() == null) {
                    items.forEach(valeurFiltre1 -> valeurFiltre1.setChecked(false));
                    valeurFiltre.setChecked(true);
                } else {
                    valeurFiltre.setChecked(!valeurFiltre.isChecked());
                }
                // The first item (no value) is checked only when no valued item is checked
                int compte = 0;
                for (ValeurFiltre valeurFiltre1 : items) {
                    if (valeurFiltre1.getValeur() != null && valeurFiltre1.isChecked()) {
                        compte++;
                    }
                }
                // Example: items [none, A, B] with A checked; tapping A unchecks it, compte
                // becomes 0, so items.get(0) is checked again.
                if (compte > 0) {
                    items.get(0).setChecked(false);
                } else {
                    items.get(0).setChecked(true);
                }
            }
            // Rebinds every row because one tap can change the checked state of several items.
            notifyDataSetChanged();
        });
    }

    private void configureViewHolderGridLoading(final ViewHolderGridLoading viewHolderGridLoading, final int i) {
        viewHolderGridLoading.shimmerFrameLayout.startShimmer();
    }


    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Returns the first checked value in list order, or null if none is checked; for radio
     * filters, a tap leaves only one checked.
     */
    public ValeurFiltre getSingleItemChecked() {
        for (ValeurFiltre valeurFiltre : items) {
            if(valeurFiltre.isChecked()) {
                return valeurFiltre;
            }
        }
        return null;
    }

    public static class ViewHolderGrid extends RecyclerView.ViewHolder {

        private LinearLayout linearLayout;
        private ImageView imageView;
        private TextView textView;

        public ViewHolderGrid(@NonNull View itemView) {
            super(itemView);
            linearLayout = itemView.findViewById(R.id.linearLayout);
            imageView = itemView.findViewById(R.id.imageView);
            textView = itemView.findViewById(R.id.textView);
        }

        public LinearLayout getLinearLayout() {
            return linearLayout;
        }

        public ImageView getImageView() {
            return imageView;
        }

        public TextView getTextView() {
            return textView;
        }
    }

    public static class ViewHolderGridLoading extends RecyclerView.ViewHolder {

        private ShimmerFrameLayout shimmerFrameLayout;

        public ViewHolderGridLoading(@NonNull View itemView) {
            super(itemView);
            shimmerFrameLayout = itemView.findViewById(R.id.shimmerFrameLayout);
        }

        public ShimmerFrameLayout getShimmerFrameLayout() {
            return shimmerFrameLayout;
        }
    }
}

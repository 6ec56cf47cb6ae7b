/*
 * Summarises a routine's filters, one row per Filtre, showing its field label, the labels of its
 * selected values and, for the "visibility" filter only, an image of the selected value. Each bind
 * also decides whether the filter should be visible based on the values selected in the other
 * filters of the same list, and writes the outcome back with setHidden. Taps pass the filter to
 * OnItemClickListener.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.Filtre;
import com.lanvoza.model.ValeurFiltre;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

public class RoutineResumeFiltresAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    private final Context context;
    private ArrayList<Filtre> items;

    private OnItemClickListener clickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v = inflater.inflate(R.layout.item_filtre_resume_routine, parent, false);
        holder = new ViewHolder(v);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolderFiltreResume = (ViewHolder) holder;
        configureViewHolderFiltreResume(viewHolderFiltreResume, position);
    }

    private void configureViewHolderFiltreResume(ViewHolder holder, int position) {
        Filtre item = items.get(position);

        holder.getTextViewFiltre().setText(item.getChamp());
        // Only the filter keyed "visibility" shows an image; every other filter hides the image
        // view, which matters on recycled rows.
        if (item.getKey().equals("visibility")) {
            Picasso.get().load(item.getFiltreValeurSelectedImage()).fit().centerCrop().into(holder.getImageView());
            holder.getImageView().setVisibility(View.VISIBLE);
        } else {
            holder.getImageView().setVisibility(View.GONE);
        }
        // The selected values are turned into one label string by the filter itself, which needs
        // the context.
        holder.getTextViewValeurs().setText(item.getFiltreValeursLabelSelectedToString(context));

        holder.itemView.setOnClickListener((view) -> {
            clickListener.onItemClick(item);
        });

        // a filter with dependencies is shown only when one of the required values is selected
        boolean shouldDisplay = false;
        if (item.getDependency() != null) {
            // Each dependency key is matched against the other filters' keys, and the row is shown
            // if any selected value of a matched filter is in that key's accepted list. E.g.
            // dependency {"type": ["a", "b"]} with filter "type" having "b" selected shows the
            // row. An empty dependency map finds nothing, so the row stays hidden.
            for (Map.Entry<String, ArrayList<String>> dependencyEntry : item.getDependency().entrySet()) {
                String key = dependencyEntry.getKey();
                for (Filtre filtreDependency : items) {
                    if (filtreDependency.getKey().equals(key)) {
                        for (ValeurFiltre selectedValues : filtreDependency.getValeursFiltreSelected()) {
                            if (dependencyEntry.getValue().contains(selectedValues.getValeur())) {
                                shouldDisplay = true;
                            }
                        }
                    }
                }
            }
        } else {
            shouldDisplay = true;
        }

        // The result is written back to the model with setHidden as well as applied to the view.
        // Because it is computed during bind, a change to another filter's selection only affects
        // this row after it is bound again.
        if (shouldDisplay) {
            item.setHidden(false);
            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        } else {
            item.setHidden(true);
            holder.itemView.setVisibility(View.GONE);
            // Hidden rows get zero-size layout params so they take no space, and the visible
            // branch restores full width and wrap-content height for recycled rows.
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return items != null ? items.size() : 0;
    }

    public RoutineResumeFiltresAdapter(Context context, ArrayList<Filtre> items, OnItemClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(Filtre item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textViewFiltre;
        private ImageView imageView;
        private TextView textViewValeurs;

        public ViewHolder(View v) {
            super(v);
            textViewFiltre = v.findViewById(R.id.textViewFiltre);
            imageView = v.findViewById(R.id.imageViewValeurs);
            textViewValeurs = v.findViewById(R.id.textViewValeurs);
        }

        public TextView getTextViewFiltre() {
            return textViewFiltre;
        }

        public ImageView getImageView() {
            return imageView;
        }

        public TextView getTextViewValeurs() {
            return textViewValeurs;
        }
    }
}

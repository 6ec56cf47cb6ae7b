/*
 * Lists InciFamille entries as labelled switches, shows String entries as a fixed restriction
 * header and any other object as a plain separator row. The view type comes from each item's
 * class, and creation and binding switch on the same constants. Toggling a switch writes the new
 * state straight into the InciFamille model and then calls the listener's onChecked, which gets no
 * arguments, so the receiver has to read the checked flags back from the shared list.
 */
package com.lanvoza.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.model.InciFamille;

import java.util.ArrayList;

public class FamilleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnItemClickListener clickListener;
    private ArrayList<Object> items;

    /**
     * View type codes returned by getItemViewType; any other item yields -1, which both switches
     * send to their default separator branch.
     */
    private final int FAMILLE = 0;
    private final int HEADER = 1;

    public FamilleAdapter(ArrayList<Object> items, OnItemClickListener listener) {
        this.items = items;
        this.clickListener = listener;
    }

    private class ViewHolderFamille extends RecyclerView.ViewHolder {
        Switch cFamille;
        TextView tFamille;

        public ViewHolderFamille(@NonNull View itemView) {
            super(itemView);
            cFamille = itemView.findViewById(R.id.checkboxFamille);
            tFamille = itemView.findViewById(R.id.textViewFamille);
        }
    }

    /**
     * Called after a switch has changed a model's checked flag; which item changed is not passed.
     */
    public interface OnItemClickListener {
        void onChecked();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case FAMILLE:
                View itemViewFamille = inflater.inflate(R.layout.item_famille, parent, false);
                viewHolder = new ViewHolderFamille(itemViewFamille);
                break;
            case HEADER:
                View itemViewHeader = inflater.inflate(R.layout.item_header, parent, false);
                viewHolder = new ViewHolderHeader(itemViewHeader);
                break;
            default:
                View itemViewSeparator = inflater.inflate(R.layout.item_separator_filtre, parent, false);
                viewHolder = new RecyclerViewSimpleTextViewHolder(itemViewSeparator);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case FAMILLE:
                ViewHolderFamille vhFamille = (ViewHolderFamille) holder;
                configureViewHolderFamille(vhFamille, position);
                break;
            case HEADER:
                ViewHolderHeader viewHolderHeader = (ViewHolderHeader) holder;
                // The header's text comes from the headerRestriction resource, not from the String
                // item, so every header row reads the same.
                viewHolderHeader.getLabel().setText(App.getContext().getResources().getString(R.string.headerRestriction));
                break;
            default:
                RecyclerViewSimpleTextViewHolder defaultVH =  (RecyclerViewSimpleTextViewHolder) holder;
                configureDefaultViewHolder(defaultVH, position);
                break;
        }
    }

    @Override
    public int getItemCount() {
        if(items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a list of ["header", famille A, famille B, 42] gives HEADER, FAMILLE, FAMILLE
        // and -1, the last drawn with item_separator_filtre.
        if ((items.get(position) instanceof InciFamille)) {
            return FAMILLE;
        } else if ((items.get(position) instanceof String)) {
            return HEADER;
        }
        return -1;
    }

    private void configureViewHolderFamille(ViewHolderFamille famille, int position) {
        InciFamille model = (InciFamille) items.get(position);
        famille.tFamille.setText(model.getLibelle());
        // The state is restored before a new listener is set, and a click listener rather than a
        // change listener is used, so calling setChecked on a recycled row neither writes back to
        // a model nor fires onChecked.
        famille.cFamille.setChecked(model.getChecked());
        famille.cFamille.setOnClickListener(v -> {
            // The model captured here is the one bound at this position, and the switch's state
            // after the click becomes its checked flag.
            model.setChecked(((Switch) v).isChecked());
            clickListener.onChecked();
        });
    }

    /**
     * Separator rows carry no data, so nothing is bound.
     */
    private void configureDefaultViewHolder(RecyclerViewSimpleTextViewHolder viewHolder, int position) {}
}

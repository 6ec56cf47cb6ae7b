/*
 * Lists compositions under a single header row. buildItem puts the header string at index 0 and
 * every InciComposition after it, so adapter positions run one ahead of the inciCompositions
 * indices, and the click callback receives position minus one. Each composition row shows its
 * title and its score out of 20 on a background tinted by Tools.getColorSur20. An optional
 * alternative score is also shown, subject to the beta check in configureViewHolderComposition.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.model.InciComposition;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MultiCompositionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Flattened rows: index 0 is the header string, and the rest are the compositions in their
     * original order.
     */
    private ArrayList<Object> items;

    private final int COMPOSITION = 0;

    private ArrayList<InciComposition> inciCompositions;
    private Context context;
    private OnItemClickListener clickListener;

    public MultiCompositionAdapter(ArrayList<InciComposition> inciCompositions, OnItemClickListener clickListener) {
        this.inciCompositions = inciCompositions;
        // Resources come from the application context, not from the views.
        this.context = App.getContext();
        this.clickListener = clickListener;
        buildItem();
    }

    /**
     * Runs once, from the constructor. The list built here is a new list of the same references,
     * so compositions added to inciCompositions afterwards do not appear.
     */
    private void buildItem() {
        items = new ArrayList<>();
        items.add(context.getResources().getString(R.string.multiCompoHeader));
        items.addAll(inciCompositions);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        switch (viewType) {
            case COMPOSITION:
                View view = inflater.inflate(R.layout.item_composition, viewGroup, false);
                viewHolder = new ViewHolderComposition(view);
                break;
            default:
                // Every non-composition row, which here is only the header string, uses the header
                // layout.
                View v = inflater.inflate(R.layout.item_header, viewGroup, false);
                viewHolder = new ViewHolderHeader(v);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            // Case 0 is COMPOSITION; the header at position 0 has view type -1.
            case 0:
                configureViewHolderComposition((ViewHolderComposition) holder, position);
                // The header occupies the first row, so the composition index is shifted by one
                holder.itemView.setOnClickListener(view -> clickListener.onItemClick(position - 1));
                break;
            default:
                configureDefaultViewHolder((ViewHolderHeader) holder, position);
                break;
        }
    }

    private void configureDefaultViewHolder(ViewHolderHeader viewHolder, int position) {
        viewHolder.getLabel().setText((String) items.get(position));
    }

    private void configureViewHolderComposition(ViewHolderComposition viewHolder, int position) {
        InciComposition composition = (InciComposition) items.get(position);
        viewHolder.title.setText(composition.getTitreInci());

        // "0.#" keeps at most one decimal and drops a trailing zero: 13.46 shows as 13.5 and 15.0
        // as 15.
        viewHolder.note.setText(new DecimalFormat("0.#").format(composition.getIndice_sur20_incis()));
        // mutate() makes the tint affect only this row's background, not the others inflated from
        // the same resource.
        viewHolder.back.getBackground().mutate().setTint(App.getContext().getResources().getColor(Tools.getColorSur20(composition.getIndice_sur20_incis())));

        UserUtils userUtils = UserUtils.getInstance(context);
        if (composition.getIndiceInciSur20Alt() != null) {
            // While the "newRate" beta key exists, the alternative score shows only to a connected
            // user with the beta-testeur role; without that key, it shows to everyone. isConnect
            // is checked first, so getUser is reached only for a connected user.
            if (Constants.BETA.containsKey("newRate") && (!userUtils.isConnect() || !userUtils.getUser().hasRole("beta-testeur"))) {
                viewHolder.backAlt.setVisibility(View.GONE);
            } else {
                int couleur = Tools.getColorSur20(composition.getIndiceInciSur20Alt());
                viewHolder.noteAlt.setText(new DecimalFormat("0.#").format(composition.getIndiceInciSur20Alt()));
                viewHolder.noteAlt.setTextColor(context.getResources().getColor(couleur));
                viewHolder.sur20Alt.setTextColor(context.getResources().getColor(couleur));
                GradientDrawable bgShape = (GradientDrawable) viewHolder.backAlt.getBackground().mutate();
                // The border is 2dp wide (4 px at density 2) and uses the same colour as the
                // alternative score.
                bgShape.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics()), context.getResources().getColor(couleur));
                viewHolder.backAlt.setVisibility(View.VISIBLE);
            }
        } else {
            // Hidden when there is no alternative score, which also clears any visibility left
            // over from a recycled row.
            viewHolder.backAlt.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only InciComposition rows get COMPOSITION; the header string gets -1.
        if (items.get(position) instanceof InciComposition) {
            return COMPOSITION;
        }
        return -1;
    }

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    private class ViewHolderComposition extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView note;
        private LinearLayout back;
        private TextView noteAlt;
        private TextView sur20Alt;
        private LinearLayout backAlt;

        ViewHolderComposition(View view) {
            super(view);
            this.title = view.findViewById(R.id.textViewTitle);
            this.note = view.findViewById(R.id.noteSur20);
            this.back = view.findViewById(R.id.linearLayoutBackNoteSur20);
            this.noteAlt = view.findViewById(R.id.noteSur20Alt);
            this.sur20Alt = view.findViewById(R.id.sur20Alt);
            this.backAlt = view.findViewById(R.id.linearLayoutBackNoteSur20Alt);
        }
    }

}

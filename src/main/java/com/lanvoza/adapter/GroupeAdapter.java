/*
 * Shows a list of price entries, each as product title, shop name and formatted price, and reports
 * the tapped Prix to the listener given in the constructor. Every row uses the item_composant_prix
 * layout and is bound by casting the item at its position to Prix. The list is held by reference
 * and can be replaced with setItems.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.Prix;
import com.lanvoza.tools.Tools;

import java.util.ArrayList;

public class GroupeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private final int PRIX = 0;
    private ArrayList<Object> items;

    private OnItemClickListener listener;

    public GroupeAdapter(Context context, ArrayList<Object> items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Only replaces the reference and does not notify the adapter, so the caller has to trigger a
     * refresh for the rows to change.
     */
    public void setItems(ArrayList<Object> items) {
        this.items = items;
    }

    public interface OnItemClickListener {
        void onItemClick(Object object);
    }

    @Override
    public int getItemViewType(int position) {
        // Prix items get type PRIX and anything else gets -1, which the bind switch still sends to
        // the price branch through its default case.
        if (items.get(position) instanceof Prix) {
            return PRIX;
        } else {
            return -1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is not consulted: every row inflates the price layout.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_composant_prix, parent, false);
        return new ViewHolderPrix(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holderParent, int position) {
        switch (holderParent.getItemViewType()) {
            default:
            case PRIX:
                ViewHolderPrix holderPrix = (ViewHolderPrix) holderParent;
                configureViewHolderPrix(holderPrix, position);
                break;
        }
    }

    private void configureViewHolderPrix(ViewHolderPrix vh, int position) {
        final Prix prix = (Prix) items.get(position);
        vh.getNom().setText(prix.getTitre());
        vh.getBoutique().setText(prix.getNom_boutique());
        // Formatting is delegated to Tools.formatPrice with the entry's amount and currency code.
        vh.getPrix().setText(Tools.formatPrice(prix.getPrix(), prix.getCurrencyCode(), context));
        // The listener receives the bound Prix itself, not its position.
        vh.itemView.setOnClickListener(v -> listener.onItemClick(prix));
    }

    @Override
    public int getItemCount() {
        // A null list yields an empty adapter.
        return items == null ? 0 : items.size();
    }


    public class ViewHolderPrix extends RecyclerView.ViewHolder {
        private TextView nom;
        private TextView boutique;
        private TextView prix;

        public ViewHolderPrix(View v) {
            super(v);
            nom = (TextView) v.findViewById(R.id.textViewProduit);
            boutique = (TextView) v.findViewById(R.id.textViewBoutique);
            prix = (TextView) v.findViewById(R.id.textViewPrix);
        }

        public TextView getNom() {
            return nom;
        }

        public TextView getBoutique() {
            return boutique;
        }

        public TextView getPrix() {
            return prix;
        }
    }
}

/*
 * Shows a static header row for a routine's product list, one per element of items. Binding does
 * nothing, so each row looks exactly as its inflated layout defines it, and countProducts is only
 * stored.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;

import java.util.ArrayList;

public class RoutineProductsHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    private Context context;
    private ArrayList<Object> items;
    private int countProducts;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_routine_products_header, parent, false);
        return new ViewHolderRoutineHeaderProducts(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        configureViewHolderRoutineHeaderProducts((ViewHolderRoutineHeaderProducts) holder, position);
    }

    @Override
    public int getItemCount() {
        // The row count follows the size of items, although the elements themselves are never
        // read.
        return items != null ? items.size() : 0;
    }

    public RoutineProductsHeaderAdapter(Context context, ArrayList<Object> items, int countProducts) {
        this.context = context;
        this.items = items;
        this.countProducts = countProducts;
    }

    /**
     * Left empty, so the header's text view keeps whatever the layout defines.
     */
    private void configureViewHolderRoutineHeaderProducts(ViewHolderRoutineHeaderProducts holder, int position) {
    }

    public class ViewHolderRoutineHeaderProducts extends RecyclerView.ViewHolder {
        TextView textView;

        public ViewHolderRoutineHeaderProducts(View v) {
            super(v);
            textView = v.findViewById(R.id.textView);
        }

        public TextView getTextView() {
            return textView;
        }
    }
}

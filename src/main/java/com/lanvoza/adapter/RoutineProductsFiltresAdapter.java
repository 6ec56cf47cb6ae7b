/*
 * Renders ValeurFiltre entries as filter chips that show a label and a count, styled by each
 * entry's checked flag, and reports taps to an OnItemClickListener. RecyclerView calls
 * onCreateViewHolder to inflate item_filtre_count into a ViewHolderFiltre, then onBindViewHolder,
 * which hands the work to configureViewFiltre for colours, margins and count visibility. The items
 * list is shared with callers through setItems and getItems, and the adapter reads it on every
 * bind and count.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.ValeurFiltre;

import java.util.ArrayList;

public class RoutineProductsFiltresAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    private final Context context;
    /**
     * The caller owns this list and it may be null, in which case getItemCount reports 0 and
     * nothing is bound.
     */
    private ArrayList<ValeurFiltre> items;
    private OnItemClickListener clickListener;

    public RoutineProductsFiltresAdapter(Context context, ArrayList<ValeurFiltre> items, OnItemClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filtre_count, parent, false);
        return new RoutineProductsFiltresAdapter.ViewHolderFiltre(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // The cast holds because onCreateViewHolder ignores viewType and always builds a
        // ViewHolderFiltre.
        configureViewFiltre((RoutineProductsFiltresAdapter.ViewHolderFiltre) viewHolder, position);
    }

    @Override
    public int getItemCount() {
        if(items != null)
            return items.size();
        return 0;
    }

    /**
     * Only the reference is swapped here; the adapter sends no change notification itself.
     */
    public void setItems(ArrayList<ValeurFiltre> items) {
        this.items = items;
    }

    public ArrayList<ValeurFiltre> getItems() {
        return this.items;
    }

    /**
     * Both branches set every colour because recycled holders keep whatever styling a previous
     * item gave them.
     */
    private void configureViewFiltre(RoutineProductsFiltresAdapter.ViewHolderFiltre holder, int position) {
        ValeurFiltre item = items.get(position);

        holder.getTextViewName().setText(item.getLabel());
        holder.getTextViewCount().setText(String.valueOf(item.getCount()));

        if (item.isChecked()) {
            holder.getLinearLayout().setBackground(context.getDrawable(R.drawable.shape_outlined_rounded_blue_bg_blue));
            holder.getLinearLayout().setBackgroundTintList(null);
            holder.getTextViewCount().setBackgroundTintList(ColorStateList.valueOf(context.getColor(R.color.blue)));
            holder.getTextViewCount().setTextColor(context.getColor(R.color.white));
        } else {
            holder.getLinearLayout().setBackground(context.getDrawable(R.drawable.shape_outlined_rounded_blue));
            holder.getLinearLayout().setBackgroundTintList(ColorStateList.valueOf(context.getColor(R.color.tertiaryLabel)));
            holder.getTextViewCount().setBackgroundTintList(ColorStateList.valueOf(context.getColor(R.color.greyBD)));
            holder.getTextViewCount().setTextColor(context.getColor(R.color.black));
        }

        // Height is fixed at 32dp converted to pixels for the screen density, so at density 2.0 it
        // is 64px. The first item gets 16dp before and 8dp after, the last gets 8dp then 16dp, and
        // the rest get 8dp on each side. A single-item list takes the first branch.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, context.getResources().getDisplayMetrics()));
        if (position == 0) {
            params.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics()));
            params.setMarginEnd((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics()));
        } else if (position == items.size() - 1) {
            params.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics()));
            params.setMarginEnd((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics()));
        } else {
            params.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics()));
            params.setMarginEnd((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics()));
        }
        holder.getLinearLayout().setLayoutParams(params);

        // A count of zero or less hides the badge with GONE, so it takes no space in the chip.
        if (item.getCount() > 0) {
            holder.getTextViewCount().setVisibility(View.VISIBLE);
        } else {
            holder.getTextViewCount().setVisibility(View.GONE);
        }

        // The lambda captures the item at bind time, so a tap reports that object rather than
        // looking the position up again.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(item));
    }

    /**
     * The three child views are looked up once per inflated row, so each bind reuses them without
     * calling findViewById again.
     */
    public class ViewHolderFiltre extends RecyclerView.ViewHolder {
        LinearLayout linearLayout;
        TextView textViewName;
        TextView textViewCount;

        public ViewHolderFiltre(View itemView) {
            super(itemView);
            linearLayout = itemView.findViewById(R.id.linearLayout);
            textViewName = itemView.findViewById(R.id.textViewName);
            textViewCount = itemView.findViewById(R.id.textViewCount);
        }
        public LinearLayout getLinearLayout() {
            return linearLayout;
        }

        public TextView getTextViewName() {
            return textViewName;
        }

        public TextView getTextViewCount() {
            return textViewCount;
        }
    }
    /**
     * Receives the tapped ValeurFiltre; the adapter never toggles the checked state itself.
     */
    public interface OnItemClickListener {
        void onItemClick(ValeurFiltre addIngredientFiltre);
    }
}

/*
 * Lists routine categories as rows with a radio button and a name, each reflecting its category's
 * checked flag. onCreateViewHolder inflates one row layout, and onBindViewHolder fills it through
 * configureViewHolderRoutineCategory. Taps on the radio or on its surrounding layout both reach
 * the OnItemClickListener given at construction, carrying that row's RoutineCategory. The adapter
 * changes no checked flag itself, so the listener must update the models and notify the adapter
 * for the radios to match.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.RoutineCategory;

import java.util.ArrayList;

public class RoutineCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String LOGTAG = "IB-"+this.getClass().getSimpleName();
    private Context context;
    private ArrayList<RoutineCategory> items;

    private OnItemClickListener clickListener;

    public RoutineCategoryAdapter(Context context, ArrayList<RoutineCategory> items, OnItemClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(RoutineCategory routineCategory);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_routine_category, parent, false);
        return new ViewHolderRoutineCategory(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolderRoutineCategory viewHolderRoutineCategory = (ViewHolderRoutineCategory)holder;
        configureViewHolderRoutineCategory(viewHolderRoutineCategory, position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    private void configureViewHolderRoutineCategory(@NonNull ViewHolderRoutineCategory holder, int position) {

        RoutineCategory category = this.items.get(position);

        // Set on every bind because a recycled holder still carries the previous row's checked
        // state.
        holder.getRadio().setChecked(category.isChecked());

        holder.getTextViewName().setText(category.getName());

        // The radio and the row layout forward the same category, so a tap anywhere on the row
        // behaves the same. Both listeners are replaced on each bind.
        holder.getRadio().setOnClickListener(view -> clickListener.onItemClick(category));

        holder.getLinearLayoutCheckbox().setOnClickListener(view -> clickListener.onItemClick(category));
    }

    /**
     * Finds the row's layout, radio and name views once, when the holder is created.
     */
    public class ViewHolderRoutineCategory extends RecyclerView.ViewHolder {
        LinearLayout linearLayoutCheckbox;
        RadioButton radio;
        TextView textViewName;

        public ViewHolderRoutineCategory(@NonNull View itemView) {
            super(itemView);
            this.linearLayoutCheckbox = itemView.findViewById(R.id.linearLayoutCheckbox);
            this.radio = itemView.findViewById(R.id.radio);
            this.textViewName = itemView.findViewById(R.id.textViewName);
        }

        public LinearLayout getLinearLayoutCheckbox() {
            return linearLayoutCheckbox;
        }

        public RadioButton getRadio() {
            return radio;
        }

        public TextView getTextViewName() {
            return textViewName;
        }
    }
}

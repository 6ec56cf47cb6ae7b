/*
 * Shows weekday values in one of two modes chosen by readOnly. In read-only mode each day shows
 * its label, and today's day is highlighted. In edit mode each day shows its summary and its
 * checked state, and a tap toggles that state. getItems returns the same list, so the caller reads
 * the selected days straight from the checked flags.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.ValeurFiltre;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Locale;

public class RoutineWeekDaysAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    private final Context context;

    private final ArrayList<ValeurFiltre> items;
    private boolean isTextViewVisible = false;
    /**
     * Read on each bind and each click; changing it only affects rows that are bound after the
     * change.
     */
    private boolean readOnly = false;

    public RoutineWeekDaysAdapter(final Context context, final ArrayList<ValeurFiltre> items) {
        this.context = context;
        this.items = items;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day_routine, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        ValeurFiltre valeurFiltre = items.get(position);

        if (readOnly) {
            viewHolder.getTextView().setText(valeurFiltre.getLabel().toUpperCase());
            // Grey is set first so a recycled view loses any earlier highlight; only the matching
            // day is then switched to the secondary shape.
            viewHolder.getLinearLayoutDay().setBackground(context.getDrawable(R.drawable.shape_contour_grey));
            // Highlight the current day of the week
            if (LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.FULL, new Locale("en")).toLowerCase().equals(valeurFiltre.getValeur().toLowerCase())) {
                viewHolder.getLinearLayoutDay().setBackground(context.getDrawable(R.drawable.shape_ib_secondary));
            }
        } else {
            // Edit mode shows the summary instead of the label and styles the day only by its
            // checked flag, not by today's date.
            viewHolder.getTextView().setText(valeurFiltre.getSummary().toUpperCase());
            viewHolder.getLinearLayoutDay().setVisibility(View.VISIBLE);
            if (valeurFiltre.isChecked()) {
                viewHolder.getLinearLayoutDay().setBackground(context.getDrawable(R.drawable.shape_ib_secondary));
            } else {
                viewHolder.getLinearLayoutDay().setBackground(context.getDrawable(R.drawable.shape_contour_grey));
            }
        }

        viewHolder.itemView.setOnClickListener(view -> {
            // Taps are ignored in read-only mode; otherwise the day's flag is toggled and all rows
            // are rebound.
            if(!readOnly) {
                valeurFiltre.setChecked(!valeurFiltre.isChecked());
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Exposes the adapter's own list, not a copy, including the checked flags changed by taps.
     */
    public ArrayList<ValeurFiltre> getItems() {
        return items;
    }

    public static class ViewHolder extends  RecyclerView.ViewHolder {

        private LinearLayout linearLayoutDay;
        private TextView textView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            linearLayoutDay = itemView.findViewById(R.id.linearLayoutDay);
            textView = itemView.findViewById(R.id.textViewDay);
        }

        public LinearLayout getLinearLayoutDay() {
            return linearLayoutDay;
        }

        public TextView getTextView() {
            return textView;
        }
    }
}

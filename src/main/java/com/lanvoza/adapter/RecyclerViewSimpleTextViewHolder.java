package com.lanvoza.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;

/**
 * ViewHolder for a separator label and a cancel text view.
 */
class RecyclerViewSimpleTextViewHolder extends RecyclerView.ViewHolder {

    /** TextViews to hold view elements. */
    private TextView label;
    private TextView cancel;

    /**
     * Constructor for SimpleTextHolder. Find and cache view elements.
     *
     * @param view Bound view element.
     */
    public RecyclerViewSimpleTextViewHolder(View view) {
        super(view);
        this.label = (TextView) view.findViewById(R.id.textViewSeparator);
        // findViewById returns null when the layout has no textViewCancel, so getCancel can return
        // null.
        this.cancel = (TextView) view.findViewById(R.id.textViewCancel);
    }

    /**
     * Getter method for TextView label.
     *
     * @return label value.
     */
    public TextView getLabel() {
        return label;
    }

    /**
     * Returns the cancel view found at construction. It may be null.
     */
    public TextView getCancel() {
        return cancel;
    }


}

/*
 * Shows a routine's product categories, with headers, in a RecyclerView whose list mixes
 * RoutineCategory objects with other objects. getItemViewType picks the layout per element,
 * onCreateViewHolder inflates it, and onBindViewHolder dispatches to the matching configure
 * method. Category rows get a name, a count badge and an icon chosen by the category id or its
 * first product's image. Rows with a zero count collapse to nothing. Taps on category rows go to
 * OnItemClickListener.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.Routine;
import com.lanvoza.model.RoutineCategory;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RoutineProductsCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    private Context context;
    /**
     * Mixed list: RoutineCategory elements become category rows and any other object becomes a
     * header row.
     */
    private ArrayList<Object> items;
    private Routine routine;
    private OnItemClickListener clickListener;

    private final int HEADER = 0;
    private final int CATEGORY = 1;

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a RoutineCategory, including null, is treated as a header.
        return items.get(position) instanceof RoutineCategory ? CATEGORY : HEADER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            // An unexpected view type falls through to the category layout, so onCreateViewHolder
            // never returns null.
            default:
            case CATEGORY:
                View v1 = inflater.inflate(R.layout.item_routine_products_category, parent, false);
                holder = new ViewHolderRoutineCategory(v1);
                break;

            case HEADER:
                View v = inflater.inflate(R.layout.item_separator_bathroom_categories, parent, false);
                holder = new ViewHolderRoutineHeaderCategory(v);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            default:
            case CATEGORY:
                configureViewHolderRoutineCategory((ViewHolderRoutineCategory) holder, position);
                break;

            case HEADER:
                configureViewHolderRoutineHeaderCategory((ViewHolderRoutineHeaderCategory) holder, position);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public RoutineProductsCategoryAdapter(Context context, ArrayList<Object> items, Routine routine, OnItemClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.routine = routine;
        this.clickListener = clickListener;
    }

    /**
     * The icon, its size, the badge tint and the row's visibility are all set again on every bind,
     * because a recycled holder still carries the previous category's values.
     */
    private void configureViewHolderRoutineCategory(ViewHolderRoutineCategory holder, int position) {
        RoutineCategory item = (RoutineCategory) items.get(position);
        holder.getTextViewName().setText(item.getName());
        holder.getTextViewCount().setText(String.valueOf(item.getCount()));
        
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.getImageViewIcon().getLayoutParams();
        // Default icon size is 40dp converted to pixels and truncated to int, e.g. 120px at
        // density 3.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());

        // The badge tint is reset to rose before the id checks, because only one special case
        // below greys it and a recycled row must not keep that grey.
        holder.getTextViewCount().setBackgroundTintList(ColorStateList.valueOf(context.getColor(R.color.rose)));

        // A recycled holder may still have a pending load or the previous category's picture.
        Picasso.get().cancelRequest(holder.getImageViewIcon());
        holder.getImageViewIcon().setImageDrawable(context.getDrawable(R.drawable.ic_cosmetic_products__64));

        // negative ids are special categories shown with a fixed icon
        if (item.getId() < 0) {
            // Negative ids get a 32dp icon. -200 and -300 each swap in their own drawable, with
            // -300 also greying the badge; any other negative id keeps the default icon set above.
            size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, context.getResources().getDisplayMetrics());
            if (item.getId() == -200) {
                holder.getImageViewIcon().setImageDrawable(context.getDrawable(R.drawable.ic_pao_bis__24));
            } else if (item.getId() == -300) {
                holder.getImageViewIcon().setImageDrawable(context.getDrawable(R.drawable.ic_throw__32));
                holder.getTextViewCount().setBackgroundTintList(ColorStateList.valueOf(context.getColor(R.color.greyBD)));
            }
        } else if (item.getProducts() != null && item.getProducts().size() > 0 && item.getProducts().get(0).getProductItem().getImage_produit() != null && !item.getProducts().get(0).getProductItem().getImage_produit().equals("")) {
            // For ordinary categories, only the first product's image is used, and only when the
            // list is non-empty and the path is non-empty; otherwise the default icon stays.
            Picasso.get().load(item.getProducts().get(0).getProductItem().getImage_produit())
                    .fit().centerCrop().into(holder.getImageViewIcon());
        }

        // The same params object is changed and set back so the new size triggers a layout pass.
        params.width = size;
        params.height = size;
        holder.getImageViewIcon().setLayoutParams(params);

        holder.itemView.setOnClickListener(view -> {
            clickListener.onItemClick(item);
        });

        // A category with a count of zero or less is hidden with zero-size layout params so it
        // takes no space. The visible branch must restore full width and wrap-content height,
        // since a recycled row may have been collapsed.
        if (item.getCount() > 0) {
            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        } else {
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }
    }

    /**
     * Header rows need no data, so the inflated separator layout is shown as it is.
     */
    private void configureViewHolderRoutineHeaderCategory(ViewHolderRoutineHeaderCategory holder, int position) {
    }

    public class ViewHolderRoutineHeaderCategory extends RecyclerView.ViewHolder {
        TextView textView;

        public ViewHolderRoutineHeaderCategory(View v) {
            super(v);
            textView = v.findViewById(R.id.textView);
        }

        public TextView getTextView() {
            return textView;
        }
    }

    public class ViewHolderRoutineCategory extends RecyclerView.ViewHolder {
        ImageView imageViewIcon;
        TextView textViewName, textViewCount;
        ImageView imageViewArrow;

        public ViewHolderRoutineCategory(View v) {
            super(v);
            imageViewIcon = v.findViewById(R.id.imageViewIcon);
            textViewName = v.findViewById(R.id.textViewName);
            textViewCount = v.findViewById(R.id.textViewCount);
            imageViewArrow = v.findViewById(R.id.imageViewArrow);
        }

        public ImageView getImageViewIcon() {
            return imageViewIcon;
        }

        public TextView getTextViewName() {
            return textViewName;
        }

        public TextView getTextViewCount() {
            return textViewCount;
        }

        public ImageView getImageViewArrow() {
            return imageViewArrow;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(RoutineCategory item);
    }
}

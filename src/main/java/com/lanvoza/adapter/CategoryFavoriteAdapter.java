/*
 * Lists the user's favourite categories under a single header row. The constructor builds an
 * internal list made of a plain Object followed by every category, and each position's view type
 * depends only on whether its entry is a FavoritesCategory. Category rows show the name and a
 * locale-formatted count. A tap marks the category checked and reports it, and later taps are
 * ignored until the owner resets the click flag through setItemClicked.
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
import com.lanvoza.model.FavoritesCategory;
import com.lanvoza.tools.LocaleHelper;

import java.text.NumberFormat;
import java.util.ArrayList;

public class CategoryFavoriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; any type
     * other than FAVORITE_CATEGORY inflates the header layout.
     */
    public static final int FAVORITE_CATEGORY = 0;
    public static final int HEADER_FAVORITE = 3;

    private ArrayList<Object> items = new ArrayList<>();
    private Context context;
    private ArrayList<FavoritesCategory> favoritesCategories;
    private OnItemClickListener clickListener;
    /**
     * Set by the first category tap and cleared only by setItemClicked(false), so at most one tap
     * is reported between resets.
     */
    private boolean isItemClicked = false;

    public CategoryFavoriteAdapter(Context context, ArrayList<FavoritesCategory> favoritesCategories, OnItemClickListener clickListener) {
        this.context = context;

        this.favoritesCategories = favoritesCategories;
        this.clickListener = clickListener;

        buildItem();
    }

    /**
     * Index 0 holds a plain Object that getItemViewType maps to the header, so category k of the
     * given list sits at adapter position k+1; with 3 categories the adapter reports 4 rows. The
     * categories are copied into this new list, so categories added to the caller's list
     * afterwards do not appear.
     */
    private void buildItem() {
        this.items = new ArrayList<>();
        items.add(new Object());
        items.addAll(this.favoritesCategories);
    }

    public void setItemClicked(boolean itemClicked) {
        this.isItemClicked = itemClicked;
    }

    @Override
    public int getItemViewType(int position) {
        // Only FavoritesCategory entries get the category type; the leading plain Object falls
        // through to HEADER_FAVORITE.
        if(items.get(position) instanceof FavoritesCategory) return FAVORITE_CATEGORY;

        return HEADER_FAVORITE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v;
        switch (viewType) {
            case FAVORITE_CATEGORY:
                v =  inflater.inflate(R.layout.item_category_favorite, parent, false);
                holder = new ViewHolderCategoryFavorite(v);
                break;
            default:
                v =  inflater.inflate(R.layout.item_favorite_header, parent, false);
                holder = new ViewHolderHeaderFavorite(v);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder.getItemViewType() == FAVORITE_CATEGORY) {
            ViewHolderCategoryFavorite viewHolder = (ViewHolderCategoryFavorite) holder;
            FavoritesCategory category = (FavoritesCategory) items.get(position);

            viewHolder.getName().setText(category.getName());

            // Formats the count with LocaleHelper.LOCALE, so for example 1234 becomes "1,234"
            // under an English locale.
            NumberFormat formatter = NumberFormat.getNumberInstance(LocaleHelper.LOCALE);

            viewHolder.getCount().setText(formatter.format(category.getCount()));

            viewHolder.itemView.setOnClickListener(v -> {
                // Once a tap has gone through, every later tap on any row returns here without
                // effect until setItemClicked(false) is called.
                if(isItemClicked) return;

                isItemClicked = true;
                category.setChecked(true);
                // The position passed on is the adapter position, which counts the header row, so
                // it is one more than the category's index in the constructor's list.
                clickListener.onItemClick(category, position);
            });
        } else {
            ViewHolderHeaderFavorite viewHolder = (ViewHolderHeaderFavorite) holder;
            viewHolder.getLabel().setText(context.getString(R.string.yourCategories));
            // INVISIBLE hides the menu and back controls while keeping their space in the header
            // layout.
            viewHolder.getMenu().setVisibility(View.INVISIBLE);
            viewHolder.getBack().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public interface OnItemClickListener {
        void onItemClick(FavoritesCategory favoritesCategory, int position);
    }

    private class ViewHolderCategoryFavorite extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView count;
        private ImageView imageViewArrow;

        public ViewHolderCategoryFavorite(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.textViewName);
            count = (TextView) v.findViewById(R.id.textViewCount);
            imageViewArrow = (ImageView) v.findViewById(R.id.imageViewArrow);
        }

        public TextView getName() {
            return name;
        }

        public ImageView getImageViewArrow() {
            return imageViewArrow;
        }

        public TextView getCount() {
            return count;
        }
    }
}

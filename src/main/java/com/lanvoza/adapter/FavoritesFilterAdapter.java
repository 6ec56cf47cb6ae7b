/*
 * Drives a checkbox list of FavoritesCategory rows in one of two modes chosen at construction,
 * FILTRE or SELECT, with non-category items drawn as separators. Two special entries steer the
 * checks: the category with id -1 checks or clears every category, and in SELECT mode the category
 * with id 0 stands alone and is checked again whenever no ordinary category is left checked.
 * Checkbox clicks, delete buttons and addCategory all change the shared list and the models'
 * checked flags in place and then notify the affected rows. Until setmItems is called the list
 * counts as empty.
 */
package com.lanvoza.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.FavoritesCategory;
import com.lanvoza.tools.LocaleHelper;

import java.text.NumberFormat;
import java.util.ArrayList;

public class FavoritesFilterAdapter extends RecyclerView.Adapter {

    private ArrayList<Object> mItems;
    /**
     * CATEGORY is a view type while FILTRE and SELECT are values for the mode in type; CATEGORY
     * and FILTRE share 0 but are only ever compared against different things.
     */
    private static final int CATEGORY = 0;
    public static final int FILTRE = 0;
    public static final int SELECT = 1;
    private final int type;

    public FavoritesFilterAdapter(int type) {
        this.type = type;
    }

    /**
     * The list is kept by reference and no notify call is made, so the caller has to refresh the
     * adapter after setting it.
     */
    public void setmItems(ArrayList<Object> mItems) {
        this.mItems = mItems;
    }

    public ArrayList<Object> getmItems() {
        return this.mItems;
    }

    @Override
    public int getItemViewType(int position) {
        if(mItems.get(position) instanceof FavoritesCategory) {
            return CATEGORY;
        }
        return -1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if(viewType == CATEGORY) {
            View itemView = inflater.inflate(R.layout.item_favorite, parent, false);
            viewHolder = new ViewHolderValeur(itemView);
        } else {
            View itemViewSeparator = inflater.inflate(R.layout.item_separator_filtre, parent, false);
            viewHolder = new RecyclerViewSimpleTextViewHolder(itemViewSeparator);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        if(viewType == CATEGORY) {
            ViewHolderValeur viewHolderValeur = (ViewHolderValeur) holder;
            configureViewHolderFilter(viewHolderValeur, position);
        }
    }

    private void configureViewHolderFilter(ViewHolderValeur holder, int position) {
        FavoritesCategory category = (FavoritesCategory) mItems.get(position);
        holder.getValeur().setText(category.getName());
        // The count, radio and delete views are each checked for null, so binding works whether or
        // not the inflated layout has them.
        if(holder.getCount() != null ) {
            if(category.getCount() != null) {
                // Counts are formatted with LocaleHelper.LOCALE, so a count of 12345 shows with
                // that locale's digit grouping.
                NumberFormat numberFormat = NumberFormat.getNumberInstance(LocaleHelper.LOCALE);
                holder.getCount().setText(numberFormat.format(category.getCount()));
                holder.getCount().setVisibility(View.VISIBLE);
            } else {
                holder.getCount().setVisibility(View.GONE);
            }
        }
        if(holder.getRadio() != null) {
            holder.getRadio().setVisibility(View.GONE);
        }
        if(holder.getDelete() != null) {
            if(category.isAdded()) {
                holder.getDelete().setVisibility(View.VISIBLE);
                holder.getDelete().setOnClickListener(view -> {
                    // The position is read at click time rather than captured at bind time,
                    // because earlier removals may have shifted this row; NO_POSITION means the
                    // row is already leaving the list.
                    int current = holder.getAdapterPosition();
                    if(current == RecyclerView.NO_POSITION) {
                        return;
                    }
                    mItems.remove(current);
                    notifyItemRemoved(current);
                    // In SELECT mode, deleting the last checked ordinary category falls back to
                    // checking the id 0 entry.
                    if(type == SELECT && !asItemsSelected()) {
                        int index = mItems.indexOf(new FavoritesCategory(0));
                        ((FavoritesCategory) mItems.get(index)).setChecked(true);
                        notifyItemChanged(index);
                    }
                });
            } else {
                holder.getDelete().setVisibility(View.GONE);
            }
        }

        holder.getCheckBox().setVisibility(View.VISIBLE);
        holder.getCheckBox().setChecked(category.isChecked());

        holder.getCheckBox().setOnClickListener(view -> {
            boolean isChecked = ((CheckBox) view).isChecked();
            category.setChecked(isChecked);
            // Three cases: the id -1 entry checks or clears everything; in SELECT mode the id 0
            // entry clears everything and keeps only itself checked; any other category adjusts
            // the special entry of the current mode.
            if(category.getId() != null && category.getId() == -1) {
                if(isChecked) {
                    selectAll();
                } else {
                    unSelectAll();
                }
            } else if(type == SELECT && category.getId() != null && category.getId() == 0) {
                unSelectAll();
                category.setChecked(true);
            } else {
                switch (type) {
                    case FILTRE:
                        // In FILTRE mode unchecking any single category also clears the id -1
                        // entry, since not everything is selected any more; checking one leaves it
                        // unchanged.
                        int indexAll = mItems.indexOf(new FavoritesCategory(-1));
                        FavoritesCategory all = (FavoritesCategory) mItems.get(indexAll);
                        if (!isChecked) {
                            all.setChecked(false);
                            notifyItemChanged(indexAll);
                        }
                        break;
                    case SELECT:
                        int indexAucun = mItems.indexOf(new FavoritesCategory(0));
                        FavoritesCategory aucun = (FavoritesCategory) mItems.get(indexAucun);
                        // In SELECT mode checking a category clears the id 0 entry and unchecking
                        // the last checked one restores it; for example with only category 5
                        // checked, unchecking it makes asItemsSelected false and the id 0 entry is
                        // checked again.
                        if (isChecked) {
                            aucun.setChecked(false);
                            notifyItemChanged(indexAucun);
                        } else {
                            if(!asItemsSelected()) {
                                aucun.setChecked(true);
                                notifyItemChanged(indexAucun);
                            }
                        }
                        break;
                }
            }
            // The clicked row itself is refreshed last, after any special entry changed above.
            int current = holder.getAdapterPosition();
            if(current != RecyclerView.NO_POSITION) {
                notifyItemChanged(current);
            }
        });
        // A tap anywhere on the row is forwarded to the checkbox so that it runs the same logic.
        holder.itemView.setOnClickListener(view -> {
            holder.getCheckBox().performClick();
        });
    }

    /**
     * Returns true when any ordinary category is checked, ordinary meaning a null id or an id
     * above zero, so the -1 and 0 entries never count.
     */
    private boolean asItemsSelected() {
        for(FavoritesCategory category : (ArrayList<FavoritesCategory>)(ArrayList) mItems) {
            if((category.getId() == null || category.getId() > 0) && category.isChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both selectAll and unSelectAll change every FavoritesCategory, special entries included, and
     * redraw the whole list.
     */
    private void selectAll() {
        for(Object item : mItems) {
            if(item instanceof FavoritesCategory) {
                ((FavoritesCategory) item).setChecked(true);
            }
        }
        notifyDataSetChanged();
    }

    private void unSelectAll() {
        for(Object item : mItems) {
            if(item instanceof FavoritesCategory) {
                ((FavoritesCategory) item).setChecked(false);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if(mItems != null) {
            return mItems.size();
        } else {
            return 0;
        }
    }

    /**
     * In SELECT mode adding a category always unchecks the id 0 entry; the new category's own
     * checked flag is left as passed in.
     */
    public void addCategory(FavoritesCategory o, int position) {
        mItems.add(position, o);
        notifyItemInserted(position);
        if(type == SELECT) {
            int indexAucun = mItems.indexOf(new FavoritesCategory(0));
            ((FavoritesCategory) mItems.get(indexAucun)).setChecked(false);
            notifyItemChanged(indexAucun);
        }
    }
}

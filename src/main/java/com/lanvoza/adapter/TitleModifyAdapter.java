/*
 * Shows one row per product title in a RecyclerView. ProductName items get the title layout, and
 * any other object gets the item_numfound layout, which is left unfilled. Each title row shows the
 * title, or a fallback message naming the language when the title is empty, plus a hint line built
 * from the same language name. A tap passes the row's object to the listener, then blocks further
 * taps through a shared flag until the owner calls setItemClicked(false).
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.model.ProductName;

import java.util.ArrayList;

public class TitleModifyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared by the click handler of every row. Once true, all taps in the list are ignored until
     * the owner resets it.
     */
    private boolean isItemClicked = false;

    private OnItemClickListener clickListener;

    //Data source of the list adapter
    private ArrayList<Object> items;

    //Constructor of the class
    public TitleModifyAdapter(ArrayList<Object> items, OnItemClickListener listener) {
        // The caller's list is held by reference. Later changes to it appear once the RecyclerView
        // is notified.
        this.items = items;
        this.clickListener = listener;
    }

    //item view type
    private final int PRODUCT_NAME = 0;

    public void setItemClicked(boolean itemClicked) {
        this.isItemClicked = itemClicked;
    }

    //here we are determining the type of view based on the view type of the array list
    @Override
    public int getItemViewType(int position) {
        // Any object that is not a ProductName maps to -1, which onCreateViewHolder routes to its
        // default branch.
        if(items.get(position) instanceof ProductName)
            return PRODUCT_NAME;
        return -1;
    }

    //returns the number of elements the RecyclerView will display
    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    // Inflates the appropriate layout according to the ViewType.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case PRODUCT_NAME:
                View viewProductName = inflater.inflate(R.layout.item_product_name, parent,
                        false);
                viewHolder = new ViewHolderProductName(viewProductName);
                break;
            default:
                View viewDefault = inflater.inflate(R.layout.item_numfound, parent, false);
                viewHolder = new ViewHolderHeader(viewDefault);
                break;        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder.getItemViewType() == PRODUCT_NAME) {
            ViewHolderProductName vh = (ViewHolderProductName) holder;
            configureViewHolderProductName(vh, position);
        }
        else {
            ViewHolderHeader vh = (ViewHolderHeader) holder;
            configureDefaultViewHolder(vh, position);
        }
        // The position is captured at bind time, so a tap reports the item that sat at that index
        // when the row was last bound.
        holder.itemView.setOnClickListener((v) -> {
            // Ensure that a user can't spam the button
            if (isItemClicked) return;
            setItemClicked(true);
            clickListener.onItemClick(items.get(position));
        });
    }

    private void configureViewHolderProductName(ViewHolderProductName viewHolderProductName, int position) {

        // Only reached for PRODUCT_NAME rows, so this cast always matches the type check in
        // getItemViewType.
        ProductName productName = (ProductName) items.get(position);

        Resources resources;
        String title;

        Context context = App.getContext();
        resources = context.getResources();

        String locale = productName.getLocale();
        boolean isDefault = productName.isDefaultLocal();

        // A non-empty title is shown as is. An empty one falls back to a message naming the
        // language. getTitle must not return null, since equals is called on it.
        if(!productName.getTitle().equals("")){
            title = productName.getTitle();
        }
        else if(productName.isDefaultLocal()){
            // The language name comes from a string resource named after the locale text before
            // the first underscore: locale "pt_BR" looks up language_pt. getIdentifier returns 0
            // when no such resource exists in package com.lanvoza, and getString(0) then throws
            // Resources.NotFoundException.
            title = context.getString(R.string.noTitleInLanguageOrDefault, context.getString(context.getResources()
                    .getIdentifier("language_" + locale.split("_")[0], "string", "com.lanvoza")));
        }
        else {
            title = context.getString(R.string.noTitleInLanguage, context.getString(context.getResources()
                    .getIdentifier("language_" + locale.split("_")[0], "string", "com.lanvoza")));
        }

        viewHolderProductName.textViewTitle.setText(title);

        // The hint above the title repeats the same language lookup. Default-locale rows use a
        // separate format string from other rows.
        if(isDefault) {
            viewHolderProductName.textViewPlaceholder.setText(resources.getString(R.string.titleInLanguageOrDefault, resources.getString(resources.getIdentifier("language_" + locale.split("_")[0], "string", "com.lanvoza"))));
        }
        else {
            viewHolderProductName.textViewPlaceholder.setText(resources.getString(R.string.titleInLanguage, resources.getString(resources.getIdentifier("language_" + locale.split("_")[0], "string", "com.lanvoza"))));
        }

    }

    private void configureDefaultViewHolder(ViewHolderHeader viewHolderHeader, int position) {
    }


    /* Some of the viewholders */
    private class ViewHolderProductName extends RecyclerView.ViewHolder
    {
        TextView textViewPlaceholder;
        TextView textViewTitle;

        public ViewHolderProductName(View itemView) {
            super(itemView);

            textViewPlaceholder = itemView.findViewById(R.id.textViewPlaceholder);
            textViewTitle= itemView.findViewById(R.id.textViewTitle);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Object item);
    }
}

/*
 * Shows the home menu over a mixed list given to setHomeMenus: HomeMenu entries become tappable
 * rows, HomeMenuSection entries become title rows, and any other object becomes a separator row.
 * getItemViewType classifies each element by class, onCreateViewHolder picks the layout, and
 * onBindViewHolder fills only menu and section rows, leaving separators as inflated. Taps forward
 * the HomeMenu to the listener behind the isItemClicked guard, which the owner clears through
 * setItemClicked.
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
import com.lanvoza.model.HomeMenu;
import com.lanvoza.model.HomeMenuSection;

import java.util.ArrayList;

public class HomeMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    /**
     * Null until setHomeMenus runs; held by reference, not copied.
     */
    private ArrayList<Object> homeMenus;
    private Context context;
    private OnItemClickListener listener;
    /**
     * Drops every tap after the first until setItemClicked(false) is called.
     */
    private boolean isItemClicked = false;

    public static final int HOME_MENU = 0;
    public static final int HOME_SECTION = 1;

    /**
     * Runs only for positions below getItemCount, which is 0 while the list is null, so the list
     * exists here; elements of any other class map to -1, the separator row.
     */
    @Override
    public int getItemViewType(int position) {
        if (homeMenus.get(position) instanceof HomeMenu) {
            return HOME_MENU;
        } else if (homeMenus.get(position) instanceof HomeMenuSection) {
            return HOME_SECTION;
        } else {
            return -1;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Object item);
    }

    private class ViewHolderHome extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView title, subTitle;
        private TextView textViewCountNotif, textViewNew;

        public ViewHolderHome(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.imageView);
            title = itemView.findViewById(R.id.textViewTitle);
            subTitle = itemView.findViewById(R.id.textViewSubtitle);
            textViewCountNotif = itemView.findViewById(R.id.textViewCountNotif);
            textViewNew = itemView.findViewById(R.id.textViewNew);
        }

        public ImageView getIcon() {
            return icon;
        }

        public TextView getTitle() {
            return title;
        }

        public TextView getSubTitle() {
            return subTitle;
        }

        public TextView getTextViewCountNotif() {
            return textViewCountNotif;
        }

        public TextView getTextViewNew() {
            return textViewNew;
        }
    }

    private class ViewHolderHomeSection extends RecyclerView.ViewHolder {
        private TextView title;

        public ViewHolderHomeSection(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.textViewTitle);
        }

        public TextView getTitle() {
            return title;
        }
    }

    /**
     * Starts with no list, so no rows appear until setHomeMenus is called.
     */
    public HomeMenuAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces the whole list and redraws every row.
     */
    public void setHomeMenus(ArrayList<Object> homeMenus) {
        this.homeMenus = homeMenus;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view;
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case HOME_MENU:
                view = layoutInflater.inflate(R.layout.item_home_menu, parent, false);
                holder = new ViewHolderHome(view);
                break;
            case HOME_SECTION:
                view = layoutInflater.inflate(R.layout.item_home_section, parent, false);
                holder = new ViewHolderHomeSection(view);
                break;
            // Every unknown type, including -1, gets the separator layout.
            default:
                view = layoutInflater.inflate(R.layout.item_separator_filtre, parent, false);
                holder = new RecyclerViewSimpleTextViewHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Separator rows match no case and stay as inflated.
        switch (holder.getItemViewType()) {
            case HOME_MENU:
                ViewHolderHome itemHolder = (ViewHolderHome) holder;
                configureViewHolderHome(itemHolder, position);
                break;
            case HOME_SECTION:
                ViewHolderHomeSection sectionHolder = (ViewHolderHomeSection) holder;
                configureViewHolderSection(sectionHolder, position);
                break;
        }
    }

    private void configureViewHolderHome(final ViewHolderHome viewHolder, int position) {
        final HomeMenu homeMenu = (HomeMenu) homeMenus.get(position);

        // getIcon must hold a drawable resource id, since it goes straight to getDrawable.
        viewHolder.getIcon().setImageDrawable(context.getResources().getDrawable(homeMenu.getIcon()));
        viewHolder.getTitle().setText(homeMenu.getTitle());
        // An empty subtitle hides its line; both branches set visibility because holders are
        // recycled.
        if (homeMenu.getSubtitle().equals("")) {
            viewHolder.getSubTitle().setVisibility(View.GONE);
        } else {
            viewHolder.getSubTitle().setVisibility(View.VISIBLE);
            viewHolder.getSubTitle().setText(homeMenu.getSubtitle());
        }
        // The badge shows the count's text, e.g. 3 gives "3", and is hidden when the count is
        // null.
        if (homeMenu.getCount() != null) {
            viewHolder.getTextViewCountNotif().setText(homeMenu.getCount().toString());
            viewHolder.getTextViewCountNotif().setVisibility(View.VISIBLE);
        } else {
            viewHolder.getTextViewCountNotif().setVisibility(View.GONE);
        }
        // The new label shows only for a non-empty string.
        if (homeMenu.getStringNew().equals("")) {
            viewHolder.getTextViewNew().setVisibility(View.GONE);
        } else {
            viewHolder.getTextViewNew().setText(homeMenu.getStringNew());
            viewHolder.getTextViewNew().setVisibility(View.VISIBLE);
        }

        // The first tap forwards this menu entry; later taps are dropped until the flag is
        // cleared.
        viewHolder.itemView.setOnClickListener(view -> {
            if (isItemClicked) {
                return;
            }
            isItemClicked = true;

            listener.onItemClick(homeMenu);
        });
    }

    private void configureViewHolderSection(final ViewHolderHomeSection viewHolder, int position) {
        final HomeMenuSection homeMenuSection = (HomeMenuSection) homeMenus.get(position);

        viewHolder.getTitle().setText(homeMenuSection.getTitle());
    }

    @Override
    public int getItemCount() {
        // Zero rows while no list has been set.
        return homeMenus == null ? 0 : homeMenus.size();
    }

    /**
     * Clearing the flag lets the next tap on a menu row through.
     */
    public void setItemClicked(boolean itemClicked) {
        isItemClicked = itemClicked;
    }
}

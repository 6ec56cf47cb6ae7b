/*
 * Lists selectable themes, mixing Theme rows with separator rows for any other object in the same
 * list. The fragment's listener is the only outlet: a tap on an unselected theme, or a call to
 * performClickMenu, reports the Theme through onItemClick. setThemeId records the current
 * selection, passes that theme's name to setTitle and redraws every row. Binding reads themeId
 * each time, so the selected row shows a rose name with a check mark and no click handler, and
 * every other theme row shows black text with a chevron.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.App;
import com.lanvoza.MansonryFilterFragment;
import com.lanvoza.R;
import com.lanvoza.model.Theme;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Theme} and makes a call to the
 * specified {@link MansonryFilterFragment.OnFragmentInteractionListener}.
 *
 */
public class MansonryFilterAdapter extends RecyclerView.Adapter {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    /**
     * View type for Theme rows; every other object gets -1 and falls to the separator layout in
     * onCreateViewHolder.
     */
    private static final int THEME = 0;

    private ArrayList<Object> items;
    private String themeId;
    private MansonryFilterFragment.OnFragmentInteractionListener clickListener;

    public MansonryFilterAdapter(ArrayList<Object> items, MansonryFilterFragment.OnFragmentInteractionListener clickListener, String themeId) {
        // The caller's list is kept by reference, so changes the caller makes to it show up here
        // once a notify method runs.
        this.items = items;
        this.themeId = themeId;
        this.clickListener = clickListener;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
        // Scans for the first Theme whose id equals the new selection; if none matches, the title
        // is left as it was, but the rows are still redrawn.
        for (Object object : items) {
            if (!(object instanceof Theme)) {
                continue;
            }
            Theme theme = (Theme) object;
            if (theme.getId().equals(themeId)) {
                clickListener.setTitle(theme.getName());
                break;
            }
        }
        // Full redraw so the previously selected row loses its check mark and the new one gains
        // it.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof Theme) {
            return THEME;
        }
        return -1;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        switch (viewType) {
            case THEME:
                View themeView = inflater.inflate(R.layout.item_category, viewGroup, false);
                viewHolder = new ViewHolderCategory(themeView);
                break;
            default:
                View noItemsView = inflater.inflate(R.layout.item_separator_filtre, viewGroup, false);
                viewHolder = new RecyclerViewSimpleTextViewHolder(noItemsView);
                break;
        }
        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Separator rows carry no data, so only Theme rows are bound.
        switch (holder.getItemViewType()) {
            case THEME:
                ViewHolderCategory viewHolderCategory = (ViewHolderCategory) holder;
                configureViewHolderTheme(viewHolderCategory, position);
                break;
            default:
                break;
        }
    }

    private void configureViewHolderTheme(ViewHolderCategory viewHolder, int position) {
        Theme theme = (Theme) items.get(position);
        Context context = App.getContext();
        viewHolder.getName().setText(theme.getName());
        // The short description is hidden when null, so the row collapses to the name alone.
        if (theme.getDescriptionShort() != null) {
            viewHolder.getDescription().setText(theme.getDescriptionShort());
            viewHolder.getDescription().setVisibility(View.VISIBLE);
        } else {
            viewHolder.getDescription().setVisibility(View.GONE);
        }
        // Both branches set the colour, icon and click handler because holders are recycled; a row
        // last used for the selected theme would otherwise keep its check mark and null listener.
        if (theme.getId().equals(themeId)) {
            viewHolder.getName().setTextColor(context.getResources().getColor(R.color.rose));
            viewHolder.getImageViewArrow().setImageResource(R.drawable.ic_check_rose__24);
            viewHolder.itemView.setOnClickListener(null);
        } else {
            viewHolder.getName().setTextColor(App.getContext().getResources().getColor(R.color.black));
            viewHolder.itemView.setOnClickListener(view -> clickListener.onItemClick(theme));
            viewHolder.getImageViewArrow().setImageResource(R.drawable.ic_chevron_right_grey__32);
        }
        viewHolder.getImage().setVisibility(View.GONE);
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    public void performClickMenu(String id) {
        // Calls onItemClick for every Theme whose id matches, without stopping at the first, and
        // without the selection check that disables taps on the selected row.
        for (Object object : items) {
            if (object instanceof Theme) {
                Theme theme = (Theme) object;
                if (theme.getId().equals(id)) {
                    clickListener.onItemClick(theme);
                }
            }
        }
    }
}

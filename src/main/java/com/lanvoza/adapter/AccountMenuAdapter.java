/*
 * Feeds an account menu list from ItemMenu entries, and each entry's own type decides whether it
 * becomes a header, a tappable menu row or a plain separator. Only menu rows are bound with data:
 * the label, an optional icon, a badge shown when the count is not "0", and a red label for the
 * "DELETE" action. Taps reach the listener through a shared flag that lets one tap through and
 * blocks the rest until the owner calls setItemClicked(false). updateCount edits the backing
 * entries in place, so the owner decides when rows are redrawn.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.tools.ItemMenu;

import java.util.ArrayList;

public class AccountMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    ArrayList<ItemMenu> itemMenus;
    private OnItemClickListener listener;

    /**
     * Guard shared by every row: it is set on the first tap and cleared only from outside through
     * setItemClicked.
     */
    private boolean isItemClicked = false;

    public AccountMenuAdapter(Context context, ArrayList<ItemMenu> itemMenus, OnItemClickListener listener) {
        this.context = context;
        this.itemMenus = itemMenus;
        this.listener = listener;
    }

    /**
     * Scans for the first entry whose label equals the given one and sets its count. Later
     * duplicates are left alone, and an unknown label changes nothing. No notify call is made
     * here, so the badge changes only when the row is bound again.
     */
    public void updateCount(String label, String count){
        int index = 0;
        if (itemMenus != null && itemMenus.size() > 0) {
            for (ItemMenu itemMenu : itemMenus) {
                if (itemMenu.getLabel().equals(label)){
                    itemMenus.get(index).setCount(count);
                    break;
                }
                index++;
            }
        }
    }

    public void setItemClicked(boolean itemClicked) {
        isItemClicked = itemClicked;
    }

    @Override
    public int getItemViewType(int position) {
        // The entry supplies its own view type, which is matched against ItemMenu.HEADER and
        // ItemMenu.MENU; any other value becomes a separator.
        return itemMenus.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // HEADER and MENU get their own layouts; any other type value falls to the plain separator
        // layout.
        switch (viewType) {
            case ItemMenu.HEADER:
                View viewHeader = inflater.inflate(R.layout.item_separator_filtre, parent, false);
                vh = new ViewHolderHeader(viewHeader);
                break;
            case ItemMenu.MENU:
                View viewComposant = inflater.inflate(R.layout.item_account_menu, parent, false);
                vh = new ViewHolderComposant(viewComposant);
                break;
            default:
                View viewSimple = inflater.inflate(R.layout.item_separator, parent, false);
                vh = new RecyclerViewSimpleTextViewHolder(viewSimple);
        }
        return vh;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ItemMenu itemMenu = itemMenus.get(position);

        // Header and separator rows carry no per-item data, so only MENU rows are filled in.
        if (holder.getItemViewType() == ItemMenu.MENU) {

            ViewHolderComposant viewHolderComposant = (ViewHolderComposant) holder;

            viewHolderComposant.getLabel().setText(itemMenu.getLabel());

            if (itemMenu.getIcon() != null) {
                viewHolderComposant.getIcon().setBackgroundResource(itemMenu.getIcon());
                viewHolderComposant.getIcon().setVisibility(View.VISIBLE);
            }
            else {
                viewHolderComposant.getIcon().setVisibility(View.GONE);
            }

            // A count of "0" hides the badge, and any other string, even an empty one, shows it.
            // Only visibility is set here, not the badge text.
            if (!itemMenu.getCount().equals("0")) {
                viewHolderComposant.getCountNotif().setVisibility(View.VISIBLE);
            }
            else {
                viewHolderComposant.getCountNotif().setVisibility(View.GONE);
            }

            // Both branches set a colour, so a recycled row that showed a delete action does not
            // keep its red label.
            if (itemMenu.getAction().equals("DELETE")) {
                viewHolderComposant.getLabel().setTextColor(context.getResources().getColor(R.color.red));
            }
            else {
                viewHolderComposant.getLabel().setTextColor(context.getResources().getColor(R.color.black));
            }

            // Once a tap passes, later taps on any row are ignored until setItemClicked(false)
            // resets the guard.
            viewHolderComposant.itemView.setOnClickListener(view -> {
                if (isItemClicked) {
                    return;
                }
                isItemClicked = true;
                listener.onItemClick(itemMenu);
            });
        }
    }

    @Override
    public int getItemCount() {
        return itemMenus == null ? 0 : itemMenus.size();
    }

    public class ViewHolderComposant extends RecyclerView.ViewHolder {

        private TextView label;
        private ImageView icon;
        private TextView countNotif;

        public ViewHolderComposant(@NonNull View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.textViewLabel);
            icon = (ImageView) itemView.findViewById(R.id.imageViewIcon);
            countNotif = (TextView) itemView.findViewById(R.id.textViewCountNotif);
        }

        public TextView getLabel() {
            return label;
        }

        public ImageView getIcon() {
            return icon;
        }

        public TextView getCountNotif() {
            return countNotif;
        }
    }

    public interface OnItemClickListener {
        /**
         * Receives the tapped ItemMenu as a plain Object.
         */
        void onItemClick(Object item);
    }
}

/*
 * Fills a RecyclerView with bottom-sheet menu entries, one inflated row per
 * BottomSheetDialogMenuItem. Each bind first resets what a recycled row may still carry: its
 * visibility, its size, any pending image load, the tint and the text colour. It then applies the
 * item's hidden flag and its icon, which is either a drawable tinted red or blue by danger mode
 * or, failing that, an untinted image loaded from a URL, and then its title. A separator shows
 * under every row except the last, and a tap hands the item and its position to the listener the
 * item itself carries.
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
import com.lanvoza.model.BottomSheetDialogMenuItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BottomSheetDialogMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    private final Context context;
    private ArrayList<BottomSheetDialogMenuItem> items;

    /**
     * The list is kept by reference, so rows reflect whatever the caller's list holds at bind
     * time; a null list gives zero rows.
     */
    public BottomSheetDialogMenuAdapter(Context context, ArrayList<BottomSheetDialogMenuItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bottom_sheet_menu, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        final BottomSheetDialogMenuItem i = items.get(position);

        // A hidden item is both set to GONE and given 0x0 layout params so it takes no room. The
        // else branch restores full width and wrapped height because a recycled row may last have
        // shown a hidden item.
        if (i.isHidden()) {
            viewHolder.itemView.setVisibility(View.GONE);
            viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        } else {
            viewHolder.itemView.setVisibility(View.VISIBLE);
            viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
        }

        // Clears state left by the row's previous item. A pending Picasso load could otherwise
        // land in this row later, and a leftover tint or coloured title would carry over to an
        // item without an icon.
        Picasso.get().cancelRequest(viewHolder.getImageView());
        viewHolder.getImageView().setVisibility(View.GONE);
        viewHolder.getImageView().setColorFilter(null);
        viewHolder.getTextView().setTextColor(context.getColor(R.color.black));

        // A drawable icon takes precedence over a URL. With neither, the image stays GONE and the
        // title stays black.
        if (i.getIcon() != null) {
            viewHolder.getImageView().setImageDrawable(i.getIcon());
            viewHolder.getImageView().setVisibility(View.VISIBLE);

            // Danger mode colours both the icon and the title red, otherwise both blue; URL images
            // get no such colouring.
            if (i.isDangerMode()) {
                viewHolder.getImageView().setColorFilter(context.getColor(R.color.red));
                viewHolder.getTextView().setTextColor(context.getColor(R.color.red));
            } else {
                viewHolder.getImageView().setColorFilter(context.getColor(R.color.blue));
                viewHolder.getTextView().setTextColor(context.getColor(R.color.blue));
            }
        } else if (i.getIconUrl() != null) {
            Picasso
                    .get()
                    .load(i.getIconUrl())
                    .fit()
                    .centerCrop()
                    .into(viewHolder.getImageView());

            viewHolder.getImageView().setVisibility(View.VISIBLE);
        }

        viewHolder.getTextView().setText(i.getTitle());

        // Only the final position hides the separator. With 3 items, positions 0 and 1 show it and
        // position 2 does not.
        if (position == (items.size() - 1)) {
            viewHolder.getSeparator().setVisibility(View.GONE);
        } else {
            viewHolder.getSeparator().setVisibility(View.VISIBLE);
        }

        // The position is the one captured at bind time, and the callback is taken from the item's
        // own getOnItemClickListener() result rather than from the adapter.
        viewHolder.itemView.setOnClickListener(view -> {
            i.getOnItemClickListener().onItemClick(i, position);
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public interface OnItemClickListener {
        void onItemClick(BottomSheetDialogMenuItem i, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView textView;
        private View separator;

        public ViewHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.imageView);
            textView = (TextView) v.findViewById(R.id.textView);
            separator = v.findViewById(R.id.separator);
        }

        public ImageView getImageView() {
            return imageView;
        }

        public TextView getTextView() {
            return textView;
        }

        public View getSeparator() {
            return separator;
        }
    }
}

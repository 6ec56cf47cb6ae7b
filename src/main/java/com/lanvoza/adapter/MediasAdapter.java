/*
 * Shows a user's media links, one row per Media with its platform icon and name. Tapping the name
 * opens the Media's URL through Tools.clickUniversalLink with the adapter's Context. The edit and
 * delete icons hand the same Media to the OnItemClickListener, which is left to make any change to
 * the list. The list is held by reference.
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
import com.lanvoza.model.Media;
import com.lanvoza.tools.Tools;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MediasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    private final Context context;
    private ArrayList<Media> items;

    /**
     * Callbacks for the two row actions; both receive the Media of the tapped row.
     */
    public interface OnItemClickListener {
        void onItemEdit(Media item);

        void onItemDelete(Media item);
    }

    private OnItemClickListener clickListener;

    public MediasAdapter(Context context, ArrayList<Media> items, OnItemClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    /**
     * Swaps the list reference only; no notify method is called here, so the caller has to trigger
     * the redraw.
     */
    public void setItems(ArrayList<Media> items) {
        this.items = items;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View v = inflater.inflate(R.layout.item_media, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        final Media item = items.get(position);
        // fit() sizes the load to the icon view, and centerCrop fills that view, cropping any
        // overflow.
        Picasso.get().load(item.getMediaPlatform().getIcon()).fit().centerCrop().into(viewHolder.getImageViewIcon());
        viewHolder.getTextViewName().setText(item.getMediaPlatform().getName());
        // Each bind replaces all three listeners, so a recycled row always acts on its current
        // item.
        viewHolder.getTextViewName().setOnClickListener(view -> {
            Tools.clickUniversalLink(item.getUrl(), context);
        });
        viewHolder.getImageViewEdit().setOnClickListener(view -> clickListener.onItemEdit(item));
        viewHolder.getImageViewDelete().setOnClickListener(view -> clickListener.onItemDelete(item));
    }

    // This method returns the number of items present in the list
    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    /**
     * Holds the four row views, found once per inflated row and reused on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageViewIcon;
        private TextView textViewName;
        private ImageView imageViewEdit;
        private ImageView imageViewDelete;

        public ViewHolder(View itemView) {
            super(itemView);

            imageViewIcon = itemView.findViewById(R.id.imageViewIcon);
            textViewName = itemView.findViewById(R.id.textViewName);
            imageViewEdit = itemView.findViewById(R.id.imageViewEdit);
            imageViewDelete = itemView.findViewById(R.id.imageViewDelete);
        }

        public ImageView getImageViewIcon() {
            return imageViewIcon;
        }

        public TextView getTextViewName() {
            return textViewName;
        }

        public ImageView getImageViewEdit() {
            return imageViewEdit;
        }

        public ImageView getImageViewDelete() {
            return imageViewDelete;
        }
    }
}

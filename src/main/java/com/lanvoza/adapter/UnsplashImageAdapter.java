/*
 * Shows banner images with their author names, each row sized to its image's own aspect ratio. The
 * list holds only BannerImage objects and every row uses one layout, so no view types are
 * declared. The thumbnail is loaded with Picasso, and a tap passes the bound BannerImage to the
 * listener.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.BannerImage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class UnsplashImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    private OnItemClickListener clickListener;

    //Data source of the list adapter
    private ArrayList<BannerImage> items;

    private final Context context;

    //Constructor of the class
    public UnsplashImageAdapter(Context context, ArrayList<BannerImage> items, OnItemClickListener listener) {
        this.context = context;
        // Held by reference. addItems appends to this same list, so it must be non-null before
        // addItems is called.
        this.items = items;
        this.clickListener = listener;
    }

    //returns the number of elements the RecyclerView will display
    @Override
    public int getItemCount() {
        if (items != null) return items.size();
        else return 0;
    }

    public void setItems(ArrayList<BannerImage> items) {
        // Swaps the list reference only. Rows show the new contents once the RecyclerView is
        // notified of a change.
        this.items = items;
    }

    // Inflates the appropriate layout according to the ViewType.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.item_unsplash_image, parent, false);
        viewHolder = new ViewHolderUnsplashImage(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        ViewHolderUnsplashImage viewHolderUnsplashImage = (ViewHolderUnsplashImage) holder;
        configureViewHolderUnsplashImage(viewHolderUnsplashImage, position);
    }

    private void configureViewHolderUnsplashImage(ViewHolderUnsplashImage viewHolder, int position) {

        // The listener below captures this object rather than the position, so a tap reports the
        // right image even after rows shift.
        final BannerImage bannerImage = items.get(position);

        //Set the ratio
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) viewHolder.getImageView().getLayoutParams();
        // ConstraintLayout reads "width:height" as the view's aspect ratio. A 4000 by 3000 image
        // gives "4000:3000", so the row takes its final height before the thumbnail arrives.
        layoutParams.dimensionRatio = bannerImage.getWidth() + ":" + bannerImage.getHeight();

        // Add image view
        Picasso.get()
                .load(bannerImage.getThumbnail())
                .into(viewHolder.getImageView());

        // Add author
        viewHolder.getTextViewAuthor().setText(bannerImage.getAuthor().getName());

        // Add the listener
        viewHolder.itemView.setOnClickListener((v) -> {
            clickListener.onItemClick(bannerImage);
        });
    }

    public void addItems(ArrayList<BannerImage> listItems){

        // Appends to the held list and then rebinds every row. A null list throws here, so one
        // must have been supplied first.
        items.addAll(listItems);

        notifyDataSetChanged();
    }


    /* Some of the viewholders */
    public static class ViewHolderUnsplashImage extends RecyclerView.ViewHolder
    {
        private ImageView imageView;
        private TextView textViewAuthor;

        public ViewHolderUnsplashImage(View itemView) {
            super(itemView);

            this.imageView = itemView.findViewById(R.id.imageView);
            this.textViewAuthor = itemView.findViewById(R.id.textViewAuthor);
        }

        public ImageView getImageView() {
            return imageView;
        }

        public TextView getTextViewAuthor() {
            return textViewAuthor;
        }
    }


    public interface OnItemClickListener {
        void onItemClick(BannerImage bannerImage);
    }

}

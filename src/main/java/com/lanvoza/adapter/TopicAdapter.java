/*
 * Displays topic rows built from ProductComment objects. Any other object gets the item_separator
 * layout with nothing bound. The list starts null and is filled through setItems or addItems, and
 * each triggers a full refresh. A topic row shows title and author, then either the topic
 * thumbnail or, when no thumbnail is given, an author avatar: a downloaded image, a letter or a
 * default picture. A tap hands the row's object to the listener once, and a shared flag then
 * blocks further taps until setItemClicked(false) is called.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Dimension;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.ProductComment;
import com.lanvoza.tools.RoundedTransformation;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * Shared by every row's click handler. After the first tap, all rows ignore taps until the
     * owner resets it.
     */
    private boolean isItemClicked = false;

    private Context context;

    private OnItemClickListener clickListener;

    //Data source of the list adapter
    private ArrayList<Object> items;

    //Constructor of the class
    public TopicAdapter(Context context, OnItemClickListener listener) {
        // No list is supplied here. items stays null, and getItemCount reports 0, until setItems
        // or addItems runs.
        this.context = context;
        this.clickListener = listener;
    }

    //item view type
    private final int TOPIC = 0;

    public void setItemClicked(boolean itemClicked) {
        this.isItemClicked = itemClicked;
    }

    //here we are determining the type of view based on the view type of the array list
    @Override
    public int getItemViewType(int position) {
        if(items.get(position) instanceof ProductComment)
            return TOPIC;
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
            case TOPIC:
                View viewTopic = inflater.inflate(R.layout.item_topic, parent,
                        false);
                viewHolder = new ViewHolderTopic(viewTopic);
                break;
            default:
                View viewDefault = inflater.inflate(R.layout.item_separator, parent, false);
                viewHolder = new RecyclerViewSimpleTextViewHolder(viewDefault);
                break;        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder.getItemViewType() == TOPIC) {
            ViewHolderTopic vh = (ViewHolderTopic) holder;
            configureViewHolderTopic(vh, position);
        }
        else {
            RecyclerViewSimpleTextViewHolder vh = (RecyclerViewSimpleTextViewHolder) holder;
            configureDefaultViewHolder(vh, position);
        }
        // The position is fixed when the row is bound, so the listener reports the item that held
        // that index at bind time.
        holder.itemView.setOnClickListener((v) -> {
            // Ensure that a user can't spam the button
            if (isItemClicked) return;
            setItemClicked(true);
            clickListener.onItemClick(items.get(position));
        });
    }

    /**
     * The previous list is emptied before the new one is adopted. Passing the very list already
     * held here would therefore leave the adapter empty, so callers must hand over a different
     * list.
     */
    public void setItems(ArrayList<Object> items){
        if(this.items != null) {
            this.items.clear();
        }
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<Object> listItems){

        // Creates the list on first use, so addItems also works from the initial null state.
        if(items == null) {
            items = new ArrayList<>();
        }

        // Appends in place to whichever list is held, which may be the list a caller passed to
        // setItems.
        items.addAll(listItems);

        notifyDataSetChanged();
    }

    private void configureViewHolderTopic(ViewHolderTopic viewHolder, int position){

        final ProductComment productComment = (ProductComment) items.get(position);

        viewHolder.title.setText(productComment.getNom_produit());

        // byAuthor is a format string that takes the author name as its argument.
        viewHolder.byAuthor.setText(context.getResources().getString(R.string.byAuthor, productComment.getAuthor()));

        // An empty miniature string selects the avatar layout, and any other value is loaded as a
        // thumbnail URL. The value must not be null.
        if(productComment.getMiniature().equals(""))
        {
            viewHolder.imageViewTopic.setVisibility(View.GONE);

            //set avatar
            if(productComment.getAvatar().getAvatar() != null)
            {
                viewHolder.tAvatarTopic.setVisibility(View.GONE);
                viewHolder.iAvatarTopic.setVisibility(View.VISIBLE);
                viewHolder.iDefaultAvatarTopic.setVisibility(View.GONE);

                // The image view is shown up front and the letter and default views are hidden.
                // The error callback below switches back to one of them if the download fails.
                Picasso.get()
                        .load(productComment.getAvatar().getAvatar())
                        .transform(new RoundedTransformation())
                        .into(viewHolder.iAvatarTopic, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Nothing to do for the moment
                            }

                            @Override
                            public void onError(Exception e)
                            {
                                // After a failed load, the letter is shown when one exists.
                                // Otherwise the default avatar picture is shown.
                                viewHolder.iAvatarTopic.setVisibility(View.GONE);

                                if(!productComment.getAvatar().getLettre().equals(""))
                                {
                                    viewHolder.tAvatarTopic.setVisibility(View.VISIBLE);
                                    viewHolder.iDefaultAvatarTopic.setVisibility(View.GONE);

                                    viewHolder.tAvatarTopic.setText(productComment.getAvatar().getLettre());
                                }
                                else
                                {
                                    viewHolder.tAvatarTopic.setVisibility(View.GONE);
                                    viewHolder.iDefaultAvatarTopic.setVisibility(View.VISIBLE);
                                }
                            }
                        });
            }
            else {
                // Rows without an avatar URL draw the letter at 24sp.
                viewHolder.tAvatarTopic.setTextSize(Dimension.SP, 24);
                // Cancels any load still pending on this recycled view, so an avatar requested for
                // an earlier row cannot arrive and overwrite this one.
                Picasso.get().cancelRequest(viewHolder.iAvatarTopic);
                viewHolder.iAvatarTopic.setVisibility(View.GONE);

                if(!productComment.getAvatar().getLettre().equals(""))
                {
                    viewHolder.tAvatarTopic.setVisibility(View.VISIBLE);
                    viewHolder.iDefaultAvatarTopic.setVisibility(View.GONE);

                    viewHolder.tAvatarTopic.setText(productComment.getAvatar().getLettre());
                }
                else {
                    viewHolder.tAvatarTopic.setVisibility(View.GONE);
                    viewHolder.iDefaultAvatarTopic.setVisibility(View.VISIBLE);
                }
            }

            //Show the linear layout containing the avatar
            viewHolder.cAvatarTopic.setVisibility(View.VISIBLE);
            viewHolder.lAvatarTopic.setVisibility(View.VISIBLE);

            // mutate() gives this row its own drawable state, so setting the colour does not
            // recolour other rows that share the background resource. parseColor accepts forms
            // such as "#RRGGBB" and throws IllegalArgumentException on text it cannot parse.
            GradientDrawable bg = (GradientDrawable) viewHolder.lAvatarTopic.getBackground().mutate();
            bg.setColor(Color.parseColor(productComment.getAvatar().getHexa()));
        }
        else {
            // fit() waits for the target view's measured size, and centerCrop fills that size,
            // trimming whatever overflows.
            Picasso.get()
                    .load(productComment.getMiniature())
                    .fit()
                    .centerCrop()
                    .into(viewHolder.imageViewTopic, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Nothing to do for the moment
                        }

                        @Override
                        public void onError(Exception e)
                        {
                            // A failed thumbnail download leaves the local nophoto drawable in
                            // place of the topic image.
                            viewHolder.imageViewTopic.setImageResource(R.drawable.nophoto);
                        }
                    });

            // The thumbnail and the avatar block are exclusive: showing one hides the other, as
            // the avatar branch does in reverse.
            viewHolder.imageViewTopic.setVisibility(View.VISIBLE);

            //Hide the layout containing the avatar
            viewHolder.cAvatarTopic.setVisibility(View.GONE);
        }
    }

    /**
     * Separator rows need no data, so nothing is bound to them.
     */
    private void configureDefaultViewHolder(RecyclerViewSimpleTextViewHolder viewHolder, int position) {
    }


    /* Some of the viewholders */
    private class ViewHolderTopic extends RecyclerView.ViewHolder
    {
        ImageView imageViewTopic;
        TextView title;
        TextView byAuthor;

        private ConstraintLayout cAvatarTopic;
        private LinearLayout lAvatarTopic;
        private TextView tAvatarTopic;
        private ImageView iAvatarTopic;
        private ImageView iDefaultAvatarTopic;

        public ViewHolderTopic(View itemView) {
            super(itemView);

            imageViewTopic = itemView.findViewById(R.id.imageViewImageTopic);
            title= itemView.findViewById(R.id.textViewTitle);
            byAuthor = itemView.findViewById(R.id.textViewByAuthor);

            // The avatar views sit inside an included layout. They are looked up through the
            // include root and its inner LinearLayout rather than directly from itemView.
            cAvatarTopic = itemView.findViewById(R.id.includeAvatarTopic);
            lAvatarTopic = cAvatarTopic.findViewById(R.id.linearLayoutAvatar);
            tAvatarTopic = lAvatarTopic.findViewById(R.id.textViewAvatar);
            iAvatarTopic = lAvatarTopic.findViewById(R.id.imageViewAvatar);
            iDefaultAvatarTopic = lAvatarTopic.findViewById(R.id.imageViewDefaultAvatar);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Object item);
    }

}

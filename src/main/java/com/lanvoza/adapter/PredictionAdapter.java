/*
 * Lists saved predictions as cards showing a thumbnail, a title, a date, a score badge and the
 * first composition text, with a delete button and a card tap routed to the listener by position.
 * The adapter keeps its own list, filled from the constructor argument and changed only through
 * its add, update and delete methods, each of which redraws every row. The date comes from the
 * update timestamp or, failing that, the creation timestamp, both in seconds. A prediction with a
 * score shows the score badge tinted by its value; one without shows the unscored block instead.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.InciComposition;
import com.lanvoza.model.Prediction;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.Tools;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class PredictionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * A private list: the constructor copies the given elements, so later changes to the caller's
     * list are not shown.
     */
    private ArrayList<Prediction> items = new ArrayList<>();

    private Context context;

    private OnItemClickListener clickListener;

    public PredictionAdapter(Context c, ArrayList<Prediction> predictions, OnItemClickListener clickListener) {
        this.context = c;
        this.clickListener = clickListener;
        this.items.addAll(predictions);
    }

    /**
     * onDeleteClick carries only the position; the adapter removes nothing itself, so the caller
     * has to call deleteItem.
     */
    public interface OnItemClickListener {
        void onItemClick(int p, Prediction item);
        void onDeleteClick(int p);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int type) {
        View view = LayoutInflater.from(p.getContext()).inflate(R.layout.item_prediction, p, false);
        return new ViewHolderPrediction(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        holder.getItemViewType();
        // There is one view type, so every holder comes from onCreateViewHolder as a
        // ViewHolderPrediction.
        configureViewHolderPrediction((ViewHolderPrediction) holder, position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    private void configureViewHolderPrediction(final ViewHolderPrediction holder, final int position) {

        final Prediction prediction = items.get(position);

        if(prediction.getThumbnail() != null){
            // Both no-cache policies make Picasso skip its memory and disk caches, so a thumbnail
            // replaced at the same URL is fetched again.
            Picasso.get().load(prediction.getThumbnail()).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE).into(holder.imageView);
        }else{
            holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_bottles));
        }

        String title;
        // A null or empty title falls back to the noTitle string.
        if(prediction.getTitle() != null && !prediction.getTitle().equals("")){
            title = prediction.getTitle();
        }else{
            title = context.getResources().getString(R.string.noTitle);
        }
        holder.title.setText(title);



        String date;
        LocalDate dateTime;
        if(prediction.getUpdated_at() != null){
            // Timestamps are in seconds; the cast to long comes before the multiply, so a value
            // such as 1,700,000,000 becomes 1,700,000,000,000 ms instead of overflowing int
            // arithmetic.
            dateTime = new LocalDate((long) prediction.getUpdated_at() * 1000);
        }else{
            dateTime = new LocalDate((long) prediction.getCreated_at() * 1000);
        }
        if(prediction.getScore() != null){
            // At most one decimal and no trailing zero: 15.0 shows "15" and 12.34 shows "12.3".
            DecimalFormat f = new DecimalFormat("0.#");
            String score = f.format(prediction.getScore());
            holder.noteSur20.setText(score);
            // mutate() gives this badge its own drawable state, so the tint does not carry over to
            // other views sharing the same background.
            holder.linearLayoutNoteSur20.getBackground().mutate().setTint(context.getResources().getColor(Tools.getColorSur20(prediction.getScore())));
            holder.linearLayoutNoteSur20.setVisibility(View.VISIBLE);
            holder.linearLayoutNonNote.setVisibility(View.GONE);
        }else{
            holder.linearLayoutNoteSur20.setVisibility(View.GONE);
            holder.linearLayoutNonNote.setVisibility(View.VISIBLE);
        }
        // Short date style in the app's chosen locale, not the device default.
        date = dateTime.toString(DateTimeFormat.shortDate().withLocale(LocaleHelper.LOCALE));
        holder.date.setText(date);



        // Only the first composition is shown.
        holder.composition.setText(prediction.getCompositions().get(0).getComposition());

        // Both handlers capture the position bound here; the full rebind in the mutators below
        // keeps them in step after inserts and deletes.
        holder.delete.setOnClickListener(view -> clickListener.onDeleteClick(position));

        holder.linearLayout.setOnClickListener(view -> clickListener.onItemClick(position, prediction));
    }

    public class ViewHolderPrediction extends RecyclerView.ViewHolder {

        private LinearLayout linearLayout;

        private ImageView imageView;

        private LinearLayout linearLayoutNoteSur20;
        private TextView noteSur20;

        private LinearLayout linearLayoutNonNote;

        private TextView title;
        private TextView date;

        private TextView composition;

        private TextView countIngredients;

        private Button delete;

        public ViewHolderPrediction(final View itemView) {
            super(itemView);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout);

            imageView = (ImageView) itemView.findViewById(R.id.imageView);

            linearLayoutNoteSur20 = (LinearLayout) itemView.findViewById(R.id.linearLayoutNoteSur20);
            noteSur20 = (TextView) itemView.findViewById(R.id.noteSur20);

            linearLayoutNonNote = (LinearLayout) itemView.findViewById(R.id.linearLayoutNonNote);

            title = (TextView) itemView.findViewById(R.id.textViewTitle);
            date = (TextView) itemView.findViewById(R.id.textViewDate);
            composition = (TextView) itemView.findViewById(R.id.textViewComposition);

            delete = (Button) itemView.findViewById(R.id.buttonDelete);



        }

    }

    /** Add more items in the list
     * @param items     ArrayList of Prediction objects to add in list
     */
    public void addItems(ArrayList<Prediction> items) {
        // A full redraw rather than range notifications, so every row's captured position is
        // refreshed.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /** Update one item in the list
     * @param p             Integer position to edit
     * @param item          Prediction object
     */
    public void updateItem(int p, Prediction item) {
        // Replaces in place; p must be an existing index.
        this.items.set(p, item);
        notifyDataSetChanged();
    }

    /** Add one item to list
     * @param p             Integer position to where add
     * @param item          Prediction object
     */
    public void addItem(int p, Prediction item) {
        // Inserts at p and shifts later items one place down the list.
        this.items.add(p, item);
        notifyDataSetChanged();
    }

    /** Delete one item from list
     * @param p             Integer position to delete
     */
    public void deleteItem(int p) {
        items.remove(p);
        notifyDataSetChanged();
    }
}

/*
 * Binds each Collection to a card: a score out of 20 with an optional ± prefix, an alternate score
 * shown only when the beta condition allows, a flag, an optional warning message, a title that
 * falls back by status, the creation date, and a photo pager with its page indicator. A row
 * accepts a click only while its nom_produit is null. One isItemClicked flag shared by every row
 * then blocks later clicks until setItemClicked(false) is called.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanvoza.R;
import com.lanvoza.model.Collection;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.lanvoza.view.PageIndicator;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolderComposant> {
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    Context context;
    /**
     * The caller's list is stored as is, so clear, addAll and addPhotos change it in place.
     */
    ArrayList<Collection> collections;
    private OnItemClickListener clickListener;
    /**
     * Set on the first accepted click and reset only through setItemClicked.
     */
    private boolean isItemClicked = false;

    public interface OnItemClickListener {
        void onItemClick(Collection item);
    }

    public PhotoAdapter(Context context, ArrayList<Collection> collections, OnItemClickListener clickListener) {
        this.context = context;
        this.collections = collections;
        this.clickListener = clickListener;
    }

    public void setItemClicked(boolean isItemClicked) {
        this.isItemClicked = isItemClicked;
    }

    @Override
    public ViewHolderComposant onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_detail, parent, false);
        return new ViewHolderComposant(v);
    }

    public void onBindViewHolder(PhotoAdapter.ViewHolderComposant holder, int position) {
        Collection collection = collections.get(position);

        // Without a main score, both score badges are hidden, even if an alternate score exists.
        if(collection.getIndice_sur20_incis() != null) {
            // An unrated collection hides only the main badge; the alternate badge below can still
            // show.
            if(collection.isUnrated())
                holder.lNoteSur20.setVisibility(View.GONE);
            else {
                holder.lNoteSur20.setVisibility(View.VISIBLE);
                // "0.#" keeps at most one decimal and drops a trailing zero. Example: 12.34
                // becomes "12.3" and 15.0 becomes "15".
                DecimalFormat df = new DecimalFormat("0.#");
                String score = df.format(collection.getIndice_sur20_incis());
                if (collection.isApproximative_note()) {
                    score = " \u00B1" + score;
                }
                holder.noteSur20.setText(score);
                // mutate() gives this row its own background state, so the tint does not spread to
                // other rows that share the drawable.
                holder.lNoteSur20.getBackground().mutate().setTint(context.getResources().getColor(Tools.getColorSur20(collection.getIndice_sur20_incis())));
            }

            UserUtils user = UserUtils.getInstance(context);
            // The alternate score shows when it exists and either Constants.BETA has no "newRate"
            // key or the connected user has the role "beta-testeur".
            if(collection.getIndice_sur20_incis_alt() != null && (!Constants.BETA.containsKey("newRate") || (user.isConnect() && user.getUser().hasRole("beta-testeur")))) {
                int color = Tools.getColorSur20(collection.getIndice_sur20_incis_alt());

                DecimalFormat df = new DecimalFormat("0.#");
                String score = df.format(collection.getIndice_sur20_incis_alt());
                if (collection.isApproximative_note()) {
                    score = " \u00B1" + score;
                }
                holder.noteAlt.setText(score);
                holder.noteAlt.setTextColor(context.getResources().getColor(color));
                holder.sur20Alt.setTextColor(context.getResources().getColor(color));
                // The backAlt background must be a GradientDrawable for this cast. The 2 dp stroke
                // is converted to pixels, for example 6 px at density 3, and mutated so other rows
                // are unaffected.
                GradientDrawable drawable = (GradientDrawable) holder.backAlt.getBackground().mutate();
                drawable.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics()), context.getResources().getColor(color));

                holder.backAlt.setVisibility(View.VISIBLE);
            } else {
                holder.backAlt.setVisibility(View.GONE);
            }
        } else {
            holder.lNoteSur20.setVisibility(View.GONE);
            holder.backAlt.setVisibility(View.GONE);
        }

        Picasso.get().load(collection.getFlag()).into(holder.imageViewFlag);

        // The warning views are hidden first so a recycled row does not keep an earlier
        // collection's message.
        holder.timelineOpenLanvoZaInfo.setVisibility(View.GONE);
        holder.imageViewWarning.setVisibility(View.GONE);
        if(collection.getMessage() != null) {
            holder.timelineOpenLanvoZaInfo.setText(collection.getMessage());
            holder.timelineOpenLanvoZaInfo.setVisibility(View.VISIBLE);
            holder.imageViewWarning.setVisibility(View.VISIBLE);
            holder.imageViewWarning.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_warning__64));
        }
        // Title precedence: the product name, then the error text when status is "error", then the
        // analyzing text.
        if(collection.getNom_produit() != null) {
            holder.title.setText(collection.getNom_produit());
        } else if(collection.getStatus() != null && collection.getStatus().equals("error")) {
            holder.title.setText(context.getResources().getString(R.string.analyzingError));
        } else {
            holder.title.setText(context.getResources().getString(R.string.analyzing));
        }
        holder.subTitle.setText(Tools.dateFromCustom(collection.getCreated_at()));

        // A new pager adapter is built per bind, and the indicator is attached only after the
        // pager has its adapter.
        PhotoPagerAdapter paje = new PhotoPagerAdapter(this.context, collection, 0);
        holder.viewPager.setAdapter(paje);
        holder.pageIndicator.setViewPager(holder.viewPager);

        // Only rows with no product name respond. The shared flag is set before the listener runs,
        // so a second tap is ignored until setItemClicked(false).
        holder.itemView.setOnClickListener(view -> {
            if(!isItemClicked && collection.getNom_produit() == null) {
                isItemClicked = true;
                PhotoAdapter.this.clickListener.onItemClick(collection);
            }
        });
    }

    @Override
    public int getItemCount() {
        return (this.collections != null) ? this.collections.size() : 0;
    }

    /**
     * Empties the shared list and rebinds.
     */
    public void clear() {
        this.collections.clear();
        notifyDataSetChanged();
    }

    public void addAll(ArrayList<Collection> data) {
        this.collections.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Unlike addAll, this appends without notifying, so the caller must refresh the adapter
     * itself.
     */
    public void addPhotos(ArrayList<Collection> data) {
        this.collections.addAll(data);
    }


    /**
     * Holds the card's views, looked up once per inflated row.
     */
    public class ViewHolderComposant extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView subTitle;
        public ViewPager viewPager;
        public PageIndicator pageIndicator;
        public TextView timelineOpenLanvoZaInfo;
        public ImageView imageViewWarning;
        public ImageView imageViewFlag;
        public LinearLayout lNoteSur20;
        public TextView noteSur20;

        private TextView noteAlt;
        private TextView sur20Alt;
        private LinearLayout backAlt;

        ViewHolderComposant(View v) {
            super(v);
            this.title = (TextView) v.findViewById(R.id.textViewTitle);
            this.subTitle = (TextView) v.findViewById(R.id.textViewSubtitle);
            this.viewPager = (ViewPager) v.findViewById(R.id.viewPager);
            this.pageIndicator = (PageIndicator) v.findViewById(R.id.pageIndicator);
            this.timelineOpenLanvoZaInfo = (TextView) v.findViewById(R.id.timelineOpenLanvoZaInfo);
            this.imageViewWarning = (ImageView) v.findViewById(R.id.imageViewWarning);
            this.imageViewFlag = (ImageView) v.findViewById(R.id.imageViewFlag);
            this.lNoteSur20 = (LinearLayout) v.findViewById(R.id.linearLayoutNoteSur20);
            this.noteSur20 = (TextView) v.findViewById(R.id.noteSur20);
            this.noteAlt = (TextView) v.findViewById(R.id.noteSur20Alt);
            this.sur20Alt = (TextView) v.findViewById(R.id.sur20Alt);
            this.backAlt = (LinearLayout) v.findViewById(R.id.linearLayoutBackNoteSur20Alt);
        }
    }
}

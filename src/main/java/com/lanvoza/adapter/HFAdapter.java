/*
 * Feeds a RecyclerView with a user's history or favorite products, wrapping the HistoryFavorites
 * list with optional placeholder rows. buildItem flattens state into items: a header slot when
 * history is disabled (type HISTORY) or when categories are selected (type 1), then every entry,
 * then a login footer for a signed-out user holding exactly 20 entries. getItemViewType maps each
 * slot to a row kind, onCreateViewHolder inflates the matching layout and onBindViewHolder
 * dispatches to a configure method. Each mutator changes historyFavorites, rebuilds items and
 * calls notifyDataSetChanged, and taps reach the listeners behind the shared isItemClicked flag.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.App;
import com.lanvoza.LoginActivity_;
import com.lanvoza.ParametersActivity_;
import com.lanvoza.R;
import com.lanvoza.model.FavoritesCategory;
import com.lanvoza.model.HistoryFavorites;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.FavoriteSearchBuilder;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

public class HFAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    /**
     * Flattened row list: plain Object instances stand for header and footer slots,
     * HistoryFavorites instances for product rows; buildItem rebuilds it from scratch.
     */
    private ArrayList<Object> items = new ArrayList<>();
    /**
     * Shared double-tap guard for product rows, the header button and the footer button; set by
     * the first accepted tap and cleared only through setItemClicked, so the owner must reset it
     * to accept taps again.
     */
    private boolean isItemClicked = false;
    /**
     * Row view types returned by getItemViewType; HISTORY also serves as the type value that puts
     * the adapter in history mode.
     */
    public static final int FOOTER = 2;
    public static final int HEADER = 1;
    public static final int HEADER_FAVORITE = 3;
    public static final int HISTORY = 0;
    /**
     * When true, product rows show their add-to-routine button; it is read at bind time, so it
     * affects rows bound after it is set.
     */
    private boolean fromRoutine = false;

    private Context context;
    /**
     * Held by reference, so removals and additions here also change the caller's list; may be null
     * until addSort or addHistories creates one.
     */
    private ArrayList<HistoryFavorites> historyFavorites;
    /**
     * List mode: HISTORY enables the disabled-history header and 1 enables the favorite-category
     * header in buildItem; getItemViewType picks the favorite header layout for any value other
     * than HISTORY.
     */
    private int type;
    /**
     * Supplies the selected favorite categories, read by buildItem when type is 1 and by the
     * favorite header binding.
     */
    private FavoriteSearchBuilder favoriteSearchBuilder;
    private OnItemClickListener clickListener;
    private OnItemDeleteListener deleteListener;

    public void setItemClicked(boolean itemClicked) {
        isItemClicked = itemClicked;
    }

    public void setFromRoutine(boolean fromRoutine) {
        this.fromRoutine = fromRoutine;
    }

    public interface OnItemClickListener {
        void onItemClick(HistoryFavorites historyFavorites, int position);

        void onItemAddToRoutine(HistoryFavorites item);

        void onDelete(FavoritesCategory category);

        void onPrepareEdit(FavoritesCategory category);

        void onBackClick();

        void onEdit();
    }

    public interface OnItemDeleteListener {
        void onItemDelete(HistoryFavorites historyFavorites, int position);
    }

    /**
     * Caches the product row views once per inflated item_hf layout so each bind reuses them
     * instead of searching the view tree.
     */
    public class ViewHolderHistory extends RecyclerView.ViewHolder {
        private ImageView imageProduit;
        private TextView marque, nom, ilya, noteSur20, noteAlt, sur20Alt;
        private LinearLayout llNoteSur20, backAlt, linearLayoutAddProductRoutine;

        public ViewHolderHistory(View itemView) {
            super(itemView);
            imageProduit = itemView.findViewById(R.id.imageProduit);
            marque = itemView.findViewById(R.id.marqueProduit);
            nom = itemView.findViewById(R.id.nomProduit);
            ilya = itemView.findViewById(R.id.ilya);
            llNoteSur20 = itemView.findViewById(R.id.linearLayoutNoteSur20);
            noteSur20 = itemView.findViewById(R.id.noteSur20);
            noteAlt = itemView.findViewById(R.id.noteSur20Alt);
            sur20Alt = itemView.findViewById(R.id.sur20Alt);
            backAlt = itemView.findViewById(R.id.linearLayoutBackNoteSur20Alt);
            linearLayoutAddProductRoutine = itemView.findViewById(R.id.linearLayoutAddProductRoutine);
        }
    }

    private class ViewHolderFooter extends RecyclerView.ViewHolder {
        private Button login;
        private TextView historyLimit;

        public ViewHolderFooter(View itemView) {
            super(itemView);
            login = itemView.findViewById(R.id.buttonConnexion1);
            historyLimit = itemView.findViewById(R.id.historyLimit);
        }
    }

    private class ViewHolderHeader extends RecyclerView.ViewHolder {
        private Button reactivate;

        public ViewHolderHeader(View itemView) {
            super(itemView);
            reactivate = itemView.findViewById(R.id.buttonHistoryDisable);
        }
    }

    /**
     * Builds the row list right away so getItemCount is correct before the first layout pass;
     * buildItem needs context to reach UserUtils.
     */
    public HFAdapter(Context context, ArrayList<HistoryFavorites> historyFavorites, int type, FavoriteSearchBuilder favoriteSearchBuilder, OnItemClickListener clickListener, OnItemDeleteListener deleteListener) {
        this.context = context;
        this.historyFavorites = historyFavorites;
        this.type = type;
        this.favoriteSearchBuilder = favoriteSearchBuilder;
        this.clickListener = clickListener;
        this.deleteListener = deleteListener;
        buildItem();
    }

    private void buildItem() {
        // A fresh list on each call means repeated rebuilds after mutations never stack extra
        // placeholder rows.
        items = new ArrayList<>();
        UserUtils userUtils = UserUtils.getInstance(context);
        // Header slot for history mode when the disable_history setting equals "1"; it lands at
        // index 0 because nothing is added before it.
        if (type == HISTORY && userUtils.getSettings("disable_history").equals("1")) {
            items.add(new Object());
        }
        // Favorite-category header slot when type is 1 and at least one category is selected; with
        // no category no header row exists.
        if (type == 1 && favoriteSearchBuilder.getCategories().size() > 0) {
            items.add(new Object());
        }
        if (historyFavorites != null) {
            items.addAll(historyFavorites);
        }
        // Footer slot only for a signed-out user whose list holds exactly 20 entries: 20 entries
        // give 21 or 22 rows depending on the header, while 19 or 21 entries give no footer.
        if (!userUtils.isConnect() && historyFavorites != null && historyFavorites.size() == 20) {
            items.add(new Object());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end map to -1, which onCreateViewHolder treats like a product row.
        if (items.size() <= position) {
            return -1;
        }
        // Product entries are recognised by class first, so placeholder slots are classified only
        // by where they sit.
        if (items.get(position) instanceof HistoryFavorites) {
            return HISTORY;
        }
        // A placeholder at index 0 is the header, whose layout depends on the mode; any other
        // placeholder at the end is the footer. Example: type 1, one category, 20 favorites and a
        // signed-out user give the favorite header at 0, entries at 1 to 20 and the footer at 21.
        if (position == 0) {
            if (type == HISTORY) {
                return HEADER;
            } else {
                return HEADER_FAVORITE;
            }
        } else if (position == items.size() - 1) {
            return FOOTER;
        } else {
            return -1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder = null;
        View view;
        switch (viewType) {
            case HEADER:
                view = layoutInflater.inflate(R.layout.item_hf_header, parent, false);
                holder = new ViewHolderHeader(view);
                break;
            case FOOTER:
                view = layoutInflater.inflate(R.layout.item_hf_footer, parent, false);
                holder = new ViewHolderFooter(view);
                break;
            case HEADER_FAVORITE:
                view = layoutInflater.inflate(R.layout.item_favorite_header, parent, false);
                holder = new ViewHolderHeaderFavorite(view);
                break;
            // The default branch also catches -1, so any unknown slot still gets a product layout.
            default:
                view = layoutInflater.inflate(R.layout.item_hf, parent, false);
                holder = new ViewHolderHistory(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's own view type, which matches the class built in
        // onCreateViewHolder, so each cast below holds.
        switch (holder.getItemViewType()) {
            case HEADER:
                ViewHolderHeader headerHolder = (ViewHolderHeader) holder;
                configureViewHolderHeader(headerHolder);
                break;
            case FOOTER:
                ViewHolderFooter footerHolder = (ViewHolderFooter) holder;
                configureViewHolderFooter(footerHolder);
                break;
            case HEADER_FAVORITE:
                ViewHolderHeaderFavorite headerFavoriteHolder = (ViewHolderHeaderFavorite) holder;
                configureViewHolderHeaderFavorite(headerFavoriteHolder, position);
                break;
            default:
                ViewHolderHistory itemHolder = (ViewHolderHistory) holder;
                configureViewHolderHistory(itemHolder, position);
        }
    }

    /**
     * Holders are recycled, so every branch below sets text and visibility both ways to clear
     * whatever a previous item left in the views.
     */
    private void configureViewHolderHistory(final ViewHolderHistory viewHolder, int position) {
        final HistoryFavorites item = (HistoryFavorites) items.get(position);

        // An empty brand falls back to the product's EAN code.
        if (item.getMarque_produit().equals("")) {
            viewHolder.marque.setText(item.getEan());
        } else {
            viewHolder.marque.setText(item.getMarque_produit());
        }

        // With no name yet, a present thumbnail means a submitted product still being processed:
        // status "error" shows the failure text, any other status the analyzing text; without a
        // thumbnail the row reads as no product.
        if (item.getNom_produit().equals("")) {
            if (!item.getMiniature().equals("")) {
                if (item.getStatus() != null && item.getStatus().equals("error")) {
                    viewHolder.nom.setText(R.string.analyzingError);
                } else {
                    viewHolder.nom.setText(R.string.analyzing);
                }
            } else {
                viewHolder.nom.setText(R.string.noProduct);
            }
        } else {
            viewHolder.nom.setText(item.getNom_produit());
        }

        // Picasso loads the thumbnail fitted and center-cropped; on load failure, or when there is
        // no thumbnail, the nophoto drawable is shown.
        if (!item.getMiniature().equals("")) {
            Picasso.get().load(item.getMiniature()).fit().centerCrop().into(viewHolder.imageProduit, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    viewHolder.imageProduit.setImageDrawable(context.getResources().getDrawable(R.drawable.nophoto));
                }
            });
        } else {
            viewHolder.imageProduit.setImageDrawable(context.getResources().getDrawable(R.drawable.nophoto));
        }

        viewHolder.ilya.setText(Tools.dateFromCustom(item.getCreated_at()));

        // The score block shows only when a score exists and the item is not flagged unrated;
        // otherwise both score views are hidden.
        if (item.getIndice_sur20_incis() != null && !item.isUnrated()) {
            viewHolder.llNoteSur20.setVisibility(View.VISIBLE);
            // Keeps at most one decimal and drops a trailing zero: 14.0 gives "14" and 12.56 gives
            // "12.6"; approximate scores get a ± prefix.
            String noteString = new DecimalFormat("0.#").format(item.getIndice_sur20_incis());
            if (item.isApproximative_note()) {
                noteString = " \u00b1" + noteString;
            }
            viewHolder.noteSur20.setText(noteString);
            // mutate() gives this row its own background state before tinting, so the score color
            // does not spill onto other rows sharing the same drawable.
            viewHolder.llNoteSur20.getBackground().mutate().setTint(App.getContext().getResources().getColor(Tools.getColorSur20(item.getIndice_sur20_incis())));

            // The alternate score shows only when it exists and either the BETA map lacks a
            // "newRate" key or a signed-in user has the beta-testeur role.
            UserUtils userUtils = UserUtils.getInstance(context);
            // Check si note alt
            if (item.getIndice_sur20_incis_alt() != null && (!Constants.BETA.containsKey("newRate") || (userUtils.isConnect() && userUtils.getUser().hasRole("beta-testeur")))) {
                // Text, suffix and stroke of the alternate badge all take the color picked for the
                // alternate score.
                int colorAlt = Tools.getColorSur20(item.getIndice_sur20_incis_alt());

                String noteAltString = new DecimalFormat("0.#").format(item.getIndice_sur20_incis_alt());
                if (item.isApproximative_note()) {
                    noteAltString = " \u00b1" + noteAltString;
                }
                viewHolder.noteAlt.setText(noteAltString);

                viewHolder.noteAlt.setTextColor(context.getResources().getColor(colorAlt));
                viewHolder.sur20Alt.setTextColor(context.getResources().getColor(colorAlt));

                GradientDrawable backAltGD = (GradientDrawable) viewHolder.backAlt.getBackground().mutate();
                // Converts 2dp to pixels for this screen, e.g. 6px at a density of 3.
                float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
                backAltGD.setStroke((int) strokeWidth, context.getResources().getColor(colorAlt));
                viewHolder.backAlt.setVisibility(View.VISIBLE);
            } else {
                viewHolder.backAlt.setVisibility(View.GONE);
            }
        } else {
            viewHolder.llNoteSur20.setVisibility(View.GONE);
            viewHolder.backAlt.setVisibility(View.GONE);
        }

        // Reset before the check because a recycled holder may still show the button from an
        // earlier bind.
        viewHolder.linearLayoutAddProductRoutine.setVisibility(View.GONE);
        if (fromRoutine) {
            viewHolder.linearLayoutAddProductRoutine.setVisibility(View.VISIBLE);
        }

        viewHolder.linearLayoutAddProductRoutine.setOnClickListener(view -> {
            clickListener.onItemAddToRoutine(item);
        });

        // Only the first tap passes until setItemClicked(false); the position sent is the one at
        // bind time and counts any header row, so with a header the first entry reports 1.
        viewHolder.itemView.setOnClickListener(view -> {
            if (isItemClicked) {
                return;
            }
            isItemClicked = true;

            clickListener.onItemClick(item, position);
        });
    }

    /**
     * The reactivation button opens the parameters screen; FLAG_ACTIVITY_NEW_TASK lets
     * startActivity run when the stored context is not an Activity.
     */
    private void configureViewHolderHeader(ViewHolderHeader headerHolder) {
        headerHolder.reactivate.setOnClickListener(view -> {
            if (isItemClicked) {
                return;
            }
            isItemClicked = true;

            Intent gotoparameters = new Intent(App.getContext(), ParametersActivity_.class);
            gotoparameters.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(gotoparameters);
        });
    }

    private void configureViewHolderFooter(ViewHolderFooter footerHolder) {
        // Uses the plural form for the same fixed count of 20 that buildItem checks for the
        // footer.
        footerHolder.historyLimit.setText(App.getContext().getResources().getQuantityString(R.plurals.historyLimit, 20, 20));
        footerHolder.login.setOnClickListener(view -> {
            if (isItemClicked) {
                return;
            }
            isItemClicked = true;

            Intent intent = new Intent(App.getContext(), LoginActivity_.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });
    }

    /**
     * Header content depends on the category count: one shows its name and, for an id above zero,
     * an edit/delete menu; none hides the label; several show a plural count, e.g. 3 selects the
     * plural form for 3.
     */
    private void configureViewHolderHeaderFavorite(ViewHolderHeaderFavorite holder, int position) {
        if (favoriteSearchBuilder.getCategories().size() == 1) {
            holder.getLabel().setText(favoriteSearchBuilder.getCategories().get(0).getName());
            // Ids of zero or below get no menu; INVISIBLE keeps its space so the label does not
            // shift.
            if (favoriteSearchBuilder.getCategories().get(0).getId() <= 0) {
                holder.getMenu().setVisibility(View.INVISIBLE);
            } else {
                holder.getMenu().setVisibility(View.VISIBLE);
                holder.getMenu().setOnClickListener(view -> {
                    PopupMenu menu = new PopupMenu(context, holder.getMenu());
                    menu.inflate(R.menu.menu_category_favorite);
                    MenuItem edit = menu.getMenu().findItem(R.id.itemEdit);
                    MenuItem delete = menu.getMenu().findItem(R.id.itemDelete);
                    // The category is read when the menu opens, not when the header was bound.
                    FavoritesCategory category = favoriteSearchBuilder.getCategories().get(0);

                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.itemDelete:
                                    clickListener.onDelete(category);
                                    break;
                                case R.id.itemEdit:
                                    clickListener.onPrepareEdit(category);
                                    break;
                            }
                            return false;
                        }
                    });

                    menu.show();
                });
            }
        } else if (favoriteSearchBuilder.getCategories().size() == 0) {
            holder.getLabel().setText(context.getString(R.string.yourCategories));
            holder.getLabel().setVisibility(View.INVISIBLE);
        } else {
            holder.getLabel().setText(context.getResources().getQuantityString(R.plurals.xCategoriesSelected, favoriteSearchBuilder.getCategories().size(), favoriteSearchBuilder.getCategories().size()));
            holder.getMenu().setVisibility(View.INVISIBLE);
        }

        // The back control is wired in every branch and just forwards to the listener.
        holder.getBack().setOnClickListener(view -> {
            clickListener.onBackClick();
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Removes the entry at an adapter position, which counts any header row; when asked, the
     * delete listener receives the entry and that position before removal. Rows are then rebuilt,
     * which also re-checks the footer.
     */
    public void removeAt(int position, boolean emitDeleteListener) {
        if (position < items.size() && items.get(position) != null) {
            HistoryFavorites historyFavorites = (HistoryFavorites) items.get(position);
            if (emitDeleteListener) {
                deleteListener.onItemDelete((HistoryFavorites) items.get(position), position);
            }
            // ArrayList.remove drops the first element equal to the entry; the list is shared, so
            // the caller's list shrinks too.
            this.historyFavorites.remove(historyFavorites);

            buildItem();
            // A full refresh, since removing one entry can also drop the footer and shift every
            // slot after it.
            notifyDataSetChanged();
        }
    }

    /**
     * Adds one entry, re-sorts the whole list by the entries' natural ordering, which
     * Collections.sort needs HistoryFavorites to provide, then rebuilds the rows.
     */
    public void addSort(HistoryFavorites newhf) {
        if (historyFavorites == null) {
            historyFavorites = new ArrayList<>();
        }
        historyFavorites.add(newhf);

        Collections.sort(historyFavorites);

        buildItem();
        notifyDataSetChanged();
    }

    /**
     * Appends entries in the given order without sorting; a null argument adds nothing but still
     * rebuilds and refreshes.
     */
    public void addHistories(ArrayList<HistoryFavorites> newhf) {
        if (newhf == null) {
            newhf = new ArrayList<>();
        }

        if (historyFavorites == null) {
            historyFavorites = new ArrayList<>();
        }
        historyFavorites.addAll(newhf);

        buildItem();
        notifyDataSetChanged();
    }

    /**
     * Never returns null: with no list a new empty one comes back, and changes to it do not reach
     * the adapter; otherwise the live list is returned.
     */
    public ArrayList<HistoryFavorites> getHistoryFavorites() {
        return this.historyFavorites == null ? new ArrayList<>() : this.historyFavorites;
    }
}

/*
 * Displays a mixed list of search results in one RecyclerView: categories, products, product
 * details, banner ads, ingredients and "see all" rows. getItemViewType maps each item's runtime
 * class to an int type. onCreateViewHolder inflates a layout for that type, and onBindViewHolder
 * sends it to a matching configure method and attaches a row click handler. The items list, the
 * searchFrom mode (which switches product rows to the add-to-routine layout) and the isItemClicked
 * gate are shared by all rows. The gate blocks further clicks until the caller resets it with
 * setItemClicked(false).
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.lanvoza.App;
import com.lanvoza.EditProductRoutineActivity_;
import com.lanvoza.R;
import com.lanvoza.SearchProductRoutineActivity;
import com.lanvoza.model.Category;
import com.lanvoza.model.IngredientSearch;
import com.lanvoza.model.ProductDetail;
import com.lanvoza.model.ProductItem;
import com.lanvoza.model.RoutineProduct;
import com.lanvoza.model.SeeAll;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * Stays null until setItems, addItems or addItem runs; getItemCount reports 0 while it is
     * null. setItems keeps the caller's list by reference, so later edits by either side affect
     * both.
     */
    private ArrayList<Object> items;

    /**
     * Receives the raw object at the clicked position, so the listener must check its class
     * (Category, ProductItem, SeeAll and so on) itself.
     */
    public interface OnItemClickListener {
        void onItemClick(Object object);
    }

    private OnItemClickListener clickListener;

    /**
     * After one row click it stays true, so every later click on any row returns early until the
     * caller sets it back to false; a quick double tap therefore fires the listener once.
     */
    private boolean isItemClicked = false;
    public void setItemClicked(boolean enable) {
        isItemClicked = enable;
    }

    /**
     * ROUTINE makes ProductItem rows use the add-to-routine layout, whose button opens the routine
     * edit screen.
     */
    public enum enumSearchFrom {DEFAULT, ROUTINE}
    private enumSearchFrom searchFrom = enumSearchFrom.DEFAULT;

    /**
     * These view-type codes must stay distinct; getItemViewType returns -1 for unknown items, and
     * like NATIVE_ADS that falls to the default separator layout in onCreateViewHolder.
     */
    private final int CATEGORY = 0;
    private final int PRODUCT = 1;
    private final int ADS = 2;
    private final int PRODUCT_DETAIL = 3;
    private final int NATIVE_ADS = 4;
    private final int INGREDIENT = 5;
    private final int SEE_ALL_PRODUCTS = 6;
    private final int ROUTINE_PRODUCT_ADD = 7;

    private Context context;

    public SearchAdapter(Context context, OnItemClickListener itemClickListener) {
        this.context = context;
        this.clickListener = itemClickListener;
    }

    /**
     * Tests the item's class in a fixed order. ProductItem gives ROUTINE_PRODUCT_ADD or PRODUCT
     * depending on searchFrom, which is read on each call. Any unmatched class gives -1.
     */
    @Override
    public int getItemViewType(int position) {

        if (items.get(position) instanceof Category) {
            return CATEGORY;
        } else if (items.get(position) instanceof ProductItem) {
            if (searchFrom == enumSearchFrom.ROUTINE) {
                return ROUTINE_PRODUCT_ADD;
            }
            return PRODUCT;
        } else if (items.get(position) instanceof ProductDetail) {
            return PRODUCT_DETAIL;
        } else if (items.get(position) instanceof AdView) {
            return ADS;
        } else if (items.get(position) instanceof UnifiedNativeAd) {
            return NATIVE_ADS;
        } else if (items.get(position) instanceof IngredientSearch) {
            return INGREDIENT;
        } else if (items.get(position) instanceof SeeAll) {
            return SEE_ALL_PRODUCTS;
        }

        return -1;
    }

    /**
     * PRODUCT and PRODUCT_DETAIL share one layout and ViewHolderProduct class. Every type without
     * a case, including NATIVE_ADS and -1, gets the separator layout, and its bind method does
     * nothing.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = null;

        switch (viewType) {
            case PRODUCT_DETAIL:
            case PRODUCT:
                view = inflater.inflate(R.layout.item_list_product, parent, false);
                viewHolder = new ViewHolderProduct(view);
                break;
            case CATEGORY:
                view = inflater.inflate(R.layout.item_category, parent, false);
                viewHolder = new ViewHolderCategory(view);
                break;
            case ADS:
                view = inflater.inflate(R.layout.item_ads, parent, false);
                viewHolder = new ViewHolderAds(view);
                break;
            case INGREDIENT:
                view = inflater.inflate(R.layout.item_search, parent, false);
                viewHolder = new ViewHolderSearch(view);
                break;
            case SEE_ALL_PRODUCTS:
                view = inflater.inflate(R.layout.item_see_all_products, parent, false);
                viewHolder = new ViewHolderSeeAllProducts(view);
                break;
            case ROUTINE_PRODUCT_ADD:
                view = inflater.inflate(R.layout.item_list_product_add_routine, parent, false);
                viewHolder = new ViewHolderProductAddRoutine(view);
                break;
            default:
                view = inflater.inflate(R.layout.item_separator, parent, false);
                viewHolder = new RecyclerViewSimpleTextViewHolder(view);
        }

        return viewHolder;

    }

    /**
     * Each cast here relies on onCreateViewHolder having paired the same view type with that
     * holder class; changing one switch without the other causes a ClassCastException.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        switch (viewHolder.getItemViewType()) {
            case CATEGORY:
                configureViewHolderCategory((ViewHolderCategory) viewHolder, position);
                break;
            case PRODUCT:
                configureViewHolderProduct((ViewHolderProduct) viewHolder, position);
                break;
            case PRODUCT_DETAIL:
                configureViewHolderProductDetail((ViewHolderProduct) viewHolder, position);
                break;
            case ADS:
                configureViewHolderAds((ViewHolderAds) viewHolder, position);
                break;
            case INGREDIENT:
                configureViewHolderIngredient((ViewHolderSearch) viewHolder, position);
                break;
            case SEE_ALL_PRODUCTS:
                configureViewHolderSeeAllProducts((ViewHolderSeeAllProducts) viewHolder, position);
                break;
            case ROUTINE_PRODUCT_ADD:
                configureViewHolderProductAddRoutine((ViewHolderProductAddRoutine) viewHolder, position);
                break;
            default:
                configureDefaultViewHolder((RecyclerViewSimpleTextViewHolder) viewHolder, position);
                break;
        }

        // The lambda captures the position at bind time and reads items at that index when tapped.
        // Setting isItemClicked before calling the listener keeps a second tap from getting
        // through.
        viewHolder.itemView.setOnClickListener(view -> {
            if (isItemClicked) {
                return;
            }

            isItemClicked = true;

            clickListener.onItemClick(items.get(position));
        });

    }

    /**
     * The previous list object is emptied before the new one is stored, so a caller still holding
     * the old list sees it cleared. The whole list is then redrawn.
     */
    public void setItems(ArrayList<Object> items) {

        if (this.items != null) {
            this.items.clear();
        }
        this.items = items;
        notifyDataSetChanged();

    }

    /**
     * Appends to the current list, creating it if needed, and redraws every row instead of
     * notifying only the inserted range.
     */
    public void addItems(ArrayList<Object> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * position must be between 0 and the current size; otherwise ArrayList.add throws
     * IndexOutOfBoundsException. A null Integer throws NullPointerException when it is unboxed.
     */
    public void addItem(Object item, Integer position) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.items.add(position, item);
        notifyItemInserted(position);
    }

    public void clearAll() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * An AdView can have only one parent. It is detached from whatever holder showed it before,
     * and this holder's old children are removed so a recycled row never shows two ads.
     */
    private void configureViewHolderAds(ViewHolderAds viewHolder, int position) {
        AdView mAdView = (AdView) items.get(position);
        ViewGroup view = (ViewGroup) viewHolder.itemView;

        if (view.getChildCount() > 0) {
            view.removeAllViews();
        }

        if (mAdView.getParent() != null) {
            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
        }

        view.addView(mAdView);
    }

    /**
     * Ingredient rows always hide the leading icon and show the trailing one.
     */
    private void configureViewHolderIngredient(ViewHolderSearch viewHolder, int position) {
        IngredientSearch ingredientSearch = (IngredientSearch) items.get(position);

        viewHolder.getName().setText(ingredientSearch.getName());
        viewHolder.getIconBefore().setVisibility(View.GONE);
        viewHolder.getIconAfter().setVisibility(View.VISIBLE);
    }

    /**
     * Builds the point-of-sale line, the image, the score badge, the optional alternative score
     * and the sponsored badge. Every branch sets visibility explicitly because recycled holders
     * keep their earlier state.
     */
    private void configureViewHolderProduct(ViewHolderProduct viewHolder, final int position) {
        ProductItem productItem = (ProductItem) items.get(position);

        viewHolder.getNomProduit().setText(productItem.getNom_produit());
        viewHolder.getMarqueProduit().setText(productItem.getMarque_produit());

        // Shows the sale line only when the filters map has a non-empty list under the key from
        // R.string.sector.
        if (productItem.getFilters().size() > 0 && productItem.getFilters().get(context.getResources().getString(R.string.sector)) != null && productItem.getFilters().get(context.getResources().getString(R.string.sector)).size() > 0) {

            ArrayList<String> pointsDeVente = productItem.getFilters().get(context.getResources().getString(R.string.sector));
            // Removes the internet entry from the product's own list in place, so rebinding the
            // same item finds it already gone. For example, [A, internet, B] with nom_gms G
            // displays "A, B (G)". A list holding only internet shows an empty line.
            pointsDeVente.remove(context.getResources().getString(R.string.internet));
            String listPoints = TextUtils.join(", ", pointsDeVente);

            if (!productItem.getNom_gms().equals("")) {
                listPoints += " (" + productItem.getNom_gms() + ")";
            }

            viewHolder.getPointDeVenteProduit().setText(listPoints);
            viewHolder.getPointDeVenteProduit().setVisibility(View.VISIBLE);
        } else {
            // do not display point of sale
            viewHolder.getPointDeVenteProduit().setVisibility(View.GONE);
        }

        // An empty image URL hides the view; otherwise Picasso loads it, resized to fit and
        // center-cropped.
        if (productItem.getImage_produit().equals("")) {
            viewHolder.getImageProduit().setVisibility(View.GONE);
        } else {
            Picasso.get().load(productItem.getImage_produit()).fit().centerCrop().into(viewHolder.getImageProduit());
            viewHolder.getImageProduit().setVisibility(View.VISIBLE);
        }

        // The score area is hidden when the index is null or valid_incis is zero or below. A null
        // valid_incis alone does not hide it.
        if (productItem.getIndice_sur20_incis() == null || (productItem.getValid_incis() != null && productItem.getValid_incis() <= 0)) {
            viewHolder.getLlNoteSur20().setVisibility(View.GONE);
            viewHolder.getLinearLayoutUnrated().setVisibility(View.GONE);
            viewHolder.getBackAlt().setVisibility(View.GONE);
        } else {

            if (productItem.isUnrated()) {
                viewHolder.getLinearLayoutUnrated().setVisibility(View.VISIBLE);
                viewHolder.getLlNoteSur20().setVisibility(View.GONE);
                viewHolder.getBackAlt().setVisibility(View.GONE);
            } else {
                viewHolder.getLinearLayoutUnrated().setVisibility(View.GONE);
                viewHolder.getLlNoteSur20().setVisibility(View.VISIBLE);

                // "0.#" keeps at most one decimal and drops a trailing zero: 12.0 shows "12" and
                // 13.46 shows "13.5". With the approximate flag it becomes " ±13.5".
                DecimalFormat decimalFormat = new DecimalFormat("0.#");

                String displayNote = decimalFormat.format(productItem.getIndice_sur20_incis());
                if (productItem.isApproximative_note()) {
                    displayNote = " ±" + displayNote;
                }

                viewHolder.getNoteSur20().setText(displayNote);
                // mutate() gives this row its own drawable, so the tint does not spread to other
                // rows sharing the same background. getColorSur20 returns a color resource id that
                // getColor resolves.
                viewHolder.getLlNoteSur20().getBackground().mutate().setTint(App.getContext().getResources().getColor(Tools.getColorSur20(productItem.getIndice_sur20_incis())));

                UserUtils userUtils = UserUtils.getInstance(context);
                // The alternative score is hidden when absent. It is also hidden when
                // Constants.BETA has a "newRate" key and the user is not a connected user with the
                // beta-testeur role. Without that key, every user sees it.
                if (productItem.getIndice_sur20_incis_alt() == null || ( Constants.BETA.containsKey("newRate") && !(userUtils.isConnect() && userUtils.getUser().hasRole("beta-testeur")) ) ) {
                    viewHolder.getBackAlt().setVisibility(View.GONE);
                } else {
                    int altColor = Tools.getColorSur20(productItem.getIndice_sur20_incis_alt());

                    DecimalFormat sur20alt = new DecimalFormat("0.#");
                    String altNote = sur20alt.format(productItem.getIndice_sur20_incis_alt());
                    if (productItem.isApproximative_note()) {
                        altNote = " ±" + altNote;
                    }

                    viewHolder.getNoteAlt().setText(altNote);
                    viewHolder.getNoteAlt().setTextColor(context.getResources().getColor(altColor));
                    viewHolder.getSur20Alt().setTextColor(context.getResources().getColor(altColor));

                    // The background must be a GradientDrawable, or the cast throws. The 2 dp
                    // stroke is converted to pixels, so at density 3.0 it is 6 px wide.
                    GradientDrawable backAlt = (GradientDrawable) viewHolder.getBackAlt().getBackground().mutate();
                    backAlt.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics()), context.getResources().getColor(altColor));
                    viewHolder.getBackAlt().setVisibility(View.VISIBLE);

                }

            }

        }

        // For sponsored items the badge map must hold label, background_color and text_color, and
        // both colors must be strings that Color.parseColor accepts, such as "#RRGGBB"; otherwise
        // it throws.
        if (productItem.isAds()) {
            viewHolder.getAdsProduit().setVisibility(View.VISIBLE);
            viewHolder.getAdsProduit().setText(productItem.getBadge().get("label"));
            viewHolder.getAdsProduit().setBackgroundColor(Color.parseColor(productItem.getBadge().get("background_color")));
            viewHolder.getAdsProduit().setTextColor(Color.parseColor(productItem.getBadge().get("text_color")));

        } else {
            viewHolder.getAdsProduit().setVisibility(View.GONE);
        }

    }

    /**
     * First binds the shared product fields, then wires the add button. That button needs the
     * context to be a SearchProductRoutineActivity, or the cast fails when it is tapped.
     */
    private void configureViewHolderProductAddRoutine(ViewHolderProductAddRoutine viewHolder, final int position) {
        configureViewHolderProduct(viewHolder, position);


        viewHolder.getLinearLayoutAddProductRoutine().setOnClickListener((view)  -> {

            SearchProductRoutineActivity searchProductRoutine = (SearchProductRoutineActivity) context;
            RoutineProduct routineProduct;
            // Reuses the routine product that the activity is editing, or starts a new one. In
            // both cases it sets the activity's slot position and the tapped ProductItem.
            if (searchProductRoutine.getRoutineProduct() == null) {
                routineProduct = new RoutineProduct();
            } else {
                routineProduct = searchProductRoutine.getRoutineProduct();
            }
            routineProduct.setPosition(searchProductRoutine.getPosition());
            routineProduct.setProductItem((ProductItem) items.get(position));

            // The edit screen receives the routine, the routine product, the mode and the position
            // as extras under these four keys.
            Intent intent = new Intent(view.getContext(), EditProductRoutineActivity_.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("routine", searchProductRoutine.getRoutine());
            bundle.putSerializable("routineProduct", routineProduct);
            bundle.putInt("mode", searchProductRoutine.getMode());
            bundle.putInt("position", searchProductRoutine.getPosition());
            intent.putExtras(bundle);

            searchProductRoutine.startActivity(intent);

        });

    }

    /**
     * Same layout as products, but it uses the miniature URL, never shows a point of sale and has
     * no sponsored badge. In the hide test, && binds before ||, which gives the same rule as
     * configureViewHolderProduct.
     */
    private void configureViewHolderProductDetail(ViewHolderProduct viewHolder, int position) {
        ProductDetail productItem = (ProductDetail) items.get(position);

        viewHolder.getNomProduit().setText(productItem.getNom_produit());
        viewHolder.getMarqueProduit().setText(productItem.getMarque_produit());
        viewHolder.getPointDeVenteProduit().setVisibility(View.GONE);

        if (productItem.getMiniature().equals("")) {
            viewHolder.getImageProduit().setVisibility(View.GONE);
        } else {
            viewHolder.getImageProduit().setVisibility(View.VISIBLE);
            Picasso.get().load(productItem.getMiniature()).fit().centerCrop().into(viewHolder.getImageProduit());
        }

        if (productItem.getValid_incis() != null && productItem.getValid_incis() <= 0 || productItem.getIndice_sur20_incis() == null) {
            viewHolder.getLlNoteSur20().setVisibility(View.GONE);
            viewHolder.getLinearLayoutUnrated().setVisibility(View.GONE);
            viewHolder.getBackAlt().setVisibility(View.GONE);
        } else {

            if (productItem.isUnrated()) {
                viewHolder.getLinearLayoutUnrated().setVisibility(View.VISIBLE);
                viewHolder.getLlNoteSur20().setVisibility(View.GONE);
                viewHolder.getBackAlt().setVisibility(View.GONE);
            } else {

                viewHolder.getLinearLayoutUnrated().setVisibility(View.GONE);
                viewHolder.getLlNoteSur20().setVisibility(View.VISIBLE);

                DecimalFormat decimalFormat = new DecimalFormat("0.#");
                String displayNote = decimalFormat.format(productItem.getIndice_sur20_incis());
                if (productItem.isApproximative_note()) {
                    displayNote = " ±" + displayNote;
                }
                viewHolder.getNoteSur20().setText(displayNote);
                viewHolder.getLlNoteSur20().getBackground().mutate().setTint(App.getContext().getResources().getColor(Tools.getColorSur20(productItem.getIndice_sur20_incis())));

                UserUtils userUtils = UserUtils.getInstance(context);
                if (productItem.getIndice_sur20_incis_alt() == null || ( Constants.BETA.containsKey("newRate") && !(userUtils.isConnect() && userUtils.getUser().hasRole("beta-testeur")) ) ) {
                    viewHolder.getBackAlt().setVisibility(View.GONE);
                } else {
                    int altColor = Tools.getColorSur20(productItem.getIndice_sur20_incis_alt());

                    DecimalFormat sur20alt = new DecimalFormat("0.#");
                    String altNote = sur20alt.format(productItem.getIndice_sur20_incis_alt());
                    if (productItem.isApproximative_note()) {
                        altNote = " ±" + altNote;
                    }
                    viewHolder.getNoteAlt().setText(altNote);
                    viewHolder.getNoteAlt().setTextColor(context.getResources().getColor(altColor));
                    viewHolder.getSur20Alt().setTextColor(context.getResources().getColor(altColor));

                    GradientDrawable backAlt = (GradientDrawable) viewHolder.getBackAlt().getBackground().mutate();
                    backAlt.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics()), context.getResources().getColor(altColor));

                    viewHolder.getBackAlt().setVisibility(View.VISIBLE);

                }
            }
        }
    }

    /**
     * A null image hides the view. When the load fails, the app's logo drawable replaces the
     * image, while the view stays visible.
     */
    private void configureViewHolderCategory(final ViewHolderCategory viewHolder, int position) {
        Category category = (Category) items.get(position);
        viewHolder.getName().setText(category.getName());

        if (null != category.getImage()) {
            Picasso.get().load(category.getImage()).into(viewHolder.getImage(), new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            viewHolder.getImage().setImageDrawable(context.getResources().getDrawable(R.drawable.ib_logo_notext__192));
                        }

            });

            viewHolder.getImage().setVisibility(View.VISIBLE);
        } else {
            viewHolder.getImage().setVisibility(View.GONE);
        }
    }

    /**
     * Puts the category name into the R.string.seeAllProductsInCategory format string for the
     * button text.
     */
    private void configureViewHolderSeeAllProducts(ViewHolderSeeAllProducts viewHolder, int position) {
        SeeAll items = (SeeAll) this.items.get(position);
        viewHolder.getButton().setText(context.getResources().getString(R.string.seeAllProductsInCategory, items.getCategoryName() ));
    }

    /**
     * Separator rows carry no data, so there is nothing to bind.
     */
    private void configureDefaultViewHolder(RecyclerViewSimpleTextViewHolder viewHolder, int position) {
    }

    @Override
    public int getItemCount() {
        return (null != items ? items.size() : 0);
    }

    /**
     * The mode is read only when view types are computed, so rows already on screen keep their
     * layout until the list is set again or notified.
     */
    public void setSearchFrom(enumSearchFrom searchFrom) {
        this.searchFrom = searchFrom;
    }

}

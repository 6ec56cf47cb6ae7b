/*
 * Turns an Autocomplete result into a scrolling list of header text, products, ingredients, brand
 * or category suggestions, keywords and a closing button. init builds the flat list once at
 * construction according to the autocomplete mode. getItemViewType later reads each element's
 * class to pick a layout and a binder. Several kinds share the search row layout, so each binder
 * resets the icons it uses. Taps report the bound element to the listener, and a shared flag
 * admits one tap until the owner clears it.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.model.Autocomplete;
import com.lanvoza.model.BrandAutocomplete;
import com.lanvoza.model.BrandsCategories;
import com.lanvoza.model.CategoryAutocomplete;
import com.lanvoza.model.IngredientAutocomplete;
import com.lanvoza.model.Keyword;
import com.lanvoza.model.ProductItem;
import com.lanvoza.tools.SearchBuilder;
import com.lanvoza.tools.Tools;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AutocompleteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Object> items;
    private Context context;
    private Autocomplete autocomplete;
    private OnItemClickListener clickListener;
    /**
     * Compared against SearchBuilder.INGREDIENT to choose the button label.
     */
    private int searchType;
    /**
     * Mode read by init: SEARCH, BRANDS or CATEGORIES; any other value leaves the list empty.
     */
    private int autocompleteType;
    /**
     * Set by the first tap on any row and reset only through setItemClicked.
     */
    private boolean isItemClicked = false;

    private static final int CATEGORY = 0;
    private static final int PRODUCT = 1;
    /**
     * SEARCH, BRANDS and CATEGORIES serve both as autocomplete modes passed in and as view types
     * returned by getItemViewType.
     */
    public static final int SEARCH = 2;
    private static final int BUTTON = 3;
    private static final int HEADER = 4;
    private static final int INGREDIENT = 5;

    public static final int RESTRICTION = 6;
    public static final int BRANDS = 7;
    public static final int CATEGORIES = 8;

    public AutocompleteAdapter(Context context, Autocomplete autocomplete, int type, int autoType, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.autocomplete = autocomplete;
        this.clickListener = onItemClickListener;
        this.searchType = type;
        this.autocompleteType = autoType;
        init();
    }

    /**
     * Same as the other constructor, with the mode fixed to SEARCH.
     */
    public AutocompleteAdapter(Context context, Autocomplete autocomplete, int type, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.autocomplete = autocomplete;
        this.clickListener = onItemClickListener;
        this.searchType = type;
        this.autocompleteType = SEARCH;
        init();
    }

    public void setItemClicked(boolean itemClicked) {
        this.isItemClicked = itemClicked;
    }

    private void init() {
        items = new ArrayList<>();
        // In SEARCH mode the list is a header string, then products, ingredients,
        // brands-and-categories and keywords in that order, then the button marker. For 2 products
        // and 1 keyword it becomes [header, product, product, keyword, ""].
        if (autocompleteType == SEARCH) {
            if (autocomplete.getProducts().size() > 0 || autocomplete.getBrandsCategories().size() > 0 || autocomplete.getKeywords().size() > 0 || autocomplete.getIngredients().size() > 0) {

                items.add(context.getResources().getString(R.string.autocompleteHeader));

                if (autocomplete.getProducts().size() > 0) {
                    items.addAll(autocomplete.getProducts());
                }
                if (autocomplete.getIngredients().size() > 0) {
                    items.addAll(autocomplete.getIngredients());
                }
                if (autocomplete.getBrandsCategories().size() > 0) {
                    items.addAll(autocomplete.getBrandsCategories());
                }
                if (autocomplete.getKeywords().size() > 0) {
                    items.addAll(autocomplete.getKeywords());
                }
                // Ajout d'un empty string -> pour le BUTTON
                items.add("");

            }
            else {
                // no autocomplete: message shown as header, followed by the button
                items.add(context.getResources().getString(R.string.noAutocomplete));
                // The message takes the header slot at position 0, so getItemViewType still reads
                // the trailing string as the button.
                items.add("");
            }

        }
        else if (autocompleteType == BRANDS) {
            // BRANDS and CATEGORIES lists get no header and no button.
            items.addAll(autocomplete.getBrands());
        }
        else if (autocompleteType == CATEGORIES) {
            items.addAll(autocomplete.getCategories());
        }
    }
    /**
     * Empties the current list object, then adopts the caller's list as is without copying it, and
     * redraws every row.
     */
    public void setItems(ArrayList<Object> items) {
        if (this.items != null) {
            this.items.clear();
        }
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Appends to the current list, creating one if needed, and redraws every row.
     */
    public void addItems(ArrayList<Object> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Swaps in a new empty list without notifying the view, so rows disappear only at the next
     * redraw.
     */
    public void empty() {
        this.items = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // Model classes are tested first. Any other element, such as the Strings from init, is a
        // HEADER at position 0 and a BUTTON anywhere else. With [header, product, keyword, ""]
        // this gives HEADER, PRODUCT, SEARCH, BUTTON.
        if (items.get(position) instanceof BrandsCategories) {
            return CATEGORY;
        }
        else if (items.get(position) instanceof ProductItem) {
            return PRODUCT;
        }
        else if (items.get(position) instanceof Keyword) {
            return SEARCH;
        }
        else if (items.get(position) instanceof IngredientAutocomplete) {
            return INGREDIENT;
        }
        else if (items.get(position) instanceof BrandAutocomplete) {
            return BRANDS;
        }
        else if (items.get(position) instanceof CategoryAutocomplete) {
            return CATEGORIES;
        }
        else {
            if (position == 0) {
                return HEADER;
            }
            else {
                return BUTTON;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Product, header and button have their own layouts. CATEGORY, INGREDIENT, BRANDS,
        // CATEGORIES and SEARCH all fall to the shared search row layout.
        switch (viewType) {
            case PRODUCT:
                View viewProduct = inflater.inflate(R.layout.item_list_product, parent, false);
                vh = new ViewHolderProduct(viewProduct);
                break;
            case HEADER:
                View viewHeader = inflater.inflate(R.layout.item_header, parent, false);
                vh = new ViewHolderHeader(viewHeader);
                break;
            case BUTTON:
                View viewButton = inflater.inflate(R.layout.item_button, parent, false);
                vh = new ViewHolderButton(viewButton);
                break;
            default:
                View viewSearch = inflater.inflate(R.layout.item_search, parent, false);
                vh = new ViewHolderSearch(viewSearch);
                break;
        }

        return vh;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Every type built on the search layout is cast to ViewHolderSearch here, matching the
        // default branch above.
        switch (holder.getItemViewType()) {
            case CATEGORY:
                configureViewHolderCategory((ViewHolderSearch) holder, position);
                break;
            case PRODUCT:
                configureViewHolderProduct((ViewHolderProduct) holder, position);
                break;
            case INGREDIENT:
                configureViewHolderIngredient((ViewHolderSearch) holder, position);
                break;
            case BRANDS:
                configureViewHolderBrands((ViewHolderSearch) holder, position);
                break;
            case CATEGORIES:
                configureViewHolderCategories((ViewHolderSearch) holder, position);
                break;
            case HEADER:
                configureViewHolderHeader((ViewHolderHeader) holder, position);
                break;
            case BUTTON:
                configureViewHolderButton((ViewHolderButton) holder, position);
                break;
            default:
                configureViewHolderSearch((ViewHolderSearch) holder, position);
                break;
        }

        // The whole row reports its element, including the header string and the button's empty
        // string. Later taps are dropped until setItemClicked(false).
        holder.itemView.setOnClickListener(view -> {
            if (isItemClicked) {
                return;
            }
            isItemClicked = true;
            clickListener.onItemClick(items.get(position));
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    private void configureViewHolderProduct(ViewHolderProduct viewHolder, final int position) {

        ProductItem productItem = (ProductItem) items.get(position);

        viewHolder.getNomProduit().setText(productItem.getNom_produit());
        viewHolder.getMarqueProduit().setText(productItem.getMarque_produit());
        // Picasso resizes the image to fit the view and crops from the centre.
        Picasso.get()
                .load(productItem.getImage_produit())
                .fit()
                .centerCrop()
                .into(viewHolder.getImageProduit());
        // The score badge is hidden when the product has no score. The pattern "0.#" keeps at most
        // one decimal, so 12.0 shows as "12" and 12.5 as "12.5".
        if (productItem.getIndice_sur20_incis() != null) {
            viewHolder.getLlNoteSur20().setVisibility(View.VISIBLE);
            viewHolder.getNoteSur20().setText(new DecimalFormat("0.#").format(productItem.getIndice_sur20_incis()));
            // mutate gives this row's background its own state, so the tint does not reach other
            // rows sharing the drawable. The colour resource comes from Tools.getColorSur20 for
            // the score.
            viewHolder.getLlNoteSur20().getBackground().mutate().setTint(App.getContext().getResources().getColor(Tools.getColorSur20(productItem.getIndice_sur20_incis())));
            viewHolder.getLlNoteSur20().getBackground().setTint(App.getContext().getResources().getColor(Tools.getColorSur20(productItem.getIndice_sur20_incis())));
        } else {
            viewHolder.getLlNoteSur20().setVisibility(View.GONE);
        }
        // The point of sale is never shown in autocomplete results.
        viewHolder.getPointDeVenteProduit().setVisibility(View.GONE);
    }

    private void configureViewHolderCategory(ViewHolderSearch viewHolder, final int position) {
        BrandsCategories category = (BrandsCategories) items.get(position);

        viewHolder.getName().setText(category.getKeyword());
        viewHolder.getIconBefore().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_view_list_grey__24));
        // Category rows show a list icon only. The trailing icon is hidden because the search
        // layout may be recycled from a row that showed it.
        viewHolder.getIconAfter().setVisibility(View.GONE);
    }

    private void configureViewHolderIngredient(ViewHolderSearch viewHolder, final int position) {
        IngredientAutocomplete ingredient = (IngredientAutocomplete) items.get(position);
        viewHolder.getName().setText(ingredient.getKeyword());
        viewHolder.getIconBefore().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chemistry_grey__24));
        viewHolder.getIconAfter().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chevron_right_grey__32));
        viewHolder.getIconAfter().setVisibility(View.VISIBLE);
    }

    private void configureViewHolderBrands(ViewHolderSearch viewHolder, final int position) {
        BrandAutocomplete brand = (BrandAutocomplete) items.get(position);
        viewHolder.getName().setText(brand.getKeyword());
        viewHolder.getIconAfter().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chevron_right_grey__32));
        viewHolder.getIconAfter().setVisibility(View.VISIBLE);
        // Brand rows reuse the search layout with only a trailing chevron and no leading icon.
        viewHolder.getIconBefore().setVisibility(View.GONE);
    }

    private void configureViewHolderCategories(ViewHolderSearch viewHolder, final int position) {
        CategoryAutocomplete category = (CategoryAutocomplete) items.get(position);
        viewHolder.getName().setText(category.getKeyword());
        viewHolder.getIconAfter().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chevron_right_grey__32));
        viewHolder.getIconAfter().setVisibility(View.VISIBLE);
        viewHolder.getIconBefore().setVisibility(View.GONE);
    }

    private void configureViewHolderSearch(ViewHolderSearch viewHolder, final int position) {
        Keyword keyword = (Keyword) items.get(position);

        viewHolder.getName().setText(keyword.getKeyword());
        viewHolder.getIconBefore().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_search_grey__24));
        viewHolder.getIconAfter().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_arrow_upward_left_grey__24));
        viewHolder.getIconAfter().setVisibility(View.VISIBLE);
        // The trailing arrow calls onUpClick with the keyword, separately from the row's own tap
        // handler.
        viewHolder.getIconAfter().setOnClickListener(view -> clickListener.onUpClick(keyword));
    }

    private void configureViewHolderHeader(ViewHolderHeader viewHolder, final int position) {
        viewHolder.getLabel().setText((String) items.get(position));
    }

    private void configureViewHolderButton(ViewHolderButton viewHolder, final int position) {
        // The button label depends on the search type given at construction: ingredient search or
        // product search.
        if (searchType == SearchBuilder.INGREDIENT) {
            viewHolder.getButton().setText(context.getResources().getText(R.string.searchIngredients));
        }
        else {
            viewHolder.getButton().setText(context.getResources().getText(R.string.searchProduct));
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Object object);
        /**
         * onUpClick receives only Keyword items, from the arrow on search rows.
         */
        void onUpClick(Object object);
    }
}

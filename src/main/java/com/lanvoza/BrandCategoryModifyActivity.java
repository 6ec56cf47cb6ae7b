/*
 * Lets the user pick or type a brand or a category for a product being edited, then returns the
 * product to the caller as JSON under "productModifyJson" with result code 102. onCreate decodes
 * the product and the "type" extra, where 2 means brands and 3 means categories, and stores the
 * type in the search builder. onStart wires a debounced search that calls the search API, which
 * answers through autoResult or autoError of the delegate interface. autoResult either builds a
 * fresh adapter for a new query or appends a further page. Picking a row, using the typed value
 * (addBrand) or confirming removal (deleteBrand) changes productModify and leaves through the
 * overridden finish, which serializes it back.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.adapter.AutocompleteAdapter;
import com.lanvoza.api.SearchApi;
import com.lanvoza.delegate.AutocompleteDelegate;
import com.lanvoza.listener.DebouncedQueryTextListener;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.Autocomplete;
import com.lanvoza.model.BrandAutocomplete;
import com.lanvoza.model.CategoryAutocomplete;
import com.lanvoza.model.ProductModify;
import com.lanvoza.tools.SearchBuilder;
import com.lanvoza.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;

public class BrandCategoryModifyActivity extends MasterActivity implements AutocompleteDelegate {
    FrameLayout frameLayoutProgressbar;
    SearchView searchView;
    LinearLayout linearLayoutNoProposal;
    TextView textViewAddBrand, textViewNoProposal, textViewDeleteBrand;

    /**
     * Decoded from the launching intent; stays null if the extra is absent or cannot be parsed,
     * yet onStart and every exit path read it.
     */
    private ProductModify productModify;
    /**
     * Only set when the intent carries "type"; the branches here act on 2 (brands) and 3
     * (categories) and ignore anything else.
     */
    private Integer type;
    /**
     * Latest raw text of the search field, kept so addBrand and page loads use the same text the
     * user typed.
     */
    CharSequence cQuery;
    private SearchBuilder searchBuilder = new SearchBuilder();
    private SearchApi searchApi = new SearchApi();
    RecyclerView recyclerView;
    AutocompleteAdapter autocompleteAdapter;
    private RecyclerViewScrollListener scrollListener;
    /**
     * Chooses the branch in autoResult: false replaces the list with a new adapter, true appends
     * the reply to the current one. onLoadMore sets it and each new query clears it.
     */
    private boolean isLoadingMoreProducts = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.hasExtra("productModifyJson")) {
            String json = intent.getStringExtra("productModifyJson");
            ObjectMapper mapper = new ObjectMapper();
            try {
                // Jackson fills a ProductModify from the JSON string; on failure the trace is
                // printed and productModify stays null.
                productModify = mapper.readValue(json, new TypeReference<ProductModify>() {
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (intent.hasExtra("type")) {
            type = intent.getIntExtra("type", 0);
        }

        // The activity type doubles as the search type, which autoResult later compares with
        // SearchBuilder.BRANDS and SearchBuilder.CATEGORIES; each request asks for 24 entries.
        searchBuilder.setSearchType(type);
        searchBuilder.setLimit(24);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Any type other than 2 or 3 returns here, so no search listener is attached.
        if (type == 2) {
            getSupportActionBar().setTitle(R.string.brands);
            // The remove option appears only when the product already has a brand with a non-empty
            // name.
            if (productModify.getBrand() != null && !productModify.getBrand().getName().equals("")) {
                textViewDeleteBrand.setText(getString(R.string.removeBrandX, productModify.getBrand().getName()));
                textViewDeleteBrand.setVisibility(View.VISIBLE);
            } else
                textViewDeleteBrand.setVisibility(View.GONE);

        } else if (type == 3) {
            getSupportActionBar().setTitle(R.string.categories);
            textViewDeleteBrand.setVisibility(View.GONE);
        } else
            return;

        frameLayoutProgressbar.setVisibility(View.GONE);
        linearLayoutNoProposal.setVisibility(View.GONE);

        // Returning true consumes the close event, so the field is not collapsed; it is then
        // expanded without focus so the keyboard does not open on entry.
        searchView.setOnCloseListener(() -> true);
        searchView.setFocusable(false);
        searchView.setIconified(false);
        searchView.clearFocus();

        searchView.setOnQueryTextListener(new DebouncedQueryTextListener() {
            @Override
            public void onQuerySubmit(String query) {
            }

            @Override
            public void onQueryDebounce(String newQuery) {
                // query changed
                cQuery = searchView.getQuery();
                // Runs on every debounced change, before the new text is compared with the last
                // query sent.
                searchApi.resetSearch(searchBuilder);
                textViewAddBrand.setEnabled(true);
                // A request goes out only for new text of at least two characters: "a" sends
                // nothing, "ab" sends. The query is stored after the call so the next change is
                // compared against it.
                if (!searchBuilder.getQuery().equals(newQuery) && newQuery.length() >= 2) {
                    frameLayoutProgressbar.setVisibility(View.VISIBLE);
                    isLoadingMoreProducts = false;
                    textViewAddBrand.setEnabled(false);

                    searchApi.autocomplete(newQuery, BrandCategoryModifyActivity.this, searchBuilder);
                    searchBuilder.setQuery(newQuery);
                } else if (!searchBuilder.getQuery().equals(newQuery) && newQuery.equals("")) {
                    searchBuilder.setQuery(newQuery);
                    if (autocompleteAdapter != null) {
                        autocompleteAdapter.setItems(new ArrayList<>());
                    }
                    runOnUiThread(() -> {
                        frameLayoutProgressbar.setVisibility(View.GONE);
                        linearLayoutNoProposal.setVisibility(View.GONE);

                        if (type == 2 && productModify.getBrand() != null && !productModify.getBrand().getName().equals("")) {
                            textViewDeleteBrand.setText(getString(R.string.removeBrandX, productModify.getBrand().getName()));
                            textViewDeleteBrand.setVisibility(View.VISIBLE);
                        }
                    });
                }


                // When a search is sent, the use-value button stays disabled until a result or an
                // error arrives. Its label uses the trimmed text, so "  abc " is shown as "abc".

                if (!cQuery.toString().trim().equals(""))
                    textViewAddBrand.setText(getString(R.string.useValue, cQuery.toString().trim()));
                else
                    linearLayoutNoProposal.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks for confirmation; OK clears the brand and leaves through finish, so the caller receives
     * the product without a brand. The message is only set for brands.
     */
    void deleteBrand() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        if (type == 2)
            dialog.setMessage(getString(R.string.confirmRemoveBrand));

        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog1, which) -> {
            productModify.setBrand(null);
            finish();
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog12, which) -> dialog.dismiss());
        dialog.show();

        // The dialog's buttons exist only after show, so the colour is applied last.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
    }

    @Override
    public void autoResult(Autocomplete result) {
        // Built off the UI thread but only used when a first page replaces the adapter.
        LinearLayoutManager layoutManager = new LinearLayoutManager(BrandCategoryModifyActivity.this);
        runOnUiThread(() -> {
            textViewAddBrand.setEnabled(true);
            textViewNoProposal.setText(getString(R.string.noneOfTheProposalsBelow));
            linearLayoutNoProposal.setVisibility(View.VISIBLE);
            textViewDeleteBrand.setVisibility(View.GONE);

            int type;

            // Maps the search type to the adapter's row type, 7 for brands and 8 for categories;
            // any other search type leaves the screen untouched apart from the lines above.
            if (BrandCategoryModifyActivity.this.searchBuilder.getSearchType() == SearchBuilder.BRANDS) // marque
                type = 7;
            else if (BrandCategoryModifyActivity.this.searchBuilder.getSearchType() == SearchBuilder.CATEGORIES) // cat
                type = 8;
            else
                return;

            if (!isLoadingMoreProducts) {
                // A row click stores the chosen identifier and keyword on productModify and
                // returns it with result 102. The finish called here is the overridden one, which
                // serializes and sets the result again.
                autocompleteAdapter = new AutocompleteAdapter(BrandCategoryModifyActivity.this, result, BrandCategoryModifyActivity.this.searchBuilder.getSearchType(), type, new AutocompleteAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o) {
                        Bundle bundle = new Bundle();
                        ObjectMapper mapper = new ObjectMapper();

                        if (o instanceof BrandAutocomplete) {
                            BrandAutocomplete brandAutocomplete = (BrandAutocomplete) o;
                            productModify.setMarque(brandAutocomplete.getIdentifier(), brandAutocomplete.getKeyword());
                        } else if (o instanceof CategoryAutocomplete) {
                            CategoryAutocomplete categoryAutocomplete = (CategoryAutocomplete) o;
                            productModify.setCat(categoryAutocomplete.getIdentifier(), categoryAutocomplete.getKeyword());
                        } else
                            return;

                        String resultJSON;
                        try {
                            resultJSON = mapper.writeValueAsString(productModify);
                        } catch (JsonProcessingException e) {
                            return;
                        }

                        bundle.putString("productModifyJson", resultJSON);

                        Intent data = new Intent();
                        data.putExtras(bundle);
                        BrandCategoryModifyActivity.this.setResult(102, data);
                        BrandCategoryModifyActivity.this.finish();
                    }

                    @Override
                    public void onUpClick(Object o) {
                    }
                });
                frameLayoutProgressbar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(autocompleteAdapter);
                recyclerView.setLayoutManager(layoutManager);
                DividerItemDecoration itemDecoration = new DividerItemDecoration(BrandCategoryModifyActivity.this, DividerItemDecoration.VERTICAL);
                itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
                // Every earlier divider is removed first so repeated first pages do not stack
                // dividers.
                while (recyclerView.getItemDecorationCount() > 0)
                    recyclerView.removeItemDecorationAt(0);
                recyclerView.addItemDecoration(itemDecoration);
                // Drops the previous keyboard and paging listeners before new ones are attached
                // for this adapter.
                recyclerView.clearOnScrollListeners();

                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        Tools.hideSoftKeyboard(BrandCategoryModifyActivity.this, linearLayoutNoProposal);
                    }
                });
                scrollListener = new RecyclerViewScrollListener(layoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                        // With no rows shown there is nothing to page after.
                        if (totalItemsCount == 0)
                            return;
                        // Flags the request as a page load so its reply takes the append branch
                        // below; unlike the first search, the trimmed query is sent.
                        isLoadingMoreProducts = true;
                        searchBuilder.setPage(true);
                        searchApi.autocomplete(cQuery.toString().trim(), BrandCategoryModifyActivity.this, searchBuilder);
                    }
                };
                recyclerView.addOnScrollListener(scrollListener);
            } else {
                // The append branch copies only the list that matches the search type, brands or
                // categories.
                ArrayList<Object> moreProducts = new ArrayList<>();
                if (searchBuilder.getSearchType() == SearchBuilder.BRANDS)
                    moreProducts.addAll(result.getBrands());
                else if (searchBuilder.getSearchType() == SearchBuilder.CATEGORIES)
                    moreProducts.addAll(result.getCategories());
                autocompleteAdapter.addItems(moreProducts);
            }
        });
    }

    /**
     * Uses the trimmed typed text with identifier 0 as a free value; a null or blank query does
     * nothing.
     */
    public void addBrand() {
        if (cQuery != null && !cQuery.toString().trim().equals("")) {
            if (type == 2)
                productModify.setMarque(0, cQuery.toString().trim());
            else if (type == 3)
                productModify.setCat(0, cQuery.toString().trim());
            else
                return;

            finish();
        }
    }

    @Override
    public void autoError(int responseCode, String response) {
        runOnUiThread(() -> {
            textViewAddBrand.setEnabled(true);
            recyclerView.setVisibility(View.GONE);
            frameLayoutProgressbar.setVisibility(View.GONE);
            textViewNoProposal.setText(getString(R.string.noResult));
            linearLayoutNoProposal.setVisibility(View.VISIBLE);
            textViewDeleteBrand.setVisibility(View.GONE);
        });
    }

    /**
     * Every exit path comes through here, so the caller always gets the current productModify as
     * JSON with code 102. If serialization fails, the method returns before super.finish and the
     * activity stays open.
     */
    @Override
    public void finish() {
        Bundle bundle = new Bundle();
        ObjectMapper mapper = new ObjectMapper();

        String resultJSON;
        try {
            resultJSON = mapper.writeValueAsString(productModify);
        } catch (JsonProcessingException e) {
            return;
        }

        bundle.putString("productModifyJson", resultJSON);

        Intent data = new Intent();
        data.putExtras(bundle);
        setResult(102, data);
        super.finish();
    }
}

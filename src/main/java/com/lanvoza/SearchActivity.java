/*
 * Shows search results, category lists, ingredient results and autocomplete suggestions in one
 * RecyclerView, all driven by a single mutable SearchBuilder that holds query, category depth,
 * filters, sort and paging. onCreate seeds the builder from intent extras and starts the first
 * search. SearchApi answers through apiResult, apiError, autoResult or autoError, and each of
 * these swaps the list and visibility state on the UI thread. Typing triggers debounced
 * autocomplete, submitting or picking a suggestion resets the builder and searches again, and
 * scrolling to the end requests the next page, which is appended. The flags isLoadingMoreProducts,
 * reloadSearch and getRestrictionsState decide whether a response replaces or extends the list and
 * whether coming back to the screen re-runs the search.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.lanvoza.adapter.AutocompleteAdapter;
import com.lanvoza.adapter.SearchAdapter;
import com.lanvoza.api.SearchApi;
import com.lanvoza.delegate.AutocompleteDelegate;
import com.lanvoza.delegate.FilterDelegate;
import com.lanvoza.delegate.SearchDelegate;
import com.lanvoza.listener.DebouncedQueryTextListener;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.Advertisements;
import com.lanvoza.model.Autocomplete;
import com.lanvoza.model.BrandsCategories;
import com.lanvoza.model.Category;
import com.lanvoza.model.IngredientAutocomplete;
import com.lanvoza.model.IngredientSearch;
import com.lanvoza.model.Keyword;
import com.lanvoza.model.ProductItem;
import com.lanvoza.model.Search;
import com.lanvoza.model.SeeAll;
import com.lanvoza.model.User;
import com.lanvoza.tools.HFUtils;
import com.lanvoza.tools.SearchBuilder;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@EActivity(R.layout.activity_search)
public class SearchActivity extends MasterActivity implements SearchDelegate, FilterDelegate, AutocompleteDelegate {
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    private static final String TAG = "SearchActivity";
    private AdLoader adLoader;
    /**
     * Raw text of the search field, captured on every debounced change; the autocomplete fallback
     * clicks turn it into a new search or an ingredient search.
     */
    CharSequence cQuery;
    /**
     * Options menu kept from onCreateOptionsMenu so later callbacks can show group 0 and recolour
     * item 0; it stays null until the menu is created, which is why apiResult checks it.
     */
    private Menu menu;
    private SearchApi api = new SearchApi();
    /**
     * Created once in onCreate and reused; each fresh result either replaces or extends its items.
     */
    private SearchAdapter adapter;
    /**
     * Rebuilt from scratch on every autocomplete response.
     */
    private AutocompleteAdapter autocompleteAdapter;
    /**
     * The one search state shared by every callback and handed to each SearchApi call; most
     * restart paths mutate it in place rather than replacing it.
     */
    private SearchBuilder searchBuilder = new SearchBuilder();

    @ViewById
    RecyclerView recyclerView;
    @ViewById
    SearchView searchView;
    @ViewById
    LinearLayout linearLayoutFront;
    @ViewById
    TextView textViewNoSearch;
    @ViewById
    TextView textViewSearchGeneral;
    @ViewById
    TextView textViewSearchFilter;
    @ViewById
    TextView textViewSearchRestriction;
    @ViewById
    FrameLayout frameLayoutProgressbar;
    @ViewById
    DrawerLayout drawerLayoutSearch;
    @ViewById
    ExtendedFloatingActionButton floatingActionButtonPrincipal;

    private RecyclerViewScrollListener scrollListener;
    /**
     * True only from onLoadMore until the next apiResult; it makes apiResult append instead of
     * replace. Every path that starts a new search sets it back to false.
     */
    private boolean isLoadingMoreProducts = false;
    /**
     * Whether menu group 0 should be visible; onCreateOptionsMenu reads it because the menu can be
     * built after the first result has arrived.
     */
    private boolean menuShown = false;
    /**
     * Set before opening the restriction screen; onResume reloads only when this is true and the
     * user's restriction state has also changed.
     */
    private boolean reloadSearch = false;
    /**
     * Snapshot of the connected user's restriction state, compared in onResume. It stays "" for a
     * user who is not connected, so no reload is detected for them.
     */
    private String getRestrictionsState = "";
    /**
     * Built once in onStart and anchored to the floating button.
     */
    private PopupMenu popupMenu;
    /**
     * Reset to 0 on every fresh search and set to the adapter's item count after each product
     * result.
     */
    private Integer nbProductForIndexPub = 0;

    @Override
    protected boolean showReturnButton() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing "name" extra becomes "" so the later equals("") tests on the depth query never
        // meet null.
        String searchNameExtrat = intent.getStringExtra("name");
        if (searchNameExtrat != null) {
            this.searchBuilder.setDepthQuery(searchNameExtrat);
        } else {
            this.searchBuilder.setDepthQuery("");
        }
        // Same rule for "keyword": an absent extra is stored as an empty query.
        String searchKeywordExtrat = intent.getStringExtra("keyword");
        if (searchKeywordExtrat != null) {
            this.searchBuilder.setQuery(searchKeywordExtrat);
        } else {
            this.searchBuilder.setQuery("");
        }
        // Set to true only by the see-all launch further down; false otherwise.
        boolean forceProductResultsExtrat = intent.getBooleanExtra("forceProductResults", false);
        this.searchBuilder.setForceProductResults(forceProductResultsExtrat);

        // Defaults to a normal search; autocomplete starts a new screen with INGREDIENT here.
        int searchTypeExtrat = intent.getIntExtra("searchType", SearchBuilder.SEARCH);
        this.searchBuilder.setSearchType(searchTypeExtrat);

        // -1 means no category. Any value above -1 means browsing inside the category named by the
        // depth query; for example, tapping a category while at depth 0 opens a new screen at
        // depth 1.
        this.searchBuilder.setDepth(intent.getIntExtra("depth", -1));
        this.searchBuilder.setSort(HFUtils.getInstance(this).getSort());
        // The first request starts before the adapter below exists; its answer arrives through
        // apiResult or apiError.
        this.api.getSearchResult(searchBuilder, this);
        // Routes a tapped result by its runtime type; only the first matching branch runs.
        adapter = new SearchAdapter(this, item -> {
            if (item instanceof ProductItem) {
                // An advertisement is reported to the API first and then falls through to the same
                // link or product handling as any other product item.
                if (item instanceof Advertisements) {
                    Map<String, Object> map = new HashMap<>();
                    Advertisements advertisements = (Advertisements) item;
                    map.put("advertisement_id", advertisements.getId());
                    // The secure data key is sent only when it is non-empty.
                    if (!advertisements.getSecure_data().equals("")) {
                        map.put("ad_secure_data", advertisements.getSecure_data());
                    }
                    // The report carries the current category name, depth and query so the ad
                    // click is tied to this search.
                    map.put("arborescence", searchBuilder.getDepthQuery());
                    map.put("depth", searchBuilder.getDepth());
                    map.put("keyword", searchBuilder.getQuery());
                    api.advertisement(map);
                }
                ProductItem productItem = (ProductItem) item;
                // A non-empty link takes priority over the EAN. Only items with entity id 1 get
                // the session substituted into the URL.
                if (productItem.getLink() != null && !productItem.getLink().equals("")) {
                    String linkUrl = productItem.getLink();
                    if (productItem.getId_entite() != null && productItem.getId_entite() == 1) {
                        linkUrl = Tools.replaceSessionInLink(this, linkUrl);
                    }
                    Tools.openCustomIntent(this, linkUrl, false);
                } else if (productItem.getEan() != null && !productItem.getEan().isEmpty()) {
                    Intent intent1 = new Intent(getApplicationContext(), ProductActivity_.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("ean", productItem.getEan().get(0));
                    bundle.putBoolean("is_search", true);
                    intent1.putExtras(bundle);
                    startActivity(intent1);
                }
            } else if (item instanceof Category) {
                // A category opens a new search screen one level deeper, using the category name
                // as its depth query.
                Intent searchIntent = new Intent(getApplicationContext(), SearchActivity_.class);
                Bundle bundle = new Bundle();
                bundle.putInt("depth", searchBuilder.getDepth() + 1);
                bundle.putString("name", ((Category) item).getName());
                searchIntent.putExtras(bundle);
                startActivity(searchIntent);
            } else if (item instanceof IngredientSearch) {
                IngredientSearch ingredientSearch = (IngredientSearch) item;
                Intent intent1 = new Intent(getApplicationContext(), ComposantActivity_.class);
                Bundle bundle = new Bundle();
                bundle.putInt("id_composant", ingredientSearch.getId());
                intent1.putExtras(bundle);
                startActivity(intent1);
            } else if (item instanceof SeeAll) {
                // See-all keeps the current depth and category name but forces product results, so
                // the new screen lists products rather than sub-categories.
                Intent searchIntent = new Intent(getApplicationContext(), SearchActivity_.class);
                Bundle bundle = new Bundle();
                bundle.putInt("depth", searchBuilder.getDepth());
                bundle.putString("name", ((SeeAll) item).getCategoryName());
                bundle.putBoolean("forceProductResults", true);
                searchIntent.putExtras(bundle);
                startActivity(searchIntent);
            }
        });
        // Snapshot taken at creation so onResume can tell whether the restriction screen changed
        // anything.
        UserUtils userUtils = UserUtils.getInstance(this);
        if (userUtils.isConnect()) {
            this.getRestrictionsState = userUtils.getUser().getRestrictionsState();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered on every onStart; the new listener replaces the previous one.
        this.searchView.setOnQueryTextListener(new DebouncedQueryTextListener() {
            @Override
            public void onQueryDebounce(String query) {
                // Kept for the autocomplete click handlers, which need the typed text rather than
                // the builder's query.
                cQuery = searchView.getQuery();
                // Autocomplete runs only when the text differs from the builder's current query
                // and has at least 2 characters. For example, "a" does nothing, while "ab" asks
                // for 5 suggestions.
                if (!searchBuilder.getQuery().equals(query) && query.length() >= 2) {
                    frameLayoutProgressbar.setVisibility(View.VISIBLE);
                    // The cursor mark goes back to "*" before each autocomplete request.
                    searchBuilder.setCursorMark("*");
                    api.autocomplete(query, SearchActivity.this, searchBuilder, 5);
                } else if (!searchBuilder.getQuery().equals(query) && query.equals("")) {
                    isLoadingMoreProducts = false;
                    nbProductForIndexPub = 0;
                    searchBuilder.reset();
                    searchBuilder.setQuery(query);
                    api.getSearchResult(searchBuilder, SearchActivity.this);
                }
            }

            @Override
            public void onQuerySubmit(String query) {
                // A submit always starts over: paging flags are cleared and the builder is reset
                // before the new query is set.
                isLoadingMoreProducts = false;
                nbProductForIndexPub = 0;
                runOnUiThread(() -> frameLayoutProgressbar.setVisibility(View.VISIBLE));
                searchBuilder.reset();
                searchBuilder.setQuery(query);
                api.getSearchResult(searchBuilder, SearchActivity.this);
            }
        });

        // Returning true consumes the close event, so the field is never collapsed by its close
        // button.
        this.searchView.setOnCloseListener(() -> true);
        this.searchView.setFocusable(false);
        // Expands the field without focusing it, so the keyboard does not open when the screen
        // appears.
        this.searchView.setIconified(false);
        this.searchView.clearFocus();
        if (searchView != null) {
            searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        // Ingredient mode pre-fills the typed keyword and hides the restriction button, since
        // restrictions are not offered there.
        if (searchBuilder.getSearchType() == SearchBuilder.INGREDIENT) {
            getSupportActionBar().setTitle(getString(R.string.ingredients));
            searchView.setQuery(searchBuilder.getQuery(), false);
            searchView.setQueryHint(getString(R.string.placeholderSearchIngredient));
            floatingActionButtonPrincipal.setVisibility(View.GONE);
        } else {
            // Inside a category the hint names that category and the title shows it; a keyword
            // launch instead pre-fills the field.
            if (searchBuilder.getDepth() > -1) {
                searchView.setQueryHint(getString(R.string.placeholderSearchIn, searchBuilder.getDepthQuery()));
                getSupportActionBar().setTitle(searchBuilder.getDepthQuery());
            } else if (!searchBuilder.getQuery().equals("")) {
                searchView.setQuery(searchBuilder.getQuery(), false);
                getSupportActionBar().setTitle(getString(R.string.search_name));
            } else {
                searchView.setQueryHint(getString(R.string.placeholderSearch));
                getSupportActionBar().setTitle(getString(R.string.search_name));
            }
            // onStart runs again after returning from other screens, so the popup is created only
            // the first time.
            if (popupMenu == null) {
                popupMenu = new PopupMenu(this, floatingActionButtonPrincipal);
                popupMenu.inflate(R.menu.menu_manage_restriction);
                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.enableDisable:
                            toggleRestriction();
                            // The snapshot is refreshed after toggling so onResume does not treat
                            // this change as a reason to reload again.
                            this.getRestrictionsState = UserUtils.getInstance(SearchActivity.this).getUser().getRestrictionsState();
                            break;
                        case R.id.modify:
                            // Marks that a reload may be needed when the user comes back from
                            // editing restrictions.
                            reloadSearch = true;
                            Intent intent = new Intent(getApplicationContext(), RestrictionActivity_.class);
                            startActivity(intent);
                            break;
                    }
                    return false;
                });
            }
            // Grey by default, rose when a connected user has restrictions active.
            // toggleRestriction keeps the same colour rule.
            floatingActionButtonPrincipal.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey)));
            // The tint is reapplied on every onStart so it matches changes made on other screens.
            UserUtils userUtils = UserUtils.getInstance(this);
            if (userUtils.isConnect() && userUtils.getUser().isRestrictionsActives()) {
                floatingActionButtonPrincipal.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.rose)));
            }
            floatingActionButtonPrincipal.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            // Clears each adapter's clicked flag when the screen is shown again.
            adapter.setItemClicked(false);
        }
        if (autocompleteAdapter != null) {
            autocompleteAdapter.setItemClicked(false);
        }
        UserUtils userUtils = UserUtils.getInstance(this);
        boolean reloadResult = false;
        if (userUtils.isConnect()) {
            if (!this.getRestrictionsState.equals(userUtils.getUser().getRestrictionsState())) {
                this.getRestrictionsState = userUtils.getUser().getRestrictionsState();
                reloadResult = true;
            }
        }
        // Both conditions are needed. For example, if the user opens the restriction screen
        // (reloadSearch true) and leaves without a change, the states match and no reload happens,
        // while reloadSearch stays true for the next return.
        if (reloadSearch && reloadResult) {
            reloadSearch = false;
            // The builder is reset through the API before searching again so the reload starts
            // from the first page.
            api.resetSearch(searchBuilder);
            isLoadingMoreProducts = false;
            nbProductForIndexPub = 0;
            runOnUiThread(() -> frameLayoutProgressbar.setVisibility(View.VISIBLE));
            api.getSearchResult(searchBuilder, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_search, menu);

        if (searchBuilder != null) {
            // Group 0 follows menuShown, which apiResult sets to true only for product results.
            menu.setGroupVisible(0, menuShown);
            // The filter icon is grey only when no filter values are set and the sort is
            // "relevance"; any filter or other sort turns it pink.
            if (searchBuilder.getValeursFiltres().size() <= 0 && searchBuilder.getStringSort().equals("relevance")) {
                this.menu.getItem(0).setIcon(R.drawable.ic_filter_grey__24);
            } else {
                this.menu.getItem(0).setIcon(R.drawable.ic_filter_pink__24);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.filter:
                // The keyboard is hidden first so it does not cover the filter drawer opening from
                // the end edge.
                Tools.hideSoftKeyboard(this, linearLayoutFront);
                drawerLayoutSearch.openDrawer(GravityCompat.END);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void apiResult(Search r, SearchBuilder s) {
        // Everything is read from the response before switching to the UI thread; the lambda then
        // picks one of three layouts.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        ArrayList<ProductItem> productItems = r.getProducts();
        ArrayList<Category> categories = r.getCategories();
        ArrayList filtres = r.getFiltres();
        String numFound = r.getNumFound();
        ArrayList<Advertisements> advertisements = r.getAdvertisements();
        r.getAdmob();
        ArrayList<IngredientSearch> ingredients = r.getIngredients();
        runOnUiThread(() -> {
                    linearLayoutFront.setVisibility(View.GONE);
                    ArrayList<Object> displayArray = new ArrayList<>();
                    boolean isSingleCategoryMode = false;
                    // Ingredient mode has the same paging as products. A next-page response is
                    // appended and returns early, skipping the adapter, listener and filter setup
                    // below.
                    if (searchBuilder.getSearchType() == SearchBuilder.INGREDIENT) {
                        menuShown = false;
                        if (menu != null) {
                            menu.setGroupVisible(0, false);
                        }
                        isSingleCategoryMode = true;
                        displayArray.addAll(ingredients);
                        if (isLoadingMoreProducts) {
                            adapter.addItems(displayArray);
                            frameLayoutProgressbar.setVisibility(View.GONE);
                            return;
                        } else {
                            adapter.setItems(displayArray);
                        }
                        floatingActionButtonPrincipal.setVisibility(View.GONE);
                    } else if (categories != null && categories.size() > 0) {
                        menuShown = false;
                        if (menu != null) {
                            menu.setGroupVisible(0, false);
                        }
                        displayArray.addAll(categories);
                        if (searchBuilder.getDepth() > -1) {
                            SeeAll seeAll = new SeeAll();
                            seeAll.setCategoryName(searchBuilder.getDepthQuery());
                            displayArray.add(seeAll);
                        }
                        adapter.setItems(displayArray);
                    } else {
                        // Product mode: advertisements are placed ahead of the products in each
                        // batch, and the whole batch is appended when paging.
                        menuShown = true;
                        if (menu != null)
                            menu.setGroupVisible(0, true);
                        if (advertisements.size() > 0) {
                            displayArray.addAll(advertisements);
                        }
                        displayArray.addAll(productItems);
                        if (isLoadingMoreProducts) {
                            adapter.addItems(displayArray);
                        } else {
                            adapter.setItems(displayArray);
                        }
                        nbProductForIndexPub = adapter.getItemCount();
                        // A page response stops here, so the query text, keyword saving and button
                        // state are handled only for the first page.
                        if (isLoadingMoreProducts) {
                            frameLayoutProgressbar.setVisibility(View.GONE);
                            return;
                        }
                        // Writes the builder's query back into the field without submitting it.
                        searchView.setQuery(s.getQuery(), false);
                        isSingleCategoryMode = true;
                        // Saves the search keywords, with the rules inside saveKeywords deciding
                        // whether anything is sent.
                        saveKeywords(productItems, numFound, s);
                        floatingActionButtonPrincipal.setVisibility(View.VISIBLE);
                    }

                    frameLayoutProgressbar.setVisibility(View.GONE);
                    // Adapter and layout manager are set again on each fresh result because
                    // autocomplete may have replaced the adapter in the meantime.
                    recyclerView.setAdapter(adapter);
                    recyclerView.setLayoutManager(layoutManager);
                    DividerItemDecoration itemDecoration = new DividerItemDecoration(this,
                            DividerItemDecoration.VERTICAL);
                    itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
                    // Adds the divider only when the list has no decoration yet, so repeated
                    // results do not stack dividers.
                    if (recyclerView.getItemDecorationCount() == 0) {
                        recyclerView.addItemDecoration(itemDecoration);
                    }

                    // Removes every earlier listener, including the previous paging listener, so
                    // category results end up with no paging.
                    recyclerView.clearOnScrollListeners();
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            Tools.hideSoftKeyboard(SearchActivity.this, linearLayoutFront);
                        }

                        @Override
                        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                            // Scrolling down shrinks the extended button and scrolling up extends
                            // it again.
                            if (dy > 0 && floatingActionButtonPrincipal.isExtended()) {
                                floatingActionButtonPrincipal.shrink();
                            } else if (dy < 0 && !floatingActionButtonPrincipal.isExtended()) {
                                floatingActionButtonPrincipal.extend();
                            }
                            super.onScrolled(recyclerView, dx, dy);
                        }
                    });

                    // Paging is attached only for ingredient and product lists.
                    if (isSingleCategoryMode) {
                        scrollListener = new RecyclerViewScrollListener(layoutManager) {
                            @Override
                            public void onLoadMore(int page, int totalItemCount, RecyclerView view) {
                                // An empty list never requests another page.
                                if (totalItemCount == 0) {
                                    return;
                                }

                                // The flag is set before the request so the coming apiResult
                                // appends instead of replacing.
                                isLoadingMoreProducts = true;
                                searchBuilder.setPage(true);
                                api.getSearchResult(searchBuilder, SearchActivity.this);
                            }

                            @Override
                            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                                if (dy > 0 && floatingActionButtonPrincipal.isExtended()) {
                                    floatingActionButtonPrincipal.shrink();
                                } else if (dy < 0 && !floatingActionButtonPrincipal.isExtended()) {
                                    floatingActionButtonPrincipal.extend();
                                }
                                super.onScrolled(recyclerView, dx, dy);
                            }
                        };
                        recyclerView.addOnScrollListener(scrollListener);
                    }

                    // Filters from the response are stored in the builder and shown in a fresh
                    // filter fragment inside the drawer. commitAllowingStateLoss allows the commit
                    // even if the answer arrives after the activity state has been saved.
                    if (filtres != null && filtres.size() > 0) {
                        searchBuilder.setFilters(filtres);
                        SearchFilterFragment_ fragment = new SearchFilterFragment_();
                        fragment.setFrom("search");
                        fragment.setFiltres(filtres);
                        getSupportFragmentManager().beginTransaction().replace(R.id.navigationViewFilterSearch, fragment).commitAllowingStateLoss();
                        if (this.menu != null) {
                            // Same icon rule as in onCreateOptionsMenu, applied again now that the
                            // filter state may have changed.
                            if (searchBuilder.getValeursFiltres().size() <= 0 && searchBuilder.getStringSort().equals("relevance")) {
                                this.menu.getItem(0).setIcon(R.drawable.ic_filter_grey__24);
                            } else {
                                this.menu.getItem(0).setIcon(R.drawable.ic_filter_pink__24);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Sends the shown products and the search words to the API. Nothing is sent when filters are
     * set, there are no products, the response is a later page, or both the query and the depth
     * query are empty.
     */
    private void saveKeywords(ArrayList<ProductItem> productItems, String numFound, SearchBuilder searchBuilder) {
        if (searchBuilder.getValeursFiltres().size() > 0 || productItems.size() == 0 || searchBuilder.isPage()
                || (searchBuilder.getQuery().equals("") && searchBuilder.getDepthQuery().equals(""))) {
            return;
        }
        UserUtils userUtils = UserUtils.getInstance(this);
        User user = userUtils.getUser();
        // Keywords are not saved when every kind of restriction is active and filled
        if (!userUtils.isConnect() || !user.isRestrictionsActives()
                || user.getRestrictions() == null || user.getRestrictions().get("FAMILLE") == null || user.getRestrictions().get("FAMILLE").size() <= 0
                || user.getRestrictions().get("INGREDIENT") == null || user.getRestrictions().get("INGREDIENT").size() <= 0
                || user.getRestrictions().get("NATURAL_EXTRACT") == null || user.getRestrictions().get("NATURAL_EXTRACT").size() <= 0) {

            // Each EAN is tagged with its product's 1-based position. For example, products A with
            // EANs [x, y] and B with [z] give "x|1", "y|1" and "z|2".
            ArrayList<String> eans = new ArrayList<>();
            int i = 1;
            for (ProductItem prod : productItems) {
                for (String ean : prod.getEan()) {
                    eans.add(ean + "|" + i);
                }
                i++;
            }
            HashMap<String, Object> saveKeywords = new HashMap<>();
            saveKeywords.put("eans", eans);
            saveKeywords.put("numFound", numFound);
            // A search counts as a category search when depth is above -1. It then sends the
            // category name as keywords and any typed text as sub_keywords.
            saveKeywords.put("is_cat", searchBuilder.getDepth() > -1);
            saveKeywords.put("uuid", userUtils.getUuid());
            saveKeywords.put("sort", searchBuilder.getStringSort());
            if (searchBuilder.getDepth() > -1) {
                saveKeywords.put("keywords", searchBuilder.getDepthQuery());
                if (!searchBuilder.getQuery().equals("")) {
                    saveKeywords.put("sub_keywords", searchBuilder.getQuery());
                }
            } else {
                saveKeywords.put("keywords", searchBuilder.getQuery());
            }
            // The user id is added only for connected users; the uuid is sent in every case.
            if (userUtils.isConnect()) {
                saveKeywords.put("id_user", userUtils.getId());
            }
            this.api.saveKeyword(saveKeywords);
        }
    }

    @Override
    public void apiError(int errorCode, String errorMsg) {
        runOnUiThread(() -> {
            frameLayoutProgressbar.setVisibility(View.GONE);
            linearLayoutFront.setVisibility(View.GONE);
            textViewSearchGeneral.setVisibility(View.GONE);

            // Only error code -2 on a normal search shows the empty-result panel; any other error
            // just hides the progress and the front panel.
            if (searchBuilder.getSearchType() == SearchBuilder.SEARCH && errorCode == -2) {
                if (adapter != null) {
                    adapter.setItems(new ArrayList<>());
                    linearLayoutFront.setVisibility(View.VISIBLE);
                    UserUtils userUtils = UserUtils.getInstance(this);
                    // An active restriction message takes priority over the filter and category
                    // messages.
                    if (userUtils.isConnect() && userUtils.getUser().isRestrictionsActives()) {
                        textViewSearchRestriction.setVisibility(View.VISIBLE);
                        textViewSearchFilter.setVisibility(View.GONE);
                        textViewSearchGeneral.setVisibility(View.GONE);

                    } else {
                        textViewSearchRestriction.setVisibility(View.GONE);
                        // Inside a category, the message names the category. It suggests removing
                        // filters when some are set, or searching everywhere otherwise.
                        if (searchBuilder.getDepth() > -1) {
                            textViewNoSearch.setText(getString(R.string.noResultIn, searchBuilder.getDepthQuery()));
                            if (searchBuilder.getValeursFiltres().size() > 0) {
                                menu.getItem(0).setIcon(R.drawable.ic_filter_pink__24);
                                textViewSearchFilter.setVisibility(View.VISIBLE);
                                textViewSearchGeneral.setVisibility(View.GONE);
                            } else {
                                textViewSearchFilter.setVisibility(View.GONE);
                                textViewSearchGeneral.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Outside a category, the filter hint is shown when filters are set;
                            // otherwise the generic no-result text is used. The search-everywhere
                            // option never appears here.
                            if (searchBuilder.getValeursFiltres().size() > 0) {
                                menu.getItem(0).setIcon(R.drawable.ic_filter_pink__24);
                                textViewSearchFilter.setVisibility(View.VISIBLE);
                            } else {
                                textViewNoSearch.setText(getString(R.string.noSearch));
                                textViewSearchFilter.setVisibility(View.GONE);
                            }
                            textViewSearchGeneral.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void autoResult(Autocomplete r) {
        // Each response builds a new adapter and replaces the search results in the same list; the
        // restriction button is hidden while suggestions are shown.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        runOnUiThread(() -> {
                    linearLayoutFront.setVisibility(View.GONE);
                    floatingActionButtonPrincipal.setVisibility(View.GONE);
                    autocompleteAdapter = new AutocompleteAdapter(this, r, searchBuilder.getSearchType(), new AutocompleteAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Object item) {
                            // A product suggestion opens the product screen with its first EAN.
                            if (item instanceof ProductItem) {
                                Intent intent = new Intent(getApplicationContext(), ProductActivity_.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("ean", ((ProductItem) item).getEan().get(0));
                                bundle.putBoolean("is_search", true);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else if (item instanceof BrandsCategories) {
                                BrandsCategories brandsCategories = ((BrandsCategories) item);
                                // A brand or category with a depth opens a new category screen;
                                // without a depth, its keyword becomes a fresh search on this
                                // screen.
                                if (brandsCategories.getDepth() != null) {
                                    Intent intent = new Intent(getApplicationContext(), SearchActivity_.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("depth", brandsCategories.getDepth());
                                    bundle.putString("name", brandsCategories.getKeyword());
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } else {
                                    isLoadingMoreProducts = false;
                                    nbProductForIndexPub = 0;
                                    searchBuilder.reset();
                                    runOnUiThread(() -> frameLayoutProgressbar.setVisibility(View.VISIBLE));
                                    searchBuilder.setQuery(brandsCategories.getKeyword());
                                    api.getSearchResult(searchBuilder, SearchActivity.this);
                                }

                            } else if (item instanceof Keyword) {
                                Keyword keyword = ((Keyword) item);
                                isLoadingMoreProducts = false;
                                nbProductForIndexPub = 0;
                                searchBuilder.reset();
                                runOnUiThread(() -> frameLayoutProgressbar.setVisibility(View.VISIBLE));
                                searchBuilder.setQuery(keyword.getKeyword());
                                api.getSearchResult(searchBuilder, SearchActivity.this);

                            } else if (item instanceof IngredientAutocomplete) {
                                IngredientAutocomplete ingredientAutocomplete = ((IngredientAutocomplete) item);
                                // An ingredient row without an identifier starts a new ingredient
                                // search for the typed text; one with an identifier opens that
                                // ingredient's screen.
                                if (ingredientAutocomplete.getIdentifier() == null) {
                                    Intent intent = new Intent(getApplicationContext(), SearchActivity_.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("keyword", SearchActivity.this.cQuery.toString());
                                    bundle.putInt("searchType", SearchBuilder.INGREDIENT);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(getApplicationContext(), ComposantActivity_.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("id_composant", ingredientAutocomplete.getIdentifier());
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            } else {
                                // Any other row searches the text the user typed.
                                isLoadingMoreProducts = false;
                                nbProductForIndexPub = 0;
                                searchBuilder.reset();
                                runOnUiThread(() -> frameLayoutProgressbar.setVisibility(View.VISIBLE));
                                searchBuilder.setQuery(SearchActivity.this.cQuery.toString());
                                api.getSearchResult(searchBuilder, SearchActivity.this);
                            }
                        }

                        @Override
                        public void onUpClick(Object item) {
                            // Copies the keyword plus a trailing space into the field without
                            // submitting, so the user can keep typing after it.
                            Keyword keyword = (Keyword) item;
                            searchView.setQuery(keyword.getKeyword() + " ", false);
                        }
                    });
                    frameLayoutProgressbar.setVisibility(View.GONE);
                    recyclerView.setAdapter(autocompleteAdapter);
                    recyclerView.setLayoutManager(layoutManager);
                    DividerItemDecoration itemDecoration = new DividerItemDecoration(this,
                            DividerItemDecoration.VERTICAL);
                    itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
                    // Same single-divider rule as in apiResult.
                    if (recyclerView.getItemDecorationCount() == 0) {
                        recyclerView.addItemDecoration(itemDecoration);
                    }
                }
        );
    }

    @Override
    public void autoError(int errorCode, String errorMsg) {
        // Only clears the progress and panels; the list keeps its current content.
        runOnUiThread(() -> {
            frameLayoutProgressbar.setVisibility(View.GONE);
            linearLayoutFront.setVisibility(View.GONE);
            textViewSearchGeneral.setVisibility(View.GONE);
        });
    }

    /**
     * Drops the category (depth -1) but keeps the query and filters, so the same text is searched
     * across everything.
     */
    public void searchGeneralClick() {
        frameLayoutProgressbar.setVisibility(View.VISIBLE);
        searchBuilder.setDepth(-1);
        isLoadingMoreProducts = false;
        nbProductForIndexPub = 0;
        api.getSearchResult(this.searchBuilder, SearchActivity.this);
        searchView.setQueryHint(getString(R.string.placeholderSearch));
        getSupportActionBar().setTitle(getString(R.string.search_name));
    }

    public void modifyFilter() {
        drawerLayoutSearch.openDrawer(GravityCompat.END);
    }

    /**
     * Flips the restriction flag, saves the user, updates menu entry 1 and the button colour, then
     * restarts the search from its first page.
     */
    public void toggleRestriction() {
        UserUtils userUtils = UserUtils.getInstance(this);
        User user = userUtils.getUser();
        if (user.isRestrictionsActives()) {
            user.setRestrictionsActives(false);
            // Item 1 of the popup is the toggle entry; its title names the action that the next
            // tap will perform.
            popupMenu.getMenu().getItem(1).setTitle(getResources().getString(R.string.enable));
            floatingActionButtonPrincipal.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey)));
        } else {
            user.setRestrictionsActives(true);
            popupMenu.getMenu().getItem(1).setTitle(getResources().getString(R.string.disable));
            floatingActionButtonPrincipal.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.rose)));
        }
        userUtils.saveUser(user, false);
        runOnUiThread(() -> frameLayoutProgressbar.setVisibility(View.VISIBLE));
        api.resetSearch(searchBuilder);
        isLoadingMoreProducts = false;
        nbProductForIndexPub = 0;
        api.getSearchResult(searchBuilder, this);
    }

    @Override
    public void finishFilter() {
        // Restarts from the first page with the builder's current filters, then closes the drawer.
        frameLayoutProgressbar.setVisibility(View.VISIBLE);
        isLoadingMoreProducts = false;
        nbProductForIndexPub = 0;
        api.resetSearch(searchBuilder);
        api.getSearchResult(searchBuilder, this);
        drawerLayoutSearch.closeDrawers();
    }

    /**
     * Returns the live builder, not a copy, so changes made through it apply to the next search.
     */
    public SearchBuilder getSearchBuilder() {
        return searchBuilder;
    }

    @Click(R.id.floatingActionButtonPrincipal)
    void clickActionButtonPrincipal() {
        UserUtils userUtils = UserUtils.getInstance(this);
        // A user who is not connected is offered login instead of restrictions.
        if (!userUtils.isConnect()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            AlertDialog dlg = alertDialogBuilder.create();
            dlg.setMessage(getString(R.string.loginForRestrictionFamille));
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.loginTitle), (dialog, which) -> {
                Intent intent = new Intent(this, LoginActivity_.class);
                startActivity(intent);
            });
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> {
                dlg.cancel();
            });
            // The restriction screen opens directly when restrictions are off and the map is null
            // or holds all three lists present and empty. If any of the three keys is missing, the
            // popup is shown instead.
            dlg.show();
        } else if (!userUtils.getUser().isRestrictionsActives() && (userUtils.getUser().getRestrictions() == null
                || (userUtils.getUser().getRestrictions().get("FAMILLE") != null && userUtils.getUser().getRestrictions().get("FAMILLE").size() == 0)
                && (userUtils.getUser().getRestrictions().get("INGREDIENT") != null && userUtils.getUser().getRestrictions().get("INGREDIENT").size() == 0)
                && (userUtils.getUser().getRestrictions().get("NATURAL_EXTRACT") != null && userUtils.getUser().getRestrictions().get("NATURAL_EXTRACT").size() == 0))) {
            reloadSearch = true;
            startActivity(new Intent(getApplicationContext(), RestrictionActivity_.class));
        } else {
            // The toggle title is refreshed before showing the popup so it matches the current
            // flag.
            if (userUtils.getUser().isRestrictionsActives()) {
                popupMenu.getMenu().getItem(1).setTitle(getResources().getString(R.string.disable));
            } else {
                popupMenu.getMenu().getItem(1).setTitle(getResources().getString(R.string.enable));
            }
            popupMenu.show();
        }
    }
}

/*
 * Lets the user pick a product for a routine by text search, barcode scan, favourites or manual
 * entry. The routine, position, mode and an optional routine product arrive in the launching
 * intent and are forwarded to whichever screen handles the choice. Text queries pass through a
 * debounced listener to SearchApi, which answers through apiResult or apiError. One SearchBuilder
 * is reused, reset for each new query and paged for endless scroll; isLoadingMoreProducts decides
 * whether results replace or extend the list. A receiver built around this activity is registered
 * for two actions in onCreate and unregistered in onDestroy.
 */
package com.lanvoza;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.SearchAdapter;
import com.lanvoza.api.SearchApi;
import com.lanvoza.delegate.AutocompleteDelegate;
import com.lanvoza.delegate.SearchDelegate;
import com.lanvoza.listener.DebouncedQueryTextListener;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.Autocomplete;
import com.lanvoza.model.HistoryFavorites;
import com.lanvoza.model.ProductItem;
import com.lanvoza.model.Routine;
import com.lanvoza.model.RoutineInferface;
import com.lanvoza.model.RoutineProduct;
import com.lanvoza.model.Search;
import com.lanvoza.receiver.RoutineBroadcastReceiver;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.SearchBuilder;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;

public class SearchProductRoutineActivity extends MasterActivity implements SearchDelegate, AutocompleteDelegate, RoutineInferface {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();


    @ViewById
    RecyclerView recyclerViewSearch;

    @ViewById
    SearchView searchView;

    @ViewById
    LinearLayout linearLayoutFront;

    @ViewById
    FrameLayout frameLayoutProgressbar;

    @ViewById
    LinearLayout linearLayoutNoSearch;

    @ViewById
    LinearLayout linearLayoutSearchAddProduct;

    @ViewById
    LinearLayout linearLayoutAddProductManual;

    @ViewById
    ImageView imageViewScanner;

    @ViewById
    TextView textViewAddProductManual;

    @ViewById
    Button buttonSearchProduct;

    @ViewById
    Button buttonScanProduct;

    @ViewById
    Button buttonOpenFavorites;

    private SearchAdapter adapter;
    /**
     * One builder serves the whole screen: it is reset for each new query and advanced with
     * setPage when the list scrolls to its end.
     */
    private SearchBuilder searchBuilder = new SearchBuilder();
    private SearchApi api = new SearchApi();
    private SharedPreferences preferences;
    private RecyclerViewScrollListener scrollListener;
    /**
     * Set by onLoadMore and cleared whenever a new query starts. While it is true, apiResult
     * appends the page and skips the list setup.
     */
    private boolean isLoadingMoreProducts = false;
    private UserUtils userUtils;
    /**
     * Created lazily by postDelayedShowAddProductManual. Its only posted work is the delayed
     * reveal of the manual-add link, so clearing its callbacks cancels that reveal.
     */
    private Handler handler;
    private Routine routine;
    private Integer position;
    private Integer mode;
    private RoutineProduct routineProduct;
    private RoutineBroadcastReceiver routineBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("settings", MODE_PRIVATE);

        routineBroadcastReceiver = new RoutineBroadcastReceiver(this);

        IntentFilter filter = new IntentFilter("com.lanvoza.UPDATE_ROUTINE");
        // Not exported, so broadcasts from other apps are not delivered. The same receiver
        // instance serves both actions, and the single unregisterReceiver in onDestroy removes
        // every filter registered for it.
        registerReceiver(routineBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter filter2 = new IntentFilter("com.lanvoza.FAV_SELECTED");
        registerReceiver(routineBroadcastReceiver, filter2, Context.RECEIVER_NOT_EXPORTED);

        Intent intent = getIntent();
        routine = (Routine) intent.getSerializableExtra("routine");
        // position defaults to 0 and mode to MODE_ADD when absent; routine and routineProduct stay
        // null if not supplied.
        position = intent.getIntExtra("position", 0);
        mode = intent.getIntExtra("mode", EditProductRoutineActivity.MODE_ADD);
        routineProduct = (RoutineProduct) intent.getSerializableExtra("routineProduct");

        // Taps on products with a null or empty EAN list are ignored. Otherwise only the first EAN
        // is sent to the product screen, together with the is_search flag.
        adapter = new SearchAdapter(this, object -> {
            if (object instanceof ProductItem) {
                ProductItem productItem = (ProductItem) object;
                if (productItem.getEan() == null || productItem.getEan().isEmpty()) {
                    return;
                }
                Intent productIntent = new Intent(getApplicationContext(), ProductActivity_.class);
                Bundle bundle = new Bundle();
                bundle.putString("ean", productItem.getEan().get(0));
                bundle.putBoolean("is_search", true);
                productIntent.putExtras(bundle);
                startActivity(productIntent);
            }
        });

        adapter.setSearchFrom(SearchAdapter.enumSearchFrom.ROUTINE);

    }

    @Override
    protected void onStart() {
        super.onStart();

        userUtils = UserUtils.getInstance(this);

        getSupportActionBar().setTitle(getResources().getString(R.string.addProduct));

        searchBuilder.setLight(true);

        // Listeners are set again on every onStart, replacing the previous ones.
        searchView.setOnQueryTextListener(new DebouncedQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {

                if (SearchProductRoutineActivity.this.handler != null) {
                    // Typing cancels any pending reveal of the manual-add link, because that
                    // reveal is all the handler ever posts.
                    SearchProductRoutineActivity.this.handler.removeCallbacksAndMessages(null);
                }

                return super.onQueryTextChange(newText);
            }

            @Override
            public void onQueryDebounce(String newText) {

                // An empty query sends no request and restores the front panel, hiding the
                // no-result and manual-add views.
                if (!newText.equals("")) {
                    frameLayoutProgressbar.setVisibility(View.VISIBLE);
                    // Cleared so that the next apiResult replaces the list instead of appending to
                    // it.
                    isLoadingMoreProducts = false;
                    searchBuilder.reset();
                    searchBuilder.setQuery(newText);

                    api.getSearchResult(searchBuilder, SearchProductRoutineActivity.this);

                    linearLayoutAddProductManual.setVisibility(View.GONE);

                } else {
                    linearLayoutFront.setVisibility(View.VISIBLE);
                    linearLayoutNoSearch.setVisibility(View.GONE);
                    linearLayoutAddProductManual.setVisibility(View.GONE);
                    linearLayoutSearchAddProduct.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onQuerySubmit(String query) {

                // The same request as the debounced path, but it is sent even for an empty query.
                isLoadingMoreProducts = false;
                runOnUiThread(() -> {
                    frameLayoutProgressbar.setVisibility(View.VISIBLE);
                });

                searchBuilder.reset();
                searchBuilder.setQuery(query);
                api.getSearchResult(searchBuilder, SearchProductRoutineActivity.this);

                linearLayoutAddProductManual.setVisibility(View.GONE);
            }

        });

        searchRequestFocus();

        imageViewScanner.setOnClickListener(view -> openScanner());

        textViewAddProductManual.setOnClickListener(view -> {
            // An existing routineProduct is kept, but it gets a new ProductItem with empty brand
            // and name, so the editor starts blank. The current mode and position are forwarded
            // with it.
            Intent intent = new Intent(SearchProductRoutineActivity.this, EditProductRoutineActivity_.class);

            if (routineProduct == null) {
                routineProduct = new RoutineProduct();
            }
            ProductItem productItem = new ProductItem();
            productItem.setMarque_produit("");
            productItem.setNom_produit("");
            routineProduct.setProductItem(productItem);

            Bundle bundle = new Bundle();
            bundle.putSerializable("routine", routine);
            bundle.putSerializable("routineProduct", routineProduct);
            bundle.putInt("position", position);
            bundle.putInt("mode", mode);
            intent.putExtras(bundle);
            startActivity(intent);
        });

        buttonSearchProduct.setOnClickListener(view -> {
            searchRequestFocus();
        });

        buttonScanProduct.setOnClickListener(view -> {
            openScanner();
        });

        buttonOpenFavorites.setOnClickListener(view -> {

            Intent intent = new Intent(this, HFActivity_.class);

            Bundle bundle = new Bundle();
            // Sets the fromRoutine extra for the favourites screen.
            bundle.putBoolean("fromRoutine", true);
            intent.putExtras(bundle);

            startActivity(intent);
        });
    }


    private void searchRequestFocus() {
        // Consuming the close event keeps the search field expanded instead of letting it collapse
        // to an icon.
        searchView.setOnCloseListener(() -> {
            return true;
        });
        searchView.setIconified(false);
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.requestFocus();
    }

    private void openScanner() {

        // The ScanActivity_ scanner is used when the SCANDIT constant is set, or when a connected
        // user has the premium.active permission and the barcode_scanner preference, which
        // defaults to "premium", still equals "premium". Because of the short-circuit &&, getUser
        // is only called for a connected user. userUtils is assigned in onStart, which has run
        // before any click can reach here. Both branches forward the same four extras.
        if (Constants.SCANDIT || (userUtils.isConnect() && userUtils.getUser().hasPermission("premium.active") && preferences.getString("barcode_scanner", "premium").equals("premium"))) {
            Intent intent = new Intent(SearchProductRoutineActivity.this, ScanActivity_.class);
            intent.putExtra("routine", routine);
            intent.putExtra("routineProduct", routineProduct);
            intent.putExtra("mode", mode);
            intent.putExtra("position", position);
            startActivity(intent);
        } else {
            Intent intent = new Intent(SearchProductRoutineActivity.this, ScanZxingActivity.class);
            intent.putExtra("routine", routine);
            intent.putExtra("routineProduct", routineProduct);
            intent.putExtra("mode", mode);
            intent.putExtra("position", position);
            startActivity(intent);
        }
    }


    @Override
    public void apiError(int code, String error) {

        runOnUiThread(() -> {
            // Both panels are hidden first, so any error other than the case below leaves only the
            // list area visible.
            frameLayoutProgressbar.setVisibility(View.GONE);
            linearLayoutFront.setVisibility(View.GONE);
            // Query search without any product found
            if (searchBuilder.getSearchType() == SearchBuilder.SEARCH && code == -2) {
                if (adapter != null) {

                    // The list is emptied, and the no-result panel and manual-add link are shown
                    // at once, without the three-second delay.
                    adapter.setItems(new ArrayList<>());
                    linearLayoutFront.setVisibility(View.VISIBLE);
                    linearLayoutNoSearch.setVisibility(View.VISIBLE);
                    linearLayoutAddProductManual.setVisibility(View.VISIBLE);
                    linearLayoutSearchAddProduct.setVisibility(View.GONE);

                }
            }
        });

    }


    @Override
    public void apiResult(Search result, SearchBuilder searchBuilder) {

        // A fresh layout manager for each result. For appended pages it goes unused, because the
        // early return below keeps the existing one.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        ArrayList<ProductItem> productList;

        productList = result.getProducts();
        result.getNumFound();

        runOnUiThread(() -> {
            // Every result, whether a first page or an appended one, schedules another reveal of
            // the link.
            postDelayedShowAddProductManual();

            linearLayoutFront.setVisibility(View.GONE);
            ArrayList<Object> listrecycler = new ArrayList<>();
            listrecycler.addAll(productList);

            if (isLoadingMoreProducts) {
                adapter.addItems(listrecycler);
            } else {
                adapter.setItems(listrecycler);
            }


            if (isLoadingMoreProducts) {
                frameLayoutProgressbar.setVisibility(View.GONE);
                return;
            }
            frameLayoutProgressbar.setVisibility(View.GONE);
            // For a new query the adapter and a new layout manager are attached again; the
            // endless-scroll listener below measures this same manager.
            recyclerViewSearch.setAdapter(adapter);
            recyclerViewSearch.setLayoutManager(linearLayoutManager);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
            // Only one divider is kept, because this block runs for every new query and
            // decorations would otherwise pile up.
            if (recyclerViewSearch.getItemDecorationCount() == 0) {
                recyclerViewSearch.addItemDecoration(dividerItemDecoration);
            }
            // Drops the previous query's listeners, including the endless-scroll listener tied to
            // the old layout manager, before adding fresh ones.
            recyclerViewSearch.clearOnScrollListeners();
            recyclerViewSearch.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Each scroll state change hides the keyboard and the link, then schedules the
                    // link to reappear three seconds later.
                    Tools.hideSoftKeyboard(SearchProductRoutineActivity.this, linearLayoutFront);
                    linearLayoutAddProductManual.setVisibility(View.GONE);
                    postDelayedShowAddProductManual();
                }
            });


            scrollListener = new RecyclerViewScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // Paging is skipped while the list is empty, for example after the no-result
                    // case in apiError has cleared it.
                    if (totalItemsCount == 0) {
                        return;
                    }
                    isLoadingMoreProducts = true;
                    // Names the activity's field explicitly, because the apiResult parameter
                    // called searchBuilder shadows it here.
                    SearchProductRoutineActivity.this.searchBuilder.setPage(true);
                    api.getSearchResult(SearchProductRoutineActivity.this.searchBuilder, SearchProductRoutineActivity.this);
                    linearLayoutAddProductManual.setVisibility(View.GONE);

                }
            };

            recyclerViewSearch.addOnScrollListener(scrollListener);
        });
    }

    @Override
    public void autoResult(Autocomplete result) {
        Log.v(LOGTAG, "autoResult: ");
    }

    @Override
    public void autoError(int code, String error) {
        Log.v(LOGTAG, "autoError: ");
    }

    public Routine getRoutine() {
        return this.routine;
    }

    @Override
    public void deleteRoutine(String identifier) {

    }

    @Override
    public void updateRoutine(Routine routine) {
        // Closes this screen once the routine is reported as updated.
        finish();
    }

    @Override
    public void addRoutine(Routine routine) {


    }

    @Override
    public void updateProduct(RoutineProduct routineProduct, Integer position) {

    }

    @Override
    public void favSelected(HistoryFavorites historyFavorites) {

        // ProductItem holds a list of EANs, so the favourite's single EAN becomes a one-element
        // list.
        ArrayList<String> eanList = new ArrayList<>();
        eanList.add(historyFavorites.getEan());

        ProductItem productItem = new ProductItem();
        productItem.setId(historyFavorites.getId_titre());
        productItem.setEan(eanList);
        productItem.setNom_produit(historyFavorites.getNom_produit());
        productItem.setIndice_sur20_incis(historyFavorites.getIndice_sur20_incis());
        productItem.setMarque_produit(historyFavorites.getMarque_produit());
        productItem.setImage_produit(historyFavorites.getMiniature());

        // Replaces any routineProduct received from the intent, and always opens the editor in
        // MODE_ADD, whatever mode this screen was launched with.
        routineProduct = new RoutineProduct();
        routineProduct.setPosition(position);

        routineProduct.setProductItem(productItem);

        Intent intent = new Intent(SearchProductRoutineActivity.this, EditProductRoutineActivity_.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("routine", routine);
        bundle.putSerializable("routineProduct", routineProduct);
        bundle.putInt("mode", EditProductRoutineActivity.MODE_ADD);
        bundle.putInt("position", position);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * May be null, the product from the intent, a product edited through the manual-add link, or a
     * new one created by favSelected.
     */
    public RoutineProduct getRoutineProduct() {
        return this.routineProduct;
    }

    public Integer getPosition() {
        return this.position;
    }

    public Integer getMode() {
        return this.mode;
    }

    private void postDelayedShowAddProductManual() {
        if (handler == null) {
            // A no-argument Handler binds to the calling thread's looper. Its callers run on the
            // UI thread, inside runOnUiThread or a scroll callback, so the reveal also runs there.
            handler = new Handler();
        }
        // 3000 ms: the link appears three seconds after each call, unless typing first removes the
        // pending callbacks.
        handler.postDelayed(() -> {
            linearLayoutAddProductManual.setVisibility(View.VISIBLE);
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (routineBroadcastReceiver != null) {
            // Removes the receiver for both actions registered in onCreate.
            unregisterReceiver(routineBroadcastReceiver);
        }
    }
}

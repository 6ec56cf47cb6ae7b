/*
 * Shows routines returned by RoutineApi searches, with a search field, a drawer of filters, sort
 * and filter menu icons, three shortcut buttons (all, mine, favorites), paging on scroll and swipe
 * refresh. init wires the listeners and loads the filter list, which fills the shared
 * SearchBuilder and builds the filter fragment before the first search runs. Each search answers
 * through apiResult, which builds a new adapter for a first page or appends to it when
 * isLoadingMore is set. Menu icons, filters, shortcuts and every search read and change the same
 * searchBuilder. Three broadcast actions reach one receiver built with this activity, and the add,
 * update and delete callbacks patch the list in place.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.lanvoza.adapter.RoutineAdapter;
import com.lanvoza.api.RoutineApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.FilterDelegate;
import com.lanvoza.delegate.SearchRoutineDelegate;
import com.lanvoza.listener.DebouncedQueryTextListener;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.Filtre;
import com.lanvoza.model.HistoryFavorites;
import com.lanvoza.model.Routine;
import com.lanvoza.model.RoutineInferface;
import com.lanvoza.model.RoutineProduct;
import com.lanvoza.model.ValeurFiltre;
import com.lanvoza.receiver.RoutineBroadcastReceiver;
import com.lanvoza.tools.IBLinearLayoutManager;
import com.lanvoza.tools.SearchBuilder;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;

public class SearchRoutineActivity extends MasterActivity implements SearchRoutineDelegate, RoutineInferface, FilterDelegate {
    private final String LOGTAG = "IB-"+this.getClass().getSimpleName();

    LinearLayout linearLayoutResult;
    LinearLayout linearLayoutNoResult;
    SearchView searchView;
    // Variables
    private RoutineApi routineApi = new RoutineApi();
    private SearchBuilder searchBuilder = new SearchBuilder();
    // Quand on charge la page suivante de l'API
    private boolean isLoadingMore = false;
    private RoutineAdapter routineAdapter;
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener;
    /**
     * Only appended to when a later page arrives; first-page results go to the adapter alone.
     */
    private ArrayList<Routine> allRoutines = new ArrayList<>();
    /**
     * Read from the launching intent and null when absent. When set, it preselects the matching
     * filter value and adds a hashtag to the title.
     */
    private ValeurFiltre valeurFiltreHashtag;
    @ViewById
    CoordinatorLayout coordinatorLayout;
    @ViewById
    ExtendedFloatingActionButton floatingActionButton;
    @ViewById
    LinearLayout linearLayoutShortcutAll;
    @ViewById
    LinearLayout linearLayoutShortcutMyRoutines;
    @ViewById
    LinearLayout linearLayoutShortcutFavorites;
    /**
     * Stays false until a first page with at least one routine arrives. onCreateOptionsMenu reads
     * it so that a menu rebuilt later keeps the group in the same visibility.
     */
    private boolean menuShown = false;

    private RoutineBroadcastReceiver routineBroadcastReceiver;
    private UserUtils userUtils;
    private Menu menu;
    /**
     * Null means the shortcut menus are not built yet. Once built, showFiltersMenus never rebuilds
     * them.
     */
    private ArrayList<Filtre> filtersMenus;
    /**
     * Replaced by a new instance on each refreshFilters call and null until the filter list has
     * loaded. The shortcut buttons do nothing while it is null.
     */
    private SearchFilterFragment_ searchFilterFragment;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_search, menu);

        if (searchBuilder != null) {
            menu.setGroupVisible(0, menuShown);
            // Grey when no filter value is selected and the sort is still "relevance"; pink
            // otherwise. For example, zero values with the sort "date" gives pink.
            if (searchBuilder.getValeursFiltres().size() <= 0 && searchBuilder.getStringSort().equals("relevance")) {
                menu.getItem(0).setIcon(R.drawable.ic_filter_grey__24);
            } else {
                menu.getItem(0).setIcon(R.drawable.ic_filter_pink__24);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.filter:
                // The keyboard is hidden first so that it does not stay over the drawer as it
                // opens.
                Tools.hideSoftKeyboard(this, linearLayoutNoResult);
                drawerLayoutSearch.openDrawer(GravityCompat.END);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    RecyclerView recyclerViewRoutines;
    FrameLayout loader;

    DrawerLayout drawerLayoutSearch;
    SwipeRefreshLayout swipeRefreshLayout;
    HorizontalScrollView horizontalScrollViewShortcuts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        valeurFiltreHashtag = (ValeurFiltre) getIntent().getSerializableExtra("valeurFiltreHashtag");

        // Register Broadcast add
        routineBroadcastReceiver = new RoutineBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter("com.lanvoza.ADD_ROUTINE");
        // RECEIVER_NOT_EXPORTED stops other apps from delivering these actions. The same receiver
        // is registered for all three actions, and onDestroy removes it with a single unregister.
        registerReceiver(routineBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        IntentFilter filterUpdate = new IntentFilter("com.lanvoza.UPDATE_ROUTINE");
        registerReceiver(routineBroadcastReceiver, filterUpdate, Context.RECEIVER_NOT_EXPORTED);
        IntentFilter filterDelete = new IntentFilter("com.lanvoza.DELETE_ROUTINE");
        registerReceiver(routineBroadcastReceiver, filterDelete, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResume() {
        // Show filter
        showFiltersMenus();
        super.onResume();
    }

    private void showFiltersMenus() {
        // All three conditions must hold: userUtils is set by init, the user is connected, and the
        // filter fragment exists, which is only after the filter list has loaded.
        if (userUtils != null && userUtils.isConnect()) {
            if (filtersMenus == null) {
                if (searchFilterFragment != null) {
                    filtersMenus = new ArrayList<>();

                    // Only the all-routines value is created with true as its third argument; the
                    // other two get false.
                    ValeurFiltre allRoutines = new ValeurFiltre("all-routines", "all-routines", true);
                    ArrayList<ValeurFiltre> valeurFiltresAllRoutines = new ArrayList<>();
                    valeurFiltresAllRoutines.add(allRoutines);
                    Filtre filterAllRoutines = new Filtre(getResources().getString(R.string.allRoutines), "menu", valeurFiltresAllRoutines, "all-routines");
                    filtersMenus.add(filterAllRoutines);

                    ValeurFiltre myRoutines = new ValeurFiltre("my-routines", "my-routines", false);
                    ArrayList<ValeurFiltre> valeurFiltreMyRoutines = new ArrayList<>();
                    valeurFiltreMyRoutines.add(myRoutines);
                    Filtre filterMyRoutines = new Filtre(getResources().getString(R.string.myRoutines), "menu", valeurFiltreMyRoutines, "my-routines");
                    filtersMenus.add(filterMyRoutines);

                    ValeurFiltre myFavorites = new ValeurFiltre("my-favorites", "my-favorites", false);
                    ArrayList<ValeurFiltre> valeurFiltreMyFavorites = new ArrayList<>();
                    valeurFiltreMyFavorites.add(myFavorites);
                    Filtre filterMyFavorites = new Filtre(getResources().getString(R.string.favorites), "menu", valeurFiltreMyFavorites, "my-favorites");
                    filtersMenus.add(filterMyFavorites);

                    searchBuilder.setMenus(filtersMenus);
                    // Detaching and then reattaching the fragment tears down and rebuilds its view
                    // so that it shows the new menus. The detach commits at once and the attach is
                    // queued.
                    getSupportFragmentManager().beginTransaction().detach(searchFilterFragment).commitNowAllowingStateLoss();
                    getSupportFragmentManager().beginTransaction().attach(searchFilterFragment).commitAllowingStateLoss();

                }
            }
        }
    }

    private void searchWithKeyword(String query) {
        // Only the loader change is posted to the UI thread; the reset and the search run on the
        // caller's thread.
        runOnUiThread(() -> {
            loader.setVisibility(View.VISIBLE);
        });
        // Clearing isLoadingMore and resetting the builder make the answer replace the list
        // instead of being appended as another page.
        isLoadingMore = false;
        searchBuilder.reset();
        searchBuilder.setQuery(query);
        routineApi.search(searchBuilder, this);
    }

    /**
     * Must run before any search answer arrives, because apiResult and showFiltersMenus read
     * userUtils.
     */
    void init() {
        userUtils = UserUtils.getInstance(this);
        searchView.setOnQueryTextListener(new DebouncedQueryTextListener() {
            @Override
            public void onQueryDebounce(String query) {
                searchWithKeyword(query);
            }

            @Override
            public void onQuerySubmit(String query) {
                searchWithKeyword(query);
            }

        });
        // Returning true consumes the close, so the field stays expanded and its text is not
        // cleared by the default close handling.
        searchView.setOnCloseListener(() -> {
            return true;
        });
        // With focus cleared and the view expanded, the field shows open without raising the
        // keyboard on arrival.
        searchView.setFocusable(false);
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setQueryHint(getString(R.string.placeholderSearch));

        // Filter builder
        routineApi.getFilters("search", new ApiDelegate<ArrayList<Filtre>>() {
            @Override
            public void apiResult(ArrayList<Filtre> filtersFromApi) {
                runOnUiThread(() -> {
                    // on peut avoir des sélections par défaut
                    if (valeurFiltreHashtag != null) {
                        for (Filtre f : filtersFromApi) {
                            for (ValeurFiltre vf : f.getValeurs()) {
                                // Across all filters, only values equal to the hashtag's value end
                                // up checked; every other value, including any checked by default,
                                // is unchecked.
                                if (vf.getValeur()!=null && vf.getValeur().equals(valeurFiltreHashtag.getValeur())) {
                                    vf.setChecked(true);
                                } else {
                                    vf.setChecked(false);
                                }
                            }
                        }
                    }
                    // Store filters source to be able to revert to origin state
                    // Clone and add to get unique object
                    ArrayList<Filtre> filtersFromApiSource = new ArrayList<>();
                    for (Filtre f : filtersFromApi) {
                        try {
                            filtersFromApiSource.add((Filtre) f.clone());
                        } catch (CloneNotSupportedException e) {
                            // A clone failure is rethrown unchecked and stops the rest of this
                            // callback, so neither the filters nor the search are set up.
                            throw new RuntimeException(e);
                        }
                    }
                    // The clones are kept as the source while the original objects go to the
                    // builder and the fragment, so checks made in the drawer do not change the
                    // source.
                    searchBuilder.setFiltersSource(filtersFromApiSource);
                    searchBuilder.setFilters(filtersFromApi);
                    refreshFilters(filtersFromApi);

                    // Show filter
                    showFiltersMenus();
                    // Affiche les résultats de la recherche
                    routineApi.search(searchBuilder, SearchRoutineActivity.this);
                });
            }

            // A failed filter load shows the error and runs the search without filters. No fragment is created.
            @Override
            public void apiError(int responseCode, String error) {
                runOnUiThread(() -> {
                    // Shows the error dialog, then searches with whatever the builder already
                    // holds.
                    SearchRoutineActivity.this.apiError(responseCode, error);
                    routineApi.search(searchBuilder, SearchRoutineActivity.this);
                });
            }
        });

        floatingActionButton.setOnClickListener(view -> {
            // A user who is not connected is sent to the login screen instead of the add screen.
            startActivity( UserUtils.getInstance(this).isConnect() ? new Intent(this, AddRoutineActivity_.class) : new Intent(this, LoginActivity_.class) );
        });
        linearLayoutShortcutAll.setOnClickListener(view -> {
            // Each shortcut checks its menu entry in the fragment's adapter, then finishFilter
            // reruns the search and highlights the button.
            if (searchFilterFragment == null) return;
            // Apply filter to UI
            searchFilterFragment.getSearchFilterAdapter().performClickMenu("all-routines");
            finishFilter();
        });
        linearLayoutShortcutMyRoutines.setOnClickListener(view -> {
            if (searchFilterFragment == null) return;
            // Apply filter to UI
            searchFilterFragment.getSearchFilterAdapter().performClickMenu("my-routines");
            finishFilter();
        });
        linearLayoutShortcutFavorites.setOnClickListener(view -> {
            if (searchFilterFragment == null) return;
            // Apply filter to UI
            searchFilterFragment.getSearchFilterAdapter().performClickMenu("my-favorites");
            finishFilter();
        });
    }

    /**
     * Each call makes a new fragment and replaces the one in the drawer container. The icon rule
     * is the same as in onCreateOptionsMenu and is skipped while the options menu has not been
     * created yet.
     */
    public void refreshFilters(ArrayList<Filtre> filtres) {
        searchFilterFragment = new SearchFilterFragment_();
        searchFilterFragment.setFrom("routine");
        searchFilterFragment.setFiltres(filtres);
        getSupportFragmentManager().beginTransaction().replace(R.id.navigationViewFilterSearch, searchFilterFragment).commitAllowingStateLoss();
        // Change filter color
        if (menu != null) {
            if (searchBuilder.getValeursFiltres().size() <= 0 && searchBuilder.getStringSort().equals("relevance")) {
                menu.getItem(0).setIcon(R.drawable.ic_filter_grey__24);
            } else {
                menu.getItem(0).setIcon(R.drawable.ic_filter_pink__24);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Hashtag title
        if (valeurFiltreHashtag != null) {
            // The label is lowercased and stripped of spaces and apostrophes; for example "Dry
            // Skin" becomes the title text followed by " #dryskin".
            getSupportActionBar().setTitle(getString(R.string.routines)+" #"+ valeurFiltreHashtag.getLabel().toLowerCase().replace(" ", "").replace("'", ""));
        } else {
            getSupportActionBar().setTitle(getString(R.string.routines));
        }
    }

    /**
     * Hides both spinners first. A non-empty result either appends a page or rebuilds the whole
     * list, while an empty or null result shows the no-result layout only for a first page.
     */
    @Override
    public void apiResult(ArrayList<Routine> routines) {
        runOnUiThread(() -> {
            swipeRefreshLayout.setRefreshing(false);
            loader.setVisibility(View.GONE);
            if (userUtils.isConnect()) {
                // The shortcuts are shown only for a connected user and are never hidden again
                // here.
                horizontalScrollViewShortcuts.setVisibility(View.VISIBLE);
            }
            if (routines != null && routines.size() > 0) {
                if (isLoadingMore) {
                    allRoutines.addAll(routines);
                    routineAdapter.addItems(routines);
                } else {
                    // A new adapter for each first page. A tap opens the detail screen with the
                    // routine's id and hash, and the comments action passes the whole routine.
                    routineAdapter = new RoutineAdapter(SearchRoutineActivity.this, routines, new RoutineAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Routine routine) {
                            Intent intentRoutine = new Intent(SearchRoutineActivity.this, FicheRoutineActivity_.class);
                            intentRoutine.putExtra("id", routine.getId());
                            intentRoutine.putExtra("hash", routine.getHash());
                            startActivity(intentRoutine);
                        }

                        @Override
                        public void onItemClickComments(Routine routine) {
                            Intent intentComments = new Intent(SearchRoutineActivity.this, CommentsRoutineActivity_.class);
                            intentComments.putExtra("routine", routine);
                            startActivity(intentComments);
                        }
                    });
                    IBLinearLayoutManager linearLayoutManager = new IBLinearLayoutManager(SearchRoutineActivity.this);
                    recyclerViewRoutines.setAdapter(routineAdapter);
                    recyclerViewRoutines.setLayoutManager(linearLayoutManager);
                    DividerItemDecoration dynamicDecoration = new DividerItemDecoration(SearchRoutineActivity.this, DividerItemDecoration.VERTICAL);
                    Drawable d = getDrawable(R.drawable.divider);
                    dynamicDecoration.setDrawable(d);
                    // All old decorations are removed so that repeated first pages do not stack
                    // dividers.
                    while (recyclerViewRoutines.getItemDecorationCount() > 0) {
                        recyclerViewRoutines.removeItemDecorationAt(0);
                    }
                    recyclerViewRoutines.addItemDecoration(dynamicDecoration);
                    // Scroll listener
                    recyclerViewRoutines.clearOnScrollListeners();
                    recyclerViewRoutines.addOnScrollListener(new RecyclerViewScrollListener(linearLayoutManager) {
                        @Override
                        public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                            // If has next page load
                            if (totalItemsCount == 0) {
                                return;
                            }
                            // Setting the flag before searching makes the next apiResult append
                            // rather than replace.
                            isLoadingMore = true;
                            routineApi.search(searchBuilder, SearchRoutineActivity.this);
                        }

                        // Shrink the button when scrolling down, extend it when scrolling up
                        @Override
                        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                            if (dy > 0 && floatingActionButton.isExtended()) {
                                floatingActionButton.shrink();
                            } else if (dy < 0 && !floatingActionButton.isExtended()) {
                                floatingActionButton.extend();
                            }

                            super.onScrolled(recyclerView, dx, dy);
                        }
                    });

                    // Unlike searchWithKeyword, this keeps the query and filters, resetting only
                    // the cursor mark to "*" and the append flag.
                    onRefreshListener = () -> {
                        isLoadingMore = false;
                        searchBuilder.setCursorMark("*");
                        routineApi.search(searchBuilder, SearchRoutineActivity.this);
                    };
                    swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
                    // Show pull icon menu (filter, sort)
                    menuShown = true;
                    if (menu != null) {
                        menu.setGroupVisible(0, true);
                    }
                }
                linearLayoutResult.setVisibility(View.VISIBLE);
                linearLayoutNoResult.setVisibility(View.GONE);
            } else {
                // An empty page while loading more leaves the list as it is.
                if (!isLoadingMore) {
                    linearLayoutResult.setVisibility(View.GONE);
                    linearLayoutNoResult.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void apiError(int errorCode, String errorMsg) {
        runOnUiThread(() -> {
            // The loader and the swipe-refresh spinner are hidden here.
            swipeRefreshLayout.setRefreshing(false);
            loader.setVisibility(View.GONE);
            // A new dialog for each error, whose OK button cancels it.
            AlertDialog box = new AlertDialog.Builder(SearchRoutineActivity.this).create();
            box.setMessage(errorMsg);
            box.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
                box.cancel();
            });
            box.show();
            // The button exists only after show, so the colour is set afterwards.
            box.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
        });
    }

    @Override
    public void updateRoutine(Routine routine) {
        // The "produit" stat is set to the routine's product count before the adapter gets the
        // updated item.
        routine.setStat("produit", routine.getProducts().size());
        if (routineAdapter != null) {
            routineAdapter.updateItem(routine);
        }
    }

    @Override
    public void deleteRoutine(String hash) {
        if (routineAdapter != null) {
            routineAdapter.removeItem(hash);
        }
    }

    @Override
    public void addRoutine(Routine routine) {
        // Does nothing while the menus are not built. If my-routines already has a selection, the
        // list is refreshed, or finishFilter runs when no refresh listener exists yet. Otherwise
        // the my-routines shortcut is clicked, which selects it and then runs finishFilter.
        if (searchBuilder.getMenus() != null) {
            for (Filtre f : searchBuilder.getMenus()) {
                if (f.getKey().equals("my-routines")) {
                    if (f.getValeursFiltreSelected() != null && f.getValeursFiltreSelected().size() != 0) {
                        if (onRefreshListener != null) {
                            onRefreshListener.onRefresh();
                        } else {
                            finishFilter();
                        }
                    } else {
                        linearLayoutShortcutMyRoutines.performClick();
                    }
                }
            }
        }
    }

    @Override
    public void updateProduct(RoutineProduct product, Integer position) {
        // Nothing to do in routine page
    }

    /**
     * Sets the title, restarts the search from the first page with the current builder, closes the
     * drawer and highlights the shortcut for the selected menu key.
     */
    @Override
    public void finishFilter() {
        boolean isFilterSelected = false;
        if (searchBuilder.getMenus() != null) {
            for (Filtre f : searchBuilder.getMenus()) {
                if (!f.getKey().equals("all-routines")) {
                    if (f.getValeursFiltreSelected() != null && f.getValeursFiltreSelected().size() > 0) {
                        // The first menu other than all-routines that has a selected value gives
                        // its getChamp value as the title; with none selected, the default title
                        // is used.
                        getSupportActionBar().setTitle(f.getChamp());
                        isFilterSelected = true;
                        break;
                    }
                }
            }
        }
        if (!isFilterSelected) {
            getSupportActionBar().setTitle(getString(R.string.routines));
        }
        // Clearing the flag and resetting the search make the answer replace the list.
        loader.setVisibility(View.VISIBLE);
        isLoadingMore = false;
        routineApi.resetSearch(searchBuilder);
        routineApi.search(searchBuilder, SearchRoutineActivity.this);
        drawerLayoutSearch.closeDrawers();
        // Change buttons color
        if (searchBuilder.getMenuKeySelected() != null) {
            if (searchBuilder.getMenuKeySelected().equals("all-routines")) {
                // The selected shortcut gets the filled shape with its tint removed, while the
                // other two get the outlined shape tinted greyA0.
                linearLayoutShortcutAll.setBackground(getDrawable(R.drawable.shape_outlined_rounded_blue_bg_blue));
                linearLayoutShortcutAll.setBackgroundTintList(null);
                linearLayoutShortcutMyRoutines.setBackground(getDrawable(R.drawable.shape_outlined_rounded_blue));
                linearLayoutShortcutMyRoutines.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.greyA0)));
                linearLayoutShortcutFavorites.setBackground(getDrawable(R.drawable.shape_outlined_rounded_blue));
                linearLayoutShortcutFavorites.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.greyA0)));
            } else if (searchBuilder.getMenuKeySelected().equals("my-routines")) {
                linearLayoutShortcutAll.setBackground(getDrawable(R.drawable.shape_outlined_rounded_blue));
                linearLayoutShortcutAll.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.greyA0)));
                linearLayoutShortcutMyRoutines.setBackground(getDrawable(R.drawable.shape_outlined_rounded_blue_bg_blue));
                linearLayoutShortcutMyRoutines.setBackgroundTintList(null);
                linearLayoutShortcutFavorites.setBackground(getDrawable(R.drawable.shape_outlined_rounded_blue));
                linearLayoutShortcutFavorites.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.greyA0)));
            } else if (searchBuilder.getMenuKeySelected().equals("my-favorites")) {
                linearLayoutShortcutAll.setBackground(getDrawable(R.drawable.shape_outlined_rounded_blue));
                linearLayoutShortcutAll.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.greyA0)));
                linearLayoutShortcutMyRoutines.setBackground(getDrawable(R.drawable.shape_outlined_rounded_blue));
                linearLayoutShortcutMyRoutines.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.greyA0)));
                linearLayoutShortcutFavorites.setBackground(getDrawable(R.drawable.shape_outlined_rounded_blue_bg_blue));
                linearLayoutShortcutFavorites.setBackgroundTintList(null);
            }
        }
    }

    public SearchBuilder getSearchBuilder() {
        // Returns the live builder that the activity itself uses, so changes made through it
        // affect the next search.
        return searchBuilder;
    }

    @Override
    public void favSelected(HistoryFavorites historyFavorite) {
        // Do nothing in routines
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister the BroadcastReceiver
        if (routineBroadcastReceiver != null) {
            // Skipped when onCreate did not get far enough to create the receiver.
            unregisterReceiver(routineBroadcastReceiver);
        }
    }
}

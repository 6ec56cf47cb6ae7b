/*
 * Lets the user pick ingredients to include in or exclude from a search, writing each pick
 * straight into the SearchBuilder owned by the host activity. onAttach takes that shared builder
 * from the host, and setFrom and setFiltre must be called before the fragment is attached and its
 * views bound, since both are read then. init seeds the list from the values the builder already
 * stores. Typing at least two characters sends an autocomplete request whose results arrive in
 * autoResult, and scrolling to the end requests more results that are appended. Tapping a row
 * toggles it in the ingredient list, and save rewrites the filter's values from that list.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.RestrictionAdapter;
import com.lanvoza.api.SearchApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.AutocompleteDelegate;
import com.lanvoza.delegate.FilterDelegate;
import com.lanvoza.listener.DebouncedQueryTextListener;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.Autocomplete;
import com.lanvoza.model.Filtre;
import com.lanvoza.model.IngredientAutocomplete;
import com.lanvoza.model.ValeurFiltre;
import com.lanvoza.tools.SearchBuilder;
import com.lanvoza.tools.UserUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;

/**
 * Serves as the callback for autocomplete responses (autoResult, autoError) and plain API
 * responses (apiResult, apiError); each hands its view work to runOnUiThread, so views are only
 * touched on the UI thread whatever thread the response comes from.
 */
@EFragment(R.layout.fragment_search_filter_autocomplete)
public class SearchFilterAutocompleteFragment extends Fragment implements AutocompleteDelegate, ApiDelegate<ArrayList<IngredientAutocomplete>> {
    /*****************
     * **************
     * VARIABLES
     *****************/
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * delegate
     */
    private FilterDelegate filterDelegate;

    /**
     * Api
     */
    private SearchApi searchApi = new SearchApi();

    /**
     * Data
     */
    private SearchBuilder searchBuilder;
    /**
     * Separate builder used only for autocomplete requests; it holds the typed query, the cursor
     * mark and the paging flag, so the shared searchBuilder's own query is not changed by typing.
     */
    private SearchBuilder searchAutocompleteBuilder;

    /**
     * Filter being edited; its key decides whether picks are stored as included or excluded
     * ingredients, and init configures nothing while it is null.
     */
    private Filtre filtre;
    /**
     * False for a fresh query, whose results replace the list, and true once onLoadMore fires,
     * whose results are appended; autoResult reads it to choose.
     */
    private boolean isLoadingMore = false;
    /**
     * Working copy of the filter's stored values, refilled in init before they are turned into
     * ingredient rows.
     */
    private ArrayList<ValeurFiltre> valeurFiltres = new ArrayList<ValeurFiltre>();
    /**
     * Currently selected ingredients; save converts this list into the filter's values, so it
     * decides what gets stored.
     */
    private ArrayList<IngredientAutocomplete> ingredient = new ArrayList<IngredientAutocomplete>();
    /**
     * "routine" makes onAttach cast the context to SearchRoutineActivity; any other value casts it
     * to SearchActivity.
     */
    private String from = "search";
    /**
     * Last query sent to autocomplete, resent by onLoadMore so further results are for the same
     * text.
     */
    private String cQuery;

    /**
     * View
     */
    @ViewById(R.id.recyclerIngredientFilter)
    RecyclerView recyclerIngredientFilter;

    @ViewById(R.id.linearLayoutLimitPremium)
    LinearLayout linearLayoutLimitPremium;

    @ViewById(R.id.labelIncludedExcludedIngredients)
    TextView labelIncludedExcludedIngredients;

    @ViewById(R.id.linkBecomePremium)
    TextView linkBecomePremium;


    @ViewById(R.id.searchViewIngredients)
    SearchView searchViewIngredients;

    @ViewById(R.id.frameLayoutProgressbar)
    FrameLayout frameLayoutProgressbar;

    @ViewById(R.id.textViewChamp)
    TextView textViewChamp;

    /**
     * Adapter
     */
    private RestrictionAdapter restrictionAdapter;

    /**
     * Linear Layout
     */
    private LinearLayoutManager linearLayout;
    /**
     * Scroll Listener
     */
    private RecyclerViewScrollListener scrollListener;

    /*****************
     * **************
     * INIT LIFECYCLE
     *****************/

    /**
     * onAttach
     *
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FilterDelegate, otherwise this cast throws ClassCastException.
        filterDelegate = (FilterDelegate) context;

        // save writes into the builder obtained here, so picks change the search held by the host
        // activity.
        if (from.equals("routine")) {
            searchBuilder = ((SearchRoutineActivity) context).getSearchBuilder();
        } else {
            searchBuilder = ((SearchActivity) context).getSearchBuilder();
        }

        // The limit of 24 matches the count passed with every autocomplete call below.
        searchAutocompleteBuilder = new SearchBuilder();
        searchAutocompleteBuilder.setSearchType(SearchBuilder.INGREDIENT);
        searchAutocompleteBuilder.setLimit(24);
    }

    /**
     * On Create
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it filtre and the selection lists, across configuration
        // changes, since filtre is set through a setter and not from the fragment arguments.
        setRetainInstance(true);
    }

    /**
     * Init
     */
    @AfterViews
    public void init() {
        // getActivity returns null once the fragment is detached, and nothing below can run
        // without it.
        if (getActivity() == null) {
            return;
        }

        if (filtre != null) {
            final Activity activity = getActivity();
            Context context = activity.getApplicationContext();
            textViewChamp.setText(filtre.getChamp());

            // Keys other than these two leave the label as the layout defines it.
            if (filtre.getKey().equals("ingredientsIncluded")) {
                labelIncludedExcludedIngredients.setText(R.string.searchIncludingIngredients);
            } else if (filtre.getKey().equals("ingredientsExcluded")) {
                labelIncludedExcludedIngredients.setText(R.string.searchExcludingIngredients);
            }

            linkBecomePremium.setOnClickListener(view -> {
                Intent intent = new Intent(activity, PremiumActivity_.class);
                startActivity(intent);
            });
            // Hidden here; onResume runs after the views are bound and shows it again for users
            // lacking the premium.active permission.
            linearLayoutLimitPremium.setVisibility(View.GONE);

            // The row callback toggles selection: an active row is deactivated and removed from
            // ingredient, an inactive one is activated and added, then save pushes the whole list
            // into the filter. ArrayList.remove matches by equals, so the removed entry need not
            // be the same object that was added.
            restrictionAdapter = new RestrictionAdapter(
                    context,
                    0,
                    ingredientAutocomplete -> {
                        if (ingredientAutocomplete.isActive()) {
                            ingredientAutocomplete.setActive(false);
                            ingredient.remove(ingredientAutocomplete);
                        } else {
                            ingredientAutocomplete.setActive(true);
                            ingredient.add(ingredientAutocomplete);
                        }
                        save();

                        restrictionAdapter.notifyDataSetChanged();
                    }
            );

            linearLayout = new LinearLayoutManager(context);
            recyclerIngredientFilter.setAdapter(restrictionAdapter);
            recyclerIngredientFilter.setLayoutManager(linearLayout);
            DividerItemDecoration dividerItemDecorationIngredient = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
            dividerItemDecorationIngredient.setDrawable(getResources().getDrawable(R.drawable.divider));
            recyclerIngredientFilter.addItemDecoration(dividerItemDecorationIngredient);

            // For the two ingredient keys, rebuilds the selection from what the builder already
            // stores, so reopening this screen shows earlier picks as active.
            if (filtre.getKey().equals("ingredientsIncluded") || filtre.getKey().equals("ingredientsExcluded")) {
                valeurFiltres.clear();
                ingredient.clear();
                if (filtre.getKey().equals("ingredientsIncluded")) {
                    valeurFiltres.addAll(searchBuilder.getIngredientsIncluded().getValeurs());
                } else {
                    valeurFiltres.addAll(searchBuilder.getIngredientsExcluded().getValeurs());
                }

                for (ValeurFiltre valeurFiltre : valeurFiltres) {
                    IngredientAutocomplete ingredientAutocomplete = new IngredientAutocomplete();
                    // Stored values keep the identifier as text and parseInt throws
                    // NumberFormatException if it is not numeric; for example value "42" with
                    // label "Basil" becomes an active row with identifier 42 and keyword "Basil".
                    ingredientAutocomplete.setIdentifier(Integer.parseInt(valeurFiltre.getValeur()));
                    ingredientAutocomplete.setKeyword(valeurFiltre.getLabel());
                    ingredientAutocomplete.setActive(true);

                    ingredient.add(ingredientAutocomplete);
                }

                // Passes a copy, so later additions to or removals from ingredient do not change
                // the list handed to the adapter.
                restrictionAdapter.setItems(new ArrayList<>(ingredient));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set in onStart, so the listener is installed again each time the fragment is started.
        searchViewIngredients.setOnQueryTextListener(new DebouncedQueryTextListener() {
            @Override
            public void onQueryDebounce(String query) {
                // A request is sent only when the text differs from the last query sent and has at
                // least two characters: "t" is ignored, "to" is sent, and "to" again is ignored.
                // Resetting the cursor mark to "*" and clearing isLoadingMore makes the response
                // replace the list.
                if (!searchAutocompleteBuilder.getQuery().equals(query) && query.length() >= 2) {
                    frameLayoutProgressbar.setVisibility(View.VISIBLE);

                    cQuery = query;
                    isLoadingMore = false;
                    searchAutocompleteBuilder.setQuery(query);
                    searchAutocompleteBuilder.setCursorMark("*");

                    searchApi.autocomplete(query, SearchFilterAutocompleteFragment.this, searchAutocompleteBuilder, 24);
                } else if (searchAutocompleteBuilder.getQuery().equals(query)) {

                } else if (query.equals("")) {

                }
            }

            @Override
            public void onQuerySubmit(String query) {

            }
        });

        // Returning true consumes the close event, so SearchView does not run its own close
        // handling.
        searchViewIngredients.setOnCloseListener(() -> true);

        // Expanded without holding focus, so the field does not take focus as soon as the screen
        // appears.
        searchViewIngredients.setFocusable(false);
        searchViewIngredients.setIconified(false);
        searchViewIngredients.clearFocus();
        searchViewIngredients.setQueryHint(getString(R.string.searchIngredients));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Evaluated on every resume, so the banner follows a permission change made in
        // PremiumActivity once the user comes back.
        UserUtils userUtils = UserUtils.getInstance(getActivity().getApplicationContext());

        if (userUtils.isConnect() && userUtils.getUser().hasPermission("premium.active")) {
            linearLayoutLimitPremium.setVisibility(View.GONE);
        } else {
            linearLayoutLimitPremium.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @param autocomplete
     */
    @Override
    public void autoResult(Autocomplete autocomplete) {
        // Marks results that are already selected as active before they are displayed; contains
        // compares by equals. This runs on the calling thread, before the detach check.
        for (IngredientAutocomplete ingredientAutocomplete : autocomplete.getIngredients()) {
            if (ingredient.contains(ingredientAutocomplete)) {
                ingredientAutocomplete.setActive(true);
            }
        }

        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            // A fresh query replaces the items and installs a new paging listener; a load-more
            // response only appends.
            if (!isLoadingMore) {
                restrictionAdapter.setItems(new ArrayList<IngredientAutocomplete>(autocomplete.getIngredients()));
                frameLayoutProgressbar.setVisibility(View.GONE);

                recyclerIngredientFilter.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }
                });

                // Removing the previous paging listener keeps a single one attached, so an end of
                // list triggers one request and not one per earlier query.
                if (scrollListener != null) {
                    recyclerIngredientFilter.removeOnScrollListener(scrollListener);
                }
                scrollListener = new RecyclerViewScrollListener(linearLayout) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                        // Skips loading when the list is empty. setPage(true) is set on the
                        // autocomplete builder before cQuery is resent, and isLoadingMore makes
                        // autoResult append the response.
                        if (totalItemsCount != 0) {
                            isLoadingMore = true;
                            searchAutocompleteBuilder.setPage(true);
                            searchApi.autocomplete(cQuery, SearchFilterAutocompleteFragment.this, searchAutocompleteBuilder, 24);
                        }
                    }
                };

                // Adds the scroll listener to RecyclerView
                recyclerIngredientFilter.addOnScrollListener(scrollListener);
            } else {
                restrictionAdapter.addItems(new ArrayList<IngredientAutocomplete>(autocomplete.getIngredients()));
            }
        });
    }

    /**
     * @param errorCode
     * @param message
     */
    @Override
    public void autoError(int errorCode, String message) {
        // Only the spinner is hidden; the message is not shown.
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            frameLayoutProgressbar.setVisibility(View.GONE);
        });
    }

    /**
     * Save SearchBuilder
     */
    private void save() {
        if (ingredient == null) {
            return;
        }

        // Local list distinct from the field of the same name; each selected ingredient becomes a
        // value built from its keyword and its identifier as text, the reverse of the conversion
        // in init.
        ArrayList<ValeurFiltre> valeurFiltres = new ArrayList<ValeurFiltre>();

        for (IngredientAutocomplete ingredientAutocomplete : ingredient) {
            valeurFiltres.add(new ValeurFiltre(ingredientAutocomplete.getKeyword(), ingredientAutocomplete.getIdentifier().toString(), true));
        }

        // The filter is updated and then set back on the builder through the setter matching its
        // key; any other key leaves the builder unchanged.
        if (filtre.getKey().equals("ingredientsIncluded")) {
            filtre.setValeurs(valeurFiltres);
            searchBuilder.setIngredientsIncluded(filtre);
        } else if (filtre.getKey().equals("ingredientsExcluded")) {
            filtre.setValeurs(valeurFiltres);
            searchBuilder.setIngredientsExcluded(filtre);
        }
    }

    /**
     * Getter / Setter
     *
     * @param filtre
     */
    public void setFiltre(Filtre filtre) {
        this.filtre = filtre;
    }

    /*****************
     * **************
     * EVENT
     *****************/

    /**
     * On dismiss
     */
    @Click(R.id.imageViewBack)
    void btClickBack() {
        // Popping the back stack returns to the filter list that pushed this screen.
        if (getActivity() == null) {
            return;
        }

        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * On dismiss
     */
    @Click(R.id.textViewFinish)
    void btClickFinish() {
        // Notifies the host first, then leaves this screen.
        filterDelegate.finishFilter();
        btClickBack();
    }

    /*****************
     * **************
     * API
     *****************/

    @Override
    public void apiResult(ArrayList<IngredientAutocomplete> ingredient) {
        // The parameter has the same name as the field. A non-null list replaces the whole
        // selection; null keeps the selection and shows an empty list.
        ArrayList<IngredientAutocomplete> ingredientAutocompletes = new ArrayList<>();

        if (ingredient != null) {
            this.ingredient = ingredient;
            ingredientAutocompletes.addAll(ingredient);
        }

        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            restrictionAdapter.setItems(ingredientAutocompletes);

            frameLayoutProgressbar.setVisibility(View.GONE);
        });
    }

    @Override
    public void apiError(int errorCode, String message) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            // Shows the message from the API error for a long duration.
            Toast.makeText(App.getContext(), message, Toast.LENGTH_LONG).show();

            frameLayoutProgressbar.setVisibility(View.GONE);
        });
    }

    /**
     * Must be called before the fragment is attached, because onAttach reads from to choose the
     * host cast.
     */
    public void setFrom(String from) {
        this.from = from;
    }
}

/*
 * Lets the user search ingredients and toggle which ones to restrict, saving the chosen
 * identifiers to the server and the stored user. init loads the saved "INGREDIENT" restrictions
 * through apiResult and installs an adapter whose toggle callback edits the ingredient list and
 * calls save. onStart makes the search box drive SearchApi autocomplete. autoResult either
 * replaces the list and arms a paging scroll listener, or appends a page when isLoadingMore is
 * set. Clearing the query reloads the saved restrictions, which also removes the paging listener.
 */
package com.lanvoza;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.RestrictionAdapter;
import com.lanvoza.api.SearchApi;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.AutocompleteDelegate;
import com.lanvoza.delegate.RestrictionDelegate;
import com.lanvoza.listener.DebouncedQueryTextListener;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.Autocomplete;
import com.lanvoza.model.IngredientAutocomplete;
import com.lanvoza.model.User;
import com.lanvoza.tools.SearchBuilder;
import com.lanvoza.tools.UserUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestrictionIngredientFragment extends Fragment implements AutocompleteDelegate, ApiDelegate<ArrayList<IngredientAutocomplete>> {
    SearchView searchViewRestriction;
    FrameLayout frameLayoutProgressbar;
    RecyclerView recyclerView;

    LinearLayout noRestriction;

    /**
     * Set by casting the host context in onAttach, so the host activity must implement
     * RestrictionDelegate.
     */
    private RestrictionDelegate restrictionDelegate;
    private LinearLayoutManager linearLayout;
    private RestrictionAdapter restrictionAdapter;
    private final String LOGTAG = "IB-"+getClass().getSimpleName();
    /**
     * Carries the query, cursor mark and paging state that a new search and its later pages share.
     */
    private SearchBuilder searchBuilder = new SearchBuilder();
    private SearchApi searchApi = new SearchApi();
    private UserApi userAPi = new UserApi();
    private RecyclerViewScrollListener scrollListener;
    /**
     * The last query sent as a new search; later pages reuse it even while the box holds other
     * text.
     */
    private String cQuery;
    /**
     * The currently restricted ingredients. Each non-null apiResult replaces this list, and the
     * adapter's toggle callback edits it; contains and remove match items by equals.
     */
    private ArrayList<IngredientAutocomplete> ingredient = new ArrayList<>();
    /**
     * When false, autoResult replaces the list; when true, it appends. onLoadMore sets it to true,
     * and only a newly sent query sets it back to false.
     */
    private boolean isLoadingMore = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        restrictionDelegate = (RestrictionDelegate) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets a page size of 24, the same 24 passed to each autocomplete call.
        searchBuilder.setSearchType(SearchBuilder.INGREDIENT);
        searchBuilder.setLimit(24);
        setHasOptionsMenu(true);
    }

    public void init() {
        Context context = App.getContext();

        userAPi.getRestrictions("INGREDIENT", this);

        // A tap flips the item's active flag and keeps ingredient in step, then saves at once, so
        // every toggle may send a request.
        restrictionAdapter = new RestrictionAdapter(context, 0, autocomplete -> {
            if (autocomplete.isActive()) {
                autocomplete.setActive(false);
                ingredient.remove(autocomplete);
            } else {
                autocomplete.setActive(true);
                ingredient.add(autocomplete);
            }
            save();
            restrictionAdapter.notifyDataSetChanged();
            getActivity().runOnUiThread(() -> {
                // An empty selection shows the no-restriction message.
                if(ingredient.size()==0){
                    noRestriction.setVisibility(View.VISIBLE);
                }else{
                    noRestriction.setVisibility(View.GONE);
                }
            });
        });
        linearLayout = new LinearLayoutManager(context);
        recyclerView.setAdapter(restrictionAdapter);
        recyclerView.setLayoutManager(linearLayout);
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    /**
     * Action when search
     */
    @Override
    public void onStart() {
        super.onStart();

        // Typed text reaches onQueryDebounce once input settles; submitting adds nothing.
        searchViewRestriction.setOnQueryTextListener(new DebouncedQueryTextListener() {
            @Override
            public void onQuerySubmit(String arg) {
            }

            @Override
            public void onQueryDebounce(String arg) {

                // Starts a fresh search only for new text of two or more characters, so "a" is
                // ignored and "ab" searches. The cursor mark "*" restarts paging, and
                // isLoadingMore false makes the result replace the list.
                if (!searchBuilder.getQuery().equals(arg) && arg.length() >= 2) {
                    cQuery = arg;
                    frameLayoutProgressbar.setVisibility(View.VISIBLE);
                    isLoadingMore = false;
                    searchBuilder.setQuery(arg);
                    searchBuilder.setCursorMark("*");
                    searchApi.autocomplete(arg, RestrictionIngredientFragment.this, searchBuilder, 24);
                } else if (!searchBuilder.getQuery().equals(arg) && arg.equals("")) {
                    searchBuilder.setQuery("");
                    userAPi.getRestrictions("INGREDIENT", RestrictionIngredientFragment.this);
                }
            }
        });

        // Returning true overrides SearchView's default close handling, which clears the text and
        // collapses the view, so the box stays open.
        searchViewRestriction.setOnCloseListener(() -> {
            return true;
        });
        // Expands the box without giving it focus, so the keyboard does not open on start.
        searchViewRestriction.setFocusable(false);
        searchViewRestriction.setIconified(false);
        searchViewRestriction.clearFocus();
        searchViewRestriction.setQueryHint(getString(R.string.searchIngredients));
    }

    @Override
    public void autoResult(Autocomplete autocomplete) {
        // Results already restricted are marked active before display, so they appear selected.
        // This runs even when the fragment is detached.
        for(IngredientAutocomplete ingredientAutocomplete : autocomplete.getIngredients()){
            if(ingredient.contains(ingredientAutocomplete)){
                ingredientAutocomplete.setActive(true);
            }
        }
        if(getActivity() == null){
            return;
        }
        getActivity().runOnUiThread(() -> {

            if (!isLoadingMore) {

                // A fresh copy of the results replaces the adapter items.
                restrictionAdapter.setItems(new ArrayList<>(autocomplete.getIngredients()));

                frameLayoutProgressbar.setVisibility(View.GONE);
                noRestriction.setVisibility(View.GONE);

                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }
                });
                // Only one paging listener is kept: the old one is removed before a new one bound
                // to this search is added.
                if (scrollListener != null) {
                    recyclerView.removeOnScrollListener(scrollListener);
                }
                scrollListener = new RecyclerViewScrollListener(linearLayout) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                        // An empty list has nothing to page.
                        if (totalItemsCount == 0) {
                            return;
                        }
                        isLoadingMore = true;
                        // Requests more results for cQuery with searchBuilder's page flag set. The
                        // reply returns to autoResult and, with isLoadingMore now true, is
                        // appended instead of replacing the list.
                        searchBuilder.setPage(true);
                        searchApi.autocomplete(cQuery, RestrictionIngredientFragment.this, searchBuilder, 24);
                    }
                };
                recyclerView.addOnScrollListener(scrollListener);
            } else {

                // A page loaded by scrolling is added after the items already shown.
                restrictionAdapter.addItems(new ArrayList<>(autocomplete.getIngredients()));

            }
        });
    }

    @Override
    public void autoError(int status, String message) {
        if(getActivity() == null){
            return;
        }
        getActivity().runOnUiThread(() -> {
            // A failed search hides the spinner and the message but leaves the current items in
            // place.
            frameLayoutProgressbar.setVisibility(View.GONE);
            noRestriction.setVisibility(View.GONE);
        });
    }

    /**
     * Builds identifiers from ingredient in its current order, then compares them with the stored
     * INGREDIENT list. Without a stored entry the request is always sent, even when the list is
     * empty.
     */
    private void save(){
        if(ingredient == null) return;
        final UserApi userApi = new UserApi();
        Context context = App.getContext();
        // Both lists are sorted before joining, so stored [5,2] and new [2,5] both join to "2,5".
        final ArrayList<Integer> idInci = new ArrayList<>();
        for (IngredientAutocomplete ingredientAutocomplete : ingredient){
            idInci.add(ingredientAutocomplete.getIdentifier());
        }

        final UserUtils userUtils = UserUtils.getInstance(context);
        final User user= userUtils.getUser();
        if(user.getRestrictions() != null && user.getRestrictions().get("INGREDIENT") != null) {
            // Sorting the stored list changes it in place on the user object.
            Collections.sort((List) user.getRestrictions().get("INGREDIENT"));
            Collections.sort(idInci);
            final String oldIngredients = TextUtils.join(",", (Iterable) user.getRestrictions().get("INGREDIENT"));
            final String newIngredients = TextUtils.join(",", idInci);
            if(oldIngredients.equals(newIngredients)){
                // Same restrictions already saved, no need to call the API
                return;
            }
        }
        // On success the INGREDIENT entry is replaced, the map is created if absent, and the user
        // is persisted locally.
        userApi.saveRestrictions(idInci,"INGREDIENT", new ApiDelegate<Object>() {
            @Override
            public void apiResult(Object t) {
                Map restrictions;
                if(user.getRestrictions() != null) {
                    restrictions = user.getRestrictions();
                    if(restrictions.get("INGREDIENT") != null) {
                        restrictions.remove("INGREDIENT");
                    }
                } else{
                    restrictions = new HashMap<>();
                }
                restrictions.put("INGREDIENT",idInci);
                user.setRestrictions(restrictions);
                // The cast never sees null here, since the entry was just put; the flag is only
                // ever turned on.
                if(!user.isRestrictionsActives() && user.getRestrictions() != null && ((ArrayList)user.getRestrictions().get("INGREDIENT")).size() > 0){
                    user.setRestrictionsActives(true);
                }
                userUtils.saveUser(user,false);
                // Passes 2 to the host, where the family screen passes 0.
                restrictionDelegate.updateCount(2);
            }

            @Override
            public void apiError(int status, String message) {
                if(getActivity() == null){
                    return;
                }
                // The server message is shown, and the local user keeps its previous restrictions.
                getActivity().runOnUiThread(() -> Toast.makeText(context,message, Toast.LENGTH_LONG).show());
            }
        });
    }

    @Override
    public void apiResult(ArrayList<IngredientAutocomplete> ingredient) {
        final ArrayList<IngredientAutocomplete> list = new ArrayList<>();
        if(ingredient != null){
            this.ingredient = ingredient;
            list.addAll(ingredient);
        }
        if(getActivity() == null){
            return;
        }
        getActivity().runOnUiThread(() -> {
            // Dropping the paging listener stops scrolling through the saved list from fetching
            // more search pages.
            if (scrollListener != null) {
                recyclerView.removeOnScrollListener(scrollListener);
                scrollListener = null;
            }
            restrictionAdapter.setItems(list);
            frameLayoutProgressbar.setVisibility(View.GONE);
            // A null or empty result shows the no-restriction message.
            if(ingredient != null && !ingredient.isEmpty()) {
                noRestriction.setVisibility(View.GONE);
            } else {
                noRestriction.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void apiError(int status, String message) {
        if(getActivity() == null){
            return;
        }
        getActivity().runOnUiThread(() -> {
            Toast.makeText(App.getContext(),message, Toast.LENGTH_LONG).show();
            frameLayoutProgressbar.setVisibility(View.GONE);
            noRestriction.setVisibility(View.GONE);
        });
    }
}

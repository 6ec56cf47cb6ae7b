/*
 * Lets the user choose natural extracts to exclude and keeps that choice in sync with the server
 * and the locally stored user. On attach it asks UserApi for the saved NATURAL_EXTRACT
 * restrictions. apiResult turns them into both the selection (naturalsExtracts) and the visible
 * list. Typing in the search view swaps the list for ComposantApi search hits that arrive in
 * autoResult and page in as the user scrolls. Tapping any row toggles it in naturalsExtracts, and
 * save() pushes the new identifier list. searchBuilder, cQuery and isLoadingMore are shared
 * between the query listener, the scroll pager and autoResult.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.RestrictionAdapter;
import com.lanvoza.api.ComposantApi;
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

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@EFragment(R.layout.fragment_restriction_natural_extract)
public class RestrictionNaturalExtractFragment extends Fragment implements AutocompleteDelegate,
        ApiDelegate<ArrayList<IngredientAutocomplete>> {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    @ViewById
    SearchView searchViewRestriction;
    @ViewById
    FrameLayout frameLayoutProgressbar;
    @ViewById(R.id.recyclerViewRestriction)
    RecyclerView recyclerView;
    @ViewById
    LinearLayout noRestriction;

    private String query = "";
    private RestrictionAdapter restrictionAdapter;
    private LinearLayoutManager linearLayout;
    private RecyclerViewScrollListener scrollListener;
    private UserApi userAPi = new UserApi();
    private ComposantApi composantApi = new ComposantApi();
    private ArrayList<IngredientAutocomplete> naturalsExtracts = new ArrayList<>();
    private RestrictionDelegate restrictionDelegate;
    private String cQuery;

    private SearchBuilder searchBuilder = new SearchBuilder();
    private boolean isLoadingMore = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement RestrictionDelegate; otherwise this cast throws
        // ClassCastException as the fragment attaches.
        restrictionDelegate = (RestrictionDelegate) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @AfterViews
    public void init() {
        // The adapter and layout objects use the application context. The activity is captured so
        // the row-click lambda can post to the UI thread later.
        final Context context = App.getContext();
        if (getActivity() == null) {
            return;
        }
        final Activity activity = getActivity();
        // The reply comes back through apiResult on this fragment. That call replaces
        // naturalsExtracts with the saved list and fills the adapter.
        this.userAPi.getRestrictions("NATURAL_EXTRACT", this);
        // Each tap flips the row's active flag and adds it to or removes it from the selection.
        // remove here and contains in autoResult both rely on IngredientAutocomplete equality.
        restrictionAdapter = new RestrictionAdapter(context, 0, autocomplete -> {
            if(autocomplete.isActive()){
                autocomplete.setActive(false);
                naturalsExtracts.remove(autocomplete);
            } else {
                autocomplete.setActive(true);
                naturalsExtracts.add(autocomplete);
            }

            // save() runs before the refresh. It sends nothing when the sorted identifiers already
            // match the stored ones.
            save();
            restrictionAdapter.notifyDataSetChanged();

            // The empty-state view tracks the selection size, not the list currently shown.
            activity.runOnUiThread(() -> {
                    if(naturalsExtracts.size() == 0){
                        noRestriction.setVisibility(View.VISIBLE);
                    } else {
                        noRestriction.setVisibility(View.GONE);
                    }
            });
        });
        linearLayout = new LinearLayoutManager(context);
        recyclerView.setAdapter(restrictionAdapter);
        recyclerView.setLayoutManager(linearLayout);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The debounced listener reacts only once typing pauses, so each keystroke does not
        // trigger a request.
        searchViewRestriction.setOnQueryTextListener(new DebouncedQueryTextListener() {
            @Override
            public void onQueryDebounce(final String query) {
                // A query of two or more characters starts a fresh search. For example, "a" is
                // ignored and "al" searches. isLoadingMore is reset so autoResult replaces the
                // list rather than appending, and cursorMark "*" restarts paging from the top.
                // cQuery keeps the query for later page requests.
                if(!RestrictionNaturalExtractFragment.this.query.equals(query) && query.length() >= 2) {
                    RestrictionNaturalExtractFragment.this.cQuery = query;
                    frameLayoutProgressbar.setVisibility(View.VISIBLE);
                    RestrictionNaturalExtractFragment.this.isLoadingMore = false;
                    RestrictionNaturalExtractFragment.this.searchBuilder.setQuery(query);
                    RestrictionNaturalExtractFragment.this.searchBuilder.setCursorMark("*");
                    composantApi.getNaturalExtract(query, RestrictionNaturalExtractFragment.this, searchBuilder);
                } else if(!RestrictionNaturalExtractFragment.this.searchBuilder.getQuery().equals(query) && query.equals("")){
                    if(scrollListener != null) {
                        recyclerView.removeOnScrollListener(scrollListener);
                        scrollListener = null;
                    }
                    userAPi.getRestrictions("NATURAL_EXTRACT", RestrictionNaturalExtractFragment.this);
                }
            }
            @Override
            public void onQuerySubmit(String query) {}
        });
        // Returning true consumes the close event, so the search view does not collapse or clear
        // itself.
        searchViewRestriction.setOnCloseListener(() -> {
            return true;
        });
        // The view is expanded but unfocused, so the field shows without the keyboard popping up.
        searchViewRestriction.setFocusable(false);
        searchViewRestriction.setIconified(false);
        searchViewRestriction.clearFocus();
        searchViewRestriction.setQueryHint(getString(R.string.searchNaturalExtract));
    }

    @Override
    public void autoResult(Autocomplete autocomplete) {
        if(getActivity() == null) return;
        // Search hits that are already selected are marked active so the adapter shows them as
        // chosen and a tap deselects them.
        for(IngredientAutocomplete ingredient : autocomplete.getIngredients()) {
            if(naturalsExtracts.contains(ingredient)){
                ingredient.setActive(true);
            }
        }
        getActivity().runOnUiThread(() -> {
                // isLoadingMore is false for the first page of a query and true after onLoadMore,
                // which selects replace versus append.
                if(!isLoadingMore) {
                    restrictionAdapter.setItems(new ArrayList<>(autocomplete.getIngredients()));
                    frameLayoutProgressbar.setVisibility(View.GONE);
                    noRestriction.setVisibility(View.GONE);

                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                        }
                    });
                    // The previous query's pager is removed so only one RecyclerViewScrollListener
                    // requests pages at a time.
                    if(scrollListener != null) {
                        recyclerView.removeOnScrollListener(scrollListener);
                    }
                    scrollListener = new RecyclerViewScrollListener(linearLayout) {
                        @Override
                        public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                            // An empty list has nothing to page from. Setting isLoadingMore makes
                            // the next autoResult append. The request reuses cQuery and the shared
                            // searchBuilder after setPage(true).
                            if(totalItemsCount == 0) return;
                            isLoadingMore = true;
                            searchBuilder.setPage(true);
                            composantApi.getNaturalExtract(cQuery, RestrictionNaturalExtractFragment.this, searchBuilder);
                        }
                    };
                    recyclerView.addOnScrollListener(scrollListener);
                } else {
                    restrictionAdapter.addItems(new ArrayList<>(autocomplete.getIngredients()));
                }

        });
    }

    @Override
    public void autoError(int i, String s) {
        // A failed search only clears the spinner and empty-state view and leaves the current list
        // unchanged.
        if(getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            frameLayoutProgressbar.setVisibility(View.GONE);
            noRestriction.setVisibility(View.GONE);
        });
    }

    /**
     * Builds the identifier list from the selection and compares it with the user's stored list
     * before sending. On success it writes the list into the local user, saves it, and tells the
     * host through updateCount.
     */
    private void save(){
        if(naturalsExtracts == null) return;
        if(getActivity() == null) return;

        UserApi userApi = new UserApi();
        Context context = App.getContext();
        ArrayList identifiers = new ArrayList();

        for(IngredientAutocomplete ingredient: naturalsExtracts) {
            identifiers.add(ingredient.getIdentifier());
        }

        UserUtils userUtils = UserUtils.getInstance(context);
        User user = userUtils.getUser();
        // Both lists are sorted before being joined with commas, so order does not count as a
        // change. For example, a stored [b, a] and a selection [a, b] both give "a,b" and nothing
        // is sent. The sort reorders the stored list in place.
        if(user.getRestrictions() != null && user.getRestrictions().get("NATURAL_EXTRACT") != null) {
            Collections.sort((List) user.getRestrictions().get("NATURAL_EXTRACT"));
            Collections.sort(identifiers);

            if(TextUtils.join(",", (Iterable) user.getRestrictions().get("NATURAL_EXTRACT")).equals(TextUtils.join(",", identifiers))) {
                return;
            }
        }

        // The callback replaces only the NATURAL_EXTRACT entry and keeps the other restriction
        // types. It creates the map when the user has none.
        userApi.saveRestrictions(identifiers, "NATURAL_EXTRACT", new ApiDelegate<Object>(){
            @Override
            public void apiResult(Object results) {
                Map restrictions;
                if(user.getRestrictions() != null){
                    restrictions = user.getRestrictions();
                    if(restrictions.get("NATURAL_EXTRACT") != null){
                        restrictions.remove("NATURAL_EXTRACT");
                    }
                } else {
                    restrictions = new HashMap<>();
                }
                restrictions.put("NATURAL_EXTRACT", identifiers);
                user.setRestrictions(restrictions);
                // A non-empty list switches restrictions on. This path never switches them off.
                if(!user.isRestrictionsActives() && user.getRestrictions() != null && ((ArrayList) user.getRestrictions().get("NATURAL_EXTRACT")).size() > 0){
                    user.setRestrictionsActives(true);
                }
                userUtils.saveUser(user, false);
                restrictionDelegate.updateCount(1);
            }
            @Override
            public void apiError(int code, String message) {
                if(getActivity() == null) return;
                getActivity().runOnUiThread(()-> {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    @Override
    public void apiResult(ArrayList<IngredientAutocomplete> results) {
        // Restriction results become the selection itself. The adapter receives a separate copy,
        // so adapter changes do not alter naturalsExtracts. Null results leave the selection
        // unchanged and show an empty list with the empty-state view.
        ArrayList<IngredientAutocomplete> items = new ArrayList<>();
        if(results != null){
            naturalsExtracts = results;
            items.addAll(results);
        }
        if(getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            restrictionAdapter.setItems(items);
            frameLayoutProgressbar.setVisibility(View.GONE);
            if(results != null && !results.isEmpty()){
                noRestriction.setVisibility(View.GONE);
            } else {
                noRestriction.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void apiError(int code, String message) {
        // Shows the server message, hides the spinner, and also hides the empty-state view.
        if(getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            Toast.makeText(App.getContext(), message, Toast.LENGTH_LONG).show();
            frameLayoutProgressbar.setVisibility(View.GONE);
            noRestriction.setVisibility(View.GONE);
        });
    }
}

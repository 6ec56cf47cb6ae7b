/*
 * Shows the top-level list of search filters and opens a detail screen for the one tapped.
 * onAttach takes the SearchBuilder from the host activity, and init builds the list only after
 * setFiltres has given a non-null list. The value set through setFrom chooses which leading
 * entries appear and is passed on to each child screen. Tapping a Filtre records it as selected on
 * the builder, then either pushes the autocomplete or select screen onto the back stack or, for
 * the menu type, calls finishFilter.
 */
package com.lanvoza;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.SearchFilterAdapter;
import com.lanvoza.delegate.FilterDelegate;
import com.lanvoza.model.Filtre;
import com.lanvoza.tools.IBLinearLayoutManager;
import com.lanvoza.tools.SearchBuilder;
import com.lanvoza.tools.UserUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;

@EFragment(R.layout.fragment_search_filter)
public class SearchFilterFragment extends Fragment {

    /**
     * *****************
     * VARIABLES
     * ****************
     */
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * delegate
     */
    private FilterDelegate filterDelegate;

    /**
     * model
     * <p>
     * Search Builder
     */
    private SearchBuilder searchBuilder;
    /**
     * Only checked for null in init; the entries shown are read from searchBuilder.
     */
    private ArrayList<Filtre> filtres;
    /**
     * "search" or "routine"; picks the leading entries in init and is passed to the child screens.
     */
    private String from = "search";

    /**
     * Adapter
     */
    private SearchFilterAdapter searchFilterAdapter;

    /**
     * View
     */
    @ViewById(R.id.recyclerSearchFilter)
    RecyclerView recyclerSearchFilter;

    /**
     * *****************
     * INIT LIFECYCLE FUNCTION
     * ****************
     */

    /**
     * On Create
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * On Attach
     *
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FilterDelegate, otherwise this cast throws ClassCastException.
        filterDelegate = (FilterDelegate) context;

        // The host type is found by instanceof here; any host other than SearchRoutineActivity
        // must be a SearchActivity or the cast throws.
        if (context instanceof SearchRoutineActivity) {
            searchBuilder = ((SearchRoutineActivity) context).getSearchBuilder();
        } else {
            searchBuilder = ((SearchActivity) context).getSearchBuilder();
        }
    }

    /**
     * Getter / Setter
     */
    public void setFiltres(ArrayList<Filtre> filtres) {
        this.filtres = filtres;
    }

    /**
     * On Init
     */
    @AfterViews
    public void init() {
        // Without setFiltres before the views are bound, no adapter is built and the list stays
        // empty.
        if (filtres != null) {
            Context context = App.getContext();
            UserUtils userUtils = UserUtils.getInstance(context);
            // Raw list mixing the sort entry, filters, menus and a string, because the adapter
            // takes all of these types.
            ArrayList items = new ArrayList();

            // The search host shows sort, included and excluded ingredients first; the routine
            // host shows menus only for a connected user with at least one menu.
            if (from.equals("search")) {
                items.add(searchBuilder.getSort());
                items.add(searchBuilder.getIngredientsIncluded());
                items.add(searchBuilder.getIngredientsExcluded());
            } else if (from.equals("routine")) {
                if (userUtils.isConnect()
                        && searchBuilder.getMenus() != null
                        && searchBuilder.getMenus().size() > 0) {
                    items.addAll(searchBuilder.getMenus());
                }
            }

            // The empty string sits between the leading entries and the filters; the click handler
            // ignores it because it is not a Filtre.
            items.add("");
            items.addAll(searchBuilder.getFilters());

            this.searchFilterAdapter = new SearchFilterAdapter(
                    context,
                    items,
                    item -> {
                        if (item instanceof Filtre) {
                            final Filtre filtre = (Filtre) item;

                            // Recorded on the shared builder before navigating, so the host can
                            // read which filter is being edited.
                            searchBuilder.setFilterSelected(filtre);

                            if (filtre.getType().equals("autocomplete")) {
                                SearchFilterAutocompleteFragment_ searchFilterAutocompleteFragment_ = new SearchFilterAutocompleteFragment_();
                                searchFilterAutocompleteFragment_.setFrom(from);
                                searchFilterAutocompleteFragment_.setFiltre(filtre);

                                // Replaces this list inside navigationViewFilterSearch and pushes
                                // a back stack entry named after the filter's champ, so the
                                // child's back action returns here.
                                getActivity().getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.navigationViewFilterSearch, searchFilterAutocompleteFragment_)
                                        .addToBackStack(filtre.getChamp())
                                        .commit();
                            } else if (filtre.getType().equals("menu")) {
                                filterDelegate.finishFilter();
                            } else {
                                SearchFilterSelectFragment_ searchFilterSelectFragment_ = new SearchFilterSelectFragment_();
                                searchFilterSelectFragment_.setFrom(from);
                                searchFilterSelectFragment_.setFiltre(filtre);

                                getActivity().getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.navigationViewFilterSearch, searchFilterSelectFragment_)
                                        .addToBackStack(filtre.getChamp())
                                        .commit();
                            }
                        }
                    }
            );
            recyclerSearchFilter.setAdapter(this.searchFilterAdapter);
            recyclerSearchFilter.setLayoutManager(new IBLinearLayoutManager(context));
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
            recyclerSearchFilter.addItemDecoration(dividerItemDecoration);
        }
    }

    /*****************
     * **************
     * EVENT
     *****************/

    @Click(R.id.textViewFinish1)
    void btClickFinish() {
        filterDelegate.finishFilter();
    }

    @Click(R.id.textViewReinit)
    void btClickReinit() {
        // Resets the shared builder before the filter sources are rebuilt.
        searchBuilder.reinit();

        // For the routine host, each source filter is replaced by a clone, so the refreshed list
        // holds new objects rather than the ones earlier screens edited.
        if (getActivity() instanceof SearchRoutineActivity) {
            ArrayList<Filtre> filters = new ArrayList<>();

            for (Filtre filtre : searchBuilder.getFiltersSource()) {
                try {
                    filters.add((Filtre) filtre.clone());
                } catch (CloneNotSupportedException e) {
                    // Rethrown unchecked, so a filter that cannot be cloned stops the reset.
                    throw new RuntimeException(e);
                }
            }

            searchBuilder.setFiltersSource(filters);
            ((SearchRoutineActivity) getActivity()).refreshFilters(searchBuilder.getFiltersSource());
        }

        // Closes the filter panel after the reset, whichever the host.
        filterDelegate.finishFilter();
    }

    /**
     * Getter / Setter
     *
     * @param from
     */
    public void setFrom(String from) {
        this.from = from;
    }

    public SearchFilterAdapter getSearchFilterAdapter() {
        return searchFilterAdapter;
    }
}

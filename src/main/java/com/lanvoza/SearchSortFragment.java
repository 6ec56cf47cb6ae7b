/*
 * Shows a filter list for the search screen in a RecyclerView and closes itself through the
 * fragment back stack. onAttach takes the host as both FilterDelegate and SearchActivity, keeping
 * its search builder. init fills the adapter and draws dividers. The finish action notifies the
 * delegate and then performs the same pop as the back action.
 */
package com.lanvoza;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.SearchFilterAdapter;
import com.lanvoza.delegate.FilterDelegate;
import com.lanvoza.model.ValeurFiltre;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.IBLinearLayoutManager;
import com.lanvoza.tools.SearchBuilder;

import java.util.ArrayList;

public class SearchSortFragment extends Fragment {
    private SearchBuilder searchBuilder;
    private SearchFilterAdapter searchFilterAdapter;
    private FilterDelegate filterDelegate;

    RecyclerView recyclerSearchFilter;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host must implement FilterDelegate and be a SearchActivity; otherwise these casts
        // throw ClassCastException during attach.
        this.filterDelegate = (FilterDelegate)context;
        this.searchBuilder = ((SearchActivity)context).getSearchBuilder();
    }

    public void init(){
        final Context context = getActivity().getApplicationContext();
        // Raw list mixing a ValeurFiltre, an empty string and Constants.SORTS, handed to the
        // adapter in that order. The click callback passed to the adapter does nothing.
        ArrayList filters = new ArrayList<>();

        filters.add(new ValeurFiltre(getResources().getString(R.string.all)));
        filters.add("");

        filters.add(Constants.SORTS);

        searchFilterAdapter = new SearchFilterAdapter(context, filters, item -> {});

        recyclerSearchFilter.setAdapter(searchFilterAdapter);
        recyclerSearchFilter.setLayoutManager(new IBLinearLayoutManager(context));

        //Draw divider line
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
        recyclerSearchFilter.addItemDecoration(dividerItemDecoration);
    }

    void btClickBack() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    void btClickFinish() {
        // The delegate is told before the pop, while this fragment is still attached to its
        // activity.
        filterDelegate.finishFilter();
        btClickBack();
    }
}

/*
 * Shows one search filter's values as a selectable list that the user can leave or confirm. The
 * host activity, cast in onAttach, supplies both the FilterDelegate told about the finish and the
 * SearchBuilder whose selected filter holds the values. setFrom must run before attach to pick the
 * routine host. setFiltre must run before the views are bound, because init builds the list from
 * it and does nothing when it is null.
 */
package com.lanvoza;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.SearchFilterAdapter;
import com.lanvoza.delegate.FilterDelegate;
import com.lanvoza.model.Filtre;
import com.lanvoza.model.SearchFiltreValeur;
import com.lanvoza.model.ValeurFiltre;
import com.lanvoza.tools.IBLinearLayoutManager;
import com.lanvoza.tools.SearchBuilder;
import com.lanvoza.tools.Tools;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@EFragment(R.layout.fragment_search_filter_select)
public class SearchFilterSelectFragment extends Fragment {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    @ViewById
    RecyclerView recyclerSearchFilter;

    @ViewById
    TextView textViewChamp;

    private Filtre filtre;

    private SearchFilterAdapter searchFilterAdapter;

    private FilterDelegate filterDelegate;

    private SearchBuilder searchBuilder;

    /**
     * Chooses the host type cast in onAttach: "routine" means SearchRoutineActivity, and any other
     * value means SearchActivity.
     */
    private String from = "search";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so filtre and from survive a rotation;
        // they live only in fields, not in fragment arguments.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);


        // Throws ClassCastException unless the host implements FilterDelegate and is the activity
        // type that from selects.
        filterDelegate = (FilterDelegate)context;
        if (from.equals("routine")){
            searchBuilder = ((SearchRoutineActivity)context).getSearchBuilder();
        }else{
            searchBuilder = ((SearchActivity)context).getSearchBuilder();
        }
    }


    @AfterViews
    public void init(){
        if(getActivity() == null ){
            return;
        }

        if(filtre != null) {
            Context context = getActivity().getApplicationContext();

            textViewChamp.setText(filtre.getChamp());

            ArrayList<Object> filterList = new ArrayList<>();
            // Checkbox and on/off filters get two leading rows before the values: an "all" entry,
            // which is forced checked when no value is checked, then a second row.
            if (filtre.getType().equals("checkbox") || filtre.getType().equals("on/off")) {
                Integer cnt= 0;
                for (ValeurFiltre valeurFiltre : searchBuilder.getFilterSelected().getValeurs()) {
                    if (valeurFiltre.isChecked()) {
                        cnt ++;
                    }
                }
                ValeurFiltre checkboxAll = new ValeurFiltre(getResources().getString(R.string.all), true);
                if(cnt == 0){
                    checkboxAll.setChecked(true);
                }

                filterList.add(checkboxAll);

                // The value count picks the second row's type: 48 values or fewer add an empty
                // String, and 49 or more add a SearchFiltreValeur. The adapter receives both as
                // plain Objects in the same list.
                if(searchBuilder.getFilterSelected().getValeurs().size() <= 48) {

                    filterList.add("");
                }
                else {
                    filterList.add(new SearchFiltreValeur());
                }

            }
            // The list is sorted in place, so whatever list getValeurs returns is reordered.
            ArrayList<ValeurFiltre> valeurFiltres = searchBuilder.getFilterSelected().getValeurs();
            // Checked values first, then alphabetical order ignoring accents
            Collections.sort(valeurFiltres, new Comparator<ValeurFiltre>() {
                @Override
                public int compare(ValeurFiltre v1, ValeurFiltre v2) {
                    // Example: unchecked "Émulsion" and "eau" become "Emulsion" and "eau", because
                    // NFKD splits the accent into a combining mark that the regex strips.
                    // compareToIgnoreCase then puts "eau" first, since 'a' precedes 'm'.
                    if (v2.isChecked() == v1.isChecked())
                        return Normalizer.normalize(v1.getLabel(), Normalizer.Form.NFKD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").compareToIgnoreCase(Normalizer.normalize(v2.getLabel(), Normalizer.Form.NFKD).replaceAll("\\p{InCombiningDiacriticalMarks}+", ""));
                    else
                        return Boolean.compare(v2.isChecked(), v1.isChecked());
                }
            });
            filterList.addAll(valeurFiltres);
            searchFilterAdapter = new SearchFilterAdapter(context, filterList,filtre);

            recyclerSearchFilter.setAdapter(searchFilterAdapter);
            recyclerSearchFilter.setLayoutManager(new IBLinearLayoutManager(context));
            // A null animator makes rows update without change animations.
            recyclerSearchFilter.setItemAnimator(null);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context,DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
            recyclerSearchFilter.addItemDecoration(dividerItemDecoration);

            // Returning false leaves the touch unconsumed, so the list still scrolls and receives
            // taps while the keyboard is hidden.
            recyclerSearchFilter.setOnTouchListener((view, motionEvent) -> {
                Tools.hideSoftKeyboard(context, view);
                return false;
            });
        }
    }

    /**
     * Read by init each time the view is bound, so it must be set before that.
     */
    public void setFiltre(Filtre filtre) {
        this.filtre = filtre;

    }

    @Click(R.id.imageViewBack)
    void btClickBack() {

        if(getActivity() == null ){
            return;
        }

        // Pops the top back-stack entry; the guard above makes this a no-op once the fragment is
        // detached.
        getActivity().getSupportFragmentManager().popBackStack();
    }
    @Click(R.id.textViewFinish)
    void btClickFinish() {
        // The delegate is notified first, and then the fragment pops itself.
        filterDelegate.finishFilter();
        btClickBack();
    }

    /**
     * Takes effect only if called before onAttach, because that is where from is read.
     */
    public void setFrom(String from) {
        this.from = from;
    }
}

/*
 * Screen for correcting one ingredient: it receives an InciComposant under the extra "inci", shows
 * its suggestions, searches ingredient names as the user types, and loads further pages as the
 * list scrolls. Typing is debounced through a Handler: each change cancels the pending checker and
 * reposts it. When the checker runs, it stores the text into the source, shows the "use" link and
 * starts a search once there are two or more characters. SearchApi answers through autoResult or
 * autoError, which update the adapter, the no-proposal label and the progress bar on the UI
 * thread. Choosing a proposal or the typed text returns it as the result and finishes the
 * activity.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.InciAdapter;
import com.lanvoza.api.SearchApi;
import com.lanvoza.delegate.AutocompleteInciDelegate;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.InciComposant;
import com.lanvoza.tools.SearchBuilder;

import java.util.ArrayList;

public class AnalyseEditInciActivity extends MasterActivity implements AutocompleteInciDelegate {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    EditText searchViewIngredients;

    ImageView imageViewReset;

    FrameLayout frameLayoutProgressbar;

    TextView textViewNoProposal;

    TextView textViewUseIngredient;
    private InciAdapter inciAdapter;

    RecyclerView recyclerViewResults;

    /**
     * A single API instance serves both new searches and page loads; results come back to this
     * activity as the delegate.
     */
    private SearchApi searchApi = new SearchApi();
    /**
     * Holds the current query and paging cursor; its query is what submitSearchView compares
     * against to skip a repeated search.
     */
    private SearchBuilder searchAutocompleteBuilder;

    private MenuItem menuHelp;

    // Page
    private LinearLayoutManager linearLayout;
    private RecyclerViewScrollListener scrollListener;
    /**
     * True from the first page load until the next new search; while it is true, every result is
     * appended instead of replacing the list.
     */
    private boolean isLoadingMore = false;
    /**
     * Query of the current search, reused by page loads so that they keep asking for the same
     * term.
     */
    private String cQuery;

    // Time delay

    private Handler handler;
    /**
     * Latest Editable from afterTextChanged, read by input_finish_checker when it fires.
     */
    private Editable editableAutocomplete;
    private long last_text_edit;
    private long delay;
    private Runnable input_finish_checker;

    // Var

    private InciComposant inciSource;
    private ArrayList<InciComposant> incisResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        searchAutocompleteBuilder = new SearchBuilder();
        searchAutocompleteBuilder.setSearchType(SearchBuilder.INGREDIENT);

        delay = 500; // 0.5 seconds after user stops typing
        last_text_edit = 0;
        // Created on the UI thread, so posted checkers run there and may touch views.
        handler = new Handler();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Views, listeners and adapter are set up once; later starts keep the current state.
        if (inciAdapter != null) return;

        Intent intent = getIntent();

        // The caller must pass an InciComposant under "inci"; its name is read and written below
        // without a null check.
        inciSource = (InciComposant) intent.getSerializableExtra("inci");

        input_finish_checker = new Runnable() {
            public void run() {
                // With delay at 500 the test reduces to now > last_text_edit, so the waiting comes
                // from postDelayed together with onTextChanged cancelling earlier posts.
                if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {

                    String composant = editableAutocomplete.toString();

                    // The typed text replaces the source name, localized one included, with match
                    // cleared. Tapping the "use" link therefore returns the raw text as unmatched.
                    inciSource.setNom(composant);
                    inciSource.setNom_lang("");
                    inciSource.setMatch(false);

                    textViewUseIngredient.setText( getString(R.string.useValue, composant) );
                    if(!composant.equals(""))
                        textViewUseIngredient.setVisibility(View.VISIBLE);

                    // Below two characters the list is emptied and the stored query is reset to
                    // empty, so retyping the same text later counts as a new search; for example
                    // "a" clears the list and "ab" searches.
                    if( editableAutocomplete.length() < 2 ){
                        inciAdapter.setItems(new ArrayList<>() );
                        searchAutocompleteBuilder.setQuery("");
                        textViewUseIngredient.setVisibility(View.GONE);
                        return;
                    }

                    submitSearchView(composant);

                }
            }
        };

        imageViewReset.setOnClickListener( p_v -> searchViewIngredients.setText("") );

        searchViewIngredients.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {/*nothing to do!*/}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the pending checker, so only the last change in a burst
                // starts a search.
                handler.removeCallbacks(input_finish_checker);
            }
            public void afterTextChanged(Editable s) {
                editableAutocomplete = s;

                if( editableAutocomplete.length() == 0 )
                    imageViewReset.setVisibility(View.GONE);
                else
                    imageViewReset.setVisibility(View.VISIBLE);

                last_text_edit = System.currentTimeMillis();
                // The checker fires delay ms after this latest change.
                handler.postDelayed(input_finish_checker, delay);
            }
        });

        imageViewReset.setVisibility(View.VISIBLE);
        // The watcher is already attached, so setting the text runs afterTextChanged and posts the
        // checker; the direct submitSearchView below starts the search without waiting.
        searchViewIngredients.setText(inciSource.getNom());

        submitSearchView( inciSource.getNom() );

        ArrayList<InciComposant> suggestions = inciSource.getSuggestions();

         // The initial items are the source's suggestions; the first search result replaces them.
         inciAdapter = new InciAdapter(
                    suggestions,
                    new InciAdapter.OnItemClickListener() {
                        @Override public void onItemClick(InciComposant inci) {
                            chooseInci(inci);
                        }
                    });

        linearLayout = new LinearLayoutManager(this);
        recyclerViewResults.setLayoutManager(linearLayout);

        recyclerViewResults.setAdapter(inciAdapter);

        // si pas de suggestion alors recherche le terme de la source
        if( suggestions == null || suggestions.size() == 0) {
            // Setting the same text again only reposts the checker; its search is then skipped
            // because the stored query already matches.
            searchViewIngredients.setText(inciSource.getNom());
        }

        textViewUseIngredient.setText( getString(R.string.useValue, inciSource.getNom()) );
        // Tapping the link returns inciSource itself, which by then carries the latest typed text.
        textViewUseIngredient.setOnClickListener(p_v -> chooseInci(inciSource) );
    }

    @Override
    protected void onResume() {
        super.onResume();

        getSupportActionBar().setTitle( getResources().getString(R.string.correctAnIngredient));
    }

    // callback de la recherche d'inci par nom
    @Override
    public void autoResult(ArrayList<InciComposant> p_result) {

        // Every returned item is flagged as a match before it is displayed.
        if (p_result != null && p_result.size() > 0) {
            for (InciComposant inci : p_result) {
                inci.setMatch(true);
            }
        }

        runOnUiThread(() -> {
            if (!isLoadingMore) {

                // A new search replaces the list and installs a fresh paging listener tied to this
                // search.
                inciAdapter.setItems(p_result);

                // cacher la progressbar
                frameLayoutProgressbar.setVisibility(View.GONE);

                recyclerViewResults.addOnScrollListener( new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }
                });

                // replace the previous paging listener with a new one
                if (scrollListener != null)
                    recyclerViewResults.removeOnScrollListener(scrollListener);
                scrollListener = new RecyclerViewScrollListener(linearLayout) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                        // a new search and infinit scrolling if the same search
                        if(totalItemsCount == 0) return;

                        // Set before the request so that its answer is appended; the page number
                        // becomes the cursor mark sent with cQuery.
                        isLoadingMore = true;
                        searchAutocompleteBuilder.setPage(true);
                        searchAutocompleteBuilder.setCursorMark(String.valueOf(page));
                        searchApi.autocompleteInci(cQuery, AnalyseEditInciActivity.this, searchAutocompleteBuilder, 24);
                    }
                };
                // Adds the scroll listener to RecyclerView
                recyclerViewResults.addOnScrollListener(scrollListener);

            } else {
                //add les item dans la liste dans l'adapter
                inciAdapter.addItems(p_result);
            }

            // Appended pages always keep the "none of the proposals" text, even when they are
            // empty; only an empty first page shows the no-result text.
            if (isLoadingMore || (p_result != null && p_result.size() > 0))
                textViewNoProposal.setText(  getResources().getString(R.string.noneOfTheProposalsBelow) );
            else
                textViewNoProposal.setText(  getResources().getString(R.string.noResult) );

            // Snapshot of the displayed items that chooseInci checks a choice against.
            incisResults = inciAdapter.getItems();
        }); // end runOnUiThread

    }

    /**
     * On error result of the search
     * @param p_status
     * @param message
     */
    @Override
    public void autoError(int p_status, String message) {

        // Only the progress bar is hidden; the list keeps its previous items.
        runOnUiThread(() -> {
            // cacher la progressbar
            frameLayoutProgressbar.setVisibility(View.GONE);
        });
    }

    public void submitSearchView(String query){

        // si nouvelle recherche sinon rien faire
        if(searchAutocompleteBuilder.getQuery().equals(query) == false && query.length() >= 2 ) {

            // affiche la progressbar
            frameLayoutProgressbar.setVisibility(View.VISIBLE);

            // Example: calling with "argan" twice sends one request, and calling with "a" sends
            // none and leaves the list as it is.
            cQuery = query;

            // A new search ends any paging, so its answer replaces the list, and the cursor
            // restarts at "1".
            isLoadingMore = false;
            searchAutocompleteBuilder.setQuery(query);
            searchAutocompleteBuilder.setCursorMark("1");
            searchApi.autocompleteInci(query, this, searchAutocompleteBuilder, 24);
        }
    } // end submitSearchView

    /* Choose a proposal or the original data */
    public void chooseInci(InciComposant p_inci){

        // si la proposition est dans la liste de l'analyse
        if( incisResults != null && incisResults.size()>0)
            for(InciComposant inci : incisResults){
                // Matches on equal trimmed names, or on the trimmed chosen name being among a
                // result's synonyms; && binds tighter than ||, so the synonym check applies only
                // when synonyms is non-null.
                if(p_inci.getNom().trim().equals( inci.getNom().trim() ) || inci.getSynonyms() != null && inci.getSynonyms().contains( p_inci.getNom().trim()) ) {
                    // Only a found match sets the flag; otherwise p_inci keeps the flag it had.
                    p_inci.setMatch(true);
                    break;
                }
            }

        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putSerializable("inci", p_inci);
        intent.putExtras(b);
        // The caller receives the chosen ingredient under the same "inci" key it sent.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}

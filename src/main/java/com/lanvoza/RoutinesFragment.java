/*
 * Shows the routines that match a product EAN and lets the user open a routine, its comments, or
 * the add-routine screen. RoutineApi reports back through apiResult and apiError, which switch to
 * the host Activity's UI thread before touching any view. The first non-empty result builds the
 * adapter, the dividers and a scroll listener. Later scroll-triggered pages go through the same
 * callback with isLoadingMore set, and they are appended instead. The setters for ean,
 * searchBuilder and mRoutines should be called before results arrive, and init needs the view
 * fields already bound.
 */
package com.lanvoza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.RoutineInlineAdapter;
import com.lanvoza.api.RoutineApi;
import com.lanvoza.delegate.SearchRoutineDelegate;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.Routine;
import com.lanvoza.tools.IBLinearLayoutManager;
import com.lanvoza.tools.SearchBuilder;
import com.lanvoza.tools.UserUtils;

import java.util.ArrayList;

/**
 * Acts as the SearchRoutineDelegate passed to routineApi.searchEan, so every page of results or
 * error comes back through apiResult or apiError.
 */
public class RoutinesFragment extends Fragment implements SearchRoutineDelegate {
    /**
     * The tag is built from the runtime class, so an instance of a subclass gets that subclass's
     * simple name after the prefix.
     */
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * Param product ean.
     */
    private String ean;

    /**
     * These view fields are package-private so the subclass can assign them once the view exists.
     * They are null before that and after the view is destroyed.
     */
    LinearLayout linearLayoutNoResult, loader, linearLayoutResult;

    TextView textViewCreateRoutine;

    RecyclerView recyclerViewRoutines;

    /**
     * Parent activity;
     */
    private Context mContext;

    /**
     * List routines array.
     */
    private ArrayList<Routine> mRoutines;

    /**
     * Routine adapter.
     */
    private RoutineInlineAdapter routineAdapter;

    /**
     * Search builder for API call
     */
    private SearchBuilder searchBuilder;

    /**
     * API : routine API service
     */
    private RoutineApi routineApi = new RoutineApi();

    /**
     * Manage to know if the fragment is loaded.
     */
    private boolean fragmentShowed = false;

    /**
     * Boolean to manage if is loading more.
     */
    private boolean isLoadingMore = false;

    /**
     * Constructor.
     */
    public RoutinesFragment() {
    }

    /**
     * Getter for product ean.
     *
     * @return product ean
     */
    public String getEan() {
        return ean;
    }

    /**
     * Setter for product ean.
     *
     * @param ean String
     */
    public void setEan(String ean) {
        this.ean = ean;
    }

    /**
     * Getter for the routines list.
     *
     * @return List<Routine>
     */
    public ArrayList<Routine> getmRoutines() {
        return mRoutines;
    }

    /**
     * Setter for the routines list.
     *
     * @param mRoutines List<Routine>
     */
    public void setmRoutines(ArrayList<Routine> mRoutines) {
        // The list given here is the one the adapter is first built from, and it is the list that
        // later pages are appended to.
        this.mRoutines = mRoutines;
    }

    /**
     * Getter searchbuilder
     *
     * @return SearchBuilder
     */
    public SearchBuilder getSearchBuilder() {
        return searchBuilder;
    }

    /**
     * Setter searchbuilder
     *
     * @param searchBuilder SearchBuilder
     */
    public void setSearchBuilder(SearchBuilder searchBuilder) {
        // The same builder instance is passed unchanged to every load-more request.
        this.searchBuilder = searchBuilder;
    }

    /**
     * When fragment attached.
     *
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the host context so the API callbacks can reach its UI thread; onDetach clears it
        // again.
        this.mContext = context;
    }

    /**
     * When fragment detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.mContext = null;
    }

    @Override
    public void apiResult(ArrayList<Routine> routines) {
        // mContext is set only while attached, so a result that arrives outside attach is dropped.
        // The cast requires the host context to be an Activity.
        if (this.mContext != null) {
            ((Activity) this.mContext).runOnUiThread(() -> {
                // Masque le loader
                loader.setVisibility(View.GONE);

                // Des résultats
                if (routines != null && routines.size() > 0) {
                    // A load-more page is appended to the existing list, and the adapter is handed
                    // the whole list again. This relies on the first-load branch having already
                    // created routineAdapter.
                    if (this.isLoadingMore) {
                        this.mRoutines.addAll(routines);
                        this.routineAdapter.setItems(this.mRoutines);
                    } else {
                        // The click listener opens the routine sheet with its id and hash, or
                        // opens the comments screen with the whole Routine object as the extra.
                        RoutineInlineAdapter.OnItemClickListener onItemClickListener = new RoutineInlineAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(Routine item) {
                                Intent ficheRoutineActivity = new Intent(getContext(), FicheRoutineActivity_.class);
                                ficheRoutineActivity.putExtra("id", item.getId());
                                ficheRoutineActivity.putExtra("hash", item.getHash());
                                startActivity(ficheRoutineActivity);
                            }

                            @Override
                            public void onItemClickComments(Routine item) {
                                Intent commentsRoutineActivity = new Intent(getContext(), CommentsRoutineActivity_.class);
                                commentsRoutineActivity.putExtra("routine", item);
                                startActivity(commentsRoutineActivity);
                            }
                        };

                        // The adapter is built from the mRoutines field, not from the routines
                        // argument. The first page shown is therefore whatever list setmRoutines
                        // supplied.
                        this.routineAdapter = new RoutineInlineAdapter(getContext(), mRoutines, onItemClickListener);

                        IBLinearLayoutManager linearLayoutManager = new IBLinearLayoutManager(getContext());

                        recyclerViewRoutines.setAdapter(this.routineAdapter);
                        recyclerViewRoutines.setLayoutManager(linearLayoutManager);
                        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
                        // getDrawable on Context needs API 21 or later.
                        dividerItemDecoration.setDrawable(getContext().getDrawable(R.drawable.divider));
                        recyclerViewRoutines.addItemDecoration(dividerItemDecoration);

                        // The page argument is ignored. For example, with 20 items shown, reaching
                        // the end calls onLoadMore(page, 20, view). That sets the flag before
                        // searchEan runs, so the next apiResult appends to the list.
                        RecyclerViewScrollListener recyclerViewScrollListener = new RecyclerViewScrollListener(linearLayoutManager) {
                            @Override
                            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                                // An empty list never requests another page.
                                if (totalItemsCount == 0) {
                                    return;
                                }
                                RoutinesFragment.this.isLoadingMore = true;
                                routineApi.searchEan(RoutinesFragment.this.searchBuilder, ean, RoutinesFragment.this);
                            }
                        };
                        recyclerViewRoutines.addOnScrollListener(recyclerViewScrollListener);

                    }

                    // S'il y a des résultats on les affiche sinon on affiche l'erreur
                    linearLayoutResult.setVisibility(View.VISIBLE);
                    linearLayoutNoResult.setVisibility(View.GONE);
                } else if (!this.isLoadingMore) {
                    // A null or empty answer to the first load shows the no-result panel. An empty
                    // load-more page leaves the current list as it is.
                    linearLayoutResult.setVisibility(View.GONE);
                    linearLayoutNoResult.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Display error message if one.
     *
     * @param code    Int
     * @param message String
     */
    @Override
    public void apiError(int code, String message) {
        // apiError follows the same rule as apiResult: an error that arrives while the fragment is
        // detached is dropped, and the host must be an Activity.
        if (this.mContext != null) {
            ((Activity) this.mContext).runOnUiThread(() -> {

                // Masque le loader
                loader.setVisibility(View.GONE);

                // Affiche un popup d'erreur
                final AlertDialog dialog = new AlertDialog.Builder(this.getContext()).create();
                dialog.setMessage(message);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                        (dlg, which) -> dialog.cancel());
                dialog.show();

                // getButton only returns the button once the dialog has been shown, so the
                // recolouring has to come after show().
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(getContext().getColor(R.color.rose));

            });
        }
    }


    /**
     * Init the frag.
     */
    void init() {
        // init is called only after the view fields are bound, because it uses
        // textViewCreateRoutine.
        this.textViewCreateRoutine.setOnClickListener(view -> {
            Intent currentIntent;
            if(UserUtils.getInstance(mContext).isConnect()) {
                currentIntent = new Intent(this.mContext, AddRoutineActivity_.class);
                // The cast requires the host Activity to be a ProductActivity. Its product is
                // passed as a Serializable extra under "product".
                ProductActivity productActivity = (ProductActivity) getActivity();
                Bundle bundle = new Bundle();
                bundle.putSerializable("product", productActivity.getProduct());
                currentIntent.putExtras(bundle);
            } else {
                // A user who is not connected is sent to the login screen with no extras.
                currentIntent = new Intent(this.mContext, LoginActivity_.class);
            }

            startActivity(currentIntent);
        });
    }
}

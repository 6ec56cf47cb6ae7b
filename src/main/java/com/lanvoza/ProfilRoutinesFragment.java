/*
 * Shows the routines of one author, the user given to setUser, in a paged list. The first
 * showFragment call starts a RoutineApi search with this fragment as delegate, and apiResult and
 * apiError post their work to the attached activity's UI thread. The first non-empty result builds
 * the adapter, layout manager, divider and scroll listener. Later requests from that listener set
 * isLoadingMore, so their results are appended instead. The ProfilRoutinesFragment_ subclass fills
 * and clears the view fields, so the callbacks check loader before touching any view.
 */
package com.lanvoza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.RoutineAdapter;
import com.lanvoza.api.RoutineApi;
import com.lanvoza.delegate.SearchRoutineDelegate;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.Routine;
import com.lanvoza.model.User;
import com.lanvoza.tools.IBLinearLayoutManager;
import com.lanvoza.tools.SearchBuilder;

import java.util.ArrayList;

public class ProfilRoutinesFragment extends Fragment implements SearchRoutineDelegate {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * These four views are package-private so ProfilRoutinesFragment_ can assign them once the
     * layout exists and null them in onDestroyView; they are null before and after that.
     */
    RecyclerView recyclerViewRoutines;

    LinearLayout linearLayoutNoResult;

    LinearLayout linearLayoutResult;

    LinearLayout loader;

    private Context mContext;
    private RoutineApi routineApi;
    private RoutineAdapter routineAdapter;

    private User user;

    private SearchBuilder searchBuilder = new SearchBuilder();
    /**
     * Makes showFragment start the first search only once for this fragment instance.
     */
    private boolean fragmentShowed = false;
    /**
     * Set by the scroll listener and never cleared here, so after the first load-more every
     * non-empty result is appended and an empty one leaves the current list shown.
     */
    private boolean isLoadingMore = false;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * setUser must have been called first, since the author id is read from user.
     */
    public void showFragment() {
        if (!fragmentShowed) {
            fragmentShowed = true;
            routineApi = new RoutineApi();
            routineApi.searchSameAuthor(searchBuilder, user.getId(), null, null, this);
        }
    }

    @Override
    public void apiResult(ArrayList<Routine> result) {
        // mContext is only set in onAttach; a result arriving before attachment is dropped.
        if (mContext != null) {
            ((Activity) mContext).runOnUiThread(() -> {
                // loader is null before the subclass binds views and after onDestroyView, so a
                // late result is ignored rather than touching views that no longer exist.
                if (loader == null)
                    return;
                loader.setVisibility(View.GONE);
                if (result != null && result.size() > 0) {
                    if (isLoadingMore) {
                        routineAdapter.addItems(result);
                    } else {
                        // First page: the adapter owns the list; a tap opens the routine by id and
                        // hash, and the comments action passes the whole Routine object as an
                        // extra.
                        routineAdapter = new RoutineAdapter(getContext(), result, new RoutineAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(Routine item) {
                                Intent intent = new Intent(ProfilRoutinesFragment.this.getContext(), FicheRoutineActivity_.class);
                                intent.putExtra("id", item.getId());
                                intent.putExtra("hash", item.getHash());
                                startActivity(intent);
                            }

                            @Override
                            public void onItemClickComments(Routine item) {
                                Intent intent = new Intent(ProfilRoutinesFragment.this.getContext(), CommentsRoutineActivity_.class);
                                intent.putExtra("routine", item);
                                startActivity(intent);
                            }
                        });
                        IBLinearLayoutManager routinesLayoutManager = new IBLinearLayoutManager(getContext());
                        recyclerViewRoutines.setAdapter(routineAdapter);
                        recyclerViewRoutines.setLayoutManager(routinesLayoutManager);
                        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
                        itemDecoration.setDrawable(getContext().getDrawable(R.drawable.divider));
                        recyclerViewRoutines.addItemDecoration(itemDecoration);

                        recyclerViewRoutines.addOnScrollListener(new RecyclerViewScrollListener(routinesLayoutManager) {
                            @Override
                            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                                // With no items loaded yet there is no page to follow, so no
                                // request is sent.
                                if (totalItemsCount == 0)
                                    return;
                                isLoadingMore = true;
                                // No page number is passed; the request repeats the first one with
                                // the same searchBuilder instance and user id.
                                routineApi.searchSameAuthor(searchBuilder, user.getId(), null, null, ProfilRoutinesFragment.this);

                            }
                        });
                    }
                    linearLayoutResult.setVisibility(View.VISIBLE);
                    linearLayoutNoResult.setVisibility(View.GONE);
                } else if (!isLoadingMore) {
                    linearLayoutResult.setVisibility(View.GONE);
                    linearLayoutNoResult.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void apiError(int errorCode, String error) {
        if (mContext != null) {
            ((Activity) mContext).runOnUiThread(() -> {
                if (loader == null)
                    return;
                loader.setVisibility(View.GONE);
                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setMessage(error);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                        (dialog, which) -> alertDialog.cancel());
                alertDialog.show();
                // getButton returns the button only once the dialog has been shown, so the colour
                // is set after show().
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(getContext().getColor(R.color.rose));
            });
        }
    }

}

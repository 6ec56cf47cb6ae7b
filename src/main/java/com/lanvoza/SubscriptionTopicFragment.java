/*
 * Loads subscription topics as ProductComment items through TopicApi.subscription and shows them
 * in a paged RecyclerView. init() requests the first page with this fragment as the ApiDelegate;
 * apiResult either builds a fresh TopicAdapter or, when isLoadingMore is set, appends to the
 * existing one. The first-page branch also configures the list, a scroll listener that asks for
 * the next page, and swipe-to-refresh, which starts over. The shared parameters map and the
 * isLoadingMore flag carry paging state between these callbacks, and apiError shows the empty
 * state only for code -1 on a first-page load.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.adapter.TopicAdapter;
import com.lanvoza.api.TopicApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.ProductComment;
import com.lanvoza.tools.IBLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;

public class SubscriptionTopicFragment
        extends Fragment
        implements ApiDelegate<ArrayList<ProductComment>>
{

    /**
     * View fields that the subclass binds when the view is created and nulls when it is destroyed,
     * so UI code checks them for null before use.
     */
    RecyclerView recyclerViewProductComment;
    SwipeRefreshLayout swipeContainerProductComment;
    LinearLayout noProductComment;
    TextView textViewNoProductComment;
    ProgressBar progressBarProductComment;

    private TopicAdapter adapter;
    private TopicApi topicApi = new TopicApi();
    /**
     * Set by the scroll listener when it requests another page and cleared by init() and by
     * refresh; apiResult and apiError read it to tell a paging response from a first-page one.
     */
    private boolean isLoadingMore;
    private boolean deleteSubscriptionProgess = false;
    /**
     * Request parameters reused for every call; only the "page" key changes here, put for paging
     * and removed to start again from the first page.
     */
    private HashMap<String, Object> parameters = new HashMap<>();

    public SubscriptionTopicFragment() {
    }

    /**
     * Returns the subclass, because that type binds the views and calls init().
     */
    public static SubscriptionTopicFragment_ newInstance() {
        return new SubscriptionTopicFragment_();
    }

    /**
     * Called on each view binding. The parameters map is kept, but the page is reset so the first
     * load starts from the beginning.
     */
    public void init(){
        isLoadingMore = false;
        parameters.remove("page");
        topicApi.subscription(parameters, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.setItemClicked(false);
        }
    }

    /**
     * View changes are posted through runOnUiThread, and each such post is skipped when the
     * fragment has no activity.
     */
    @Override
    public void apiResult(ArrayList<ProductComment> object) {
        final Context context = App.getContext();
        final Activity activity = getActivity();
        final ArrayList<Object> listComment = new ArrayList<>(object);
        final IBLinearLayoutManager layoutManager = new IBLinearLayoutManager(context);

        // Paging branch: appends to the adapter built by an earlier first-page result.
        if (isLoadingMore) {
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    adapter.addItems(listComment);
                });
            }
        } else {
            // Clicking an item serializes it to JSON with Jackson and opens TopicActivity_ with it
            // under "productCommentJson"; if serialization throws, the click does nothing.
            adapter = new TopicAdapter(context, item -> {
                ProductComment productComment = (ProductComment) item;
                Bundle bundle = new Bundle();
                Intent intent = new Intent(context, TopicActivity_.class);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    bundle.putString("productCommentJson", mapper.writeValueAsString(productComment));
                } catch (JsonProcessingException e) {
                    return;
                }
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            });
            adapter.setItems(listComment);
        }

        if (activity != null) {
            activity.runOnUiThread(() -> {
                // The view may have been destroyed while the request ran; the bound fields are
                // null then and nothing is drawn.
                if (recyclerViewProductComment == null) {
                    return;
                }
                // List setup runs only for a first-page load; appended pages reuse the adapter
                // already attached.
                if (!isLoadingMore) {

                    noProductComment.setVisibility(View.GONE);
                    recyclerViewProductComment.setAdapter(adapter);
                    recyclerViewProductComment.setLayoutManager(layoutManager);
                    recyclerViewProductComment.setHasFixedSize(true);
                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
                    dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
                    // Keeps repeated first-page loads from adding another divider each time.
                    if (recyclerViewProductComment.getItemDecorationCount() == 0) {
                        recyclerViewProductComment.addItemDecoration(dividerItemDecoration);
                    }

                    // Cleared first so each reload leaves one paging listener, tied to the new
                    // layout manager.
                    recyclerViewProductComment.clearOnScrollListeners();
                    recyclerViewProductComment.addOnScrollListener(new RecyclerViewScrollListener(layoutManager) {
                        @Override
                        public void onLoadMore(int currentPage, int totalItemCount, RecyclerView view) {
                            // An empty list has no next page, so no request is made; when
                            // currentPage is 2, the map gets page=2 and the next result is
                            // appended.
                            if (totalItemCount == 0) {
                                return;
                            }
                            parameters.put("page", currentPage);
                            isLoadingMore = true;
                            topicApi.subscription(parameters, SubscriptionTopicFragment.this);
                        }
                    });

                    // Refresh drops the page key, so the request starts from the first page and
                    // apiResult replaces the adapter; the spinner is stopped at once, not when the
                    // result arrives.
                    swipeContainerProductComment.setOnRefreshListener(() -> {
                        isLoadingMore = false;
                        // Remove page parameter to reset pagination
                        parameters.remove("page");
                        topicApi.subscription(parameters, this);
                        swipeContainerProductComment.setRefreshing(false);
                    });
                }
            });
        }
    }

    @Override
    public void apiError(int code, String message) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Only a first-page failure with code -1 shows the empty state; paging errors and
                // other codes change nothing on screen.
                if (!isLoadingMore && code == -1) {
                    showMessage();
                }
            });
        }
    }

    private void showMessage() {
        // A null progress bar means the view is gone, so the other view fields are not touched.
        if (progressBarProductComment == null) {
            return;
        }
        progressBarProductComment.setVisibility(View.GONE);
        noProductComment.setVisibility(View.VISIBLE);
        textViewNoProductComment.setVisibility(View.VISIBLE);
    }
}

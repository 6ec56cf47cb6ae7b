/*
 * Loads a subscription product list page by page from ProductApi into a RecyclerView, with
 * pull-to-refresh and a confirmed deletion of the subscription. init requests the first page.
 * apiResult then builds a new adapter, or appends when isLoadingMore is set. After a first page it
 * installs a scroll listener that requests the next page and a refresh listener that restarts from
 * page one. The shared parameters map carries the page between requests, and all view work is
 * posted with runOnUiThread.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvoza.adapter.SearchAdapter;
import com.lanvoza.api.ProductApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.ProductDetail;
import com.lanvoza.tools.IBLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;

public class SubscriptionCommentFragment extends Fragment implements ApiDelegate<ArrayList<ProductDetail>> {
    private SearchAdapter adapter;
    private ProductApi productApi = new ProductApi();
    /**
     * True while the pending request came from scrolling: apiResult then appends instead of
     * rebuilding, and apiError shows no message.
     */
    private boolean isLoadingMore;
    /**
     * While true, clickDeleteSubcription returns at once; it is set on confirm and cleared in
     * either delete callback.
     */
    private boolean deleteSubscriptionProgess = false;
    /**
     * Request parameters shared by every call: with no "page" key the first page is fetched, and
     * the scroll listener adds the page number.
     */
    private HashMap<String, Object> parameters = new HashMap<>();

    RecyclerView recyclerViewProductComment;

    SwipeRefreshLayout swipeContainerProductComment;

    TextView textViewNoProductComment;

    LinearLayout noProductComment;

    ProgressBar progressBarProductComment;

    LinearLayout linearLayoutDeleteSubscription;

    /**
     * Returns the subclass instance with no arguments set.
     */
    public static SubscriptionCommentFragment_ newInstance() {
        SubscriptionCommentFragment_ myFragment = new SubscriptionCommentFragment_();

        return myFragment;
    }

    public void init() {
        isLoadingMore = false;
        // Removing the page and clearing isLoadingMore makes the result replace the list rather
        // than append to it.
        parameters.remove("page");
        productApi.subscription(parameters, this);
    }

    @Override
    public void onResume(){
        super.onResume();

        if (adapter != null)
        {
            //Allow click on item
            adapter.setItemClicked(false);
        }
    }

    @Override
    public void apiResult(ArrayList<ProductDetail> products) {
        final Context context = App.getContext();
        final Activity activity = getActivity();
        // A result that arrives after the fragment is detached is dropped.
        if (activity == null) {
            return;
        }
        // A new list, so the adapter does not share the list passed to the callback.
        final ArrayList results = new ArrayList<>(products);
        IBLinearLayoutManager layoutManager = new IBLinearLayoutManager(context);

        //Load more -> append items
        if (isLoadingMore){
            activity.runOnUiThread(() -> adapter.addItems(results));
        }
        //Very first time
        else{
            // Each first-page result, including a refresh, builds a new adapter. Tapped items are
            // cast to ProductDetail and open ProductActivity_ with their first EAN and the
            // is_search flag.
            adapter = new SearchAdapter(context, item -> {
                Intent intent = new Intent(context, ProductActivity_.class);
                Bundle bundle = new Bundle();
                bundle.putString("ean", ((ProductDetail)item).getEans().get(0));
                bundle.putBoolean("is_search", true);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            });

            adapter.setItems(results);
        }

        activity.runOnUiThread(() -> {
            // When the RecyclerView field is not bound, no view is touched.
            if (recyclerViewProductComment == null) {
                return;
            }
            // Only a first page resets the RecyclerView and listeners; appended pages rely on
            // addItems above.
            if (!isLoadingMore){
                noProductComment.setVisibility(View.GONE);

                recyclerViewProductComment.setAdapter(adapter);
                recyclerViewProductComment.setLayoutManager(layoutManager);
                recyclerViewProductComment.setHasFixedSize(true);

                //Draw divider line
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
                dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
                // Adds the divider only when none exists, so repeated refreshes do not stack
                // decorations.
                if (recyclerViewProductComment.getItemDecorationCount() == 0) {
                    recyclerViewProductComment.addItemDecoration(dividerItemDecoration);
                }

                //On reach the end of the list, load more result
                recyclerViewProductComment.clearOnScrollListeners();
                // Previous listeners are cleared first, so after each first page a single listener
                // remains, paging against the new layout manager.
                recyclerViewProductComment.addOnScrollListener(new RecyclerViewScrollListener(layoutManager) {
                    @Override
                    public void onLoadMore(int current_page, int totalItemCount, RecyclerView view) {
                        // An empty list has nothing to page from, so no request is sent.
                        if (totalItemCount==0){
                            return;
                        }

                        parameters.put("page", current_page);
                        // Set before the request so its result is appended to the existing
                        // adapter.
                        isLoadingMore = true;
                        productApi.subscription(parameters, SubscriptionCommentFragment.this);
                    }
                });

                //Add(Launch api call) when refreshing (pull down)
                swipeContainerProductComment.setOnRefreshListener(() -> {
                    // A refresh restarts from the first page; the spinner is hidden right after
                    // the request is sent, not when it completes.
                    isLoadingMore = false;
                    parameters.remove("page");
                    productApi.subscription(parameters, SubscriptionCommentFragment.this);
                    swipeContainerProductComment.setRefreshing(false);
                });
            }
        });
    }

    @Override
    public void apiError(int status_code, String messages) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Only a failed first load with status code -1 shows the empty message; errors
                // while loading more are ignored.
                if (!isLoadingMore && status_code == -1) {
                    showMessage();
                }
            });
        }
    }

    private void showMessage(){
        // Returns when the views are not bound; the progress bar stands in for all three views.
        if (progressBarProductComment == null) {
            return;
        }
        progressBarProductComment.setVisibility(View.GONE);
        noProductComment.setVisibility(View.VISIBLE);
        textViewNoProductComment.setVisibility(View.VISIBLE);
    }

    public void clickDeleteSubcription() {
        // A pending delete blocks a new confirmation dialog.
        if (deleteSubscriptionProgess) {
            return;
        }

        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(getResources().getString(R.string.confirmDeleteSubscription))
                .setNegativeButton(getResources().getString(R.string.No), (dialog, which) ->{
                    dialog.dismiss();
                })
                .setPositiveButton(getResources().getString(R.string.delete), (dialog, which) -> {
                    // Set before the request is sent and cleared only in a callback, so clicks
                    // during the request are ignored.
                    deleteSubscriptionProgess = true;
                    productApi.deleteSubscription(new ApiDelegate() {
                        @Override
                        public void apiResult(Object s) {
                            activity.runOnUiThread(() -> {
                                // The adapter is null when no page was ever loaded, so only the
                                // empty message is shown.
                                if (adapter != null) {
                                    adapter.clearAll();
                                }
                                showMessage();
                            });

                            // Cleared on the callback's thread, outside the posted UI work.
                            deleteSubscriptionProgess = false;
                        }

                        @Override
                        public void apiError(int status_code, String messages) {
                            activity.runOnUiThread(() -> {
                                // Shows the API's error message in a dialog whose OK button
                                // cancels it.
                                AlertDialog dialog = new AlertDialog.Builder(activity).create();
                                dialog.setMessage(messages);
                                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog1, which) -> dialog.cancel());
                                dialog.show();

                                // The positive button is looked up only after show(), which is
                                // when the dialog creates its buttons.
                                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                okButton.setTextColor(getResources().getColor(R.color.rose));
                            });

                            deleteSubscriptionProgess = false;
                        }
                    });
                });

        // Showing is posted to the UI thread of the host activity.
        activity.runOnUiThread(() -> builder.show());
    }
}

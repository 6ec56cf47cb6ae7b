/*
 * Shows a paged list of product and topic comments. The list is picked by type: all, the current
 * user's, or followed. Items come through the comment or product API, and every request shares one
 * parameter map. init and the swipe-refresh listener drop the "page" key and clear isLoadingMore,
 * so apiResult builds a new adapter and rewires the RecyclerView; the scroll listener sets "page"
 * and isLoadingMore, so apiResult instead appends to the current adapter. Item clicks open a topic
 * or product screen with request code 2, and a result of 100 reloads through init.
 */
package com.lanvoza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.adapter.ProductCommentAdapter;
import com.lanvoza.api.CommentApi;
import com.lanvoza.api.ProductApi;
import com.lanvoza.api.TopicApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.ApiSearchDelegate;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.Comment;
import com.lanvoza.model.ProductComment;
import com.lanvoza.tools.IBLinearLayoutManager;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductCommentFragment extends Fragment implements ApiSearchDelegate<ArrayList<ProductComment>> {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    /**
     * Values for type; setType must be called before init runs. Any other value makes init and
     * both listeners send no request.
     */
    public static final int ALL = 0;
    public static final int MY = 1;
    public static final int FOLLOWED = 2;

    private CommentApi commentApi;
    private ProductApi productApi;
    private TopicApi topicApi;
    /**
     * Shared by every request. "page" is present only for load-more requests. "userId", once put
     * for MY, stays for all later requests, including refresh and load-more.
     */
    private HashMap<String, Object> parameters;

    RecyclerView recyclerViewProductComment;

    SwipeRefreshLayout swipeContainerProductComment;

    LinearLayout noProductComment;

    TextView textViewNoProductComment;

    ProgressBar progressBarProductComment;

    /**
     * True when the next apiResult should append instead of replace. The UI-thread lambdas read it
     * when they run, not when they are posted.
     */
    private boolean isLoadingMore = false;
    private ProductCommentAdapter adapter;
    private int type;

    public ProductCommentFragment() {
        commentApi = new CommentApi();
        productApi = new ProductApi();
        topicApi = new TopicApi();
        parameters = new HashMap<>();
    }

    /**
     * Starts a first-page load. apiResult touches the bound views, so this must run only after
     * they are assigned and after type is set.
     */
    public void init() {
        isLoadingMore = false;
        parameters.remove("page");

        switch (type) {
            case MY:
                // The case has no break, so after the user id is put it runs the same list call as
                // ALL.
                parameters.put("userId", UserUtils.getInstance(getActivity()).getUser().getId());
            case ALL:
                commentApi.list(parameters, this);
                break;
            case FOLLOWED:
                // FOLLOWED uses a fresh ProductApi here, while the scroll and refresh listeners
                // use the productApi field.
                new ProductApi().follow(parameters, this);
            default:
                break;
        }
    }

    /**
     * If never called, type stays 0, which is ALL.
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter stays null until the first result has arrived.
        if (adapter != null) {
            adapter.setItemClicked(false);
        }
    }

    @Override
    public void apiResult(ArrayList<ProductComment> productComments, Integer size) {
        final Context context = App.getContext();
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        ArrayList<Object> mPostComments = new ArrayList<>();
        mPostComments.addAll(productComments);

        IBLinearLayoutManager layoutManager = new IBLinearLayoutManager(context);

        if (this.isLoadingMore) {
            // Appends to the adapter built by an earlier first load, on the UI thread since the
            // result may arrive on another thread.
            getActivity().runOnUiThread(() -> adapter.addItems(mPostComments));
        } else {
            // A first load always replaces the adapter; its click and translate handlers capture
            // this context and activity.
            adapter = new ProductCommentAdapter(context, mPostComments, new ProductCommentAdapter.OnItemClickListener() {

                @Override
                public void onItemClick(Object object, int pos, Comment comment) {
                    ProductComment productComment = (ProductComment) object;
                    Intent intent;
                    Bundle bundle = new Bundle();
                    // "topic" opens the topic screen with the whole item as JSON, "produit" opens
                    // the product screen by EAN, and any other type opens nothing.
                    if (productComment.getType().equals("topic")) {
                        intent = new Intent(context, TopicActivity_.class);
                        ObjectMapper objMapper = new ObjectMapper();
                        try {
                            bundle.putString("productCommentJson", objMapper.writeValueAsString(productComment));
                            // The comment id is passed only when it is non-null and non-empty, so
                            // the opened screen gets a specific comment only when one was clicked.
                            if (comment != null && comment.getId() != null && !comment.getId().equals("")) {
                                bundle.putString("id_commentaire", comment.getId());
                            }

                        } catch (JsonProcessingException e) {
                            // If serialization fails, no screen is opened.
                            return;
                        }
                    } else if (productComment.getType().equals("produit")) {
                        intent = new Intent(context, ProductActivity_.class);
                        bundle.putString("ean", productComment.getEan());
                        bundle.putBoolean("is_search", true);
                        bundle.putBoolean("open_comment", true);
                        if (comment != null && comment.getId() != null && !comment.getId().equals("")) {
                            bundle.putString("id_commentaire", comment.getId());
                        }
                    } else {
                        return;
                    }
                    intent.putExtras(bundle);
                    // un result 100 rafraichit la page
                    startActivityForResult(intent, 2);
                }

                @Override
                public void onTranslate(Comment comment) {
                    // Target language is the persisted language, defaulting to the current locale
                    // language converted by Tools.convertOldISOLang. The same value is recomputed
                    // on success to key the stored translation.
                    commentApi.translate(comment.getId(), LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage())), new ApiDelegate<HashMap<String, String>>() {
                        @Override
                        public void apiResult(HashMap<String, String> result) {
                            comment.updateTranslation(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage())), result.get("translation"));
                            comment.setLoadingTranslation(false);
                            comment.setTranslate(true);
                            // The whole list is redrawn because only the comment object is known
                            // here, not its position.
                            activity.runOnUiThread(() -> adapter.notifyDataSetChanged());
                        }

                        @Override
                        public void apiError(int code, String error) {
                            // On failure the detected language is cleared along with the loading
                            // flag, and the server error text is shown as a toast.
                            comment.setDetected_language(null);
                            comment.setLoadingTranslation(false);
                            activity.runOnUiThread(() -> {
                                adapter.notifyDataSetChanged();
                                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                            });
                        }
                    });
                }

                @Override
                public void onTranslateTopic(ProductComment productComment) {
                    // Topic translation sends the item id as a string; on failure only the loading
                    // flag is reset.
                    topicApi.translate(String.valueOf(productComment.getId()), LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage())), new ApiDelegate<HashMap<String, String>>() {
                        @Override
                        public void apiResult(HashMap<String, String> result) {
                            productComment.updateTranslation(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage())), result.get("translation"));
                            productComment.setLoadingTranslation(false);
                            productComment.setTranslate(true);
                            activity.runOnUiThread(() -> adapter.notifyDataSetChanged());
                        }

                        @Override
                        public void apiError(int code, String error) {
                            productComment.setLoadingTranslation(false);
                            activity.runOnUiThread(() -> {
                                adapter.notifyDataSetChanged();
                                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                            });
                        }
                    });
                }
            });
        }

        // Wiring runs only for a first load; appended pages leave the layout manager, decorations
        // and listeners as they were.
        activity.runOnUiThread(() -> {
            if (!isLoadingMore) {
                noProductComment.setVisibility(View.GONE);

                recyclerViewProductComment.setAdapter(adapter);
                recyclerViewProductComment.setLayoutManager(layoutManager);
                recyclerViewProductComment.setHasFixedSize(true);
                // Old decorations and scroll listeners are removed first, so repeated first loads
                // (refresh, or init after result 100) do not stack dividers or add duplicate
                // load-more triggers.
                while (recyclerViewProductComment.getItemDecorationCount() > 0) {
                    recyclerViewProductComment.removeItemDecorationAt(0);
                }
                recyclerViewProductComment.clearOnScrollListeners();
                DividerItemDecoration itemDecorator = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
                itemDecorator.setDrawable(getResources().getDrawable(R.drawable.divider));
                recyclerViewProductComment.addItemDecoration(itemDecorator);
                recyclerViewProductComment.addOnScrollListener(new RecyclerViewScrollListener(layoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                        // Avoid pagination for empty lists
                        if (totalItemsCount == 0)
                            return;

                        // With page set and isLoadingMore true, the matching apiResult appends
                        // instead of rebuilding.
                        parameters.put("page", page);

                        isLoadingMore = true;
                        switch (type) {
                            case MY:
                            case ALL:
                                commentApi.list(parameters, ProductCommentFragment.this);
                                break;
                            case FOLLOWED:
                                productApi.follow(parameters, ProductCommentFragment.this);
                            default:
                                break;
                        }
                    }
                });

                // Resets the same way init does, but does not put userId again; it relies on the
                // value init left in parameters.
                swipeContainerProductComment.setOnRefreshListener(() -> {
                    isLoadingMore = false;
                    parameters.remove("page");

                    switch (type) {
                        case MY:
                        case ALL:
                            commentApi.list(parameters, ProductCommentFragment.this);
                            break;
                        case FOLLOWED:
                            productApi.follow(parameters, ProductCommentFragment.this);
                        default:
                            break;
                    }
                    // The spinner is hidden right after the request is sent, not when the result
                    // arrives.
                    swipeContainerProductComment.setRefreshing(false);
                });
            }
        });
    }

    @Override
    public void apiError(int code, String error) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (!isLoadingMore) {
                    switch (code) {
                        case -1:
                            showMessage();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    private void showMessage() {
        progressBarProductComment.setVisibility(View.GONE);
        noProductComment.setVisibility(View.VISIBLE);
        textViewNoProductComment.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 matches the startActivityForResult call in the click handler.
        if (requestCode == 2 && resultCode == 100) {
            init();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}

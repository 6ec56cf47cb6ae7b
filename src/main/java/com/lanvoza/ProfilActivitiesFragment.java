/*
 * Lists the comment activity tied to a user, page by page, in a RecyclerView, and opens the topic
 * or product behind a tapped entry. The host sets the user and calls showFragment, which sends the
 * first CommentApi.list request. On the first non-empty page apiResult builds the adapter, divider
 * and infinite-scroll listener, and each later page is requested through the same parameters map
 * with a page number and appended. A broadcast receiver created with this fragment is registered
 * in onCreate and unregistered in onDestroy, and follow, blockUser and blockMessage forward to the
 * adapter once it exists.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.adapter.ProductCommentAdapter;
import com.lanvoza.api.CommentApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.ApiSearchDelegate;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.Comment;
import com.lanvoza.model.CommentInterface;
import com.lanvoza.model.ProductComment;
import com.lanvoza.model.User;
import com.lanvoza.receiver.CommentBroadcastReceiver;
import com.lanvoza.tools.IBLinearLayoutManager;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfilActivitiesFragment extends Fragment implements ApiSearchDelegate<ArrayList<ProductComment>>, CommentInterface  {

    private final String LOGTAG = "IB-"+this.getClass().getSimpleName();

    private Context mContext;

    LinearLayout linearLayoutNoResult;

    LinearLayout loader;

    LinearLayout linearLayoutResult;

    RecyclerView recyclerViewActivities;

    private User user;

    public User getUser() {
        return this.user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Shared by every list call: showFragment seeds the user keys and onLoadMore adds "page", so
     * each request carries the same filter plus the latest page number.
     */
    private HashMap<String, Object> parameters = new HashMap<String, Object>();

    /**
     * Guards showFragment so the first request is sent once per fragment instance.
     */
    private boolean fragmentShowed = false;

    /**
     * Set by the first onLoadMore and not cleared in this class; while it is true, results append
     * to the adapter, and an empty or failed page leaves the list visible.
     */
    private boolean isLoadingMore = false;

    private CommentApi commentApi;

    private ProductCommentAdapter commentAdapter;

    private CommentBroadcastReceiver commentBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering only when no receiver exists keeps one registration per instance;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within the app.
        if(commentBroadcastReceiver == null) {
            commentBroadcastReceiver = new CommentBroadcastReceiver(this);
            IntentFilter intentFilter = new IntentFilter("com.lanvoza.UPDATE_COMMENT_UI");
            getActivity().registerReceiver(commentBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(commentAdapter != null){
            commentAdapter.setItemClicked(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(commentBroadcastReceiver != null) {
            // Unregisters from the host activity it was registered with in onCreate.
            getActivity().unregisterReceiver(commentBroadcastReceiver);
        }
    }

    /**
     * Requires setUser first, because the user id seeds the request; calls after the first are
     * ignored. The answer comes back through apiResult or apiError, with this fragment as
     * delegate.
     */
    public void showFragment(){
        if(!fragmentShowed) {
            fragmentShowed = true;
            parameters.put("userId", user.getId());
            parameters.put("lastCommentUserId", user.getId());
            commentApi = new CommentApi();
            commentApi.list(parameters, this);
        }
    }

    @Override
    public void apiResult(ArrayList<ProductComment> apiResponse, Integer status_code) {
        // Results are posted to the host activity's UI thread before any view is touched; mContext
        // is the context captured in onAttach, cast to Activity.
        if(mContext!=null) {
            ((Activity) mContext).runOnUiThread(() -> {
                // loader is nulled when the view is destroyed, so a response arriving after that
                // is dropped.
                if (loader == null)
                    return;
                loader.setVisibility(View.GONE);
                if (apiResponse != null && apiResponse.size() > 0) {
                    ArrayList<Object> works = new ArrayList<>();
                    works.addAll(apiResponse);
                    // Later pages only append; the first non-empty page builds the adapter and
                    // listeners below.
                    if (isLoadingMore) {
                        commentAdapter.addItems(works);
                    } else {
                        ProductCommentAdapter.OnItemClickListener signalAdapterListener = new ProductCommentAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(Object item, int position, Comment comment) {
                                // The cast holds because the adapter is filled from the API's
                                // ProductComment lists.
                                ProductComment c = (ProductComment) item;
                                Intent i = null;
                                Bundle b = new Bundle();
                                // A topic entry passes the whole comment to the topic screen as
                                // Jackson JSON; if serialization fails, the tap does nothing.
                                if (c.getType().equals("topic")) {
                                    i = new Intent(getContext(), TopicActivity_.class);
                                    ObjectMapper mapper = new ObjectMapper();
                                    try {
                                        b.putString("productCommentJson", mapper.writeValueAsString(c));
                                        // id_commentaire is added only when the tapped comment has
                                        // a non-empty id.
                                        if(comment != null && comment.getId() != null &&  !comment.getId().equals("")) {
                                            b.putString("id_commentaire", comment.getId());
                                        }
                                    } catch (JsonProcessingException e) {
                                        return;
                                    }
                                } else if (c.getType().equals("produit")) {
                                    // A product entry passes the EAN plus the is_search and
                                    // open_comment flags; an entry of any other type is ignored.
                                    i = new Intent(getContext(), ProductActivity_.class);
                                    b.putString("ean", c.getEan());
                                    b.putBoolean("is_search", true);
                                    b.putBoolean("open_comment", true);
                                    if(comment != null && comment.getId() != null &&  !comment.getId().equals("")) {
                                        b.putString("id_commentaire", comment.getId());
                                    }
                                } else {
                                    return;
                                }
                                i.putExtras(b);
                                // Request code 2 tags the result of the opened screen.
                                startActivityForResult(i, 2);
                            }

                            @Override
                            public void onTranslate(Comment comment) {
                                // The target language is the persisted app language, defaulting to
                                // the current locale's language after convertOldISOLang; the
                                // callback recomputes the same expression to store the translation
                                // under that key.
                                commentApi.translate(comment.getId(), LocaleHelper.getPersistedLang(getContext(), Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage())), new ApiDelegate<HashMap<String, String>>() {
                                    @Override
                                    public void apiResult(HashMap<String, String> apiResponse) {
                                        // Stores the response's "translation" entry on the comment
                                        // for that language, clears the loading flag and marks the
                                        // comment translated before the redraw.
                                        String translation = apiResponse.get("translation");
                                        comment.updateTranslation(LocaleHelper.getPersistedLang(getContext(), Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage())), translation);
                                        comment.setLoadingTranslation(false);
                                        comment.setTranslate(true);
                                        getActivity().runOnUiThread(() -> commentAdapter.notifyDataSetChanged());
                                    }

                                    @Override
                                    public void apiError(int apiStatus, String apiMessage) {
                                        // On failure the detected language is cleared and loading
                                        // stops; the API message is shown in a toast along with
                                        // the redraw.
                                        comment.setDetected_language(null);
                                        comment.setLoadingTranslation(false);
                                        getActivity().runOnUiThread(() -> {
                                            commentAdapter.notifyDataSetChanged();
                                            Toast.makeText(getContext(), apiMessage, Toast.LENGTH_LONG).show();
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onTranslateTopic(ProductComment comment) {
                            }
                        };
                        // Built once, from the first non-empty page; all later pages go through
                        // addItems on this instance.
                        commentAdapter = new ProductCommentAdapter(getContext(), works, signalAdapterListener);
                        IBLinearLayoutManager ibLinearLayoutManager = new IBLinearLayoutManager(getContext());
                        recyclerViewActivities.setAdapter(commentAdapter);
                        recyclerViewActivities.setLayoutManager(ibLinearLayoutManager);
                        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
                        itemDecoration.setDrawable(getContext().getDrawable(R.drawable.divider));
                        recyclerViewActivities.addItemDecoration(itemDecoration);

                        // The listener supplies the next page number; a request is never sent
                        // while the list is empty.
                        recyclerViewActivities.addOnScrollListener(new RecyclerViewScrollListener(ibLinearLayoutManager) {
                            @Override
                            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                                if (totalItemsCount == 0) {
                                    return;
                                }
                                // Raised before the request so its result takes the append branch;
                                // "page" overwrites the previous value in the shared map.
                                isLoadingMore = true;
                                parameters.put("page", page);
                                commentApi.list(parameters, ProfilActivitiesFragment.this);
                            }
                        });
                    }
                    linearLayoutResult.setVisibility(View.VISIBLE);
                    linearLayoutNoResult.setVisibility(View.GONE);
                } else {
                    // An empty first page shows the no-result panel; an empty later page leaves
                    // the list as it is.
                    if (!isLoadingMore) {
                        linearLayoutResult.setVisibility(View.GONE);
                        linearLayoutNoResult.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void apiError(int apiStatus, String apiMessage) {
        if(mContext!=null) {
            ((Activity) mContext).runOnUiThread(() -> {
                if (loader == null)
                    return;
                loader.setVisibility(View.GONE);
                // Only an error with an empty message on the first load switches to the no-result
                // panel; any other error just hides the loader.
                if (apiMessage.equals("") && !isLoadingMore) {
                    linearLayoutResult.setVisibility(View.GONE);
                    linearLayoutNoResult.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void follow(int position, boolean following) {
        // Each of these forwards to the adapter when one exists; before the first page arrives
        // there is nothing to update.
        if (commentAdapter != null) commentAdapter.follow(position, following);
    }

    @Override
    public void blockUser(int position, boolean blocked) {
        if (commentAdapter != null) commentAdapter.blockUser(position, blocked);
    }

    @Override
    public void blockMessage(String messageId, boolean productSignal) {
        if (commentAdapter != null) commentAdapter.blockMessage(messageId, productSignal);
    }
}

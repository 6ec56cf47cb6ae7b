/*
 * Lists the comments and topics of topics written by the user given to setUser, with paging,
 * navigation and translation. The first showFragment call sends CommentApi.list with topicAuthorId
 * in the shared parameters map. apiResult and apiError post to the activity's UI thread, and the
 * first non-empty page builds the adapter and scroll listener. Later pages are sent with a page
 * entry added to the same map and are appended. A CommentBroadcastReceiver registered in onCreate
 * and unregistered in onDestroy passes follow and block changes through the CommentInterface
 * methods to the adapter.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.adapter.ProductCommentAdapter;
import com.lanvoza.api.CommentApi;
import com.lanvoza.api.TopicApi;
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

public class ProfilTopicsFragment extends Fragment implements ApiSearchDelegate<ArrayList<ProductComment>>, CommentInterface {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    private User user;

    RecyclerView recyclerViewTopics;

    LinearLayout loader;

    LinearLayout linearLayoutNoResult;

    LinearLayout linearLayoutResult;


    /**
     * Set in onAttach and cast to Activity for runOnUiThread; results arriving before attachment
     * are dropped.
     */
    private Context mContext;

    private CommentApi commentApi;

    private TopicApi topicApi;

    private ProductCommentAdapter commentAdapter;
    /**
     * Created once per instance and never cleared, so each later request sends topicAuthorId and
     * the most recent page number together.
     */
    private HashMap<String, Object> parameters;
    private boolean fragmentShowed = false;
    /**
     * Set by the scroll listener and never reset here; once true, results are appended and an
     * empty result leaves the list as it is.
     */
    private boolean isLoadingMore = false;
    private CommentBroadcastReceiver commentBroadcastReceiver;

    public ProfilTopicsFragment() {
        this.commentApi= new CommentApi();
        this.topicApi= new TopicApi();
        this.parameters = new HashMap<>();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check keeps a second onCreate on the same instance from registering a second
        // receiver.
        if (this.commentBroadcastReceiver == null){
            this.commentBroadcastReceiver = new CommentBroadcastReceiver(this);
            IntentFilter filter = new IntentFilter("com.lanvoza.UPDATE_COMMENT_UI");
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app.
            getActivity().registerReceiver(this.commentBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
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
        // Clears the adapter's item-clicked flag whenever the fragment returns to the foreground,
        // if the first page has built the adapter.
        if (commentAdapter != null)
            commentAdapter.setItemClicked(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.commentBroadcastReceiver != null) {
            // Pairs with the registration in onCreate and uses getActivity() again, so the
            // fragment must still be attached when this runs.
            getActivity().unregisterReceiver(this.commentBroadcastReceiver);
        }
    }

    public void showFragment() {
        if (!fragmentShowed) {
            fragmentShowed = true;
            // setUser must come first; the author id stays in the map for every later page
            // request.
            this.parameters.put("topicAuthorId",this.user.getId());
            commentApi.list(this.parameters, this);
        }
    }

    @Override
    public void apiResult(ArrayList<ProductComment> result, Integer missingSearchParameter) {
        if (mContext != null) {
            ((Activity) mContext).runOnUiThread(() -> {
                loader.setVisibility(View.GONE);
                if (result!=null && result.size() > 0) {
                    // The adapter takes a list of Object, so the typed results are copied into
                    // one.
                    ArrayList<Object> items = new ArrayList<>();
                    items.addAll(result);
                    if (isLoadingMore) {
                        // Later pages go to the existing adapter's addItems; the RecyclerView
                        // setup is not repeated.
                        commentAdapter.addItems(items);
                    } else {
                        (commentAdapter = new ProductCommentAdapter(getContext(), items,
                                new ProductCommentAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(Object item, int type, Comment comment) {
                                        ProductComment commentaire = (ProductComment) item;
                                        Intent intent;
                                        Bundle bundle = new Bundle();
                                        // A topic opens TopicActivity_ with the item serialised to
                                        // JSON, a product opens ProductActivity_ by EAN with the
                                        // comment section open, and any other type does nothing.
                                        if (commentaire.getType().equals("topic")) {
                                            intent = new Intent(ProfilTopicsFragment.this.getContext(), TopicActivity_.class);
                                            ObjectMapper Obj = new ObjectMapper();
                                            String productcommentJSON;
                                            try {
                                                // Jackson writes the whole ProductComment; if
                                                // serialising fails, the method returns before
                                                // starting any activity.
                                                productcommentJSON = Obj.writeValueAsString(commentaire);
                                                bundle.putString("productCommentJson", productcommentJSON);
                                                // Only a comment with a non-null, non-empty id adds
                                                // id_commentaire; with a null comment the topic
                                                // alone is sent.
                                                if (comment != null && comment.getId() != null && !comment.getId().equals(""))
                                                    bundle.putString("id_commentaire", comment.getId());
                                            } catch (JsonProcessingException e) {
                                                return;
                                            }

                                        } else if (commentaire.getType().equals("produit")) {
                                            intent = new Intent(ProfilTopicsFragment.this.getContext(), ProductActivity_.class);
                                            bundle.putString("ean", commentaire.getEan());
                                            bundle.putBoolean("is_search", true);
                                            bundle.putBoolean("open_comment", true);
                                            if (comment != null && comment.getId() != null && !comment.getId().equals(""))
                                                bundle.putString("id_commentaire", comment.getId());
                                        } else
                                            return;
                                        intent.putExtras(bundle);
                                        // Started for a result with request code 2.
                                        startActivityForResult(intent, 2);
                                    }

                                    @Override
                                    public void onTranslate(Comment child) {
                                        // The target language is computed the same way in the
                                        // request and in the reply handler, from
                                        // LocaleHelper.getPersistedLang with the converted
                                        // language of LocaleHelper.LOCALE as its second argument.
                                        commentApi.translate(child.getId(), LocaleHelper.getPersistedLang(getContext(), Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage())), new ApiDelegate<HashMap<String, String>>() {
                                            @Override
                                            public void apiResult(HashMap<String, String> result) {
                                                // The callback may arrive off the UI thread, so the
                                                // comment's state is changed first and only the
                                                // adapter refresh is posted to it.
                                                child.updateTranslation(LocaleHelper.getPersistedLang(getContext(), Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage())), result.get("translation"));
                                                child.setLoadingTranslation(false);
                                                child.setTranslate(true);
                                                getActivity().runOnUiThread(() -> commentAdapter.notifyDataSetChanged());
                                            }

                                            @Override
                                            public void apiError(int statusCode, String error) {
                                                // The detected language is cleared on failure only
                                                // for comments; the topic error path below resets
                                                // just the loading flag.
                                                child.setDetected_language(null);
                                                child.setLoadingTranslation(false);
                                                getActivity().runOnUiThread(() -> {
                                                    commentAdapter.notifyDataSetChanged();
                                                    Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                                                });
                                            }
                                        });
                                    }

                                    @Override
                                    public void onTranslateTopic(ProductComment commentaire) {
                                        topicApi.translate(String.valueOf(commentaire.getId()), LocaleHelper.getPersistedLang(getContext(), Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage())), new ApiDelegate<HashMap<String, String>>() {
                                            @Override
                                            public void apiResult(HashMap<String, String> result) {
                                                commentaire.updateTranslation(LocaleHelper.getPersistedLang(getContext(), Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage())), result.get("translation"));
                                                commentaire.setLoadingTranslation(false);
                                                commentaire.setTranslate(true);
                                                getActivity().runOnUiThread(() -> commentAdapter.notifyDataSetChanged());
                                            }

                                            @Override
                                            public void apiError(int statusCode, String error) {
                                                commentaire.setLoadingTranslation(false);
                                                getActivity().runOnUiThread(() -> {
                                                    commentAdapter.notifyDataSetChanged();
                                                    Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                                                });
                                            }
                                        });
                                    }
                                })).setTYPE(1);

                        // The same layout manager drives the list and the scroll listener's
                        // position checks.
                        IBLinearLayoutManager IBLlayoutManagerComments = new IBLinearLayoutManager(getContext());
                        recyclerViewTopics.setAdapter(commentAdapter);
                        recyclerViewTopics.setLayoutManager(IBLlayoutManagerComments);
                        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
                        itemDecoration.setDrawable(getContext().getDrawable(R.drawable.divider));
                        recyclerViewTopics.addItemDecoration(itemDecoration);

                        recyclerViewTopics.addOnScrollListener(new RecyclerViewScrollListener(IBLlayoutManagerComments) {
                            @Override
                            public void onLoadMore(int currentPage, int totalItemsCount, RecyclerView view) {
                                // With no items loaded there is no next page to request.
                                if (totalItemsCount == 0)
                                    return;
                                isLoadingMore = true;
                                // currentPage from the listener overwrites the previous page
                                // entry; for example a listener page of 2 sends topicAuthorId and
                                // page 2 in one request.
                                parameters.put("page", currentPage);
                                commentApi.list(parameters, ProfilTopicsFragment.this);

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
    public void apiError(int statusCode, String error) {
        if (mContext != null) {
            ((Activity) mContext).runOnUiThread(() -> {
                loader.setVisibility(View.GONE);
                // Only an empty error message is handled as no result: with error "" on the first
                // page the no-result panel appears, while any non-empty message just hides the
                // loader.
                if (error.equals("")) {
                    if(!isLoadingMore) {
                        linearLayoutResult.setVisibility(View.GONE);
                        linearLayoutNoResult.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * This and the two block methods forward broadcast updates to the adapter, once the first page
     * has created it.
     */
    @Override
    public void follow(int position, boolean following) {
        if (commentAdapter != null) commentAdapter.follow(position, following);
    }

    @Override
    public void blockUser(int position, boolean isBlocked) {
        // blockUser works by list position, while blockMessage below identifies the message by id.
        if (commentAdapter != null) commentAdapter.blockUser(position, isBlocked);
    }

    @Override
    public void blockMessage(String id, boolean isBlocked) {
        if (commentAdapter != null) commentAdapter.blockMessage(id, isBlocked);
    }
}

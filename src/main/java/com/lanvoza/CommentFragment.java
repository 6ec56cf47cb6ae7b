/*
 * Shows the comment thread of either a product or a routine in a RecyclerView whose adapter joins
 * a header adapter and a comment adapter, loading pages through CommentApi and handling every
 * response in apiResult. init or refreshComments request a first page with operation DEFAULT,
 * which rebuilds both adapters, the layout manager, the divider and the scroll listeners.
 * loadMoreComments and loadPreviousComments send APPEND and PREPEND requests whose results are
 * merged into the existing adapter while the startingPage..page window widens. The paging flags,
 * that page window, total_count and last_item are shared between requests, results, errors and the
 * header state. Actions on a comment go to CommentApi or to the host activity through
 * ProductDelegate, and the block actions broadcast UPDATE_COMMENT_UI to the receiver registered in
 * onCreate.
 */
package com.lanvoza;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvoza.adapter.CommentAdapter;
import com.lanvoza.adapter.CommentsHeaderAdapter;
import com.lanvoza.api.Api;
import com.lanvoza.api.CommentApi;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.CommentDelegate;
import com.lanvoza.delegate.ProductDelegate;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.APICommentResponse;
import com.lanvoza.model.Comment;
import com.lanvoza.model.CommentInterface;
import com.lanvoza.model.PageItem;
import com.lanvoza.model.ProductDetail;
import com.lanvoza.model.Routine;
import com.lanvoza.model.User;
import com.lanvoza.receiver.CommentBroadcastReceiver;
import com.lanvoza.tools.IBLinearLayoutManager;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.lanvoza.view.CommentDividerItemDecorator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the ApiDelegate for comment page responses, as the CommentDelegate for create, update
 * and failure callbacks, and as the CommentInterface whose follow and block calls are passed on to
 * the comment adapter.
 */
public class CommentFragment extends Fragment implements ApiDelegate<APICommentResponse>, CommentDelegate, CommentInterface {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();
    /**
     * These views are read by showMessage and by the result and error handlers; the UI step of
     * apiResult returns early while recyclerViewComments is null.
     */
    RecyclerView recyclerViewComments;
    LinearLayout noComment;
    ProgressBar progressBarComment;
    TextView textViewNoComment;

    private Routine routine;
    private ProductDetail product;

    private CommentsHeaderAdapter commentsHeaderAdapter;
    private CommentAdapter commentAdapter;

    private CommentApi commentApi = new CommentApi();
    private UserApi userApi = new UserApi();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * startingPage is the lowest loaded page and page the highest, so the loaded window is
     * startingPage..page; total_count and items_per_page are only overwritten by a DEFAULT
     * response.
     */
    private Integer startingPage, page, total_count, items_per_page;
    private String scrollToCommentId;

    /**
     * Position of the newest comment as reported by a DEFAULT response; the header's last-comment
     * button scrolls to it, and init and refreshComments clear it.
     */
    private PageItem last_item;

    /**
     * Each flag is set when a paging request starts and cleared by its result or by apiError,
     * which uses them to tell which kind of request failed.
     */
    private boolean isLoadingMore = false, isLoadingPrevious = false;
    private CommentBroadcastReceiver commentBroadcastReceiver;
    private ProductDelegate productDelegate;
    /**
     * Adapter position to flash once the pending smooth scroll comes to rest; null when no
     * highlight is waiting.
     */
    private Integer hightlightPosition;


    /**
     * Until a DEFAULT response overrides them, the window is page 1 to 1, with no comments counted
     * and 12 items per page.
     */
    public CommentFragment(){
        this.startingPage = 1;
        this.page = 1;
        this.total_count = 0;
        this.items_per_page = 12;
    }

    /**
     * Optional; when set it is disabled while a paging or jump request runs and enabled again in
     * apiResult and apiError, so a pull refresh cannot start on top of those requests.
     */
    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout){
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The null check means the receiver is built and registered once per instance; it goes on
        // the application context as not exported, so it only gets broadcasts from within the app,
        // such as the ones the block handlers send.
        setRetainInstance(true);
        if (commentBroadcastReceiver == null) {
            commentBroadcastReceiver = new CommentBroadcastReceiver(this);
            IntentFilter filter = new IntentFilter("com.lanvoza.UPDATE_COMMENT_UI");
            getActivity().getApplicationContext().registerReceiver(commentBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement ProductDelegate; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        this.productDelegate = (ProductDelegate)context;
    }

    public ProductDetail getProduct() {
        return product;
    }

    public void setProduct(ProductDetail product){
        this.product = product;
    }

    public Routine getRoutine() {
        return routine;
    }

    public void setRoutine(Routine routine){
        this.routine = routine;
    }

    public CommentAdapter getCommentAdapter() {
        return commentAdapter;
    }

    /**
     * The id is sent with the first request in init and used by the post-layout step of a DEFAULT
     * result to scroll to that comment.
     */
    public void setScrollToCommentId(String commentId){
        this.scrollToCommentId = commentId;
    }

    /**
     * Returns when a previous-page request is already in flight or page 1 is already loaded.
     * startingPage is lowered before the request, so with a window of 3..5 the call asks for page
     * 2 and the window becomes 2..5. When both a routine and a product are set, the routine is
     * used.
     */
    public void loadPreviousComments(){
        if(isLoadingPrevious || startingPage <= 1)
            return;

        isLoadingPrevious = true;

        if(swipeRefreshLayout != null)
            swipeRefreshLayout.setEnabled(false);

        startingPage--;

        if(routine != null)
            commentApi.get(Api.PREPEND,this.routine.getId(), "routine", startingPage,null, this);
        else
            commentApi.get(Api.PREPEND, this.product.getId(), "produit", startingPage,null, this);
    }

    /**
     * Called by the scroll listener with the next page number; page is set at once so
     * scrollToComment counts that page as loaded. The header is disabled until apiResult or
     * apiError enables it again.
     */
    public void loadMoreComments(int pc){
        isLoadingMore = true;

        if(swipeRefreshLayout != null)
            swipeRefreshLayout.setEnabled(false);

        page = pc;

        commentsHeaderAdapter.disableHeader();

        if(routine != null)
            commentApi.get(Api.APPEND,this.routine.getId(), "routine", page,null, this);
        else
            commentApi.get(Api.APPEND, this.product.getId(), "produit", page,null, this);
    }

    /**
     * A target outside the loaded window is fetched as a fresh DEFAULT load of its page, which
     * resets the window to that page; for example, with pages 2..4 loaded, an item on page 6
     * triggers a DEFAULT request for page 6. The id is kept in scrollToCommentId so the
     * post-layout step of that result scrolls to it.
     */
    public void scrollToComment(PageItem item){

        if (item.getPage() < this.startingPage ||  item.getPage() > this.page) {
            commentsHeaderAdapter.startLoading();

            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setEnabled(false);

            scrollToCommentId = item.getId();
            if (routine != null)
                commentApi.get(Api.DEFAULT, this.routine.getId(), "routine", item.getPage(), item.getId(), this);
            else
                commentApi.get(Api.DEFAULT, this.product.getId(), "produit", item.getPage(), item.getId(), this);
        } else {
            // The target is in a loaded page, so its position is found in the joined adapter,
            // where header rows come first.
            Integer index = getCommentIndex(item.getId());

            // Only a found, positive position is scrolled to; a match at position 0 leaves the
            // list where it is.
            if (index != null && index > 0) {

                // When scrolling comes to rest, the listener removes itself and fades the row at
                // hightlightPosition from the highlight colour to the system background over 2000
                // ms.
                RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView rv, int newState) {
                        if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                            rv.removeOnScrollListener(this);

                            if(hightlightPosition != null){
                                // Returns null when that row is not laid out; then no animation
                                // runs, but the pending highlight is still cleared.
                                CommentAdapter.ViewHolderComment viewHolderComment = (CommentAdapter.ViewHolderComment) rv.findViewHolderForAdapterPosition(hightlightPosition);

                                if(viewHolderComment != null) {
                                    ObjectAnimator animator = ObjectAnimator.ofObject(viewHolderComment.itemView, "backgroundColor", new ArgbEvaluator(),
                                            getResources().getColor(R.color.highlight), getResources().getColor(R.color.systemBackground));
                                    animator.setDuration(2000);
                                    animator.start();
                                }

                                hightlightPosition = null;
                            }
                        }
                    }
                };

                recyclerViewComments.removeOnScrollListener(scrollListener);
                recyclerViewComments.addOnScrollListener(scrollListener);

                // Set before the scroll starts so the idle callback finds the position to flash.
                hightlightPosition = index;

                // Opens a non-touch nested scroll on the vertical axis when none is active, so the
                // nested-scrolling parent is engaged during the programmatic scroll.
                if (!recyclerViewComments.hasNestedScrollingParent(ViewCompat.TYPE_NON_TOUCH)) {
                    recyclerViewComments.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_NON_TOUCH);
                }

                recyclerViewComments.smoothScrollToPosition(index);
            }
        }
    }

    /**
     * Positions start after the header rows because the ConcatAdapter puts the header adapter
     * first; with one header row, the third comment in getItems is at position 3. Returns null
     * when no comment in getItems has the id, and the cast means a non-Comment element would throw
     * ClassCastException.
     */
    private Integer getCommentIndex(String id){
        Integer index = commentsHeaderAdapter.getItemCount();

        for(Comment comment: (ArrayList<Comment>) (ArrayList) commentAdapter.getItems()){
            if(comment.getId().equals(id))
                return index;
            ++index;
        }

        return null;
    }

    /**
     * Picks the header type: show-previous whenever the window does not begin at page 1; otherwise
     * show-last-comment when more than 3 comments exist, the newest is known and the span of fully
     * visible rows is below total_count. For example, first 1, last 6 and total 20 give 5 < 20, so
     * the button appears. With no RecyclerView the type stays TYPE_NONE.
     */
    public void updateCommentsHeader(){
        Integer type = CommentsHeaderAdapter.TYPE_NONE;

        if(startingPage > 1)
            type = CommentsHeaderAdapter.TYPE_SHOW_PREVIOUS_COMMENTS;
        else if(startingPage <= 1 && total_count > 3 && last_item != null) {
            if(recyclerViewComments != null) {

                // The cast relies on the IBLinearLayoutManager that apiResult installs on a
                // DEFAULT result.
                IBLinearLayoutManager layoutManager = (IBLinearLayoutManager) recyclerViewComments.getLayoutManager();

                if(layoutManager == null)
                    type = CommentsHeaderAdapter.TYPE_SHOW_LAST_COMMENT_SENT;
                else {

                    // Both positions are RecyclerView.NO_POSITION (-1) when no row is fully
                    // visible; their difference is then 0, which is below total_count here, so the
                    // button is shown.
                    int first = layoutManager.findFirstCompletelyVisibleItemPosition();

                    int last = layoutManager.findLastCompletelyVisibleItemPosition();

                    if(last - first < total_count)
                        type = CommentsHeaderAdapter.TYPE_SHOW_LAST_COMMENT_SENT;
                }
            }
        }

        // The header adapter exists only after the first DEFAULT result, and the type is written
        // only when it changes.
        if(commentsHeaderAdapter != null && type != commentsHeaderAdapter.getType()){
            commentsHeaderAdapter.setType(type);
        }
    }

    /**
     * Empty state: hides the spinner, shows the no-comment message and asks the host to expand its
     * app bar.
     */
    private void showMessage(){
        progressBarComment.setVisibility(View.GONE);
        noComment.setVisibility(View.VISIBLE);
        textViewNoComment.setVisibility(View.VISIBLE);
        productDelegate.expandAppbar(true);
    }

    /**
     * Clears both paging flags, the newest-comment marker and any pending scroll target, then asks
     * for page 1 with no target id; the routine is checked before the product here, while init
     * checks the product first.
     */
    public void refreshComments() {
        isLoadingPrevious = false;
        isLoadingMore = false;

        last_item = null;
        scrollToCommentId = null;

        if(routine != null)
            commentApi.get(Api.DEFAULT,this.routine.getId(), "routine", 1,null, this);
        else
            commentApi.get(Api.DEFAULT, this.product.getId(), "produit", 1,null, this);
    }

    /**
     * Starts the first load at page 1 and sends along the pending scrollToCommentId; nothing is
     * requested when neither a product nor a routine is set.
     */
    public void init(){

        isLoadingPrevious = false;
        isLoadingMore = false;

        last_item = null;

        if(product != null) {
            commentApi.get(Api.DEFAULT, this.product.getId(), "produit", 1, this.scrollToCommentId, this);
        } else if(routine != null) {
            commentApi.get(Api.DEFAULT, this.routine.getId(), "routine", 1, this.scrollToCommentId, this);
        }
    }

    /**
     * Every view change is posted with runOnUiThread. DEFAULT results rebuild the list, PREPEND
     * and APPEND results merge into it, and the final block runs for all of them.
     */
    @Override
    public void apiResult(APICommentResponse response) {

        // The application context builds the adapters and the layout manager; the activity is
        // captured to post UI work and to host dialogs.
        Context context = App.getContext();
        Activity activity = getActivity();

        // A response that arrives after the fragment is detached is dropped without touching state
        // or views.
        if(getActivity() == null)
            return;

        // The flat comments are copied into a new list handed to the adapters; the layout manager
        // built here is only installed for a DEFAULT result.
        ArrayList items = new ArrayList<>(response.getFlatComments());
        IBLinearLayoutManager layoutManager = new IBLinearLayoutManager(context);

        // True for APPEND and PREPEND, which keep the current adapters.
        boolean isPaging = response.getOperation_type() != Api.DEFAULT;

        // A DEFAULT response sets both startingPage and page to its page, so the window shrinks to
        // one page; a response for page 5 gives a 5..5 window, and the header will offer previous
        // comments.
        if (!isPaging) {
            if (response.getPage() != null)
                this.startingPage = response.getPage();

            if (response.getPage() != null)
                this.page = response.getPage();

            if (response.getTotal_count() != null)
                this.total_count = response.getTotal_count();

            if(response.getItems_per_page() != null)
                this.items_per_page = response.getItems_per_page();

            if (response.getLast_comment() != null)
                this.last_item = response.getLast_comment();
        }

        // New comments go in front, the header spinner stops, and the header is recomputed only
        // once page 1 is reached. The scroll to items.size() plus the header row count lands on
        // the comment that was first before the insert; with 12 new comments and 1 header row that
        // is position 13, which keeps the reading position.
        if(response.getOperation_type() == Api.PREPEND){
            activity.runOnUiThread(() -> {
                commentAdapter.prependItems(items);
                commentsHeaderAdapter.stopLoading();

                if (startingPage <= 1)
                    updateCommentsHeader();

                recyclerViewComments.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerViewComments.scrollToPosition( items.size() + commentsHeaderAdapter.getItemCount() );
                    }
                });

            });
            // Cleared on the calling thread, before the posted UI work has run.
            this.isLoadingPrevious = false;
        }
        else if(response.getOperation_type() == Api.APPEND) {

            // Appended comments go to the end of the list, and the header disabled by
            // loadMoreComments is enabled again.
            activity.runOnUiThread(() -> {
                commentsHeaderAdapter.enableHeader();
                commentAdapter.addItems(items);
            });
            this.isLoadingMore = false;
        } else {
            // A DEFAULT result replaces both adapters; the header gets the page size from this
            // response or from the earlier value.
            commentsHeaderAdapter = new CommentsHeaderAdapter(context);
            commentsHeaderAdapter.setItems_per_page(this.items_per_page);

            // The show-previous button shows the spinner and loads the page before startingPage;
            // the last-comment button jumps to last_item, which may reload its page.
            commentsHeaderAdapter.setClickListener(new CommentsHeaderAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Integer type) {
                    if(type == CommentsHeaderAdapter.TYPE_SHOW_PREVIOUS_COMMENTS){
                        commentsHeaderAdapter.startLoading();
                        loadPreviousComments();
                    }
                    else if(type == CommentsHeaderAdapter.TYPE_SHOW_LAST_COMMENT_SENT){
                        if (last_item != null)
                            scrollToComment(last_item);

                    }
                }
            });

            // Builds the comment adapter with the new items and a listener that carries out every
            // action offered on a comment.
            commentAdapter = new CommentAdapter(context, items, null, false, new CommentAdapter.OnItemClickListener() {

                @Override
                public void onItemShare(Comment comment) {
                    // The link template's {type} and {id_type} placeholders are filled with the
                    // routine id and hash joined by a dash, or with the product's first EAN; with
                    // neither set the link is shared unchanged, and an empty EAN list would throw.
                    String shareLink = comment.getShare_link();

                    if(routine != null) {
                        shareLink = shareLink.replace("{type}", "routine").replace("{id_type}", routine.getId() + "-" + routine.getHash());
                    } else if(product != null) {
                        shareLink = shareLink.replace("{type}", "produit").replace("{id_type}", product.getEans().get(0));
                    }

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareLink);

                    startActivity(sharingIntent);
                }

                @Override
                public void onLikeClick(Comment comment) {
                    UserUtils userUtils = UserUtils.getInstance(context);
                    // Only a connected user whose banned_until is 0 can like; a banned connected
                    // user gets no response, and a user who is not connected is sent to the login
                    // screen with request code 2.
                    if (userUtils.isConnect() && userUtils.getUser().getBanned_until() == 0) {
                        // The request is sent and the local like state below is changed without
                        // waiting for the server; an error only reports the message to the host.
                        commentApi.like(comment.getId(), new ApiDelegate<Object>() {
                            @Override
                            public void apiResult(Object object) {
                            }

                            @Override
                            public void apiError(int errorNumber, String errorMessage) {
                                productDelegate.onCreateFailComment(errorMessage);
                            }
                        });


                        // Delta given to refreshCount: a liked comment gets -1 as the like is
                        // removed, a disliked one gets 2 as the dislike becomes a like, and a
                        // neutral one gets 1.
                        int v = 2;

                        if(comment.isLiked()){
                            comment.setLiked(false);
                            v = -1;
                        }else if(comment.isDisliked()){
                            comment.setDisliked(false);
                            comment.setLiked(true);
                        } else {
                            comment.setLiked(true);
                            v = 1;
                        }

                        comment.refreshCount(v);

                        activity.runOnUiThread(() -> {
                            commentAdapter.notifyDataSetChanged();
                        });

                    } else if(!userUtils.isConnect()) {
                        Intent intent = new Intent(context, LoginActivity_.class);
                        startActivityForResult(intent, 2);
                    }
                }

                @Override
                public void onDislikeClick(Comment comment) {
                    UserUtils userUtils = UserUtils.getInstance(context);
                    if (userUtils.isConnect() && userUtils.getUser().getBanned_until() == 0) {

                        commentApi.dislike(comment.getId(), new ApiDelegate<Object>() {
                            @Override
                            public void apiResult(Object object) {
                            }

                            @Override
                            public void apiError(int errorNumber, String errorMessage) {
                                productDelegate.onCreateFailComment(errorMessage);
                            }
                        });

                        // Mirror of the like logic: removing a dislike gives +1, turning a like
                        // into a dislike gives -2, and a new dislike from neutral keeps -1.
                        int v = -1;
                        if(comment.isDisliked()){
                            comment.setDisliked(false);
                            v = 1;
                        }
                        else if(comment.isLiked()) {
                            comment.setLiked(false);
                            comment.setDisliked(true);
                            v = -2;
                        }
                        else
                            comment.setDisliked(true);


                        comment.refreshCount(v);

                        activity.runOnUiThread(() -> {
                            commentAdapter.notifyDataSetChanged();
                        });


                    } else if(!userUtils.isConnect()) {
                        Intent intent = new Intent(context, LoginActivity_.class);
                        startActivityForResult(intent, 2);
                    }
                }

                @Override
                public void onReply(Comment commentRef, Comment parent, boolean isReply) {
                    productDelegate.prepareReply(commentRef, parent, isReply);
                }

                @Override
                public void onDeleteClick(Comment comment_ref, Comment comment) {
                    // After confirmation the server delete runs; on success a reply is removed
                    // from its parent or a top-level comment from the list, and the empty state
                    // appears when no items are left.
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                            .setTitle(context.getResources().getString(R.string.confirmDeleteComment))
                            .setNegativeButton(getResources().getString(R.string.No), (dialogInterface, i) -> dialogInterface.dismiss())
                            .setPositiveButton(getResources().getString(R.string.delete), (dialogInterface, i) -> {

                                commentApi.delete(comment.getId(), new ApiDelegate<Object>() {
                                    @Override
                                    public void apiResult(Object object) {
                                        activity.runOnUiThread(() -> {
                                            if(comment_ref != null)
                                                commentAdapter.removeReponse(comment_ref, comment);
                                            else
                                                commentAdapter.removeItem(comment);

                                            if(commentAdapter.getItemCount() == 0)
                                                showMessage();
                                            else
                                                noComment.setVisibility(View.GONE);
                                        });

                                        // Passes the deleted comment's reply count to the host.
                                        productDelegate.cancel(comment.getReponse_count());
                                    }

                                    @Override
                                    public void apiError(int errorNumber, String errorMessage) {
                                        productDelegate.onCreateFailComment(errorMessage);
                                    }
                                });
                            });

                    // The dialog is built here but shown on the UI thread.
                    activity.runOnUiThread(alert::show);
                }

                @Override
                public void onEditClick(Comment comment) {
                    productDelegate.prepareEdit(comment);
                }

                @Override
                public void onFollowClick(Comment comment) {
                    UserUtils userUtils = UserUtils.getInstance(context);
                    if(userUtils.isConnect()){
                        // On success the adapter is given the author id and the inverse of this
                        // comment's current isFollowed flag.
                        commentApi.followUser(comment.getId_users(), new ApiDelegate<Object>() {
                            @Override
                            public void apiResult(Object object) {
                                activity.runOnUiThread(() -> commentAdapter.follow(comment.getId_users(), !comment.isFollowed()));
                            }

                            @Override
                            public void apiError(int errorNumber, String errorMessage) {
                                productDelegate.onCreateFailComment(errorMessage);
                            }
                        });
                    } else {

                        // A user who is not connected gets a dialog offering login instead of the
                        // follow request.
                        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                        alertDialog.setMessage(getString(R.string.loginForFollowComment));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.loginTitle), (dialog, which) -> {

                            Intent intent = new Intent(activity, LoginActivity_.class);
                            startActivity(intent);

                        });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> alertDialog.cancel());
                        alertDialog.show();

                        // getButton only returns the button after show(), so the colour is applied
                        // after the dialog is shown.
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                    }
                }

                @Override
                public void onOpenProfile(User user) {
                    productDelegate.onOpenProfile(user);
                }

                @Override
                public void onReportClick(Comment comment) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                            .setMessage(context.getResources().getString(R.string.reportCommentConfirm))
                            .setNegativeButton(getResources().getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss())
                            .setPositiveButton(getResources().getString(R.string.reportComment), (dialogInterface, i) -> {
                                commentApi.report(comment.getId(), new ApiDelegate<Object>() {
                                    @Override
                                    public void apiResult(Object object) {
                                        activity.runOnUiThread(() -> {
                                            Toast.makeText(activity, R.string.reportCommentSuccess, Toast.LENGTH_LONG).show();
                                        });
                                    }

                                    @Override
                                    public void apiError(int errorNumber, String errorMessage) {
                                        productDelegate.onCreateFailComment(errorMessage);
                                    }
                                });
                            });

                    activity.runOnUiThread(alert::show);
                }

                @Override
                public void onBlockUserClick(Comment comment) {
                    // After the server call succeeds, an UPDATE_COMMENT_UI broadcast marks the
                    // author as blocked; setPackage keeps the intent inside this app, where the
                    // receiver registered in onCreate picks it up.
                    commentApi.blockUser(comment.getId_users(), new ApiDelegate<Object>() {
                        @Override
                        public void apiResult(Object object) {
                            activity.runOnUiThread(() -> {
                                Intent broadcastIntent = new Intent("com.lanvoza.UPDATE_COMMENT_UI");
                                broadcastIntent.putExtra("type", "block");
                                broadcastIntent.putExtra("block_type", "user");
                                broadcastIntent.putExtra("id_users", comment.getId_users());
                                broadcastIntent.putExtra("blocked", true);
                                broadcastIntent.setPackage(getContext().getPackageName());
                                activity.sendBroadcast(broadcastIntent);
                            });
                        }

                        @Override
                        public void apiError(int errorNumber, String errorMessage) {
                            productDelegate.onCreateFailComment(errorMessage);
                        }
                    });
                }

                @Override
                public void onUnblockUserClick(Comment comment) {
                    // Sends the same broadcast shape with blocked set to false once the server
                    // call succeeds.
                    commentApi.blockUser(comment.getId_users(), new ApiDelegate<Object>() {
                        @Override
                        public void apiResult(Object object) {
                            activity.runOnUiThread(() -> {
                                Intent broadcastIntent = new Intent("com.lanvoza.UPDATE_COMMENT_UI");
                                broadcastIntent.putExtra("type", "block");
                                broadcastIntent.putExtra("block_type", "user");
                                broadcastIntent.putExtra("id_users", comment.getId_users());
                                broadcastIntent.putExtra("blocked", false);
                                broadcastIntent.setPackage(getContext().getPackageName());
                                activity.sendBroadcast(broadcastIntent);
                            });
                        }

                        @Override
                        public void apiError(int errorNumber, String errorMessage) {
                            productDelegate.onCreateFailComment(errorMessage);
                        }
                    });
                }

                @Override
                public void onBlockMessageClick(Comment comment) {
                    // Blocks one comment by id, then broadcasts a comment-level block with blocked
                    // true.
                    commentApi.blockMessage(comment.getId(), new ApiDelegate<Object>() {
                        @Override
                        public void apiResult(Object object) {
                            activity.runOnUiThread(() -> {
                                Intent broadcastIntent = new Intent("com.lanvoza.UPDATE_COMMENT_UI");
                                broadcastIntent.putExtra("type", "block");
                                broadcastIntent.putExtra("block_type", "comment");
                                broadcastIntent.putExtra("id_comment", comment.getId());
                                broadcastIntent.putExtra("blocked", true);
                                broadcastIntent.setPackage(getContext().getPackageName());
                                activity.sendBroadcast(broadcastIntent);
                            });
                        }

                        @Override
                        public void apiError(int errorNumber, String errorMessage) {
                            productDelegate.onCreateFailComment(errorMessage);
                        }
                    });
                }

                @Override
                public void onUnblockMessageClick(Comment comment) {
                    // Broadcasts a comment-level block with blocked false once the server call
                    // succeeds.
                    commentApi.blockMessage(comment.getId(), new ApiDelegate<Object>() {
                        @Override
                        public void apiResult(Object object) {
                            activity.runOnUiThread(() -> {
                                Intent broadcastIntent = new Intent("com.lanvoza.UPDATE_COMMENT_UI");
                                broadcastIntent.putExtra("type", "block");
                                broadcastIntent.putExtra("block_type", "comment");
                                broadcastIntent.putExtra("id_comment", comment.getId());
                                broadcastIntent.putExtra("blocked", false);
                                broadcastIntent.setPackage(getContext().getPackageName());
                                activity.sendBroadcast(broadcastIntent);
                            });
                        }

                        @Override
                        public void apiError(int errorNumber, String errorMessage) {
                            productDelegate.onCreateFailComment(errorMessage);
                        }
                    });
                }

                @Override
                public void onTranslate(Comment comment) {
                    // The target language comes from LocaleHelper.getPersistedLang with the
                    // converted current locale language as its second argument; the same
                    // expression is computed again to store the translation under that language.
                    commentApi.translate(comment.getId(), LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage())), new ApiDelegate<HashMap<String,String>>() {
                        @Override
                        public void apiResult(HashMap<String, String> object) {
                            comment.updateTranslation(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage())),  object.get("translation"));
                            comment.setLoadingTranslation(false);
                            comment.setTranslate(true);

                            activity.runOnUiThread(() -> {
                                commentAdapter.notifyDataSetChanged();
                            });
                        }

                        // On failure the detected language is cleared, the loading flag is turned
                        // off and the server message is shown as a toast.
                        @Override
                        public void apiError(int errorNumber, String errorMessage) {
                            comment.setDetected_language(null);
                            comment.setLoadingTranslation(false);
                            activity.runOnUiThread(() -> {
                                commentAdapter.notifyDataSetChanged();
                                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                            });
                        }
                    });
                }

                @Override
                public void onCollapse(Comment item) {
                    // The comment is passed with startingPage as its page, so scrollToComment
                    // treats it as loaded and scrolls within the current list instead of
                    // reloading.
                    commentAdapter.notifyDataSetChanged();
                    scrollToComment(new PageItem(item.getId(), startingPage));
                }

                @Override
                public void onItemClick(Object item) {
                }
            });
        }

        // Shared UI step for every response type; it runs after the adapter branches above have
        // posted their own work.
        boolean finalIsPaging = isPaging;
        activity.runOnUiThread(() -> {

            // Guards against touching views once the activity is finishing or the view is gone,
            // since the response can arrive later.
            if (activity.isFinishing() || recyclerViewComments == null) {
                // Returns because the response can arrive after the activity starts finishing or
                // before the list view exists.
                return;
            }

            // Any response ends the refresh spinner and allows pull-to-refresh again.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(true);
                swipeRefreshLayout.setRefreshing(false);
            }

            // Only a DEFAULT result installs the joined adapter, the new layout manager and the
            // list decorations.
            if(!finalIsPaging) {
                ConcatAdapter concatAdapter = new ConcatAdapter(commentsHeaderAdapter, commentAdapter);

                recyclerViewComments.setAdapter(concatAdapter);
                recyclerViewComments.setLayoutManager(layoutManager);
                recyclerViewComments.setHasFixedSize(true);

                CommentDividerItemDecorator decoration = new CommentDividerItemDecorator(getResources().getDrawable(R.drawable.divider));
                // Walks backwards so each removal does not shift indices still to be visited; this
                // clears the dividers added by earlier DEFAULT results so they do not stack.
                for (int i = recyclerViewComments.getItemDecorationCount() - 1; i >= 0; i--) {
                    if (recyclerViewComments.getItemDecorationAt(i) instanceof CommentDividerItemDecorator)
                        recyclerViewComments.removeItemDecorationAt(i);
                }
                recyclerViewComments.addItemDecoration(decoration);

                // An empty first page shows the empty state; otherwise the placeholder is hidden.
                if (items.isEmpty()) {
                    showMessage();
                } else {
                    noComment.setVisibility(View.GONE);
                }

                // The listener asks for the next page as the user nears the end of the list, and
                // does nothing while the list is empty.
                RecyclerViewScrollListener recyclerViewScrollListener = new RecyclerViewScrollListener(layoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                        if(totalItemsCount == 0)
                            return;

                        loadMoreComments(page);
                    }
                };

                // Starts the listener's page count at the page just loaded, so the next onLoadMore
                // asks for the page after it.
                recyclerViewScrollListener.setCurrentPage(this.page);
                recyclerViewComments.addOnScrollListener(recyclerViewScrollListener);

                // Posted so that it runs after layout, when updateCommentsHeader can read the
                // fully visible positions; the pending target is then scrolled to with
                // startingPage as its page so the in-window branch is used.
                recyclerViewComments.post(() -> {

                    if(items.isEmpty())
                        commentsHeaderAdapter.setType(CommentsHeaderAdapter.TYPE_NONE);
                    else
                        updateCommentsHeader();

                    if(scrollToCommentId != null){
                        scrollToComment(new PageItem(scrollToCommentId, startingPage));
                    }
                });

            }


        });
    }

    /**
     * A failed request ends the refresh spinner, shows the empty state only for a non-paging
     * request with error -1, undoes whichever paging state was active and recomputes the header.
     */
    @Override
    public void apiError(int errorNumber, String errorMessage) {

        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(() -> {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(true);
                swipeRefreshLayout.setRefreshing(false);
            }

            if (!isLoadingPrevious && !isLoadingMore && errorNumber == -1)
                showMessage();

            if (isLoadingPrevious) {
                isLoadingPrevious = false;
                commentsHeaderAdapter.stopLoading();
            }

            if (isLoadingMore) {
                isLoadingMore = false;
                commentsHeaderAdapter.enableHeader();
            }

            updateCommentsHeader();
        });
    }

    /**
     * A new reply is attached under comment_ref and a new top-level comment is inserted at
     * position 0; the host is told the comment is done in either case.
     */
    @Override
    public void onCreate(Comment comment, Comment comment_ref) {

        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(() -> {
            if(comment_ref != null)
                commentAdapter.addReponse(comment_ref, comment);
            else
                commentAdapter.addItem(0, comment);

            noComment.setVisibility(View.GONE);
        });

        productDelegate.onCreateDoneComment();

        if(commentBroadcastReceiver == null)
            commentBroadcastReceiver = new CommentBroadcastReceiver(this);

    }

    @Override
    public void onFail(String error) {
        productDelegate.onCreateFailComment(error);
    }

    /**
     * The model's text is replaced before the adapter refresh is posted, and the host is then told
     * the edit is done.
     */
    @Override
    public void onUpdate(Comment comment, String message) {

        if(getActivity() == null)
            return;

        comment.setCommentaire(message);

        getActivity().runOnUiThread(() -> {
            commentAdapter.notifyDataSetChanged();
        });

        productDelegate.onCreateDoneComment();
    }

    /**
     * Unregisters from the same application context used in onCreate; any exception, such as one
     * for a receiver that was never registered, is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (commentBroadcastReceiver != null)
            try{
                getActivity().getApplicationContext().unregisterReceiver(commentBroadcastReceiver);
            } catch (Exception ignored){

            }
    }

    /**
     * These CommentInterface calls use commentAdapter, which exists only after the first DEFAULT
     * result.
     */
    @Override
    public void follow(int id_users, boolean follow) {
        commentAdapter.follow(id_users, follow);
    }

    @Override
    public void blockUser(int id_users, boolean blocked) {
        commentAdapter.blockUser(id_users, blocked);
    }

    @Override
    public void blockMessage(String id_comment, boolean blocked) {
        commentAdapter.blockMessage(id_comment, blocked);
    }
}

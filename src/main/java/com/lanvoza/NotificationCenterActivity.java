/*
 * Shows the user's notifications in a paged RecyclerView fed by NotificationApi, with this
 * activity as the ApiDelegate. apiResult either appends a page, while isLoadingMore is set, or
 * rebuilds the adapter and every scroll listener. One listener requests further pages. Another
 * queues unread notification ids that scroll into view and lowers the user's notification count. A
 * debounced listener sends the queued ids in one batch and saves the user. The menu marks
 * everything read or deletes everything, updating the list and the saved count locally before the
 * server answers. Clicks route each notification's action string to the matching screen.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.adapter.NotificationAdapter;
import com.lanvoza.api.NotificationApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.listener.DebounceRecyclerViewScrollListener;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.Notification;
import com.lanvoza.model.NotificationId;
import com.lanvoza.model.ProductComment;
import com.lanvoza.model.User;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;

/**
 * Activity showing the user's notifications
 *
 */
public class NotificationCenterActivity extends MasterActivity implements ApiDelegate<ArrayList<Notification>> {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    @ViewById
    RecyclerView recyclerViewNC;
    @ViewById
    SwipeRefreshLayout swipeContainerNC;

    @ViewById
    TextView textViewNoNC;
    @ViewById
    ProgressBar progressBarNC;
    @ViewById
    LinearLayout noNotification;

    private Menu menu;
    MenuItem menuMarkAllAsRead;
    MenuItem menuDeleteAll;
    /**
     * Only the swipe refresh and the delete-all error path reset this to 1. Pages requested while
     * scrolling come from the scroll listener's own page argument, not from this field.
     */
    private Integer page = 1;
    /**
     * Once onLoadMore sets this, it stays true until a refresh or deleteAll resets it, so every
     * result in between is appended rather than rebuilding the list.
     */
    private boolean isLoadingMore = false;

    /**
     * A single NotificationApi instance serves loading, marking as read, putVues and deletion.
     */
    private NotificationApi notificationApi = new NotificationApi();

    private NotificationAdapter notificationAdapter;

    /**
     * Cached copy of the user whose notification count is adjusted in memory, then persisted with
     * saveUser.
     */
    private User user;

    /**
     * Filled by the onScrolled listener and drained by the debounced listener, so ids seen during
     * one scroll burst go out in a single request.
     */
    private ArrayList<NotificationId> pendingMarkAsReadNotificationId = new ArrayList<>();

    @Override
    protected boolean showReturnButton() {
        return true;
    }


    @Override
    protected void onStart() {
        super.onStart();
        getSupportActionBar().setTitle(R.string.notifications);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLoadingMore = false;
        user = UserUtils.getInstance(this).getUser();
        // The first request passes a null page. Its result arrives through apiResult with
        // isLoadingMore false, which builds the adapter.
        notificationApi.get(null, this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_notification_center, menu);
        menuMarkAllAsRead = menu.findItem(R.id.itemMarkAllAsRead);
        menuDeleteAll = menu.findItem(R.id.itemDeleteAll);
        // hidden until notifications are loaded (the first page may have come before the menu)
        menu.setGroupVisible(0, notificationAdapter != null && notificationAdapter.getItemCount() > 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu actions sit in group 0, which is visible only while the list has items. That
        // keeps markAllAsRead and deleteAll from running before notificationAdapter exists.
        if (item.getItemId() == R.id.itemMarkAllAsRead) {
            markAllAsRead();
            return true;
        }

        if (item.getItemId() == R.id.itemDeleteAll) {
            willDeleteAll();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void apiResult(ArrayList<Notification> notifications) {
        // The layout manager is created on every result but is only attached on the rebuild path.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        // next page loaded
        if (isLoadingMore) {
            // Appending assumes an earlier rebuild already created notificationAdapter.
            runOnUiThread(() -> notificationAdapter.addItems(notifications));
        } else { // reload all data
            // This copy is handed to the adapter and captured by the onScrolled listener, which
            // reads positions from it.
            ArrayList<Notification> itemsNotif = new ArrayList<>();
            itemsNotif.addAll(notifications);

            // A click acts only on a notification's first NotificationId. Notifications with a
            // null or empty id list ignore clicks.
            notificationAdapter = new NotificationAdapter(NotificationCenterActivity.this, itemsNotif, (n, obj) -> {
                if(n.getNotificationsId() != null && n.getNotificationsId().size() > 0) {
                    onNotificationIdClickListener(n, n.getNotificationsId().get(0));
                }
            });
            runOnUiThread(() -> {
                // An empty result shows the empty state, which also hides the progress bar.
                // Otherwise the progress bar is hidden and the message removed, which also
                // re-shows the menu group.
                if (notifications.size() == 0) {
                    showMessage();
                } else {
                    progressBarNC.setVisibility(View.GONE);
                    hideMessage();
                }
                recyclerViewNC.setAdapter(notificationAdapter);
                recyclerViewNC.setLayoutManager(mLayoutManager);
                recyclerViewNC.setHasFixedSize(true);
                // drop listeners and dividers left by a previous load
                recyclerViewNC.clearOnScrollListeners();
                // Removing at index 0 until none remain leaves exactly one divider after each
                // rebuild.
                while (recyclerViewNC.getItemDecorationCount() > 0) {
                    recyclerViewNC.removeItemDecorationAt(0);
                }
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
                dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
                recyclerViewNC.addItemDecoration(dividerItemDecoration);
                recyclerViewNC.addOnScrollListener(new RecyclerViewScrollListener(mLayoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                        // nothing to load if the list is empty
                        if (totalItemsCount == 0) return;

                        // Setting the flag first makes the response to this request go through the
                        // append branch of apiResult.
                        isLoadingMore = true;
                        notificationApi.get(page, NotificationCenterActivity.this);
                    }
                });

                // Queues the visible unread notifications to be marked as read
                recyclerViewNC.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerViewNC.getLayoutManager();
                        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                        // The range runs from the first partly visible row to the last completely
                        // visible one, so a row cut off at the bottom is not queued yet.
                        int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();

                        // -1 means no rows are laid out. The loop is also skipped when no row is
                        // completely visible, because the last position is then -1.
                        if (firstVisiblePosition < 0)
                            return;

                        for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++)
                        {
                            // Positions beyond the captured list stop the scan.
                            if (i >= itemsNotif.size())
                                break;

                            Notification notification = itemsNotif.get(i);
                            if (notification != null && notification.getNotificationsId() != null) {
                                for (NotificationId notificationId : notification.getNotificationsId())
                                {
                                    // readRequestSent marks an id as queued so later scroll events
                                    // do not queue it again. For example, a grouped id holding 3
                                    // server ids lowers a count of 10 to 7, and only once.
                                    if (!notificationId.isReadRequestSent() && !notificationId.getIsRead()){
                                        notificationId.setReadRequestSent(true);
                                        pendingMarkAsReadNotificationId.add(notificationId);
                                        user.setNotificationCount(user.getNotificationCount() - notificationId.getId().size());
                                    }
                                }
                            }
                        }
                    }
                });

                recyclerViewNC.addOnScrollListener(new DebounceRecyclerViewScrollListener() {
                    @Override
                    protected void onDebounce() {
                        // Copying before clearing lets ids queued during this batch wait for the
                        // next debounce instead of being lost or sent twice.
                        ArrayList<NotificationId> markAsReadList = new ArrayList<>(pendingMarkAsReadNotificationId);
                        pendingMarkAsReadNotificationId.clear();

                        if (markAsReadList.size() > 0) {
                            // Each NotificationId may hold several server ids, and all of them are
                            // flattened into one string list. For example, [4,5] and [9] give
                            // ["4","5","9"].
                            ArrayList<String> notifs_id = new ArrayList<>();
                            for (NotificationId notificationId : markAsReadList)
                            {
                                for (Integer id : notificationId.getId()) {
                                    notifs_id.add(String.valueOf(id.intValue()));
                                }
                            }

                            if (notifs_id.size() > 0)
                                notificationApi.putVues(notifs_id);

                            // Persists the count lowered in onScrolled, but only when the batch
                            // was non-empty.
                            UserUtils.getInstance(NotificationCenterActivity.this).saveUser(user, false);
                        }
                    }
                });


                // A pull reloads page 1 through the rebuild path. The spinner is stopped at once
                // instead of waiting for the response.
                swipeContainerNC.setOnRefreshListener(() -> {
                    isLoadingMore = false;
                    page = 1;
                    notificationApi.get(page, this);
                    swipeContainerNC.setRefreshing(false);
                });
            });

        }
    }

    @Override
    public void apiError(int code, String message) {
        // Only code -1 switches to the empty state. Any other error code leaves the screen
        // unchanged.
        if (code == -1) {
            runOnUiThread(this::showMessage);
        }
    }

    public void onNotificationIdClickListener(Notification notification, NotificationId notificationId) {
        // A null action, or any string not listed below, makes the click do nothing.
        if (notificationId.getAction() == null) {
            return;
        }

        switch (notificationId.getAction()) {
            // Opens the product screen with only the EAN.
            case "open_fiche":
                Intent intent_product = new Intent(this, ProductActivity_.class);
                Bundle bundle_product = new Bundle();
                bundle_product.putString("ean", notificationId.getEan());
                intent_product.putExtras(bundle_product);
                startActivity(intent_product);

                break;

            // Same product screen, plus the open_comment flag and, when present, the comment id to
            // focus on.
            case "open_comment":
                Intent intent_product_with_comment = new Intent(this, ProductActivity_.class);
                Bundle bundle_product_with_comment = new Bundle();
                bundle_product_with_comment.putString("ean", notificationId.getEan());
                bundle_product_with_comment.putBoolean("open_comment", true);
                if(notificationId.getId_commentaire() != null)
                    bundle_product_with_comment.putString("id_commentaire", notificationId.getId_commentaire());
                intent_product_with_comment.putExtras(bundle_product_with_comment);
                startActivity(intent_product_with_comment);

                break;

            // The topic screen receives a ProductComment serialized by Jackson, built from the
            // notification title, thumbnail and topic id. id_topic must be a numeric string
            // because Integer.valueOf parses it. If serialization fails, nothing is opened.
            case "open_topic":
                Intent intent_topic = new Intent(this, TopicActivity_.class);
                ProductComment productComment = new ProductComment();
                productComment.setTitle(notification.getTitle());
                productComment.setImage(notification.getMiniature());
                productComment.setId(Integer.valueOf(notificationId.getId_topic()));

                ObjectMapper mapper = new ObjectMapper();
                Bundle bundle_topic = new Bundle();
                try {
                    String productCommentJson = mapper.writeValueAsString(productComment);
                    bundle_topic.putString("productCommentJson", productCommentJson);
                } catch (JsonProcessingException e) {
                    return;
                }
                if(notificationId.getId_commentaire() != null)
                    bundle_topic.putString("id_commentaire", notificationId.getId_commentaire());
                intent_topic.putExtras(bundle_topic);
                startActivity(intent_topic);

                break;

            case "open_photos":
                Intent intent_photos = new Intent(this, FichePhotoActivity_.class);
                ArrayList<String> eans = new ArrayList<>();
                eans.add(notificationId.getEan());
                Bundle bundle_photo = new Bundle();

                // The photo screen receives both the single EAN and the notification's own EAN
                // list.
                bundle_photo.putString("ean", notificationId.getEan());
                bundle_photo.putStringArrayList("eans", notificationId.getEans());

                intent_photos.putExtras(bundle_photo);
                startActivity(intent_photos);
                break;

            case "open_url":
                // Before the link opens, Tools.replaceSessionInLink processes the URL. A null URL
                // is ignored.
                String action_url = notificationId.getUrl();
                if (action_url != null) {
                    action_url = Tools.replaceSessionInLink(this, action_url);
                    Tools.openCustomIntent(NotificationCenterActivity.this, action_url, false);
                }
                break;

            case "open_routine":
                // Defaults to the routine screen with id, hash and openRefused. A comment id swaps
                // the target to the routine comments screen, which keeps the same bundle and adds
                // the comment id.
                Intent intent = new Intent(this, FicheRoutineActivity_.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", notificationId.getId_routine());
                bundle.putString("hash", notificationId.getHash());
                bundle.putBoolean("openRefused", true);

                if(notificationId.getId_commentaire() != null) {
                    intent = new Intent(this, CommentsRoutineActivity_.class);
                    bundle.putString("id_commentaire", notificationId.getId_commentaire());
                }

                intent.putExtras(bundle);
                startActivity(intent);

                break;
        }
    }

    /**
     * The menu may not exist yet when results arrive, hence the null check. onCreateOptionsMenu
     * sets the group's visibility itself in that case.
     */
    public void showMessage() {
        noNotification.setVisibility(View.VISIBLE);
        progressBarNC.setVisibility(View.GONE);
        textViewNoNC.setVisibility(View.VISIBLE);
        if (menu != null) {
            menu.setGroupVisible(0, false);
        }
    }

    public void hideMessage() {
        noNotification.setVisibility(View.GONE);
        textViewNoNC.setVisibility(View.GONE);
        if (menu != null) {
            menu.setGroupVisible(0, true);
        }
    }


    /**
     * The server call's result and errors are discarded. The local list and count are updated at
     * once, whatever the server answers.
     */
    private void markAllAsRead() {
        notificationApi.markAllAsRead(new ApiDelegate() {
            @Override
            public void apiResult(Object notificationLists) {}

            @Override
            public void apiError(int code, String message) {}
        });

        if (notificationAdapter.getItemsNotif() != null) {
            for (Notification notification : notificationAdapter.getItemsNotif())
            {
                if (notification.getNotificationsId() != null) {
                    for (NotificationId notificationId : notification.getNotificationsId()) {
                        // Every id of every loaded notification is set read, so the adapter
                        // redraws them all as read.
                        notificationId.setRead(true);
                    }
                }
            }
            runOnUiThread(() -> notificationAdapter.notifyDataSetChanged());
        }

        // The count is zeroed and saved, matching the local read state.
        user.setNotificationCount(0);
        UserUtils.getInstance(this).saveUser(user, false);
    }

    private void willDeleteAll() {
        // The dialog cannot be cancelled, so only the two buttons close it.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(getString(R.string.confirmDeleteAll));
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete), (dialogInterface, i) -> {
            deleteAll();

            dialog.dismiss();
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialogInterface, i) -> dialog.dismiss());
        dialog.show();
        // AlertDialog buttons exist only after show(), so the color is set afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.red));

    }

    /**
     * The list is cleared, the empty state shown and the count zeroed before the server is called.
     * On failure the error handler reloads from the server.
     */
    private void deleteAll() {
        isLoadingMore = false;
        swipeContainerNC.setRefreshing(false);
        notificationAdapter.clearNotifications();
        showMessage();

        user.setNotificationCount(0);
        UserUtils.getInstance(this).saveUser(user, false);
        notificationApi.deleteAll(new ApiDelegate() {
            @Override
            public void apiResult(Object notificationLists) {}

            @Override
            public void apiError(int code, String message) {
                // a finishing activity gets a toast instead of a dialog
                if (!NotificationCenterActivity.this.isFinishing()) {
                    // Reloading page 1 through the rebuild path restores whatever the server still
                    // holds, since the local list was already cleared.
                    isLoadingMore = false;
                    page = 1;
                    notificationApi.get(page, NotificationCenterActivity.this);

                    runOnUiThread(() -> {
                        AlertDialog dialog = new AlertDialog.Builder(NotificationCenterActivity.this).create();
                        dialog.setMessage(message);
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialogInterface, i) -> dialog.cancel());
                        dialog.show();
                        // The dialog is built on the UI thread because apiError may arrive from
                        // another thread. The button is colored after show() for the same reason
                        // as in willDeleteAll.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                    });
                } else
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show());
            }
        });
    }
}

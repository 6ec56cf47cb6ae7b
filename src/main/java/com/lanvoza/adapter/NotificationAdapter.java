/*
 * Shows a list of parent notifications, each row with a title, an optional subtitle and thumbnail,
 * and a nested list of its NotificationId entries drawn by NotificationIdAdapter. Swiping a nested
 * entry toward the start calls removeAt with notifying on, whose delete listener sends
 * notificationApi.deleteId. If that call reports an error, the entry is put back into its parent,
 * re-inserting and re-sorting the parent if it was dropped, and the list is refreshed on the UI
 * thread. When a parent's last entry is swiped away, the parent leaves itemsNotif, and an empty
 * list asks the activity to show its message. The context is cast to NotificationCenterActivity
 * throughout, so it must be one.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.NotificationCenterActivity;
import com.lanvoza.R;
import com.lanvoza.api.NotificationApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.Notification;
import com.lanvoza.tools.Tools;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * The caller's list is stored as is. Swipes, API error restores, addItems, sortItemsNotif and
     * clearNotifications all change it in place, and getItemsNotif hands the same list back out.
     */
    private ArrayList<Notification> itemsNotif;
    private Context context;
    private OnItemClickListener clickListener;
    /**
     * Created once per adapter and used only for deleteId when a nested entry is swiped away.
     */
    private NotificationApi notificationApi;

    public interface OnItemClickListener {
        void onItemClick(Notification item, ViewHolderNotification viewHolder);
    }

    public NotificationAdapter(Context context, ArrayList<Notification> itemsNotif, OnItemClickListener clickListener) {
        this.notificationApi = new NotificationApi();
        this.itemsNotif = itemsNotif;
        this.context = context;
        this.clickListener = clickListener;
    }

    /**
     * Besides the views, the holder keeps the bound notification, its nested adapter and its swipe
     * helper, all replaced on each bind so a recycled row works on the current item.
     */
    public class ViewHolderNotification extends RecyclerView.ViewHolder {
        private ImageView imageProduit;
        private TextView subTitle;
        private TextView title;
        private Notification notification;
        private RecyclerView recyclerViewNCI;
        private NotificationIdAdapter notificationidAdapter;
        /**
         * Kept so the next bind can detach this helper from the reused nested RecyclerView before
         * attaching a new one; otherwise helpers would pile up on a recycled row.
         */
        private ItemTouchHelper itemTouchHelper;

        public ViewHolderNotification(View itemView) {
            super(itemView);

            this.imageProduit = (ImageView) itemView.findViewById(R.id.imageProduit);
            this.subTitle = (TextView) itemView.findViewById(R.id.subTitle);
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.recyclerViewNCI = itemView.findViewById(R.id.recyclerViewNCI);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new ViewHolderNotification(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         // The cast holds because onCreateViewHolder creates only ViewHolderNotification.
         configureViewHolderNotification((ViewHolderNotification) holder, position);
    }

    private void configureViewHolderNotification(final ViewHolderNotification viewHolder, final int position) {
        // A fresh LinearLayoutManager is made per bind because a layout manager can be attached to
        // only one RecyclerView at a time.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        final Notification item = itemsNotif.get(position);

        viewHolder.title.setVisibility(View.VISIBLE);
        viewHolder.title.setText(item.getTitle());
        // getSubtitle must not be null. Both branches set visibility because a recycled holder may
        // still be GONE from an earlier item.
        if(item.getSubtitle().isEmpty()) {
            viewHolder.subTitle.setVisibility(View.GONE);
        } else {
            viewHolder.subTitle.setVisibility(View.VISIBLE);
            viewHolder.subTitle.setText(item.getSubtitle());
        }
        // An empty miniature hides the image. Otherwise Picasso loads it sized to the view, and
        // the error callback hides the view instead of leaving a blank space.
        if(item.getMiniature().isEmpty()) {
            viewHolder.imageProduit.setVisibility(View.GONE);
        } else {
            viewHolder.imageProduit.setVisibility(View.VISIBLE);
            Picasso.get().load(item.getMiniature())
                    .fit().centerCrop()
                    .into(viewHolder.imageProduit, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                            viewHolder.imageProduit.setVisibility(View.GONE);
                        }
                    });
        }

        // The nested adapter gets the item's own notificationsId list, so removals made there
        // change the parent's list directly. Clicks go to the activity; deletes go to the API.
        viewHolder.notificationidAdapter = new NotificationIdAdapter(context, item, item.getNotificationsId(),
                (p,n, vh) -> ((NotificationCenterActivity) context).onNotificationIdClickListener(p, n),
                (p, n) -> notificationApi.deleteId(n.getId(), new ApiDelegate() {
                    @Override
                    public void apiError(int code, String message) {
                        // On failure the removed entry is put back. The parent is looked up by id
                        // because onSwiped may already have dropped it. Example: a parent with one
                        // entry is swiped, onSwiped removes the parent, the API fails, the loop
                        // finds nothing, and p gets n back, is appended and the whole list is
                        // re-sorted.
                        Notification parent = null;

                        for(Notification tp : itemsNotif) {
                            if(tp.getId().equals(p.getId())) {
                                parent = tp;
                                break;
                            }
                        }

                        if(parent == null) {
                            p.getNotificationsId().add(n);
                            p.sortNotificationsId();
                            itemsNotif.add(p);
                            sortItemsNotif();
                        } else {
                            parent.getNotificationsId().add(n);
                            parent.sortNotificationsId();
                        }

                        ((NotificationCenterActivity) context).runOnUiThread(() -> {
                            ((NotificationCenterActivity) context).hideMessage();
                            // The list update and hideMessage are posted through runOnUiThread so
                            // the views are touched on the main thread whatever thread delivers
                            // the callback.
                            notifyDataSetChanged();
                        });
                    }

                    // Nothing to do on success: the entry was already removed locally before the
                    // request.
                    @Override
                    public void apiResult(Object obj) {
                    }
                }));
        // Stored so onSwiped can remove this exact parent from itemsNotif by reference.
        viewHolder.notification = item;
        viewHolder.recyclerViewNCI.setAdapter(viewHolder.notificationidAdapter);
        viewHolder.recyclerViewNCI.setLayoutManager(layoutManager);
        viewHolder.recyclerViewNCI.setHasFixedSize(false);
        // No drag directions and swiping only toward START, which is left in left-to-right layouts
        // and right in right-to-left ones.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START) {
            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Draw the red delete background
                Drawable deleteDrawable = context.getResources().getDrawable(R.drawable.ic_trash_white__32);
                // The red background spans the distance the row has moved. Example: in
                // left-to-right with right = 1080 and dX = -200, it covers x 880 to 1080; in
                // right-to-left it runs from left to left + dX.
                Integer intrinsicWidth  = deleteDrawable.getIntrinsicWidth();
                Integer intrinsicHeight = deleteDrawable.getIntrinsicHeight();

                View itemView           = viewHolder.itemView;
                Integer itemHeight      = itemView.getBottom()-itemView.getTop();

                ColorDrawable background = new ColorDrawable();
                background.setColor(context.getResources().getColor(R.color.red));
                if(Tools.isRTL(context))
                    background.setBounds(itemView.getLeft(), itemView.getTop(), (int) (itemView.getLeft() + dX), itemView.getBottom());
                else
                    background.setBounds((int) (itemView.getRight() + dX), itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);

                // The icon is centred vertically, and its side margin equals that vertical gap.
                // Example: itemHeight 120 and an icon 32 high give a margin of 44, so the top is
                // itemTop + 44, the right edge is itemRight - 44 and the left edge is itemRight -
                // 76 for a 32-wide icon.
                Integer deleteIconTop       = itemView.getTop() + (itemHeight-intrinsicHeight)/2;
                Integer deleteIconMargin    = (itemHeight-intrinsicHeight)/2;
                Integer deleteIconLeft      = itemView.getRight() - deleteIconMargin - intrinsicWidth;
                Integer deleteIconRight     = itemView.getRight() - deleteIconMargin;
                Integer deleteIconBottom    = deleteIconTop + intrinsicHeight;
                if(Tools.isRTL(context)) {
                    // In right-to-left the icon moves to the left side, placed deleteIconMargin
                    // from x = 0 of the canvas.
                    deleteIconLeft = deleteIconMargin;
                    deleteIconRight = deleteIconMargin + intrinsicWidth;
                }

                deleteDrawable.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
                deleteDrawable.draw(c);

                // Called after the background and icon are drawn; super applies the swipe
                // translation to the row itself.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Reordering is not supported, matching the 0 drag flags.
                return false;
            }

            // Inside this callback, viewHolder is the captured parent row and holder is the swiped
            // nested row. removeAt with true fires the delete listener and the API request before
            // the entry leaves the list.
            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int swipeDir) {
                // Call adapters removeAt method
                viewHolder.notificationidAdapter.removeAt(holder.getAdapterPosition(), true);

                // Once the parent has no entries left it is removed, and an empty itemsNotif makes
                // the activity show its message.
                if(viewHolder.notificationidAdapter.getItemCount() == 0) {
                    itemsNotif.remove(viewHolder.notification);
                    if(itemsNotif.size() == 0)
                        ((NotificationCenterActivity) context).showMessage();
                    notifyDataSetChanged();
                }
            }
        };

        // Detaches the helper from the previous bind so only the new one, tied to the current
        // item, handles swipes on this nested list.
        if(viewHolder.itemTouchHelper != null)
            viewHolder.itemTouchHelper.attachToRecyclerView(null);
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(simpleCallback);
        itemTouchhelper.attachToRecyclerView(viewHolder.recyclerViewNCI);
        viewHolder.itemTouchHelper = itemTouchhelper;
        // The tap passes both the parent notification and its holder to the listener.
        viewHolder.itemView.setOnClickListener(v -> NotificationAdapter.this.clickListener.onItemClick(item, viewHolder));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return (this.itemsNotif != null) ? this.itemsNotif.size() : 0;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Notification> getItemsNotif() {
        return(itemsNotif);
    }

    /**
     * Sorts in place by updated_at, newest first, without notifying; callers refresh afterwards.
     * Example: obj1 = 100 and obj2 = 200 give 100, so obj1 goes after obj2.
     */
    public void sortItemsNotif() {
        Collections.sort(itemsNotif, new Comparator<Notification>() {
            @Override
            public int compare(Notification obj1, Notification obj2) {
                return (int) (obj2.getUpdated_at() - obj1.getUpdated_at());
            }
        });
    }

    /**
     * Appends at the end without re-sorting.
     */
    public void addItems(ArrayList<Notification> data) {
        this.itemsNotif.addAll(data);
        notifyDataSetChanged();
    }

    public void clearNotifications() {
        // The list is cleared on the calling thread, and the refresh is posted to the UI thread.
        itemsNotif.clear();
        ((NotificationCenterActivity) context).runOnUiThread(() -> notifyDataSetChanged());
    }

}

/*
 * Renders the entries of one parent Notification inside a nested list. Each row shows the
 * formatted updated_at, an optional title and body greyed out for the "muted" style, an unread
 * marker, and a divider on every row except the last. removeAt calls the delete listener with the
 * entry before removing it from the shared list, then rebinds everything, so the divider moves to
 * the new last row.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.Notification;
import com.lanvoza.model.NotificationId;
import com.lanvoza.tools.Tools;

import java.util.ArrayList;

/**
 * Adapter for adding dynamic number of view item in the Activity
 */
public class NotificationIdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is held by reference. NotificationAdapter passes the parent's getNotificationsId
     * list, so removals here also shrink the parent's list.
     */
    private ArrayList<NotificationId> items;
    private Context context;
    private com.lanvoza.adapter.NotificationIdAdapter.OnItemClickListener clickListener;
    private com.lanvoza.adapter.NotificationIdAdapter.OnItemDeleteListener deleteListener;
    /**
     * The parent passed back with every click and delete callback.
     */
    private Notification notification;

    public interface OnItemClickListener {
        void onItemClick(Notification notificationParent, NotificationId item, ViewHolderNotification viewHolder);
    }

    public interface OnItemDeleteListener {
        void onItemDelete(Notification notificationParent, NotificationId item);
    }

    public NotificationIdAdapter(Context context, Notification notification, ArrayList<NotificationId> items, com.lanvoza.adapter.NotificationIdAdapter.OnItemClickListener clickListener, com.lanvoza.adapter.NotificationIdAdapter.OnItemDeleteListener deleteListener) {
        this.context = context;
        this.notification = notification;
        this.items = items;
        this.clickListener = clickListener;
        this.deleteListener = deleteListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only this holder type.
        configureViewHolderNotification((com.lanvoza.adapter.NotificationIdAdapter.ViewHolderNotification) holder, position);
    }

    private void configureViewHolderNotification(final com.lanvoza.adapter.NotificationIdAdapter.ViewHolderNotification viewHolder, final int position) {
        final NotificationId item = items.get(position);

        // ilya is always shown, with updated_at formatted by Tools.dateFromCustom.
        viewHolder.ilya.setVisibility(View.VISIBLE);
        viewHolder.ilya.setText(Tools.dateFromCustom(item.getUpdated_at()));
        // The title is checked for null, but the body is checked only for emptiness, so getBody
        // must return a non-null string.
        if(item.getTitle() == null) {
            viewHolder.title.setVisibility(View.GONE);
        } else {
            viewHolder.title.setText(item.getTitle());
            viewHolder.title.setVisibility(View.VISIBLE);
        }
        if(item.getBody().isEmpty()) {
            viewHolder.body.setVisibility(View.GONE);
        } else {
            viewHolder.body.setText(item.getBody());
            viewHolder.body.setVisibility(View.VISIBLE);
        }
        // Only the exact style "muted" turns text grey; null or any other value gives black. Both
        // branches set a colour because holders are recycled.
        if(item.getTitle_style() != null && item.getTitle_style().equals("muted")) {
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.grey));
        } else {
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.black));
        }
        if(item.getBody_style() != null && item.getBody_style().equals("muted")) {
            viewHolder.body.setTextColor(context.getResources().getColor(R.color.grey));
        } else {
            viewHolder.body.setTextColor(context.getResources().getColor(R.color.black));
        }
        // An unread entry shows the is_new marker; a read one hides it.
        if(item.getIsRead()) {
            viewHolder.is_new.setVisibility(View.GONE);
        } else {
            viewHolder.is_new.setVisibility(View.VISIBLE);
        }

        // Only the last row hides its divider. Example: with 3 entries, position 2 has none and
        // positions 0 and 1 show one.
        if(position == this.items.size() - 1) {
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }

        viewHolder.itemView.setOnClickListener(v -> com.lanvoza.adapter.NotificationIdAdapter.this.clickListener.onItemClick(notification, item, viewHolder));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification_id, parent, false);
        return new ViewHolderNotification(v);
    }

    public class ViewHolderNotification extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView body;
        private TextView ilya;
        private View is_new;
        private ConstraintLayout divider;

        public ViewHolderNotification(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.textViewTitle);
            this.body = (TextView) itemView.findViewById(R.id.textViewBody);
            this.ilya = (TextView) itemView.findViewById(R.id.ilya);
            this.is_new = itemView.findViewById(R.id.viewNew);
            this.divider = (ConstraintLayout) itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Positions outside 0 to size - 1 are ignored, including the -1 that getAdapterPosition
     * returns for a row without a position. The listener sees the item before it is removed.
     * Example: with 3 entries, removeAt(2, true) reports items[2], then the size drops to 2.
     */
    public void removeAt(int position, boolean notifyDelete) {
        if(position < 0 || position >= this.getItemCount()) return;
        if(notifyDelete)
            deleteListener.onItemDelete(notification, items.get(position));
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Appends to the shared list and rebinds all rows.
     */
    public void addItems(ArrayList<NotificationId> data) {
        this.items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (this.items != null) ? this.items.size() : 0;
    }

    public Notification getNotification() {
        return this.notification;
    }

}

/*
 * Lists User objects beneath a header row whose kind depends on the tab string given to the
 * constructor. "SUIVIS" and "BLOQUES" become header rows with their own hint text, and any other
 * value becomes a separator row. That string is stored as list element 0, so indexes in items
 * count the header too. User rows show an avatar, the username and one action button chosen by the
 * tab, each wired to its own listener callback. follow and blockUser remove a user by id, and
 * removeItem removes a given object with an item-level notification.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.model.User;
import com.lanvoza.tools.RoundedTransformation;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String LOGTAG = "IB-UserAdapter";

    /**
     * Also decides which action button user rows show. Values other than "SUIVIS" and "BLOQUES"
     * leave both buttons as the layout or an earlier bind left them.
     */
    private String typeOnglet;

    public String getTypeOnglet() {
        return typeOnglet;
    }

    //Data source of the list adapter
    private ArrayList<Object> items;

    private Context context;

    private OnItemClickListener clickListener;

    public UserAdapter(Context context, String typeOnglet, OnItemClickListener listener) {
        this.context = context;
        this.clickListener = listener;
        this.typeOnglet = typeOnglet;
        // The list starts with one element, the header, so a tab with no users still shows its
        // header row.
        this.items = new ArrayList<>();

        // The tab type is the header item of the list
        items.add(0, typeOnglet);
    }

    /**
     * Clears the current list, inserts the tab header at index 0 of the incoming list, then adopts
     * that list as is. The caller's list is modified by this. It must not already start with the
     * header, or two header rows appear.
     */
    public void setItems(ArrayList<Object> items) {
        if (this.items != null) {
            this.items.clear();
            items.add(0, getTypeOnglet());
        }
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<Object> listItems) {
        if (items == null) {
            items = new ArrayList<>();
        }

        // New users go after whatever is already present, the header included.
        items.addAll(listItems);

        notifyDataSetChanged();
    }

    public void removeItem(Object item) {
        // The item must be present: indexOf returns -1 otherwise, and remove(-1) throws
        // IndexOutOfBoundsException.
        int position = items.indexOf(item);
        items.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one move up by one. Rebinding them renews the position each click
        // lambda captured, which otherwise would still point one past the row's real index.
        notifyItemRangeChanged(position, items.size());
    }

    //here we are determining the type of view based on the view type of the array list
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof User)
            return USER;
        else if (items.get(position) instanceof String) {
            // Header strings are compared by value: "SUIVIS" gives 1 and "BLOQUES" gives 2. Any
            // other string, like any type other than User, gives -1.
            if (items.get(position).equals("SUIVIS"))
                return HEADER_FOLLOW;
            else if (items.get(position).equals("BLOQUES"))
                return HEADER_BLOCK;
        }
        return -1;
    }

    /**
     * These are compile-time constants, so they can serve as switch labels although they are
     * declared after getItemViewType.
     */
    final private int USER = 0;
    final private int HEADER_FOLLOW = 1;
    final private int HEADER_BLOCK = 2;

    //returns the number of elements the RecyclerView will display
    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    // Inflates the appropriate layout according to the ViewType.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case USER:
                View viewUser = inflater.inflate(R.layout.item_user, parent,
                        false);
                viewHolder = new ViewHolderUser(viewUser);
                break;
            case HEADER_FOLLOW:
            // Both header kinds share one layout. Only the label text set in onBindViewHolder
            // differs.
            case HEADER_BLOCK:
                View viewHeader = inflater.inflate(R.layout.item_header, parent, false);
                viewHolder = new ViewHolderHeader(viewHeader);
                break;
            default:
                View viewDefault = inflater.inflate(R.layout.item_separator_filtre, parent, false);
                viewHolder = new RecyclerViewSimpleTextViewHolder(viewDefault);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        switch (holder.getItemViewType()) {
            case USER:
                ViewHolderUser vh = (ViewHolderUser) holder;
                configureViewHolderUser(vh, position);
                break;
            case HEADER_FOLLOW:
                ((ViewHolderHeader) holder).getLabel().setText(App.getContext().getResources().getString(R.string.followingUsersHint));
                break;
            case HEADER_BLOCK:
                ((ViewHolderHeader) holder).getLabel().setText(App.getContext().getResources().getString(R.string.blockedUsersHint));
                break;
            default:
                RecyclerViewSimpleTextViewHolder vhDefault = (RecyclerViewSimpleTextViewHolder) holder;
                configureDefaultViewHolder(vhDefault, position);
                break;
        }
        holder.itemView.setOnClickListener((v) -> {
            // Header and separator rows get this listener too, so onItemClick may receive the tab
            // string as well as a User.
            clickListener.onItemClick(items.get(position), position);
        });
    }

    private void configureViewHolderUser(ViewHolderUser viewHolder, int position) {

        User user = (User) items.get(position);

        // A non-null avatar URL is downloaded. Otherwise the row shows the avatar letter, or the
        // default picture when the letter is empty.
        if (user.getAvatar().getAvatar() != null) {
            viewHolder.tAvatar.setVisibility(View.GONE);
            viewHolder.iAvatar.setVisibility(View.VISIBLE);
            viewHolder.iDefaultAvatar.setVisibility(View.GONE);
            Picasso.get()
                    .load(user.getAvatar().getAvatar())
                    .transform(new RoundedTransformation())
                    .into(viewHolder.iAvatar, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Nothing to do for the moment
                        }

                        @Override
                        public void onError(Exception e) {
                            viewHolder.iAvatar.setVisibility(View.GONE);

                            if (!user.getAvatar().getLettre().equals("")) {
                                viewHolder.tAvatar.setVisibility(View.VISIBLE);
                                viewHolder.iDefaultAvatar.setVisibility(View.GONE);

                                viewHolder.tAvatar.setText(user.getAvatar().getLettre());
                            } else {
                                viewHolder.tAvatar.setVisibility(View.GONE);
                                viewHolder.iDefaultAvatar.setVisibility(View.VISIBLE);
                                // The default picture gets the medium avatar padding on all four
                                // sides, both here and in the no-URL branch below.
                                int padding = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_medium_padding);
                                viewHolder.iDefaultAvatar.setPadding(padding, padding, padding, padding);
                            }
                        }
                    });
        } else {
            // Cancels a load still pending on this recycled view, so an earlier row's avatar
            // cannot land on this row.
            Picasso.get().cancelRequest(viewHolder.iAvatar);
            viewHolder.iAvatar.setVisibility(View.GONE);

            if (!user.getAvatar().getLettre().equals("")) {
                viewHolder.tAvatar.setVisibility(View.VISIBLE);
                viewHolder.iDefaultAvatar.setVisibility(View.GONE);

                viewHolder.tAvatar.setText(user.getAvatar().getLettre());
            } else {
                viewHolder.tAvatar.setVisibility(View.GONE);
                viewHolder.iDefaultAvatar.setVisibility(View.VISIBLE);
                int padding = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_medium_padding);
                viewHolder.iDefaultAvatar.setPadding(padding, padding, padding, padding);
            }
        }

        // Tapping the avatar opens the profile, separately from the whole-row listener set in
        // onBindViewHolder.
        viewHolder.lAvatar.setOnClickListener((v) -> {
            clickListener.onOpenProfile(user);
        });

        // mutate() keeps the colour change to this row's background. The hexa value must be
        // parseable by Color.parseColor, or it throws IllegalArgumentException.
        GradientDrawable bg = (GradientDrawable) viewHolder.lAvatar.getBackground().mutate();
        bg.setColor(Color.parseColor(user.getAvatar().getHexa()));

        viewHolder.username.setText(user.getUsername());

        viewHolder.unfollow.setOnClickListener((v) -> {
            clickListener.onUnFollowClick(user);
        });

        viewHolder.unblock.setOnClickListener((v) -> {
            clickListener.onUnBlockClick(user);
        });

        // Only one action button is visible per tab: unfollow for "SUIVIS" and unblock for
        // "BLOQUES".
        if (getTypeOnglet().equals("SUIVIS")) {
            viewHolder.unfollow.setVisibility(View.VISIBLE);
            viewHolder.unblock.setVisibility(View.GONE);
        } else if (getTypeOnglet().equals("BLOQUES")) {
            viewHolder.unfollow.setVisibility(View.GONE);
            viewHolder.unblock.setVisibility(View.VISIBLE);
        }
    }

    private void configureDefaultViewHolder(RecyclerViewSimpleTextViewHolder viewHolder, int position) {
    }

    /* Some of the viewholders */
    private class ViewHolderUser extends RecyclerView.ViewHolder {
        private ConstraintLayout cAvatar;
        private LinearLayout lAvatar;
        private TextView tAvatar;
        private ImageView iAvatar;
        private ImageView iDefaultAvatar;
        private TextView username;
        private TextView unfollow;
        private TextView unblock;

        public ViewHolderUser(View itemView) {
            super(itemView);

            // lAvatar is searched within the avatar container, while the other avatar views are
            // searched from the row root.
            cAvatar = itemView.findViewById(R.id.constraintLayoutAvatar);
            lAvatar = cAvatar.findViewById(R.id.linearLayoutAvatar);
            tAvatar = itemView.findViewById(R.id.textViewAvatar);
            iAvatar = itemView.findViewById(R.id.imageViewAvatar);
            iDefaultAvatar = itemView.findViewById(R.id.imageViewDefaultAvatar);

            username = itemView.findViewById(R.id.textViewUsername);

            unfollow = itemView.findViewById(R.id.textViewUnfollow);
            unblock = itemView.findViewById(R.id.textViewUnblock);
        }
    }

    /**
     * Does nothing when isFollow is true. Otherwise it removes the first User whose string id
     * matches: idFollowed 42 matches getId() "42". i advances for every element, header included,
     * so it always equals the list index. Returning right after the removal ends the for-each loop
     * before its iterator can see the change.
     */
    public void follow(Integer idFollowed, boolean isFollow) {
        if (isFollow) {
            return;
        }
        int i = 0;
        for (Object itemObj : items) {
            if (itemObj instanceof User) {
                User follow = (User) itemObj;
                // Logs each scanned user id at verbose level.
                Log.v(LOGTAG, follow.getId());
                if (follow.getId().equals(String.valueOf(idFollowed))) {
                    items.remove(i);
                    notifyDataSetChanged();
                    return;
                }
            }
            i++;
        }
    }

    /**
     * Follows the same steps as follow: nothing happens when isUnblock is true, otherwise the
     * first User with a matching string id is removed.
     */
    public void blockUser(int userId, boolean isUnblock) {
        if (isUnblock) {
            return;
        }
        int i = 0;
        for (Object itemObj : items) {
            if (itemObj instanceof User) {
                User u = (User) itemObj;
                if (u.getId().equals(String.valueOf(userId))) {
                    items.remove(i);
                    notifyDataSetChanged();
                    return;
                }
            }
            i++;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Object item, int position);

        void onOpenProfile(User user);

        void onUnBlockClick(User user);

        void onUnFollowClick(User user);
    }

}

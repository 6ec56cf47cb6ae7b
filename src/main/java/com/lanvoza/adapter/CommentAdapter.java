/*
 * Feeds a RecyclerView with one flat list of comments, where each top-level comment is followed
 * directly by its replies, and binds every row to the same comment layout. Callers change the list
 * through the add, prepend, remove and reply methods, or flip follow and block flags by user or
 * comment id, and each of these ends with a RecyclerView notification so rows rebind. Binding
 * reads the comment, the signed-in user from UserUtils and the locked flag to decide what every
 * control in a row shows. User actions are handed to the OnItemClickListener, though collapsing
 * and the translation toggle also change flags on the Comment itself.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.Badge;
import com.lanvoza.model.Comment;
import com.lanvoza.model.HandleLinkClickInsideTextView;
import com.lanvoza.model.Permission;
import com.lanvoza.model.User;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.RoundedTransformation;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    private Context context;
    /**
     * Rows in display order; removeItem and addReponse depend on each parent's replies sitting
     * right after it.
     */
    private ArrayList<Object> items;
    private Comment comment_parent;
    private OnItemClickListener clickListener;
    /**
     * Code for a top-level comment; VOIR_PLUS marks a reply, which has a parent comment and is
     * drawn with the vertical bar. The same codes serve as view types and as Comment.getType()
     * values.
     */
    private final int COMMENT = 0;
    private final int VOIR_PLUS = 1;
    private int type;
    /**
     * When true, rows hide the reply button and the edit menu entry.
     */
    private boolean locked = false;

    public ArrayList<Object> getItems() {
        return items;
    }

    /**
     * Empties the previous list object before adopting the new one, then redraws every row.
     */
    public void setItems(ArrayList<Object> items) {
        if (this.items != null)
            this.items.clear();
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Receives every action taken in a row; apart from the collapse and translation flags, the
     * adapter leaves the work to the implementer.
     */
    public interface OnItemClickListener {
        void onItemClick(Object item);

        /**
         * parent is the thread's top-level comment and comment_reply the one being answered; for a
         * top-level comment both are the same object.
         */
        void onReply(Comment parent, Comment comment_reply, boolean isPrivate);

        void onFollowClick(Comment comment);

        void onLikeClick(Comment comment);

        void onDislikeClick(Comment comment);

        void onEditClick(Comment comment);

        void onDeleteClick(Comment parent, Comment objectToDelete);

        void onReportClick(Comment comment);

        void onItemShare(Comment comment);

        void onTranslate(Comment comment);

        void onOpenProfile(User user);

        /**
         * Called after the thread root's collapsed flag has been flipped; the adapter does not
         * notify itself, so the implementer has to refresh the rows.
         */
        void onCollapse(Comment comment);

        void onBlockUserClick(Comment comment);

        void onUnblockUserClick(Comment comment);

        void onBlockMessageClick(Comment comment);

        void onUnblockMessageClick(Comment comment);
    }

    /**
     * type becomes COMMENT when no parent comment is given and VOIR_PLUS otherwise.
     */
    public CommentAdapter(Context mContext, ArrayList<Object> mItems, Comment comment_parent, boolean locked, OnItemClickListener clickListener) {
        context = mContext;
        items = mItems;
        this.comment_parent = comment_parent;
        if (comment_parent == null) {
            type = COMMENT;
        } else {
            type = VOIR_PLUS;
        }
        this.locked = locked;
        this.clickListener = clickListener;
    }


    @Override
    public int getItemViewType(int position) {
        // Comment rows give 0, Integer rows give 1, and anything else gives -1; onCreateViewHolder
        // inflates the same layout for all of them.
        if (items.get(position) instanceof Comment) {
            return COMMENT;
        } else if (items.get(position) instanceof Integer) {
            return VOIR_PLUS;
        }
        else {
            return -1;
        }
    }

    /**
     * Appends and notifies only the new range: with 10 rows and 5 added, rows 10 to 14 are
     * reported as inserted.
     */
    public void addItems(ArrayList<Object> items) {
        final Integer previousDataSize = this.items.size();
        this.items.addAll(items);
        notifyItemRangeInserted(previousDataSize, items.size());
    }

    /**
     * Inserts at the front, so the new rows are reported as the range starting at 0.
     */
    public void prependItems(ArrayList<Object> items) {
        final Integer previousDataSize = this.items.size();
        this.items.addAll(0, items);
        notifyItemRangeInserted(0, items.size());
    }

    /**
     * Forces the top-level type on the comment before appending it, then redraws everything.
     */
    public void addItem(Object item) {
        ((Comment) item).setType(COMMENT);
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Same as addItem, but inserts at the given index and animates just that row.
     */
    public void addItem(int position, Object item) {
        ((Comment) item).setType(COMMENT);
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(Object item) {
        // The parent and its replies are removed by deleting the same index repeatedly, since
        // later rows shift down each time. With the parent at index 2 and a reply count of 2,
        // index 2 is removed three times, dropping original rows 2, 3 and 4.
        int pos = items.indexOf(item);

        Comment comment = (Comment) items.get(pos);
        items.remove(pos);

        if (comment.getReponse_count() > 0) {
            for (int i = 0; i < comment.getReponse_count(); i++) {
                items.remove(pos);
            }
        }
        notifyDataSetChanged();
    }

    public void addReponse(Comment parent, Comment comment) {
        // The reply goes right after the parent's existing replies: with the parent at index 3 and
        // a count of 3 after addReponse, it is inserted at index 6.
        int pos = items.indexOf(parent);
        Comment comment_ = (Comment) items.get(pos);
        comment_.addReponse(comment);
        int posSum = pos + comment_.getReponse_count();
        items.add(posSum, comment);
        notifyDataSetChanged();
    }

    public void removeReponse(Comment parent, Comment comment) {
        // Both positions are looked up before anything is removed; the reply leaves the parent's
        // own reply list and the flat list.
        int posParent = items.indexOf(parent);
        int pos = items.indexOf(comment);

        Comment comment_ = (Comment) items.get(posParent);
        comment_.deleteReponse(comment);

        items.remove(pos);
        notifyDataSetChanged();
    }

    public void follow(Integer userId, boolean followed) {
        // Double loop to also reach the replies
        for (Comment comment : ((ArrayList<Comment>) (ArrayList) items)) { // double loop
            if (comment.getId_users().equals(userId)) {
                comment.setFollowed(followed);
            }
            if (comment.getReponse_count() > 0) {
                for (Comment comment_reponse : comment.getReponses()) {
                    if (comment_reponse.getId_users().equals(userId)) {
                        comment_reponse.setFollowed(followed);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    public void blockUser(int userId, boolean blocked) {
        // Double loop to also reach the replies
        for (Comment comment : ((ArrayList<Comment>) (ArrayList) items)) { // double loop
            if (comment.getId_users().equals(userId)) {
                comment.setBlocked(blocked);
            }
            if (comment.getReponse_count() > 0) {
                for (Comment comment_reponse : comment.getReponses()) {
                    if (comment_reponse.getId_users().equals(userId)) {
                        comment_reponse.setBlocked(blocked);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    public void blockMessage(String id, boolean blocked) {
        // Double loop to also reach the replies
        for (Comment comment : ((ArrayList<Comment>) (ArrayList) items)) { // double loop
            if (comment.getId().equals(id)) {
                comment.setComment_blocked(blocked);
            }
            if (comment.getReponse_count() > 0) {
                for (Comment comment_reponse : comment.getReponses()) {
                    if (comment_reponse.getId().equals(id)) {
                        comment_reponse.setComment_blocked(blocked);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row uses item_comment.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
        return new ViewHolderComment(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder keeps a reference to its comment, then the binding below fills the views.
        ViewHolderComment holderComment = (ViewHolderComment) holder;
        holderComment.setCommentObject((Comment) items.get(position));
        // Bind Single Comment Object
        configureViewHolderComment(holderComment, position);
    }

    /**
     * Contains all the binding logic of a comment
     */
    private void configureViewHolderComment(ViewHolderComment holder, int position) {
        // Every branch below sets views in both directions because holders are recycled and still
        // show whatever the previous comment left in them.
        Comment comment = (Comment) items.get(position);
        UserUtils userUtils = UserUtils.getInstance(context);
        User user = userUtils.getUser();

        boolean private_comment = false;

        // Both listeners toggle the whole thread; the long-click variant returns true, so the
        // press is consumed.
        View.OnLongClickListener collapseComment = view -> {
            return toggleCollapsedComment(comment);
        };
        View.OnClickListener collapseCommentClick = view -> {
            toggleCollapsedComment(comment);
        };

        // Replies get the vertical bar; top-level comments get a transparent background.
        if (comment.getType() == VOIR_PLUS) {
            holder.verticalBar.setVisibility(View.VISIBLE);
            if (locked) {
                holder.reply.setVisibility(View.GONE);
            } else {
                holder.reply.setVisibility(View.VISIBLE);
                // A reply to a private reply stays private; the flag is copied into a final local
                // so the lambda can capture it.
                if (comment.getPrivate_to_user_id() != null)
                    private_comment = true;
                boolean finalPrivate_comment = private_comment;
                holder.reply.setOnClickListener(view -> clickListener.onReply(comment.getParentComment(), comment, finalPrivate_comment));
            }
            // Private replies get the private background, and the author of a private reply gets
            // no reply button on it.
            if (comment.getPrivate_to_user_id() != null) {
                holder.backComment.setBackground(context.getResources().getDrawable(R.drawable.shape_comment_private));
                if (comment.getId_users().equals(Integer.valueOf(user.getId()))) {
                    holder.reply.setVisibility(View.GONE);
                }
            } else {
                holder.backComment.setBackground(null);
                // Restores the reply button a recycled private row may have hidden.
                holder.reply.setVisibility(locked ? View.GONE : View.VISIBLE);
            }
        } else {
            holder.verticalBar.setVisibility(View.GONE);
            holder.backComment.setBackground(context.getResources().getDrawable(R.drawable.shape_comment_transparent));
            if (locked) {
                holder.reply.setVisibility(View.GONE);
            } else {
                holder.reply.setVisibility(View.VISIBLE);
                holder.reply.setOnClickListener(view -> clickListener.onReply(comment, comment, false));
            }
        }
        // AVATAR
        if (comment.getAvatar() != null && comment.getAvatar().getAvatar() != null && !comment.isBlocked()) {
            holder.tAvatar.setVisibility(View.GONE);
            holder.iAvatar.setVisibility(View.VISIBLE);
            holder.iDefaultAvatar.setVisibility(View.GONE);
            String url = comment.getAvatar().getAvatar();
            Picasso.get().load(url).transform(new RoundedTransformation()).into(holder.iAvatar, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {

                    holder.iAvatar.setVisibility(View.GONE);
                    if (comment.getAvatar() == null || comment.getAvatar().getLettre().equals("")) {
                        holder.tAvatar.setVisibility(View.GONE);
                        holder.iDefaultAvatar.setVisibility(View.VISIBLE);
                        int padding;
                        if (comment.getType() == VOIR_PLUS) {
                            padding = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_xsmall_padding);
                        } else {
                            padding = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_medium_padding);
                        }
                        holder.iDefaultAvatar.setPadding(padding, padding, padding, padding);
                    } else {
                        holder.tAvatar.setVisibility(View.VISIBLE);
                        holder.iDefaultAvatar.setVisibility(View.GONE);
                        holder.tAvatar.setText(comment.getAvatar().getLettre());
                    }

                }
            });
        } else {
            // Cancels any load still pending for this recycled ImageView, so an image for a
            // previous comment cannot land on this row.
            Picasso.get().cancelRequest(holder.iAvatar);
            holder.iAvatar.setVisibility(View.GONE);
            // An empty letter shows the default icon, with the xsmall padding for replies and the
            // medium padding for top-level comments.
            if (comment.getAvatar() == null || comment.getAvatar().getLettre().equals("")) {
                holder.tAvatar.setVisibility(View.GONE);
                holder.iDefaultAvatar.setVisibility(View.VISIBLE);
                int padding;
                if (comment.getType() == VOIR_PLUS) {
                    padding = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_xsmall_padding);
                } else {
                    padding = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_medium_padding);
                }
                holder.iDefaultAvatar.setPadding(padding, padding, padding, padding);
            } else {
                holder.tAvatar.setVisibility(View.VISIBLE);
                holder.iDefaultAvatar.setVisibility(View.GONE);
                holder.tAvatar.setText(comment.getAvatar().getLettre());
            }
        }

        if (comment.getAvatar() != null) {
            // mutate() gives this view its own drawable state, so recoloring it does not recolor
            // other rows sharing the background.
            GradientDrawable drawable = (GradientDrawable) holder.lAvatar.getBackground().mutate();
            drawable.setColor(Color.parseColor(comment.getAvatar().getHexa()));
        }

        // OPEN PROFILE
        holder.lAvatar.setOnClickListener(view -> {
            // Only id, name and avatar are known here, so a minimal User is built for the profile
            // screen.
            User userToOpen = new User();
            userToOpen.setId(String.valueOf(comment.getId_users()));
            userToOpen.setUsername(comment.getUsername());
            userToOpen.setAvatar(comment.getAvatar());
            clickListener.onOpenProfile(userToOpen);
        });

        holder.username.setText(comment.getUsername());

        // BADGES
        boolean have_badges = false;
        // Clears badge views added when the holder showed another comment.
        holder.badges.removeAllViews();
        if (comment.getBadges().size() > 0) {
            have_badges = true;
            // Badges are 16dp squares with a 4dp end margin; on a 2.0 density screen that is 32px
            // with 8px.
            int dimensionInPixelsSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
            int marginInPixelsSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimensionInPixelsSize, dimensionInPixelsSize);
            params.setMarginEnd(marginInPixelsSize);
            for (Badge badge : comment.getBadges()) {
                ImageView img = new ImageView(context);
                img.setLayoutParams(params);
                String badgesUrl = badge.getUri();
                Picasso.get().load(badgesUrl).into(img);
                holder.badges.addView(img);
            }
            holder.badges.setVisibility(View.VISIBLE);
        }

        // Private replies get a lock icon placed first in the badge row, which also makes the row
        // visible when the author has no badges.
        if (comment.getType() == VOIR_PLUS && comment.getPrivate_to_user_id() != null) {
            have_badges = true;
            int dimensionInPixelsSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
            int marginInPixelsSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimensionInPixelsSize, dimensionInPixelsSize);
            params.setMarginEnd(marginInPixelsSize);
            ImageView img = new ImageView(context);
            img.setLayoutParams(params);
            img.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_lock_gray__24));
            holder.badges.addView(img, 0);
            holder.badges.setVisibility(View.VISIBLE);
        }
        if (!have_badges) {
            holder.badges.setVisibility(View.GONE);
        }
        holder.comment.setText(comment.getCommentaire());

            // The followed icon appears only for a signed-in user looking at someone else's
            // comment.
            if (userUtils.isConnect() && !comment.getId_users().equals(Integer.valueOf(user.getId()))) {
                if (comment.isFollowed()) {
                    holder.imageViewFollowed.setVisibility(View.VISIBLE);
                } else {
                    holder.imageViewFollowed.setVisibility(View.GONE);
                }
            } else {
                holder.imageViewFollowed.setVisibility(View.GONE);
            }

        String ilya = Tools.ilya(comment.getCreated_at());
        holder.dates.setText(ilya);
        // created_at is in seconds, compared with the current time in seconds. For a comment
        // created at 1000, the date is highlighted until 87400, so at 80000 it is green and at
        // 90000 grey.
        if ((System.currentTimeMillis() / 1000) < (comment.getCreated_at() + 86400L)) {
            holder.dates.setBackground(context.getResources().getDrawable(R.drawable.back_green));
            holder.dates.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            holder.dates.setBackground(null);
            holder.dates.setTextColor(context.getResources().getColor(R.color.greyA0));
        }

        try {
            if (comment.isLiked()) {
                holder.plusCommentImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_plus_filled__24));
            } else {
                holder.plusCommentImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_plus_outlined__24));
            }

            if (comment.isDisliked()) {
                holder.moinsCommentImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_moins_filled__24));
            } else {
                holder.moinsCommentImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_moins_outlined__24));
            }
        } catch (Exception e) {
            // Failures while setting the like icons are ignored
        }
        // The count shown is the already formatted value from the model.
        holder.likeCommentCount.setText(comment.getLikeCount().getFormatted());


        // Votes are disabled and dimmed to 0.3 on one's own comment, on a blocked user and on a
        // blocked message.
        if ((userUtils.isConnect() && comment.getId_users().equals(Integer.valueOf(user.getId()))) || comment.isBlocked() || comment.isComment_blocked()) {
            holder.plusCommentImage.setEnabled(false);
            holder.moinsCommentImage.setEnabled(false);
            holder.plusCommentImage.setAlpha(0.3f);
            holder.moinsCommentImage.setAlpha(0.3f);
        } else {
            holder.plusCommentImage.setEnabled(true);
            holder.moinsCommentImage.setEnabled(true);
            holder.plusCommentImage.setAlpha(1f);
            holder.moinsCommentImage.setAlpha(1f);
            // Click listeners are attached only in the enabled branch; disabled views do not get
            // clicks.
            holder.plusCommentImage.setOnClickListener(view -> {
                clickListener.onLikeClick(comment);
            });
            holder.moinsCommentImage.setOnClickListener(view -> {
                clickListener.onDislikeClick(comment);
            });
        }

        holder.menuComment.setOnClickListener(view -> {
            // The menu is built on each tap, so it reflects the comment and user state at that
            // moment.
            PopupMenu popup = new PopupMenu(context, holder.menuComment);
            //inflating menu from xml resource
            popup.inflate(R.menu.menu_comment);
            MenuItem edit = popup.getMenu().findItem(R.id.itemEdit);
            MenuItem delete = popup.getMenu().findItem(R.id.itemDelete);
            MenuItem report = popup.getMenu().findItem(R.id.itemReportComment);
            MenuItem reply_pv = popup.getMenu().findItem(R.id.itemReplyPv);
            MenuItem block_user = popup.getMenu().findItem(R.id.itemBlockUser);
            MenuItem unblock_user = popup.getMenu().findItem(R.id.itemUnBlockUser);
            MenuItem block_message = popup.getMenu().findItem(R.id.itemBlockMessage);
            MenuItem unblock_message = popup.getMenu().findItem(R.id.itemUnBlockMessage);
            MenuItem collapse_thread = popup.getMenu().findItem(R.id.itemCollapseThread);


            MenuItem share = popup.getMenu().findItem(R.id.itemShare);
            // Edit and delete are offered to the author or to users holding the moderate.comments
            // permission; edit is also hidden while locked.
            if (userUtils.isConnect() && (comment.getId_users().equals(Integer.valueOf(user.getId())) || user.getPermissions().contains(new Permission("moderate.comments")))) {
                edit.setVisible(!locked);
                delete.setVisible(true);
            } else {
                edit.setVisible(false);
                delete.setVisible(false);
            }
            if (userUtils.isConnect() && comment.getId_users().equals(Integer.valueOf(user.getId()))) {
                reply_pv.setVisible(false);

            } else {
                reply_pv.setVisible(true);
            }

            // Share starts hidden and is shown only for an unblocked comment with a non-empty
            // share link.
            share.setVisible(false);
            // Blocked content cannot be reported or answered privately, and only the matching
            // unblock entry is offered.
            if (comment.isBlocked() || comment.isComment_blocked()) {
                reply_pv.setVisible(false);
                report.setVisible(false);
                if (comment.isBlocked()) {
                    block_user.setVisible(false);
                    unblock_user.setVisible(true);
                    block_message.setVisible(false);
                    unblock_message.setVisible(false);
                } else if (comment.isComment_blocked()) {
                    unblock_user.setVisible(false);
                    block_message.setVisible(false);
                    unblock_message.setVisible(true);
                }
            } else {
                report.setVisible(true);
                block_user.setVisible(true);
                unblock_user.setVisible(false);
                block_message.setVisible(true);
                unblock_message.setVisible(false);
                if (comment.getShare_link() != null && !comment.getShare_link().equals("")) {
                    share.setVisible(true);
                }
            }

            // These checks run after the ones above, so they override them: nobody can block or
            // report their own comment.
            if (userUtils.isConnect() && comment.getId_users().equals(Integer.valueOf(user.getId()))) {
                block_user.setVisible(false);
                unblock_user.setVisible(false);
                block_message.setVisible(false);
                unblock_message.setVisible(false);
                report.setVisible(false);
            }

            // A ban date that is not zero removes editing, private replies and reporting.
            if (userUtils.isConnect() && user.getBanned_until() != 0) {
                edit.setVisible(false);
                reply_pv.setVisible(false);
                report.setVisible(false);
            }
            // When not connected
            if (!userUtils.isConnect()) {
                reply_pv.setVisible(false);
                block_user.setVisible(false);
                block_message.setVisible(false);
            }

            // Returns false after handing each entry to the listener.
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.itemEdit:
                        clickListener.onEditClick(comment);
                        break;
                    case R.id.itemDelete:
                        clickListener.onDeleteClick(comment.getParentComment(), comment);
                        break;
                    case R.id.itemReportComment:
                        clickListener.onReportClick(comment);
                        break;
                    case R.id.itemBlockUser:
                        clickListener.onBlockUserClick(comment);
                        break;
                    case R.id.itemUnBlockUser:
                        clickListener.onUnblockUserClick(comment);
                        break;
                    case R.id.itemBlockMessage:
                        clickListener.onBlockMessageClick(comment);
                        break;
                    case R.id.itemUnBlockMessage:
                        clickListener.onUnblockMessageClick(comment);
                        break;
                    case R.id.itemReplyPv:
                        // A private reply to a reply is filed under the thread's parent; for a
                        // top-level comment the comment is its own parent.
                        if (comment.getType() == VOIR_PLUS) {
                            clickListener.onReply(comment.getParentComment(), comment, true);
                        } else {
                            clickListener.onReply(comment, comment, true);
                        }
                        break;
                    case R.id.itemShare:
                        clickListener.onItemShare(comment);

                        break;
                    case R.id.itemCollapseThread:
                        // Reuses the long-click handler; it ignores its view argument, so null is
                        // passed.
                        collapseComment.onLongClick(null);
                        break;
                    default:
                        break;
                }
                return false;
            });

            popup.show(); //showing popup menu
        });


        // Makes links in the comment text respond to taps.
        holder.comment.setMovementMethod(LinkMovementMethod.getInstance());

        // Read more appears only when the comment has a non-empty link, which opens through
        // Tools.openCustomIntent.
        if (comment.getLink().equals("")) {
            holder.readMore.setVisibility(View.GONE);
        } else {
            holder.readMore.setVisibility(View.VISIBLE);
            holder.readMore.setOnClickListener(view -> {
                String url = comment.getLink();
                Tools.openCustomIntent(context, url, false);
            });
        }

        // The translation strip and button start hidden and are re-shown below only when they
        // apply.
        holder.tradAuto.setVisibility(View.GONE);
        holder.translation.setVisibility(View.GONE);
        // A collapsed comment hides its body and bottom bar and shows the current text in the
        // strip as a one-line summary; tapping the avatar expands it.
        if (comment.isCollapsed()) {
            holder.comment.setVisibility(View.GONE);
            // holder.comment still holds the text set earlier in this method, so the strip shows
            // the comment's own text.
            holder.tTradAuto.setText(holder.comment.getText());
            holder.tradAuto.setVisibility(View.VISIBLE);
            holder.readMore.setVisibility(View.GONE);
            holder.lBottom.setVisibility(View.GONE);
            holder.lAvatar.setOnClickListener(collapseCommentClick);

        } else {
            holder.comment.setVisibility(View.VISIBLE);
            holder.lBottom.setVisibility(View.VISIBLE);
            // When expanded, the strip is the auto-translated label.
            holder.tTradAuto.setText(context.getResources().getString(R.string.autoTranslated));
        }

        // Translation controls appear when the comment is already showing a translation or the
        // model reports one can be made.
        if (comment.isTranslate() || comment.canTranslation(context)) {

            // Auto-translation is on when the user setting auto_translate_comments is "1".
            AtomicBoolean autoLangAuto = new AtomicBoolean(userUtils.getSettings("auto_translate_comments").equals("1"));
            Map<String, String> translations = comment.getTranslation();

            // The translation is keyed by the persisted app language; it is shown when requested
            // or auto-translation is on, and only if that entry is not null and not empty.
            if ((comment.isTranslate() || autoLangAuto.get()) && translations.get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))) != null && !translations.get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))).equals("")) {
                holder.tradAuto.setVisibility(View.VISIBLE);
                holder.translation.setText(context.getResources().getString(R.string.original));
                holder.comment.setText(translations.get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))));
                // The choice is stored on the Comment, so the next bind of this row shows the same
                // text.
                comment.setTranslate(true);
            } else {
                holder.translation.setText(context.getResources().getString(R.string.translate));
                holder.comment.setText(comment.getCommentaire());
                holder.tradAuto.setVisibility(View.GONE);
                comment.setTranslate(false);
            }
            // While a request is out, the button reads please wait regardless of the branch above.
            if (comment.isLoadingTranslation()) {
                holder.translation.setText(context.getResources().getString(R.string.pleaseWait));
            }
            holder.translation.setVisibility(View.VISIBLE);

            // The tap switches back to the original if translated, shows a cached translation if
            // one exists, or otherwise asks the listener to fetch one.
            holder.translation.setOnClickListener(view -> {
                if (comment.isLoadingTranslation()) {
                    return;
                }
                // The loading flag is set first; the first two branches clear it, while the third
                // leaves it set, so further taps return early during the request.
                comment.setLoadingTranslation(true);
                if (comment.isTranslate()) {
                    comment.setLoadingTranslation(false);
                    comment.setTranslate(false);
                    holder.comment.setText(comment.getCommentaire());
                    holder.translation.setText(context.getResources().getString(R.string.translate));
                    holder.tradAuto.setVisibility(View.GONE);
                } else if (comment.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))) != null && !comment.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))).equals("")) {
                    comment.setLoadingTranslation(false);
                    holder.tradAuto.setVisibility(View.VISIBLE);
                    holder.translation.setText(context.getResources().getString(R.string.original));
                    holder.comment.setText(comment.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))));
                    comment.setTranslate(true);
                } else {
                    holder.translation.setText(context.getResources().getString(R.string.pleaseWait));
                    clickListener.onTranslate(comment);
                }
            });
        } else {
            // Without translation support the original text is shown, replacing any translation a
            // recycled row still showed.
            holder.comment.setText(comment.getCommentaire());
        }

        // Replies of a collapsed thread stay in the list but are squeezed to zero height.
        if (comment.getType() == VOIR_PLUS && comment.getParentComment().isCollapsed()) {
            holder.layout_hide();
        } else {
            holder.layout_show();
        }
        // On long click
        holder.lCollapse.setOnLongClickListener(collapseComment);
        // Tapping or long-pressing the collapse area, or long-pressing the avatar, toggles the
        // thread.
        holder.lCollapse.setOnClickListener(collapseCommentClick);
        holder.lAvatar.setOnLongClickListener(collapseComment);

        // Runs after the translation logic, so the blocked placeholder replaces any translated or
        // original text.
        if (comment.isBlocked() || comment.isComment_blocked()) {

            if (comment.isBlocked()) {
                holder.comment.setText("<" + context.getResources().getString(R.string.blockedUser) + ">");
                holder.imageViewBlocked.setVisibility(View.VISIBLE);
                holder.imageViewFollowed.setVisibility(View.GONE);
            } else if (comment.isComment_blocked()) {
                holder.comment.setText("<" + context.getResources().getString(R.string.blockedMessage) + ">");
                holder.imageViewBlocked.setVisibility(View.GONE);
            }


            // Blocked rows are greyed and lose reply and translate.
            holder.comment.setTextColor(context.getResources().getColor(R.color.greyA0));
            holder.reply.setVisibility(View.GONE);
            holder.translation.setVisibility(View.GONE);
            // A collapsed blocked row shows the placeholder in its summary strip instead of the
            // hidden text.
            if (comment.isCollapsed()) {
                if (comment.isBlocked()) {
                    holder.tTradAuto.setText("<" + context.getResources().getString(R.string.blockedUser) + ">");
                    holder.imageViewBlocked.setVisibility(View.VISIBLE);
                    holder.imageViewFollowed.setVisibility(View.GONE);
                } else if (comment.isComment_blocked()) {
                    holder.tTradAuto.setText("<" + context.getResources().getString(R.string.blockedMessage) + ">");
                }
            } else {
                holder.tradAuto.setVisibility(View.GONE);
            }
        } else {
            // Restores the colour and icon a recycled blocked row may have changed.
            holder.comment.setTextColor(context.getResources().getColor(R.color.black));
            holder.imageViewBlocked.setVisibility(View.GONE);
        }

        // Checked last so a ban hides reply whatever the branches above decided.
        if (userUtils.isConnect() && user.getBanned_until() != 0) {
            holder.reply.setVisibility(View.GONE);
        }

        // CLICKABLE LINKS
        Tools.setLinkclickEvent(holder.comment, new HandleLinkClickInsideTextView() {
            @Override
            public void onLinkClicked(String link) {

                // Taps on links inside the text are routed to Tools.clickUniversalLink.
                Tools.clickUniversalLink(link, context);
            }
        });

    }

    /**
     * Comment Object Holder
     */
    public class ViewHolderComment extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once, in field initializers, when the holder is created.
         */
        private LinearLayout layout = itemView.findViewById(R.id.show_item_layout);
        /**
         * One params object per holder, changed in place by layout_hide and layout_show.
         */
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ConstraintLayout verticalBar = itemView.findViewById(R.id.verticalBar);
        LinearLayout lAvatar = itemView.findViewById(R.id.linearLayoutAvatar);
        TextView tAvatar = itemView.findViewById(R.id.textViewAvatar);
        ImageView iAvatar = itemView.findViewById(R.id.imageViewAvatar);
        ImageView iDefaultAvatar = itemView.findViewById(R.id.imageViewDefaultAvatar);
        LinearLayout lCollapse = itemView.findViewById(R.id.linearLayoutCollapse);
        LinearLayout badges = itemView.findViewById(R.id.linearLayoutBadges);
        ImageView imageViewBlocked = itemView.findViewById(R.id.imageViewBlocked);
        ImageView imageViewFollowed = itemView.findViewById(R.id.imageViewFollowed);
        TextView username = itemView.findViewById(R.id.textViewUsername);
        LinearLayout linearLayoutComment = itemView.findViewById(R.id.linearLayoutComment);
        TextView comment = itemView.findViewById(R.id.textViewComment);
        TextView dates = itemView.findViewById(R.id.textViewDate);
        LinearLayout reply = itemView.findViewById(R.id.linearLayoutReply);
        View viewLine = itemView.findViewById(R.id.viewLine);
        ImageView plusCommentImage = itemView.findViewById(R.id.imageViewPlusComment);
        ImageView moinsCommentImage = itemView.findViewById(R.id.imageViewMoinsComment);
        TextView likeCommentCount = itemView.findViewById(R.id.textViewLikeComment);
        ImageView menuComment = itemView.findViewById(R.id.imageViewMenu);
        LinearLayout backComment = itemView.findViewById(R.id.linearLayoutBackComment);
        LinearLayout tradAuto = itemView.findViewById(R.id.linearLayoutTradAuto);
        TextView translation = itemView.findViewById(R.id.textViewTranslation);
        TextView readMore = itemView.findViewById(R.id.textViewReadMore);
        TextView tTradAuto = itemView.findViewById(R.id.textViewTradAuto);
        LinearLayout lBottom = itemView.findViewById(R.id.linearLayoutBottom);

        /**
         * Set on each bind to the comment the holder currently shows.
         */
        Comment commentObject;

        ViewHolderComment(final View itemView) {
            super(itemView);
        }

        /**
         * Height 0 keeps the row in the adapter count while it takes no space on screen.
         */
        private void layout_hide() {
            params.height = 0;
            layout.setLayoutParams(params);
        }

        /**
         * Restores natural height for a row that was hidden while it showed another comment.
         */
        private void layout_show() {
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layout.setLayoutParams(params);
        }

        public Comment getCommentObject() {
            return commentObject;
        }

        public void setCommentObject(Comment commentObject) {
            this.commentObject = commentObject;
        }

    }


    /**
     * A reply toggles its parent, so collapsing from any row of a thread acts on the whole thread.
     * Only the flag is flipped here; onCollapse must trigger the redraw. It always returns true so
     * long clicks are consumed.
     */
    private boolean toggleCollapsedComment(Comment comment) {

        Comment parentComment;
        if (comment.getType() == VOIR_PLUS) {
            parentComment = comment.getParentComment();
        } else {
            parentComment = comment;
        }
        parentComment.setCollapsed(!parentComment.isCollapsed());
        clickListener.onCollapse(parentComment);
        return true;
    }
}

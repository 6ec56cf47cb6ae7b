/*
 * Shows a list of comments as preview rows, all from one layout. Each bind rebuilds the whole row
 * from its Comment. It sets the background and indent bar by comment type, an avatar that falls
 * back from a remote image to a letter and then to a default icon, badges plus a lock for private
 * replies, a follow marker, and a relative date highlighted during the first day. The text may be
 * swapped for a stored translation or replaced by a blocked notice. The translation choice is
 * written back into the Comment through setTranslate, so the shown language stays the same across
 * rebinds, and a tap on the row goes to the listener given at construction.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.Badge;
import com.lanvoza.model.Comment;
import com.lanvoza.model.User;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.RoundedTransformation;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class CommentPreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    private Context context;
    private boolean locked;
    private ArrayList<Comment> items;
    private OnItemClickListener clickListener;
    private int type;
    private Comment comment_parent;

    /**
     * The type field becomes 0 when no parent comment is given and 1 when one is.
     */
    public CommentPreviewAdapter(Context context, ArrayList<Comment> comments, Comment parent, boolean locked, OnItemClickListener clickListener) {
        this.context = context;
        this.items = comments;
        this.comment_parent = parent;
        if(parent == null) {
            this.type = 0;
        } else {
            this.type = 1;
        }
        this.locked = locked;
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_preview, parent, false);
        return new ViewHolderComment(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolderComment viewHolder = (ViewHolderComment) holder;
        // The holder keeps the bound Comment so callers can read it back through getCommentObject.
        viewHolder.setCommentObject(items.get(position));
        configureViewHolderComment(viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    private void configureViewHolderComment(final ViewHolderComment viewHolder, int position) {
        final Comment comment = items.get(position);

        UserUtils userUtils = UserUtils.getInstance(context);
        User user = userUtils.getUser();

        // Type 1 comments show the vertical bar; those with a private recipient also get the
        // private background and the rest get none. Any other type hides the bar and uses the
        // transparent shape.
        if (comment.getType() == 1) {
            viewHolder.verticalBar.setVisibility(View.VISIBLE);

            if(comment.getPrivate_to_user_id() != null) {
                viewHolder.backComment.setBackground(context.getDrawable(R.drawable.shape_comment_private));
            } else {
                viewHolder.backComment.setBackground(null);
            }
        } else {
            viewHolder.verticalBar.setVisibility(View.GONE);
            viewHolder.backComment.setBackground(context.getDrawable(R.drawable.shape_comment_transparent));
        }

        /****************************************************************************************
         * Configurer objet avatar
         ****************************************************************************************/
        if(comment.getAvatar() != null && comment.getAvatar().getAvatar() != null && comment.isBlocked() == false) {
            // Remote avatar path, taken only when an image URL exists and the author is not
            // blocked; the image view is shown at once while Picasso loads it.
            viewHolder.tAvatar.setVisibility(View.GONE);
            viewHolder.iAvatar.setVisibility(View.VISIBLE);
            viewHolder.iDefaultAvatar.setVisibility(View.GONE);

            Picasso
                    .get()
                    .load(comment.getAvatar().getAvatar())
                    .transform(new RoundedTransformation())
                    .into(viewHolder.iAvatar, new Callback() {
                        @Override
                        public void onSuccess() { }

                        @Override
                        public void onError(Exception e) {
                            // On a failed load the same fallback as the non-image branch below
                            // applies: a non-empty letter is shown as text, otherwise the default
                            // icon with padding chosen by comment type.
                            viewHolder.iAvatar.setVisibility(View.GONE);

                            if(comment.getAvatar() == null || comment.getAvatar().getLettre().equals("")) {
                                viewHolder.tAvatar.setVisibility(View.GONE);
                                viewHolder.iDefaultAvatar.setVisibility(View.VISIBLE);

                                final int padding;
                                if (comment.getType() == 1) {
                                    padding = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_xsmall_padding);
                                } else {
                                    padding = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_medium_padding);
                                }

                                viewHolder.iDefaultAvatar.setPadding(padding, padding, padding, padding);
                            } else {
                                viewHolder.tAvatar.setVisibility(View.VISIBLE);
                                viewHolder.iDefaultAvatar.setVisibility(View.GONE);
                                viewHolder.tAvatar.setText(comment.getAvatar().getLettre());
                            }
                        }
                    });
        } else {
            // Cancels any load still running from this holder's previous comment, which could
            // otherwise fill the hidden image view later.
            Picasso.get().cancelRequest(viewHolder.iAvatar);
            viewHolder.iAvatar.setVisibility(View.GONE);

            // With no avatar object or an empty letter the default icon shows; type 1 rows use the
            // extra-small padding and others the medium padding.
            if (comment.getAvatar() == null || comment.getAvatar().getLettre().equals("")) {
                viewHolder.tAvatar.setVisibility(View.GONE);
                viewHolder.iDefaultAvatar.setVisibility(View.VISIBLE);

                final int padding;
                if (comment.getType() == 1) {
                    padding = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_xsmall_padding);
                } else {
                    padding = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_medium_padding);
                }

                viewHolder.iDefaultAvatar.setPadding(padding, padding, padding, padding);
            } else {
                viewHolder.tAvatar.setVisibility(View.VISIBLE);
                viewHolder.iDefaultAvatar.setVisibility(View.GONE);
                viewHolder.tAvatar.setText(comment.getAvatar().getLettre());
            }
        }

        // The colour is applied even when an image is shown. mutate() gives this view its own
        // drawable state so other rows sharing the background keep their colour; Color.parseColor
        // throws IllegalArgumentException for a string it cannot parse.
        if(comment.getAvatar() != null) {
            ((GradientDrawable) viewHolder.lAvatar.getBackground().mutate()).setColor(Color.parseColor(comment.getAvatar().getHexa()));
        }

        /****************************************************************************************
         * Username
         ****************************************************************************************/
        viewHolder.username.setText(comment.getUsername());

        /****************************************************************************************
         * Badges
         ****************************************************************************************/
        viewHolder.badges.removeAllViews();
        // The badge container is emptied just above and rebuilt on every bind; this flag records
        // whether anything was added so the container can be hidden otherwise.
        boolean show_badges = false;

        if(comment.getBadges().size() > 0) {
            show_badges = true;

            // Converts 16 dp and 4 dp to pixels for the display; at a density of 2.0 each badge is
            // 32 by 32 px with an 8 px end margin. One params object is shared by all badge
            // images.
            final int dp16 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
            final int dp4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp16, dp16);
            params.setMarginEnd(dp4);

            for(Badge badge : comment.getBadges()) {
                ImageView image = new ImageView(context);
                image.setLayoutParams(params);
                String uri = badge.getUri();
                Picasso.get().load(uri).into(image);
                viewHolder.badges.addView(image);
            }

            viewHolder.badges.setVisibility(View.VISIBLE);
        }

        // A private reply gets a lock icon inserted at index 0, ahead of any badges, and this
        // alone makes the container visible.
        if (comment.getType() == 1 && comment.getPrivate_to_user_id() != null) {
            show_badges = true;

            final int dp16 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
            final int dp4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp16, dp16);
            params.setMarginEnd(dp4);

            ImageView image = new ImageView(context);
            image.setLayoutParams(params);
            image.setImageDrawable(context.getDrawable(R.drawable.ic_lock_gray__24));
            viewHolder.badges.addView(image, 0);

            viewHolder.badges.setVisibility(View.VISIBLE);
        }

        if (!show_badges) {
            viewHolder.badges.setVisibility(View.GONE);
        }

        // The follow marker can only appear for a signed-in user viewing someone else's comment;
        // in every other case it is hidden.
        if (userUtils.isConnect() && !comment.getId_users().equals(user.getId())) {
            // Si c'est un commentaire suivi
            if (comment.isFollowed()) {
                viewHolder.imageViewFollowed.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imageViewFollowed.setVisibility(View.GONE);
            }
        } else {
            viewHolder.imageViewFollowed.setVisibility(View.GONE);
        }

        /****************************************************************************************
         * Date
         ****************************************************************************************/
        String date = Tools.ilya(comment.getCreated_at());
        viewHolder.dates.setText(date);

        // created_at is compared in seconds with the current time, and 86400 seconds is one day. A
        // comment created at 1,000,000 stays highlighted until the clock passes 1,086,400.
        if ((System.currentTimeMillis() / 1000) < (comment.getCreated_at() + 86400)) {
            viewHolder.dates.setBackground(context.getResources().getDrawable(R.drawable.back_green));
            viewHolder.dates.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            viewHolder.dates.setBackground(null);
            viewHolder.dates.setTextColor(context.getResources().getColor(R.color.greyA0));
        }

        /****************************************************************************************
         * Commentaire
         ****************************************************************************************/
        viewHolder.tradAuto.setVisibility(View.GONE);

        // Collapsed rows hide the text and show it in the translate strip instead. The text copied
        // here is still what the view held from its previous bind, so it is copied again once the
        // new text is set below.
        if(comment.isCollapsed()) {
            viewHolder.comment.setVisibility(View.GONE);
            viewHolder.tTradAuto.setText(viewHolder.comment.getText());
            viewHolder.tradAuto.setVisibility(View.VISIBLE);
        } else {
            viewHolder.comment.setVisibility(View.VISIBLE);
            viewHolder.tTradAuto.setText(context.getResources().getString(R.string.autoTranslated));
        }

        // Line breaks become spaces so the preview reads as one run of text.
        String comment_strip = comment.getCommentaire().replaceAll("\n", " ");

        if(comment.isTranslate() || comment.canTranslation(context)) {
            // Auto-translation counts as on only when the stored setting "auto_translate_comments"
            // equals "1".
            final AtomicBoolean auto = new AtomicBoolean((userUtils.getSettings("auto_translate_comments").equals("1") ? true : false));

            // The translation is looked up by the code LocaleHelper.getPersistedLang returns,
            // given the current locale's converted language. It is used only if the comment is
            // already flagged as translated or auto-translation is on, and the entry exists and is
            // not empty.
            if ((comment.isTranslate() || auto.get()) && comment.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))) != null && !comment.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))).equals("")) {
                viewHolder.tradAuto.setVisibility(View.VISIBLE);
                String translation_strip = comment.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))).replaceAll("\n", " ");
                viewHolder.comment.setText(translation_strip);
                // Storing the outcome on the Comment keeps the same language on the next bind. The
                // else branch clears the flag, so a missing translation falls back to the original
                // text.
                comment.setTranslate(true);
            } else {
                viewHolder.comment.setText(comment_strip);
                viewHolder.tradAuto.setVisibility(View.GONE);
                comment.setTranslate(false);
            }
        } else {
            viewHolder.comment.setText(comment_strip);
        }

        if(comment.isCollapsed()) {
            // Refreshes the collapsed strip with the final text, now that the translation choice
            // has settled it.
            viewHolder.tTradAuto.setText(viewHolder.comment.getText());
        }

        // Blocking overrides the text chosen above with a bracketed notice in grey. A blocked
        // author takes precedence over a blocked message and also hides the follow marker.
        if(comment.isBlocked() || comment.isComment_blocked()) {
            if (comment.isBlocked()) {
                viewHolder.comment.setText("<" + context.getResources().getString(R.string.blockedUser) + ">");
                viewHolder.imageViewBlocked.setVisibility(View.VISIBLE);
                viewHolder.imageViewFollowed.setVisibility(View.GONE);
            } else if (comment.isComment_blocked()) {
                viewHolder.comment.setText("<" + context.getResources().getString(R.string.blockedMessage) + ">");
                viewHolder.imageViewBlocked.setVisibility(View.GONE);
            }

            viewHolder.comment.setTextColor(context.getColor(R.color.greyA0));

            if(comment.isCollapsed()) {
                if (comment.isBlocked()) {
                    viewHolder.tTradAuto.setText("<" + context.getResources().getString(R.string.blockedUser) + ">");
                    viewHolder.imageViewBlocked.setVisibility(View.VISIBLE);
                    viewHolder.imageViewFollowed.setVisibility(View.GONE);
                } else if (comment.isComment_blocked()) {
                    viewHolder.tTradAuto.setText("<" + context.getResources().getString(R.string.blockedMessage) + ">");
                }
            } else {
                // When the row is not collapsed, the translate strip is hidden, so no translation
                // label sits beside a blocked notice.
                viewHolder.tradAuto.setVisibility(View.GONE);
            }
        } else {
            // Unblocked rows restore black text and hide the blocked icon, undoing what a recycled
            // holder may have shown.
            viewHolder.comment.setTextColor(context.getColor(R.color.black));
            viewHolder.imageViewBlocked.setVisibility(View.GONE);
        }

        // Only show_item_layout reacts to taps, and it reports the Comment bound in this call.
        viewHolder.show_item_layout.setOnClickListener(v -> clickListener.onItemClick(comment));
    }

    public class ViewHolderComment extends RecyclerView.ViewHolder {
        Comment commentObject;

        /**
         * These lookups are field initializers, which run after super(itemView) has set itemView,
         * so each view is found once per holder.
         */
        LinearLayout show_item_layout = (LinearLayout) itemView.findViewById(R.id.show_item_layout);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        ConstraintLayout verticalBar = (ConstraintLayout) itemView.findViewById(R.id.verticalBar);

        LinearLayout lAvatar = (LinearLayout) itemView.findViewById(R.id.linearLayoutAvatar);
        TextView tAvatar = (TextView) itemView.findViewById(R.id.textViewAvatar);
        ImageView iAvatar = (ImageView) itemView.findViewById(R.id.imageViewAvatar);
        ImageView iDefaultAvatar = (ImageView) itemView.findViewById(R.id.imageViewDefaultAvatar);

        LinearLayout lCollapse = (LinearLayout) itemView.findViewById(R.id.linearLayoutCollapse);

        LinearLayout badges = (LinearLayout) itemView.findViewById(R.id.linearLayoutBadges);
        ImageView imageViewBlocked = (ImageView) itemView.findViewById(R.id.imageViewBlocked);
        ImageView imageViewFollowed = (ImageView) itemView.findViewById(R.id.imageViewFollowed);

        TextView username = (TextView) itemView.findViewById(R.id.textViewUsername);

        LinearLayout linearLayoutComment = (LinearLayout) itemView.findViewById(R.id.linearLayoutComment);
        TextView comment = (TextView) itemView.findViewById(R.id.textViewComment);
        TextView dates = (TextView) itemView.findViewById(R.id.textViewDate);

        View viewLine = itemView.findViewById(R.id.viewLine);

        LinearLayout backComment = (LinearLayout) itemView.findViewById(R.id.linearLayoutBackComment);
        LinearLayout tradAuto = (LinearLayout) itemView.findViewById(R.id.linearLayoutTradAuto);
        TextView tTradAuto = (TextView) itemView.findViewById(R.id.textViewTradAuto);

        ViewHolderComment(View itemView) {
            super(itemView);
        }

        public Comment getCommentObject() {
            return commentObject;
        }

        public void setCommentObject(Comment commentObject) {
            this.commentObject = commentObject;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Comment comment);
    }
}

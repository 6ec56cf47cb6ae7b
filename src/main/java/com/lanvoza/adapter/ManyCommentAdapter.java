/*
 * Renders a read-only list of comments, turning each Comment into a row with a coloured avatar,
 * badge icons, username, date and text, and any other object into a separator row. Avatar handling
 * has two paths. With an image URL, Picasso loads it and, on error, falls back to the initial
 * letter or a default icon; without one, the same fallback is applied at once. Taps on a comment
 * row go to the OnItemClickListener with that Comment, and the Context passed in supplies the
 * resources and dimensions for badges, padding and colours.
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
import com.lanvoza.tools.RoundedTransformation;
import com.lanvoza.tools.Tools;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

class ManyCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    /**
     * View type for Comment rows; getItemViewType returns -1 for anything else, which inflates the
     * separator layout and leaves it unbound.
     */
    private final int COMMENT = 0;

    private Context context;
    private ArrayList<Object> items;
    private OnItemClickListener clickListener;

    public ManyCommentAdapter(Context context, ArrayList<Object> items, OnItemClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof Comment) {
            return COMMENT;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        if(items!=null){
            return items.size();
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        switch (viewType) {
            case COMMENT:
                View commentView = inflater.inflate(R.layout.item_one_comment, viewGroup, false);
                viewHolder = new ViewHolderManyComment(commentView);
                break;
            default:
                View noItemsView = inflater.inflate(R.layout.item_separator_filtre, viewGroup, false);
                viewHolder = new RecyclerViewSimpleTextViewHolder(noItemsView);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                configureViewHolderComment((ViewHolderManyComment) holder, position);
                // The lambda reads items.get(position) at tap time, using the position captured at
                // bind, so the list must not shift between bind and tap without a notify call.
                holder.itemView.setOnClickListener(view -> clickListener.onItemClick((Comment) items.get(position)));
                break;
            default:
                break;
        }
    }

    private void configureViewHolderComment(ViewHolderManyComment viewHolder, int position) {
        // The private-topic icon is always hidden in this list.
        viewHolder.privateTopic.setVisibility(View.GONE);
        final Comment comment = (Comment) items.get(position);
        if (comment.getAvatar().getAvatar() != null) {
            viewHolder.tAvatarComment.setVisibility(View.GONE);
            viewHolder.iAvatarComment.setVisibility(View.VISIBLE);
            viewHolder.iDefaultAvatarComment.setVisibility(View.GONE);
            // The image passes through RoundedTransformation before display; if the load fails,
            // onError switches the row to the letter or default-icon fallback.
            Picasso.get().load(comment.getAvatar().getAvatar()).transform(new RoundedTransformation()).into(viewHolder.iAvatarComment, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    viewHolder.tAvatarComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    viewHolder.iAvatarComment.setVisibility(View.GONE);
                    // An empty letter selects the default icon, padded by
                    // default_avatar_small_padding on all sides, instead of text.
                    if (!comment.getAvatar().getLettre().equals("")) {
                        viewHolder.tAvatarComment.setVisibility(View.VISIBLE);
                        viewHolder.iDefaultAvatarComment.setVisibility(View.GONE);
                        viewHolder.tAvatarComment.setText(comment.getAvatar().getLettre());
                    } else {
                        viewHolder.tAvatarComment.setVisibility(View.GONE);
                        viewHolder.iDefaultAvatarComment.setVisibility(View.VISIBLE);
                        int padding = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_small_padding);
                        viewHolder.iDefaultAvatarComment.setPadding(padding, padding, padding, padding);
                    }
                }
            });
        } else {
            // Cancels any load still pending from the comment this recycled holder showed before,
            // so a late image cannot land in this row.
            Picasso.get().cancelRequest(viewHolder.iAvatarComment);
            viewHolder.tAvatarComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            viewHolder.iAvatarComment.setVisibility(View.GONE);
            if (!comment.getAvatar().getLettre().equals("")) {
                viewHolder.tAvatarComment.setVisibility(View.VISIBLE);
                viewHolder.iDefaultAvatarComment.setVisibility(View.GONE);
                viewHolder.tAvatarComment.setText(comment.getAvatar().getLettre());
            } else {
                viewHolder.tAvatarComment.setVisibility(View.GONE);
                viewHolder.iDefaultAvatarComment.setVisibility(View.VISIBLE);
                int padding = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_small_padding);
                viewHolder.iDefaultAvatarComment.setPadding(padding, padding, padding, padding);
            }
        }

        // mutate() gives this row its own drawable, so setting the colour leaves the shared
        // background of other avatars unchanged. getHexa must be a string Color.parseColor
        // accepts, such as #RRGGBB, or parseColor throws IllegalArgumentException.
        GradientDrawable gradientDrawable = (GradientDrawable) viewHolder.lAvatarComment.getBackground().mutate();
        gradientDrawable.setColor(Color.parseColor(comment.getAvatar().getHexa()));

        viewHolder.username.setText(comment.getUsername());

        // Old badge views are cleared only when there are new ones to add; with none, the
        // container is simply hidden.
        if (comment.getBadges().size() > 0) {
            viewHolder.badges.removeAllViews();

            // One LayoutParams object is shared by every badge: a 16dp square with a 4dp end
            // margin, which is 32 px and 8 px on a display of density 2.
            int sizeInDp = 16;
            float dp = (float) sizeInDp;
            float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) pixel, (int) pixel);
            dp = 4;
            params.setMarginEnd((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
            ImageView badgeImg;
            for (Badge badge : comment.getBadges()) {
                badgeImg = new ImageView(context);
                badgeImg.setLayoutParams(params);
                String uri = badge.getUri();
                Picasso.get().load(uri).into(badgeImg);
                viewHolder.badges.addView(badgeImg);
            }
            viewHolder.badges.setVisibility(View.VISIBLE);
        } else {
            viewHolder.badges.setVisibility(View.GONE);
        }

        // Selection, link detection and link clicks are all turned off, leaving the comment as
        // plain display text.
        viewHolder.comment.setTextIsSelectable(false);
        viewHolder.comment.setLinksClickable(false);
        viewHolder.comment.setAutoLinkMask(0);
        viewHolder.comment.setText(comment.getCommentaire().trim());

        // tradAuto shows the creation date formatted by Tools.dateFromCustom, while the
        // translation view stays hidden.
        viewHolder.tradAuto.setText(Tools.dateFromCustom(comment.getCreated_at()));
        viewHolder.translation.setVisibility(View.GONE);

        viewHolder.comment.setMovementMethod(null);
        // isBlocked takes precedence over isComment_blocked. A blocked user shows the blockedUser
        // label in angle brackets, otherwise the blockedMessage label is shown; either replaces
        // the text set above and is drawn in grey.
        if (comment.isBlocked() || comment.isComment_blocked()) {
            if (comment.isBlocked()) {
                viewHolder.comment.setText("<" + context.getResources().getString(R.string.blockedUser) + ">");
            } else if (comment.isComment_blocked()) {
                viewHolder.comment.setText("<" + context.getResources().getString(R.string.blockedMessage) + ">");
            }
            viewHolder.comment.setTextColor(context.getResources().getColor(R.color.greyA0));
        } else {
            // Reset to black because a recycled holder may still carry the grey of a blocked
            // comment.
            viewHolder.comment.setTextColor(context.getResources().getColor(R.color.black));
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Comment item);
    }

    private static class ViewHolderManyComment extends RecyclerView.ViewHolder {
        private ImageView privateTopic;
        private ConstraintLayout cAvatarComment;
        private LinearLayout lAvatarComment;
        private TextView tAvatarComment;
        private ImageView iAvatarComment;
        private ImageView iDefaultAvatarComment;
        LinearLayout badges;
        private TextView username;
        private TextView date;
        private TextView comment;
        private TextView translation;
        private TextView tradAuto;


        /**
         * The avatar views are looked up inside the included avatar layout: first its container,
         * then the text, image and default-image children within it.
         */
        public ViewHolderManyComment(View view) {
            super(view);

            privateTopic = itemView.findViewById(R.id.imageViewPrivateTopic);
            cAvatarComment = itemView.findViewById(R.id.includeAvatarComment);
            lAvatarComment = cAvatarComment.findViewById(R.id.linearLayoutAvatar);
            tAvatarComment = lAvatarComment.findViewById(R.id.textViewAvatar);
            iAvatarComment = lAvatarComment.findViewById(R.id.imageViewAvatar);
            iDefaultAvatarComment = lAvatarComment.findViewById(R.id.imageViewDefaultAvatar);
            badges = itemView.findViewById(R.id.linearLayoutBadges);
            username = itemView.findViewById(R.id.textViewUsername);
            comment = itemView.findViewById(R.id.textViewComment);
            translation = itemView.findViewById(R.id.textViewTranslation);
            tradAuto = itemView.findViewById(R.id.textViewTradAuto);
        }
    }
}

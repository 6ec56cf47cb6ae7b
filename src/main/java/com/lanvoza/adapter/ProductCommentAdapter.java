/*
 * Feeds a RecyclerView from a mixed list in which each ProductComment becomes a comment row and
 * every other entry is cast to String and shown as a header label. A comment row shows either a
 * product thumbnail or a topic avatar, then one comment with its author avatar, badges, date and
 * text, plus a toggle between original and translated text. Translation, loading and blocked flags
 * are kept on the model objects themselves, so a rebind redraws the state the user left. Row taps
 * reach the listener once, until the owner re-arms it through setItemClicked(false). follow,
 * blockUser and blockMessage change the model objects and then redraw the whole list.
 */
package com.lanvoza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;
import com.lanvoza.model.Badge;
import com.lanvoza.model.Comment;
import com.lanvoza.model.HandleLinkClickInsideTextView;
import com.lanvoza.model.ProductComment;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.RoundedTransformation;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProductCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    private Context context;

    /**
     * Click latch. After one click is forwarded, later taps are dropped until the owner calls
     * setItemClicked(false). This stops a double tap from opening the same item twice.
     */
    private boolean isItemClicked = false;
    /**
     * In search mode the comment text is parsed as HTML and a count of the other comments is
     * shown. Expanded rows in this mode also get no custom link handler.
     */
    private boolean isSearch = false;
    public boolean isSearch() {
        return isSearch;
    }
    public void setSearch(boolean search) {
        isSearch = search;
    }

    /**
     * Listener for item clicks and translation requests
     */
    private OnItemClickListener clickListener;

    /**
     * Mixed content. ProductComment entries become comment rows, and every other entry must be a
     * String, because configureDefaultViewHolder casts it without a check.
     */
    private ArrayList<Object> items;
    /**
     * View type returned for every ProductComment. PRODUCT_COMMENT and TOPIC_COMMENT inflate the
     * same layout. The difference is applied only at the end of configureViewHolderProductComment,
     * where TOPIC_COMMENT hides the author avatar and badges.
     */
    private int TYPE = 0;
    public static final int TOPIC_COMMENT = 1;
    public static final int PRODUCT_COMMENT = 0;

    /**
     * The caller's list is kept by reference, not copied. Later addItems calls therefore append
     * into that same list object.
     */
    public ProductCommentAdapter(Context context, ArrayList<Object> data, OnItemClickListener listener) {
        this.context = context;
        this.items = data;
        this.clickListener = listener;
    }

    public void setItemClicked(boolean itemClicked) {
        isItemClicked = itemClicked;
    }

    public interface OnItemClickListener {
        void onItemClick(Object item, int type, Comment comment);
        void onTranslate(Comment comment);
        void onTranslateTopic(ProductComment comment);
    }

    /**
     * The previous list is emptied before it is replaced, so any other code still holding that
     * reference sees it empty. The new list is then held by reference.
     */
    public void setItems(ArrayList<Object> items) {
        if (this.items != null){
            this.items.clear();
        }
        this.items = items;
        notifyDataSetChanged();
    }

    public void setTYPE(int TYPE) {
        this.TYPE = TYPE;
    }

    /**
     * Only a ProductComment gets the adapter-wide TYPE. Anything else gets -1, which falls to the
     * default branch in onCreateViewHolder and uses the header layout. Example: with TYPE = 1 and
     * items ["12 results", topic], the view types are -1 and 1.
     */
    @Override
    public int getItemViewType(int position) {
        if(items.get(position) instanceof ProductComment){
            return TYPE;
        }
        else{
            return -1;
        }
    }

    /**
     * Appends to the list currently held, so that list must be non-null here. getItemCount, by
     * contrast, tolerates a null list. Every row is redrawn, not just the added range.
     */
    public void addItems(ArrayList<Object> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        // Both comment constants fall through to one layout. The value -1 from getItemViewType, or
        // any other value, inflates the header layout instead.
        switch (viewType) {
            case PRODUCT_COMMENT: // Print Product/Topic
            case TOPIC_COMMENT:
                View outletView  = layoutInflater.inflate(R.layout.item_product_comment, parent, false);
                viewHolder       = new ViewHolderProductComment(outletView);
                break;
            default: // Print default
                View defaultView = layoutInflater.inflate(R.layout.item_numfound, parent, false);
                viewHolder       = new ViewHolderHeader(defaultView);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        switch (holder.getItemViewType()) {
            case PRODUCT_COMMENT:
            case TOPIC_COMMENT:
                configureViewHolderProductComment((ViewHolderProductComment) holder, position);
                break;
            default:
                configureDefaultViewHolder((ViewHolderHeader) holder, position);
                break;
        }

        // The row listener is set for every view type. itemClicked then ignores entries that are
        // not ProductComment. The position is the one captured at bind time.
        holder.itemView.setOnClickListener(v -> itemClicked(position));
    }

    /**
     * Notify activity of item clicked
     * @param position Position clicked
     */
    private void itemClicked(int position) {
        if(isItemClicked) return;
        if(!(items.get(position) instanceof ProductComment)) return;
        isItemClicked = true;
        ProductComment productComment = ((ProductComment) items.get(position));
        clickListener.onItemClick(items.get(position), position, productComment.getLast_comment());
    }

    /**
     * Print data
     * @param holder   ViewHolder
     * @param position Integer
     */
    private void configureViewHolderProductComment(final ViewHolderProductComment holder, final int position) {
        // Binds one comment row in this order: labels, topic image or avatar, title and
        // translation toggle, comment author avatar and badges, comment text, gestures, line
        // limit, and finally the topic-mode tweaks. Every visibility is set on both branches
        // because recycled holders keep whatever the previous row left behind.
        ProductComment productComment = ((ProductComment) items.get(position));
        // The white circle sits behind the comment author's avatar. The padding is 4 raw pixels,
        // not dp.
        holder.cAvatarComment.setBackground(context.getDrawable(R.drawable.shape_circle_white));
        holder.cAvatarComment.setPadding(4, 4, 4, 4);

        // Reset first because the holder may be recycled from a solved topic. Only the topic
        // branch below can show the label again.
        holder.tSolved.setVisibility(View.GONE);

        // The private and solved labels apply only when the type string is exactly "topic". For
        // any other type the private label is hidden, and the solved label stays hidden from the
        // reset above.
        if(productComment.getType() != null && productComment.getType().equals("topic")){
            if(productComment.isPrivate()){
                holder.privateTopic.setVisibility(View.VISIBLE);
            } else {
                holder.privateTopic.setVisibility(View.GONE);
            }
            if(productComment.isSolved()){
                holder.tSolved.setVisibility(View.VISIBLE);
            } else {
                holder.tSolved.setVisibility(View.GONE);
            }
            holder.nomProduit.setMaxLines(2);
        }
        else{
            holder.nomProduit.setMaxLines(2);
            holder.privateTopic.setVisibility(View.GONE);
        }
        // An empty thumbnail URL means the topic author's avatar is shown instead of a product
        // image. getMiniature must not return null here, since equals is called on it.
        if(productComment.getMiniature().equals("")){
            holder.imageProduit.setVisibility(View.GONE);


            // Avatar avec TextView
            holder.tAvatarTopic.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16*2);

            // Avatar fallback order: remote image, then the avatar letter, then the default icon
            // with large padding. Picasso's onError repeats the same letter/icon choice when the
            // image fails to load.
            if(productComment.getAvatar().getAvatar() != null) {
                holder.tAvatarTopic.setVisibility(View.GONE);
                holder.iAvatarTopic.setVisibility(View.VISIBLE);
                holder.iDefaultAvatarTopic.setVisibility(View.GONE);
                Picasso.get()
                        .load(productComment.getAvatar().getAvatar())
                        .transform(new RoundedTransformation())
                        .into(holder.iAvatarTopic, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception e) {
                                holder.iAvatarTopic.setVisibility(View.GONE);

                                if(!productComment.getAvatar().getLettre().equals("")) {
                                    holder.tAvatarTopic.setVisibility(View.VISIBLE);
                                    holder.iDefaultAvatarTopic.setVisibility(View.GONE);
                                    holder.tAvatarTopic.setText(productComment.getAvatar().getLettre());
                                }
                                else{
                                    holder.tAvatarTopic.setVisibility(View.GONE);
                                    holder.iDefaultAvatarTopic.setVisibility(View.VISIBLE);

                                    int padding = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_large_padding);

                                    holder.iDefaultAvatarTopic.setPadding(padding, padding, padding, padding);
                                }
                            }
                        });
            }
            else{
                // Cancels any load still pending on this recycled ImageView. Without this, an
                // avatar requested for an earlier row could land on this row later.
                Picasso.get().cancelRequest(holder.iAvatarTopic);
                holder.iAvatarTopic.setVisibility(View.GONE);
                if(!productComment.getAvatar().getLettre().equals("")) {
                    holder.tAvatarTopic.setVisibility(View.VISIBLE);
                    holder.iDefaultAvatarTopic.setVisibility(View.GONE);
                    holder.tAvatarTopic.setText(productComment.getAvatar().getLettre());
                }
                else{
                    holder.tAvatarTopic.setVisibility(View.GONE);
                    holder.iDefaultAvatarTopic.setVisibility(View.VISIBLE);

                    int padding = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_large_padding);

                    holder.iDefaultAvatarTopic.setPadding(padding, padding, padding, padding);
                }
            }

            holder.cAvatarTopic.setVisibility(View.VISIBLE);
            holder.lAvatarTopic.setVisibility(View.VISIBLE);

            // mutate() gives this view its own copy of the background. Changing the colour then
            // does not recolour other views that share the same drawable resource.
            // Color.parseColor throws IllegalArgumentException if the hex string is malformed.
            GradientDrawable shapeDrawable = (GradientDrawable) holder.lAvatarTopic.getBackground().mutate();
            shapeDrawable.setColor(Color.parseColor(productComment.getAvatar().getHexa()));
        }
        else{
            // The product thumbnail is scaled to fill the view with a centre crop. If loading
            // fails, the nophoto placeholder is shown instead.
            Picasso.get()
                    .load(productComment.getMiniature())
                    .fit().centerCrop()
                    .into(holder.imageProduit, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            holder.imageProduit.setImageResource(R.drawable.nophoto);
                        }
                    });
            holder.imageProduit.setVisibility(View.VISIBLE);
            holder.cAvatarTopic.setVisibility(View.GONE);
        }

        // The row represents the first entry of getComments(). When that list is empty, the
        // topic's last comment is used instead, so at least one of them must exist.
        Comment firstComment;

        if(productComment.getComments().size() > 0){
            firstComment = productComment.getComments().get(0);
        } else {
            firstComment = productComment.getLast_comment();
        }

        // The toggle appears only if the topic or its first comment is already translated or can
        // be translated. Otherwise the title is the brand plus the name, trimmed. Example: brand
        // "Acme" and name "Cream " give "Acme Cream".
        if(!productComment.isTranslate() && !productComment.canTranslation(context) && !firstComment.isTranslate() && !firstComment.canTranslation(context)){
            String nom_produit = productComment.getNom_produit();

            if(productComment.getMarque_produit() != null) {
                nom_produit = productComment.getMarque_produit() + " " + nom_produit;
            }

            holder.nomProduit.setText(nom_produit.trim());
            holder.translationTitle.setVisibility(View.GONE);
        } else {

            UserUtils userUtils = UserUtils.getInstance(context);
            // The setting value "1" turns on auto-translate, meaning a stored translation is shown
            // without the user tapping the toggle. The AtomicBoolean only holds the flag.
            AtomicBoolean autoTranslate = new AtomicBoolean(userUtils.getSettings("auto_translate_comments").equals("1"));

            String nom_produit;

            // The translation is shown only when the topic is already marked translated (or
            // auto-translate is on) and it has a non-empty translation for the persisted language.
            // That language key comes from LocaleHelper, with the converted current locale as
            // fallback. Example: isTranslate false, auto-translate on, and a stored translation
            // gives the translated title, and isTranslate becomes true.
            if((!productComment.isTranslate() && !autoTranslate.get()) || productComment.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))) == null || productComment.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))).equals("")) {
                holder.translationTitle.setText(context.getResources().getString(R.string.translate));
                nom_produit = productComment.getNom_produit();
                productComment.setTranslate(false);
            } else {
                holder.translationTitle.setText(context.getResources().getString(R.string.original));
                nom_produit = productComment.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage())));
                productComment.setTranslate(true);
            }

            if(productComment.getMarque_produit() != null) {
                nom_produit = productComment.getMarque_produit() + " " + nom_produit;
            }

            holder.nomProduit.setText(nom_produit.trim());

            // Applies the same rule to the first comment. Its label overwrites the topic's label.
            // The translated text written here is written again further down, where the final
            // comment text is chosen.
            if((!firstComment.isTranslate() && !autoTranslate.get()) || firstComment.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))) == null || firstComment.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))).equals("")) {
                holder.translationTitle.setText(context.getResources().getString(R.string.translate));
                firstComment.setTranslate(false);
            } else {
                holder.translationTitle.setText(context.getResources().getString(R.string.original));
                holder.comment.setText(firstComment.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))));
                firstComment.setTranslate(true);
            }

            // A pending request on either object overrides the label with the please-wait text.
            if(productComment.isLoadingTranslation() || firstComment.isLoadingTranslation()){
                holder.translationTitle.setText(context.getResources().getString(R.string.pleaseWait));
            }

            holder.translationTitle.setVisibility(View.VISIBLE);

            // Tap toggle. If both objects are translated, both revert at once. Otherwise the topic
            // and the comment are each handled separately: request a missing translation, mark one
            // that cannot be translated, or flip one that is already stored. Since the comment's
            // branch runs second, its label is the one left showing.
            holder.translationTitle.setOnClickListener(v -> {
                Comment commentToTranslate;

                if(productComment.getComments().size() > 0){
                    commentToTranslate = productComment.getComments().get(0);
                } else {
                    commentToTranslate = productComment.getLast_comment();
                }

                // Taps are ignored while either object has a request pending.
                if (productComment.isLoadingTranslation() || commentToTranslate.isLoadingTranslation()) return;

                // Loading is set before branching. Every synchronous branch clears it again. The
                // branches that call the listener leave it true, which blocks the toggle until
                // something else clears it.
                productComment.setLoadingTranslation(true);
                commentToTranslate.setLoadingTranslation(true);

                // Reverts both objects to the original text without any request. The title here is
                // brand plus name, not trimmed.
                if (productComment.isTranslate() && commentToTranslate.isTranslate()) {
                    productComment.setLoadingTranslation(false);
                    productComment.setTranslate(false);

                    commentToTranslate.setLoadingTranslation(false);
                    commentToTranslate.setTranslate(false);

                    holder.translationTitle.setText(context.getResources().getString(R.string.translate));

                    String nom_produit1 = productComment.getNom_produit();

                    if(productComment.getMarque_produit() != null) {
                        nom_produit1 = productComment.getMarque_produit() + " " + nom_produit1;
                    }
                    holder.nomProduit.setText(nom_produit1);
                    holder.comment.setText(commentToTranslate.getCommentaire());
                } else {
                        // A translation counts as present only when the map has a non-empty value
                        // for the persisted language key.
                        boolean hasTopicTranslation = productComment.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))) != null && !productComment.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))).equals("");
                        boolean hasCommentTranslation = commentToTranslate.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))) != null && !commentToTranslate.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))).equals("");

                        // There are three cases. If the translation is missing but allowed, ask
                        // the listener for it. If it is missing and not allowed, only mark the
                        // object translated without changing the text. If it is present, flip
                        // between original and translated.
                        if(!hasTopicTranslation && productComment.canTranslation(context)){
                             holder.translationTitle.setText(context.getResources().getString(R.string.pleaseWait));
                             clickListener.onTranslateTopic(productComment);
                        }
                        else if(!hasTopicTranslation && !productComment.canTranslation(context)){
                            productComment.setLoadingTranslation(false);
                            productComment.setTranslate(true);
                        } else {
                            if (productComment.isTranslate()) {
                                holder.translationTitle.setText(context.getResources().getString(R.string.translate));
                                productComment.setLoadingTranslation(false);
                                holder.nomProduit.setText(productComment.getNom_produit());
                                productComment.setTranslate(false);
                            } else {
                                holder.translationTitle.setText(context.getResources().getString(R.string.original));
                                productComment.setLoadingTranslation(false);
                                holder.nomProduit.setText(productComment.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))));
                                productComment.setTranslate(true);
                            }
                        }

                        // The same three cases as for the topic, applied to the comment. Its
                        // please-wait or label text replaces whatever the topic branch just set.
                        if(!hasCommentTranslation && commentToTranslate.canTranslation(context)){
                            holder.translationTitle.setText(context.getResources().getString(R.string.pleaseWait));
                            clickListener.onTranslate(commentToTranslate);
                        }
                        else if(!hasCommentTranslation && !commentToTranslate.canTranslation(context)){
                            commentToTranslate.setLoadingTranslation(false);
                            commentToTranslate.setTranslate(true);
                        } else {
                            if (commentToTranslate.isTranslate()) {
                                holder.translationTitle.setText(context.getResources().getString(R.string.translate));
                                commentToTranslate.setLoadingTranslation(false);
                                holder.comment.setText(commentToTranslate.getCommentaire());
                                commentToTranslate.setTranslate(false);
                            } else {
                                holder.translationTitle.setText(context.getResources().getString(R.string.original));
                                commentToTranslate.setLoadingTranslation(false);
                                holder.comment.setText(commentToTranslate.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))));
                                commentToTranslate.setTranslate(true);
                            }
                        }
                }
            });
        }

        // Avatar avec TextView
        holder.tAvatarComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // The comment author's avatar uses the same fallback as the topic avatar, but with small
        // padding and 16sp letters.
        if(firstComment.getAvatar().getAvatar() != null) {
            holder.tAvatarComment.setVisibility(View.GONE);
            holder.iAvatarComment.setVisibility(View.VISIBLE);
            holder.iDefaultAvatarComment.setVisibility(View.GONE);
            // firstComment is assigned in two branches, so it is not effectively final. This copy
            // lets the anonymous Picasso callback refer to it.
            Comment finalComment = firstComment;
            Picasso.get()
                    .load(firstComment.getAvatar().getAvatar())
                    .transform(new RoundedTransformation())
                    .into(holder.iAvatarComment, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                            holder.iAvatarComment.setVisibility(View.GONE);
                            if(!finalComment.getAvatar().getLettre().equals("")) {
                                holder.tAvatarComment.setVisibility(View.VISIBLE);
                                holder.iDefaultAvatarComment.setVisibility(View.GONE);
                                holder.tAvatarComment.setText(finalComment.getAvatar().getLettre());
                            }
                            else{
                                holder.tAvatarComment.setVisibility(View.GONE);
                                holder.iDefaultAvatarComment.setVisibility(View.VISIBLE);

                                int padding = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_small_padding);

                                holder.iDefaultAvatarComment.setPadding(padding, padding, padding, padding);
                            }
                        }
                    });
        }
        else{
            Picasso.get().cancelRequest(holder.iAvatarComment);
            holder.iAvatarComment.setVisibility(View.GONE);
            if(!firstComment.getAvatar().getLettre().equals("")) {
                holder.tAvatarComment.setVisibility(View.VISIBLE);
                holder.iDefaultAvatarComment.setVisibility(View.GONE);
                holder.tAvatarComment.setText(firstComment.getAvatar().getLettre());
            }
            else{
                holder.tAvatarComment.setVisibility(View.GONE);
                holder.iDefaultAvatarComment.setVisibility(View.VISIBLE);

                int padding = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_small_padding);

                holder.iDefaultAvatarComment.setPadding(padding, padding, padding, padding);
            }
        }

        // Mutated for the same reason as the topic avatar background. Here the colour comes from
        // the comment author's hex value.
        GradientDrawable shapeDrawableSecond = (GradientDrawable) holder.lAvatarComment.getBackground().mutate();
        shapeDrawableSecond.setColor(Color.parseColor(firstComment.getAvatar().getHexa()));


        holder.username.setText(firstComment.getUsername());

        // Badge views are rebuilt only when the comment has badges. Otherwise the container is
        // just hidden, and any old children stay attached but are not shown.
        if(firstComment.getBadges().size() > 0){
            holder.badges.removeAllViews();

            // Badge size is 16dp and the end margin is 4dp, both converted to pixels. At density
            // 2.0 that is 32px and 8px. One params object is shared by every badge view.
            float badgeSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    16,
                    context.getResources().getDisplayMetrics()
            );

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)badgeSize, (int)badgeSize);
            int marginEnd = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    4,
                    context.getResources().getDisplayMetrics()
            );
            params.setMarginEnd(marginEnd);

            for (Badge b: firstComment.getBadges()) {
                ImageView iv = new ImageView(context);
                iv.setLayoutParams(params);
                String imageUrl = b.getUri();
                Picasso.get().load(imageUrl).into(iv);

                holder.badges.addView(iv);
            }
            holder.badges.setVisibility(View.VISIBLE);
        } else{
            holder.badges.setVisibility(View.GONE);
        }

        // Starts from the trimmed original text. It may then be replaced by a translation or by a
        // blocked placeholder before it reaches the view.
        String comment = firstComment.getCommentaire().trim();

        holder.date.setText(Tools.dateFromCustom(firstComment.getCreated_at()));

        // Si le message est traduit ou traduisible
        if(firstComment.isTranslate() || firstComment.canTranslation(context)){
            UserUtils userUtils = UserUtils.getInstance(context);
            AtomicBoolean autoTranslate = new AtomicBoolean(userUtils.getSettings("auto_translate_comments").equals("1"));


            // This is the same display rule as for the title, and here the chosen text is what
            // actually gets shown. A stored translation is not trimmed.
            if((!firstComment.isTranslate() && !autoTranslate.get()) || firstComment.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))) == null || firstComment.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))).equals("")) {
                comment = firstComment.getCommentaire().trim();
                firstComment.setTranslate(false);
            } else {
                comment = firstComment.getTranslation().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage())));
                firstComment.setTranslate(true);
            }

            firstComment.isLoadingTranslation();
        }

        // Message est bloqué, changement textColor et message d'erreur
        if(firstComment.isBlocked() || firstComment.isComment_blocked()){
            // A blocked author takes precedence over a blocked message. In search mode the
            // placeholder is HTML-escaped so fromHtml shows the angle brackets instead of treating
            // them as a tag. Example: "<Blocked>" becomes "&lt;Blocked&gt;".
            if(firstComment.isBlocked()){
                comment = "<" + context.getResources().getString(R.string.blockedUser) + ">";
            }
            else if(firstComment.isComment_blocked()){
                comment = "<" + context.getResources().getString(R.string.blockedMessage) + ">";
            }
            if(isSearch()) comment = Html.escapeHtml(comment);

            holder.comment.setTextColor(context.getResources().getColor(R.color.greyA0));
        } else {
            holder.comment.setTextColor(context.getResources().getColor(R.color.black));
        }

        // Hidden by default for recycled rows. Only search mode with more than one comment shows
        // it.
        holder.autresCommentaires.setVisibility(View.GONE);

        // Mise à jour du commentaire dans la vue
        if(isSearch()) {
            // In search mode the text is rendered as HTML. The count excludes the comment shown in
            // the row. Example: 3 comments pass quantity 2 to the plural resource.
            holder.comment.setText(Html.fromHtml(comment, Html.FROM_HTML_MODE_LEGACY));

            if(productComment.getComments().size() > 1){
                holder.autresCommentaires.setVisibility(View.VISIBLE);
                holder.autresCommentaires.setText(context.getResources().getQuantityString(R.plurals.otherComments, productComment.getComments().size() - 1, productComment.getComments().size() - 1));
            }
        }
        else{
            holder.comment.setText(comment);
        }

        // Ajout du détecteur de gestures
        GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap on the text follows the same path as a tap on the row,
                // including the click latch.
                itemClicked(position);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Exactly 2 lines is read as collapsed. Double tap then expands the text and makes
                // links clickable. Any other line limit collapses it again and removes the link
                // handling.
                if (holder.comment.getMaxLines() == 2) {
                    holder.comment.setMaxLines(Integer.MAX_VALUE);
                    holder.comment.setMovementMethod(LinkMovementMethod.getInstance());
                    Tools.setLinkclickEvent(holder.comment, new HandleLinkClickInsideTextView(){

                        @Override
                        public void onLinkClicked(String link) {
                            Tools.clickUniversalLink(link, context);
                        }
                    });
                } else {
                    holder.comment.setMaxLines(2);
                    holder.comment.setMovementMethod(null);
                    holder.comment.setText(holder.comment.getText());
                    Tools.resetLinkclickEvent(holder.comment);
                }
                return true;
            }

        });

        // Click & DoubleClick Handler
        holder.comment.setOnTouchListener((v, event) -> detector.onTouchEvent(event));

        // Limit sur les lignes
        if (firstComment.isCollapsed()) {
            // A collapsed comment starts at 2 lines, which lets the first double tap expand it. An
            // expanded comment shows every line with clickable links, but the custom link handler
            // is attached only outside search mode.
            holder.comment.setMaxLines(2);
        } else {
            holder.comment.setMaxLines(Integer.MAX_VALUE);
            holder.comment.setMovementMethod(LinkMovementMethod.getInstance());
            if(!isSearch()) {
                Tools.setLinkclickEvent(holder.comment, new HandleLinkClickInsideTextView() {

                    @Override
                    public void onLinkClicked(String link) {
                        Tools.clickUniversalLink(link, context);
                    }
                });
            }
        }

        // Runs last so it can copy the already computed title into the username field. In topic
        // mode the title replaces the author name, and the author avatar and badges are hidden. In
        // other modes the avatar and title are shown again for recycled rows.
        if(TYPE == TOPIC_COMMENT){
            holder.cAvatarComment.setVisibility(View.GONE);
            holder.badges.setVisibility(View.GONE);
            holder.username.setText(holder.nomProduit.getText());
            holder.nomProduit.setVisibility(View.GONE);
        } else {
            holder.cAvatarComment.setVisibility(View.VISIBLE);
            holder.nomProduit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Print text from string
     * @param holder   ViewHolder
     * @param position Integer
     */
    private void configureDefaultViewHolder(ViewHolderHeader holder, final int position) {
        // Every non-ProductComment entry is assumed to be a String. Any other type makes this cast
        // throw.
        holder.getLabel().setText((String) items.get(position));
    }

    /**
     * Update the followed state of every comment and reply written by a user
     * @param userId   User id
     * @param followed New followed state
     */
    public void follow(Integer userId, boolean followed) {
        for (Object item : items) {
            if (!(item instanceof ProductComment)) continue;
            ProductComment productComment = (ProductComment) item;
            if (productComment.getLast_comment().getId_users().equals(userId)) {
                productComment.getLast_comment().setFollowed(followed);
            }
            if (productComment.getLast_comment().getReponse_count().intValue() > 0) {
                for (Comment reply : productComment.getLast_comment().getReponses()) {
                    if (reply.getId_users().equals(userId)) {
                        reply.setFollowed(followed);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Update the blocked state of every comment and reply written by a user
     * @param userId  User id
     * @param blocked New blocked state
     */
    public void blockUser(int userId, boolean blocked) {
        for (Object item : items) {
            if (!(item instanceof ProductComment)) continue;
            ProductComment productComment = (ProductComment) item;
            if (productComment.getLast_comment().getId_users().equals(userId)) {
                productComment.getLast_comment().setBlocked(blocked);
            }
            if (productComment.getLast_comment().getReponse_count().intValue() > 0) {
                for (Comment reply : productComment.getLast_comment().getReponses()) {
                    if (reply.getId_users().equals(userId)) {
                        reply.setBlocked(blocked);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Update the blocked state of a message
     * @param messageId Message id
     * @param blocked   New blocked state
     */
    public void blockMessage(String messageId, boolean blocked) {
        for (Object item : items) {
            if (!(item instanceof ProductComment)) continue;
            ProductComment productComment = (ProductComment) item;
            if (productComment.getId().equals(messageId)) {
                productComment.getLast_comment().setComment_blocked(blocked);
            }
            if (productComment.getLast_comment().getReponse_count().intValue() > 0) {
                for (Comment reply : productComment.getLast_comment().getReponses()) {
                    if (reply.getId().equals(messageId)) {
                        reply.setComment_blocked(blocked);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * ViewHolder where data will be printed
     */
    private class ViewHolderProductComment extends RecyclerView.ViewHolder {
        private ImageView   imageProduit  = itemView.findViewById(R.id.imageProduit);
        private TextView privateTopic  = itemView.findViewById(R.id.textViewPrivate);
        private TextView nomProduit  = itemView.findViewById(R.id.nomProduit);
        private TextView autresCommentaires  = itemView.findViewById(R.id.autresCommentaires);
        private TextView translationTitle  = itemView.findViewById(R.id.textViewTranslationTitle);
        private TextView tSolved = itemView.findViewById(R.id.textViewSolved);

        // <include></include>
        private ConstraintLayout cAvatarTopic = itemView.findViewById(R.id.includeAvatarTopic);
        /**
         * Scoped to the topic include so it does not resolve to the same ids inside the comment
         * include.
         */
        private LinearLayout lAvatarTopic = cAvatarTopic.findViewById(R.id.linearLayoutAvatar);
        private TextView tAvatarTopic = lAvatarTopic.findViewById(R.id.textViewAvatar);
        private ImageView iAvatarTopic = lAvatarTopic.findViewById(R.id.imageViewAvatar);
        private ImageView iDefaultAvatarTopic = lAvatarTopic.findViewById(R.id.imageViewDefaultAvatar);

        private ConstraintLayout cAvatarComment = itemView.findViewById(R.id.includeAvatarComment);
        /**
         * Scoped to the comment include so its avatar views differ from the topic avatar views
         * above.
         */
        private LinearLayout lAvatarComment = cAvatarComment.findViewById(R.id.linearLayoutAvatar);
        private TextView tAvatarComment = lAvatarComment.findViewById(R.id.textViewAvatar);
        private ImageView iAvatarComment = lAvatarComment.findViewById(R.id.imageViewAvatar);
        private ImageView iDefaultAvatarComment = lAvatarComment.findViewById(R.id.imageViewDefaultAvatar);

        LinearLayout badges = itemView.findViewById(R.id.linearLayoutBadges);

        private TextView    username      = itemView.findViewById(R.id.textViewUsername);
        private TextView    date          = itemView.findViewById(R.id.textViewDate);
        private TextView    comment       = itemView.findViewById(R.id.textViewComment);

        public ViewHolderProductComment(View itemView) {
            super(itemView);
        }

    }
}

/*
 * Binds a list of Routine objects into a RecyclerView, with two card layouts chosen per item by
 * whether its type is "bathroom". Routine cards show a banner with a placeholder, the author's
 * avatar, stats, owner-only status badges, like/dislike voting and a translate toggle. Bathroom
 * cards show the banner, avatar, invited users, title and product count. Votes and translations
 * change the shared Routine objects in the items list before or after their RoutineApi calls.
 * Network callbacks hop back to the UI thread through masterActivity and check that the item still
 * has a position before redrawing. The constructor requires the Context to be a MasterActivity.
 */
package com.lanvoza.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.lanvoza.BathroomActivity;
import com.lanvoza.LoginActivity_;
import com.lanvoza.MasterActivity;
import com.lanvoza.R;
import com.lanvoza.api.RoutineApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.Filtre;
import com.lanvoza.model.Media;
import com.lanvoza.model.Routine;
import com.lanvoza.model.StatCount;
import com.lanvoza.model.User;
import com.lanvoza.tools.BlurHashDecoder;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.RoundedTransformation;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RoutineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * Used for inflating-independent work such as resources, Picasso targets, dialogs and login
     * intents; it is the same object as masterActivity.
     */
    private final Context context;
    /**
     * Gives runOnUiThread to API callbacks, and is cast to BathroomActivity when a bathroom card's
     * invites row is tapped.
     */
    private final MasterActivity masterActivity;

    /**
     * Receives taps on a whole card and on a routine card's comments row; it is not null-checked,
     * so callers must pass a listener.
     */
    private OnItemClickListener clickListener;
    /**
     * Backing list shared with the caller. It is replaced by setItems, grown by addItems and
     * addItem, and edited by removeItem and updateItem. Vote and translate callbacks change its
     * Routine objects in place and find them by reference.
     */
    private ArrayList<Routine> items;

    /**
     * View-type codes returned by getItemViewType and compared in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int ROUTINE = 0, BATHROOM = 1;

    /**
     * One API client per adapter, shared by every vote and translate request made from its cards.
     */
    private RoutineApi routineApi = new RoutineApi();

    /**
     * Read once at construction, so changing the setting while the list is shown has no effect
     * until a new adapter is built. A value of "1" makes every routine card start in translated
     * form.
     */
    private boolean isAutoTranslate;

    /**
     * Stores the list by reference, not as a copy, so later changes the caller makes to that list
     * show up here after a notify call. The cast to MasterActivity throws ClassCastException for
     * any other Context.
     */
    public RoutineAdapter(Context context, ArrayList<Routine> items, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.items = items;
        clickListener = onItemClickListener;

        this.isAutoTranslate = UserUtils.getInstance(context).getSettings("auto_translate_comments").equals("1");

        this.masterActivity = (MasterActivity) context;
    }

    /**
     * Swaps in a new list and redraws everything, because positions from the old list mean nothing
     * for the new one.
     */
    public void setItems(ArrayList<Routine> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Returns BATHROOM only for a routine whose type equals "bathroom", and ROUTINE otherwise. The
     * -1 branch is never reached for a non-null element, because the list is typed to Routine.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof Routine) {
            if (items.get(position).getType().equals("bathroom"))
                return BATHROOM;
            else
                return ROUTINE;
        }
        return -1;
    }

    /**
     * Inflates the bathroom layout only for BATHROOM. Every other code, including -1, falls
     * through to the routine layout, so the holder type always matches what onBindViewHolder casts
     * to.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case BATHROOM:
                view = inflater.inflate(R.layout.item_list_bathroom, parent, false);
                viewHolder = new ViewHolderBathroom(view);
                break;
            default:
                view = inflater.inflate(R.layout.item_list_routine, parent, false);
                viewHolder = new ViewHolderRoutine(view);
                break;
        }
        return viewHolder;
    }

    /**
     * Sends any holder that is not BATHROOM to the routine binder. This mirrors
     * onCreateViewHolder's default branch, so the cast to ViewHolderRoutine holds.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() != BATHROOM)
            configureViewHolderRoutine((ViewHolderRoutine) holder, position);
        else
            configureViewHolderBathroom((ViewHolderBathroom) holder, position);
    }


    /**
     * Fully rebinds a recycled routine card. Every visibility, background and click listener is
     * set in each branch so that nothing carries over from the routine the holder showed before.
     * Banner, avatar, stats and text come first, then voting is wired or disabled depending on
     * ownership. refreshLikeDislike is called afterwards for the icons, media row and formatted
     * vote count, and the translate, comments and card taps are attached last.
     */
    private void configureViewHolderRoutine(final ViewHolderRoutine vhR, int position) {
        final Routine routine = items.get(position);

        UserUtils userUtils = UserUtils.getInstance(context);
        // The isConnect check comes first and short-circuits, so getUser is only read when a user
        // is logged in. The result gates the visibility icon, the disabled vote buttons and the
        // status badges.
        boolean isUserRoutine = (userUtils.isConnect()) && routine.getUser().getId().equals(userUtils.getUser().getId());

        // Hidden up front so that a recycled holder never shows credits from another routine. It
        // is made visible again only when the banner has an author.
        vhR.getLinearLayoutImageCredits().setVisibility(View.GONE);
        // A banner counts only when it exists and has a non-empty URL; otherwise the bundled
        // routine_banner drawable is shown with no placeholder background.
        if (routine.getBanner() != null && !routine.getBanner().getUrl().equals("")) {
            if (routine.getBanner().getAuthor() != null) {
                vhR.getTextViewImageAuthor().setText(routine.getBanner().getAuthor().getName());
                vhR.getTextViewImageSource().setText(routine.getBanner().getSource());
                vhR.getTextViewImageAuthor().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tools.openCustomIntent(context, routine.getBanner().getAuthor().getLink(), false);
                    }
                });
                vhR.getTextViewImageSource().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tools.openCustomIntent(context, routine.getBanner().getLink(), false);
                    }
                });
                vhR.getLinearLayoutImageCredits().setVisibility(View.VISIBLE);
            }

            // The placeholder is painted on the card behind the header image, so it shows while
            // Picasso fetches the banner. A blur hash wins over a color list, and with neither the
            // background is cleared.
            if (routine.getBanner().getPlaceholder() != null) {
                if (routine.getBanner().getPlaceholder().getBlur_hash() != null) {
                    // Decodes the hash into a bitmap of the given width and height. The factor 1f
                    // and the flag true are passed straight to BlurHashDecoder.
                    Bitmap bmp = BlurHashDecoder.INSTANCE.decode(
                            routine.getBanner().getPlaceholder().getBlur_hash(),
                            routine.getBanner().getPlaceholder().getBlur_hash_width(),
                            routine.getBanner().getPlaceholder().getBlur_hash_height(),
                            1f,
                            true);
                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bmp);
                    // The radius scales with the decoded bitmap's width; for example, a
                    // 32-pixel-wide decode gives a 25.6 px radius.
                    roundedBitmapDrawable.setCornerRadius(bmp.getWidth() * 0.8f);
                    vhR.getCardViewGradient().setBackground(roundedBitmapDrawable);
                } else if (routine.getBanner().getPlaceholder().getColors() != null && routine.getBanner().getPlaceholder().getColors().size() > 0) {
                    // GradientDrawable needs at least two colors, so a single color gets a
                    // two-slot array filled twice. For ["#FF0000"] the loop writes slot 0, moves j
                    // to 1, then writes slot 1 with the same color, giving a flat red. For three
                    // colors the array has three slots and the extra write is skipped.
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse.
                    int[] gradientColors = new int[routine.getBanner().getPlaceholder().getColors().size() == 1 ? routine.getBanner().getPlaceholder().getColors().size() + 1 : routine.getBanner().getPlaceholder().getColors().size()];

                    int j = 0;
                    for (String gradientColor : routine.getBanner().getPlaceholder().getColors()) {
                        gradientColors[j] = Color.parseColor(gradientColor);
                        j++;

                        if (routine.getBanner().getPlaceholder().getColors().size() == 1)
                            gradientColors[j] = Color.parseColor(gradientColor);
                    }

                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
                    // 8 dp converted to pixels by hand; for example, a density of 3.0 gives a 24
                    // px radius.
                    gradientDrawable.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
                    vhR.getCardViewGradient().setBackground(gradientDrawable);
                } else {
                    vhR.getCardViewGradient().setBackground(null);
                }
            } else {
                // Loads the bundled banner into the header when there is no placeholder. The URL
                // load just below targets the same ImageView, and Picasso cancels an earlier
                // pending request for a target when a new one starts.
                Picasso.get()
                        .load(R.drawable.routine_banner)
                        .fit()
                        .centerCrop()
                        .into(vhR.getImageViewHeader());

                vhR.getCardViewGradient().setBackground(null);
            }

            // Runs for every banner with a URL, whatever the placeholder branch. fit() waits for
            // the view to be measured so the image can be sized to it.
            Picasso.get()
                    .load(routine.getBanner().getUrl())
                    .fit()
                    .centerCrop()
                    .into(vhR.getImageViewHeader());

        } else {
            Picasso.get()
                    .load(R.drawable.routine_banner)
                    .fit()
                    .centerCrop()
                    .into(vhR.getImageViewHeader());

            vhR.getCardViewGradient().setBackground(null);
        }

        // Three avatar states: a remote image, a text letter on a colored circle, or a default
        // icon on the colored circle. Exactly one of the three views is left visible in each case.
        if (routine.getUser().getAvatar().getAvatar() != null) {
            vhR.getTextViewAvatar().setVisibility(View.GONE);
            vhR.getImageViewAvatar().setVisibility(View.VISIBLE);
            vhR.getImageViewDefaultAvatar().setVisibility(View.GONE);

            // Both cache policies are turned off, so the avatar is fetched again from the network
            // on every bind and a changed avatar shows at once. RoundedTransformation is applied
            // to the downloaded bitmap.
            Picasso.get()
                    .load(routine.getUser().getAvatar().getAvatar())
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .transform(new RoundedTransformation())
                    .into(vhR.getImageViewAvatar());
        } else {
            vhR.getImageViewAvatar().setVisibility(View.GONE);
            // An empty letter string selects the default icon instead of the text avatar. The text
            // size is reset to 14 sp each time because recycled holders reuse the TextView.
            if (!routine.getUser().getAvatar().getLettre().equals("")) {
                vhR.getTextViewAvatar().setVisibility(View.VISIBLE);
                vhR.getTextViewAvatar().setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                vhR.getImageViewDefaultAvatar().setVisibility(View.GONE);
                vhR.getTextViewAvatar().setText(routine.getUser().getAvatar().getLettre());
            } else {
                vhR.getTextViewAvatar().setVisibility(View.GONE);
                vhR.getImageViewDefaultAvatar().setVisibility(View.VISIBLE);
            }

            // mutate() gives this view its own copy of the background drawable, so setting the
            // user's color does not recolor other views that share the same drawable state. The
            // cast requires the layout's background to be a GradientDrawable.
            GradientDrawable drawable = (GradientDrawable) vhR.getLinearLayoutAvatar().getBackground().mutate();
            drawable.setColor(Color.parseColor(routine.getUser().getAvatar().getHexa()));
        }

        vhR.getTextViewUsername().setText(routine.getUser().getUsername());

        // A null result from ilyaFull hides the whole date row instead of showing an empty label.
        String published_at = Tools.ilyaFull(routine.getPublished_at());
        if (published_at != null) {
            vhR.getTextViewDate().setText(published_at);
            vhR.getLinearLayoutDate().setVisibility(View.VISIBLE);
        } else
            vhR.getLinearLayoutDate().setVisibility(View.GONE);

        // Shows the raw vote count for now; refreshLikeDislike, called further down, replaces it
        // with the formatted count.
        vhR.getTextViewLike().setText(String.valueOf(routine.getStats().get("vote").getCount()));

        // The count is passed twice: once as the quantity that picks the plural form, and once as
        // the format argument. For example, 3 picks the "other" form and prints 3. A count of zero
        // shows the noSearch string instead.
        if (routine.getStats().get("produit").getCount() > 0)
            vhR.getTextViewCountProducts().setText(context.getResources().getQuantityString(R.plurals.countProducts, routine.getStats().get("produit").getCount(), routine.getStats().get("produit").getCount()));
        else
            vhR.getTextViewCountProducts().setText(context.getString(R.string.noSearch));

        // A card starts translated when the auto-translate setting is on or when this routine was
        // already toggled to translated, so a translation survives recycling and rebinding.
        refreshTitleAndDescription(vhR, routine, isAutoTranslate || routine.isTranslated());

        // Hidden by default and shown only for the owner. It shows when a filter keyed
        // "visibility" is present; if several match, each loads into the same view and the last
        // one ends up displayed.
        vhR.getImageViewVisibility().setVisibility(View.GONE);
        if (isUserRoutine) {
            if (routine.getOtherFilters() != null) {
                for (Filtre filtre : routine.getOtherFilters()) {
                    if (filtre.getKey().equals("visibility")) {
                        Picasso.get()
                                .load(filtre.getFiltreValeurSelectedImage())
                                .fit()
                                .centerCrop()
                                .into(vhR.getImageViewVisibility());

                        vhR.getImageViewVisibility().setVisibility(View.VISIBLE);
                    }


                }
            }

            // Owners cannot vote on their own routine. The buttons are dimmed, and their listeners
            // are cleared because a recycled holder may still hold listeners from another routine.
            vhR.getImageViewPlus().setAlpha(0.3f);
            vhR.getImageViewMoins().setAlpha(0.3f);

            vhR.getImageViewPlus().setOnClickListener(null);
            vhR.getImageViewMoins().setOnClickListener(null);
        } else {
            vhR.getImageViewPlus().setAlpha(1f);
            vhR.getImageViewMoins().setAlpha(1f);

            // Applies the vote to the local copy before the request. The count delta depends on
            // the previous state: liked to neutral is -1, disliked to liked is +2 and neutral to
            // liked is +1. For example, a score of 10 on a disliked routine becomes 12. A failed
            // request restores the previous vote and count.
            vhR.getImageViewPlus().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A logged-out user is sent to login with request code 2 instead of voting.
                    // The host activity handles the result, and nothing is changed locally.
                    if (!userUtils.isConnect()) {
                        Intent intentLogin = new Intent(context, LoginActivity_.class);
                        ((Activity) context).startActivityForResult(intentLogin, 2);
                    } else {
                        // The prior flags are captured before the change so that revertVote can
                        // restore them exactly if the request fails.
                        final boolean wasLiked = routine.isLiked(), wasDisliked = routine.isDisliked();
                        // Starts at 2 because the disliked-to-liked branch does not assign touch;
                        // the other two branches overwrite it with -1 or 1.
                        int touch = 2;
                        if (routine.isLiked()) {
                            routine.setLiked(false);
                            touch = -1;
                        } else if (routine.isDisliked()) {
                            routine.setDisliked(false);
                            routine.setLiked(true);
                        } else {
                            routine.setLiked(true);
                            touch = 1;
                        }

                        // The count changes before the request is sent, so the number updates at
                        // once without waiting for the server.
                        routine.refreshVoteCount(touch);

                        // Redraws the icons and the formatted count straight away on this holder,
                        // without waiting for a notify call.
                        refreshLikeDislike(vhR, routine);

                        // Copied into an effectively final local so the anonymous callback can
                        // capture the exact delta it must undo.
                        final int delta = touch;
                        // Sends 1 for the plus button even when the tap removes a like. A
                        // successful result is ignored because the local state already matches the
                        // change.
                        routineApi.vote(routine.getId(), 1, new ApiDelegate<Routine>() {
                            @Override
                            public void apiResult(Routine result) {

                            }

                            @Override
                            public void apiError(int errorCode, String errorMessage) {
                                // Undoes the optimistic change: restores both flags, applies the
                                // opposite delta and redraws the row wherever the routine now
                                // sits.
                                revertVote(routine, wasLiked, wasDisliked, delta);
                            }
                        });
                    }
                }
            });

            // Mirror of the plus handler with the signs flipped, and -1 sent as the vote.
            vhR.getImageViewMoins().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!userUtils.isConnect()) {
                        Intent intentLogin = new Intent(context, LoginActivity_.class);
                        ((Activity) context).startActivityForResult(intentLogin, 2);
                    } else {
                        final boolean wasLiked = routine.isLiked(), wasDisliked = routine.isDisliked();
                        // Starts at 1 for the disliked-to-neutral case, which takes away a dislike
                        // and so raises the score. For example, 10 becomes 11.
                        int touch = 1;
                        if (routine.isDisliked()) {
                            routine.setDisliked(false);
                        } else if (routine.isLiked()) {
                            routine.setLiked(false);
                            routine.setDisliked(true);
                            // Liked to disliked removes the +1 and adds a -1, so the score drops
                            // by 2; for example, 10 becomes 8.
                            touch = -2;
                        } else {
                            routine.setDisliked(true);
                            // Neutral to disliked lowers the score by one; for example, 10 becomes
                            // 9.
                            touch = -1;
                        }

                        routine.refreshVoteCount(touch);

                        refreshLikeDislike(vhR, routine);

                        final int delta = touch;
                        routineApi.vote(routine.getId(), -1, new ApiDelegate<Routine>() {
                            @Override
                            public void apiResult(Routine result) {

                            }

                            @Override
                            public void apiError(int errorCode, String errorMessage) {
                                revertVote(routine, wasLiked, wasDisliked, delta);
                            }
                        });
                    }
                }
            });

        }

        // Runs for both owner and non-owner cards. It sets the like and dislike icons from the
        // current flags, rebuilds the media icons and writes the formatted vote count.
        refreshLikeDislike(vhR, routine);

        // The view-count plural form is chosen by the raw count, but the text shown is the
        // formatted string. A missing stats map or key shows "0".
        if (routine.getStats() != null) {
            if (routine.getStats().get("vues") != null) {
                vhR.getTextViewVues().setText(context.getResources().getQuantityString(R.plurals.viewCount, routine.getStats().get("vues").getCount(), routine.getStats().get("vues").getFormatted()));
            } else {
                vhR.getTextViewVues().setText("0");
            }

            if (routine.getStats().get("commentaire") != null) {
                vhR.getTextViewCountComments().setText(routine.getStats().get("commentaire").getFormatted());
            } else {
                vhR.getTextViewCountComments().setText("0");
            }
        } else {
            vhR.getTextViewVues().setText("0");
            vhR.getTextViewCountComments().setText("0");
        }
        // The comment count is hidden, not zeroed, when comments are disabled; the comments row's
        // click listener is still attached below.
        if (!routine.isComments_disabled()) vhR.getTextViewCountComments().setVisibility(View.VISIBLE);
        else vhR.getTextViewCountComments().setVisibility(View.GONE);

        if (routine.canTranslate()) {
            vhR.getLinearLayoutTranslate().setVisibility(View.VISIBLE);
        } else
            vhR.getLinearLayoutTranslate().setVisibility(View.GONE);

        // Toggles between original and translated text. A routine without stored translations
        // fetches them first; one that already has them just flips the flag and redraws locally.
        vhR.getLinearLayoutTranslate().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!routine.isTranslated()) {
                    if (routine.isMissingTranslation()) {
                        // Asks for the persisted language, using the converted language of
                        // LocaleHelper.LOCALE as the fallback. refreshTitleAndDescription looks up
                        // the same key in the returned maps.
                        routineApi.translate(routine.getId(), LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage())), new ApiDelegate<Routine>() {
                            @Override
                            public void apiResult(Routine result) {
                                // The callback may arrive on a worker thread, so the model and
                                // view updates are posted to the UI thread.
                                masterActivity.runOnUiThread(() -> {
                                    routine.setTranslated(true);
                                    routine.setTitle_translations(result.getTitle_translations());
                                    routine.setDescription_translations(result.getDescription_translations());

                                    // Redraws only when this holder still shows the same Routine
                                    // object. The model keeps the translation either way, so a
                                    // card that was recycled meanwhile picks it up on its next
                                    // bind through isTranslated.
                                    int pos = vhR.getAdapterPosition();
                                    if (pos != RecyclerView.NO_POSITION && items != null && pos < items.size() && items.get(pos) == routine)
                                        refreshTitleAndDescription(vhR, routine, true);
                                });
                            }

                            @Override
                            public void apiError(int errorCode, String errorMessage) {
                                // Shows the server's message in a dialog whose OK button only
                                // closes it; the routine stays untranslated.
                                masterActivity.runOnUiThread(() -> {
                                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                    alertDialog.setMessage(errorMessage);
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    alertDialog.show();
                                    // getButton returns the button only after show(), so the color
                                    // is set after the dialog is displayed.
                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getColor(R.color.rose));
                                });
                            }
                        });
                    } else {
                        routine.setTranslated(true);
                        refreshTitleAndDescription(vhR, routine, true);
                    }
                } else {
                    routine.setTranslated(false);
                    refreshTitleAndDescription(vhR, routine, false);
                }

            }
        });

        // The routine is captured per bind, so the listener is replaced on every rebind and always
        // reports the routine the card currently shows.
        vhR.getLinearLayoutComments().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClickComments(routine);
            }
        });

        vhR.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(routine);
            }
        });
    }

    /**
     * Binds a bathroom card. The banner, placeholder and avatar logic match the routine card,
     * applied to this holder's views. It adds the invite avatars and title, and has no voting,
     * translation or status badges.
     */
    private void configureViewHolderBathroom(final ViewHolderBathroom vhB, int position) {
        final Routine routine = items.get(position);

        // Same banner rule as the routine card: a banner needs a non-empty URL, and otherwise the
        // bundled drawable is shown with no background.
        if (routine.getBanner() != null && !routine.getBanner().getUrl().equals("")) {
            if (routine.getBanner().getPlaceholder() != null) {
                if (routine.getBanner().getPlaceholder().getBlur_hash() != null) {
                    Bitmap bmp = BlurHashDecoder.INSTANCE.decode(
                            routine.getBanner().getPlaceholder().getBlur_hash(),
                            routine.getBanner().getPlaceholder().getBlur_hash_width(),
                            routine.getBanner().getPlaceholder().getBlur_hash_height(),
                            1f,
                            true);
                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bmp);
                    roundedBitmapDrawable.setCornerRadius(bmp.getWidth() * 0.8f);
                    vhB.getCardView().setBackground(roundedBitmapDrawable);
                } else if (routine.getBanner().getPlaceholder().getColors() != null && routine.getBanner().getPlaceholder().getColors().size() > 0) {
                    // Same two-slot padding as the routine card; a single color becomes a flat
                    // two-stop gradient.
                    int[] gradientColors = new int[routine.getBanner().getPlaceholder().getColors().size() == 1 ? routine.getBanner().getPlaceholder().getColors().size() + 1 : routine.getBanner().getPlaceholder().getColors().size()];

                    int j = 0;
                    for (String gradientColor : routine.getBanner().getPlaceholder().getColors()) {
                        gradientColors[j] = Color.parseColor(gradientColor);
                        j++;

                        if (routine.getBanner().getPlaceholder().getColors().size() == 1)
                            gradientColors[j] = Color.parseColor(gradientColor);
                    }

                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
                    gradientDrawable.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
                    vhB.getCardView().setBackground(gradientDrawable);
                } else {
                    vhB.getCardView().setBackground(null);
                }
            } else {
                Picasso.get()
                        .load(R.drawable.routine_banner)
                        .fit()
                        .centerCrop()
                        .into(vhB.getImageViewHeader());

                vhB.getCardView().setBackground(null);
            }

            // As on the routine card, this URL load replaces any pending load of the bundled
            // banner on the same header view.
            Picasso.get()
                    .load(routine.getBanner().getUrl())
                    .fit()
                    .centerCrop()
                    .into(vhB.getImageViewHeader());

        } else {
            Picasso.get()
                    .load(R.drawable.routine_banner)
                    .fit()
                    .centerCrop()
                    .into(vhB.getImageViewHeader());

            vhB.getCardView().setBackground(null);
        }

        // Same three avatar states as the routine card: remote image, letter on color, or default
        // icon on color.
        if (routine.getUser().getAvatar().getAvatar() != null) {
            vhB.getTextViewAvatar().setVisibility(View.GONE);
            vhB.getImageViewAvatar().setVisibility(View.VISIBLE);
            vhB.getImageViewDefaultAvatar().setVisibility(View.GONE);

            Picasso.get()
                    .load(routine.getUser().getAvatar().getAvatar())
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .transform(new RoundedTransformation())
                    .into(vhB.getImageViewAvatar());
        } else {
            vhB.getImageViewAvatar().setVisibility(View.GONE);
            if (!routine.getUser().getAvatar().getLettre().equals("")) {
                vhB.getTextViewAvatar().setVisibility(View.VISIBLE);
                vhB.getTextViewAvatar().setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                vhB.getImageViewDefaultAvatar().setVisibility(View.GONE);
                vhB.getTextViewAvatar().setText(routine.getUser().getAvatar().getLettre());
            } else {
                vhB.getTextViewAvatar().setVisibility(View.GONE);
                vhB.getImageViewDefaultAvatar().setVisibility(View.VISIBLE);
            }

            // mutate() keeps the per-user color on this view's own copy of the background
            // drawable.
            GradientDrawable drawable = (GradientDrawable) vhB.getLinearLayoutAvatar().getBackground().mutate();
            drawable.setColor(Color.parseColor(routine.getUser().getAvatar().getHexa()));
        }

        vhB.getTextViewUsername().setText(routine.getUser().getUsername());

        // Tapping the invites row opens the invite sheet for this routine. The cast means the
        // adapter must live in a BathroomActivity whenever bathroom items are shown.
        vhB.getLinearLayoutInvites().setOnClickListener(view -> {
            ((BathroomActivity) masterActivity).openBottomSheetInvites(routine);
        });

        // Cleared before refilling so that a recycled holder does not pile avatars from earlier
        // binds on top of the new ones.
        vhB.getLinearLayoutInvites().removeAllViews();
        if (routine.getAccess() != null && routine.getAccess().size() > 0) {
            // Fills the row with avatars of the users in the routine's access list. The false flag
            // is passed straight to Tools.showAvatarsInvites.
            Tools.showAvatarsInvites(context, routine, false, vhB.getLinearLayoutInvites());
            vhB.getLinearLayoutInvites().setVisibility(View.VISIBLE);
        } else
            vhB.getLinearLayoutInvites().setVisibility(View.GONE);

        // Bathroom titles always use the original text; no translation applies here.
        vhB.getTextViewTitle().setText(routine.getTitle());

        // Same plural handling as the routine card: the count picks the plural form and is also
        // the printed number, and zero shows noSearch.
        if (routine.getStats().get("produit").getCount() > 0)
            vhB.getTextViewCountProducts().setText(context.getResources().getQuantityString(R.plurals.countProducts, routine.getStats().get("produit").getCount(), routine.getStats().get("produit").getCount()));
        else
            vhB.getTextViewCountProducts().setText(context.getString(R.string.noSearch));

        vhB.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(routine);
            }
        });
    }

    /**
     * Writes the title, description and, for the owner, a status badge. With isTranslate set, text
     * comes from the translation maps keyed by the persisted language, and with it unset, from the
     * original fields. An empty description hides its view.
     */
    private void refreshTitleAndDescription(ViewHolderRoutine vhR, Routine routine, boolean isTranslate) {
        UserUtils userUtils = UserUtils.getInstance(context);
        // Worked out again here because this method also runs from the translate callback, outside
        // configureViewHolderRoutine.
        boolean isUserRoutine = (userUtils.isConnect()) && routine.getUser().getId().equals(userUtils.getUser().getId());

        String title, description;
        if (isTranslate) {
            // When the title map exists, the title is whatever the map holds for the language key;
            // the original title is used only when the map itself is null.
            title = routine.getTitle_translations() != null ? routine.getTitle_translations().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))) : routine.getTitle();
            // Uses the translated description when the map exists, and otherwise the original or
            // "". A null from the map lookup falls back on the next line.
            description = routine.getDescription_translations() != null ? routine.getDescription_translations().get(LocaleHelper.getPersistedLang(context, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()))) : routine.getDescription() != null && !routine.getDescription().equals("") ? routine.getDescription() : "";
            if (description == null)
                description = routine.getDescription() != null ? routine.getDescription() : "";

            // With auto-translate on, a routine that already has its translations is marked as
            // translated. The translate button then reverts it to the original on the first tap
            // instead of fetching.
            if (this.isAutoTranslate && !routine.isMissingTranslation())
                routine.setTranslated(true);
        } else {
            title = routine.getTitle();
            description = routine.getDescription() != null && !routine.getDescription().equals("") ? routine.getDescription() : "";
        }

        vhR.getTextViewTitle().setText(title);
        // An empty description hides the view, so no blank gap is left under the title.
        if (!description.equals("")) {
            vhR.getTextViewDescription().setText(description);
            vhR.getTextViewDescription().setVisibility(View.VISIBLE);
        } else
            vhR.getTextViewDescription().setVisibility(View.GONE);

        // Reset on every call so that a recycled or re-translated card does not keep a stale
        // badge.
        vhR.getLinearLayoutRefused().setVisibility(View.GONE);
        if (isUserRoutine) {
            // Checked in order, and only the first match shows: pending approval (blue), then
            // banned (red), then refused (red).
            if (routine.getStatus() != null && routine.getStatus().equals("pending_approval")) {
                vhR.getTextViewRefused().setText(context.getString(R.string.publicationUnderReview));
                vhR.getTextViewRefused().setBackgroundTintList(ColorStateList.valueOf(context.getColor(R.color.blue75)));
                vhR.getLinearLayoutRefused().setVisibility(View.VISIBLE);
            } else if (routine.isBanned()) {
                vhR.getTextViewRefused().setText(context.getString(R.string.publicationLimited));
                vhR.getTextViewRefused().setBackgroundTintList(ColorStateList.valueOf(context.getColor(R.color.red75)));
                vhR.getLinearLayoutRefused().setVisibility(View.VISIBLE);
            } else if (routine.isRefused()) {
                vhR.getTextViewRefused().setText(context.getString(R.string.publicationRefused));
                vhR.getTextViewRefused().setBackgroundTintList(ColorStateList.valueOf(context.getColor(R.color.red75)));
                vhR.getLinearLayoutRefused().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called from a failed vote callback. It restores the flags captured before the tap and
     * applies the opposite delta; for example, a +2 optimistic change is undone with -2.
     */
    private void revertVote(Routine routine, boolean wasLiked, boolean wasDisliked, int delta) {
        // The API callback thread may not be the UI thread, and both the model and notify calls
        // must run there.
        masterActivity.runOnUiThread(() -> {
            routine.setLiked(wasLiked);
            routine.setDisliked(wasDisliked);
            routine.refreshVoteCount(-delta);
            // Looks the routine up by identity-based equality at the time the callback runs. A
            // card that has scrolled away or been removed still gets its model restored, and the
            // redraw is skipped when the routine is no longer in the list.
            int pos = items != null ? items.indexOf(routine) : -1;
            if (pos >= 0)
                notifyItemChanged(pos);
        });
    }

    /**
     * Besides the vote icons, this rebuilds the media links row and the formatted vote count. Each
     * vote tap therefore also recreates the media icons.
     */
    public void refreshLikeDislike(ViewHolderRoutine vhR, Routine routine) {

        if (routine.isLiked())
            vhR.getImageViewPlus().setImageDrawable(context.getDrawable(R.drawable.ic_plus_filled__24));
        else
            vhR.getImageViewPlus().setImageDrawable(context.getDrawable(R.drawable.ic_plus_outlined_tertiary__24));

        if (routine.isDisliked())
            vhR.getImageViewMoins().setImageDrawable(context.getDrawable(R.drawable.ic_moins_filled__24));
        else
            vhR.getImageViewMoins().setImageDrawable(context.getDrawable(R.drawable.ic_moins_outlined_tertiary__24));

        // The row is emptied and hidden first, so a routine with no media leaves nothing from the
        // previous bind.
        vhR.getLinearLayoutMedias().removeAllViews();
        vhR.getLinearLayoutMedias().setVisibility(View.GONE);

        if (routine.getMedias() != null && routine.getMedias().size() > 0) {
            // 32 dp and 4 dp are converted to pixels and truncated to int; for example, a density
            // of 2.0 gives 64 px and 8 px.
            final int px32 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, context.getResources().getDisplayMetrics());

            // One LayoutParams instance is shared by every icon in the row, so each icon is a 32
            // dp square with 4 dp start and end margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px32, px32);

            final int px4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());

            params.setMarginStart(px4);
            params.setMarginEnd(px4);

            for (final Media media : routine.getMedias()) {
                ImageView imageViewIcon = new ImageView(context);
                imageViewIcon.setLayoutParams(params);

                // Loads each platform's icon from its URL; the click handler captures this media
                // entry's own link.
                Picasso.get()
                        .load(media.getMediaPlatform().getIcon())
                        .into(imageViewIcon);

                imageViewIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tools.clickUniversalLink(media.getUrl(), context);
                    }
                });

                vhR.getLinearLayoutMedias().addView(imageViewIcon);
            }

            vhR.getLinearLayoutMedias().setVisibility(View.VISIBLE);
        }

        // Shows the formatted vote string, such as after refreshVoteCount changed the count, or
        // "0" when there are no stats.
        if (routine.getStats() != null) {
            vhR.getTextViewLike().setText(routine.getStats().get("vote").getFormatted());
        } else
            vhR.getTextViewLike().setText("0");
    }

    /**
     * A null list counts as empty, so the adapter can be attached before any data arrives.
     */
    @Override
    public int getItemCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    /**
     * Appends to the end, creating the list on first use. Because setItems and the constructor
     * keep the caller's list by reference, the append also shows up in the caller's list.
     */
    public void addItems(ArrayList<Routine> itemsToAdd) {
        if (items == null)
            items = new ArrayList<>();

        items.addAll(itemsToAdd);
        notifyDataSetChanged();
    }

    public void addItem(Routine item) {
        if (items == null)
            items = new ArrayList<>();

        // Inserts at the top, so the new routine appears first and all later positions shift by
        // one.
        items.add(0, item);
        notifyDataSetChanged();
    }

    /**
     * Removes the first routine whose id matches, and does nothing when none does. The loop breaks
     * right after remove, because continuing a for-each over a list just changed would throw
     * ConcurrentModificationException.
     */
    public void removeItem(String id) {
        if (items != null && items.size() > 0) {
            int i = 0;
            for (Routine item : items) {
                if (item.getId().equals(id)) {
                    items.remove(i);
                    // Uses the index counted alongside the iteration, which matches the position
                    // in the list at removal time; the removal is animated.
                    notifyItemRemoved(i);
                    break;
                }
                i++;
            }
        }
    }

    /**
     * Replaces the first routine with a matching id by the new object and redraws that row only.
     * Pending callbacks that still hold the old object will no longer find it by indexOf.
     */
    public void updateItem(Routine updatedItem) {
        if (items != null && items.size() > 0) {
            int i = 0;
            for (Routine item : items) {
                if (item.getId().equals(updatedItem.getId())) {
                    items.set(i, updatedItem);
                    notifyItemChanged(i);
                    break;
                }
                i++;
            }
        }
    }

    /**
     * Holds the routine card's views, looked up once when the layout is inflated, so that binding
     * never repeats findViewById. The getters hand the views to the adapter's bind methods.
     */
    public static class ViewHolderRoutine extends RecyclerView.ViewHolder {
        private CardView cardView;
        private ShapeableImageView imageViewHeader;
        private LinearLayout linearLayoutImageCredits;
        private TextView textViewImageAuthor, textViewImageSource;
        private LinearLayout linearLayoutAvatar;
        private TextView textViewAvatar;
        private ImageView imageViewAvatar, imageViewDefaultAvatar;
        private TextView textViewUsername;
        private ImageView imageViewVisibility;
        private LinearLayout linearLayoutDate;
        private TextView textViewDate, textViewCountProducts, textViewTitle, textViewDescription;

        private LinearLayout linearLayoutRefused;
        private TextView textViewRefused;

        private ImageView imageViewPlus;
        private TextView textViewLike;
        private ImageView imageViewMoins;
        private LinearLayout linearLayoutComments;
        private TextView textViewCountComments;
        private LinearLayout linearLayoutMedias;
        private TextView textViewVues;
        private LinearLayout linearLayoutTranslate;

        /**
         * Each id must exist in item_list_routine; a missing one leaves its field null and fails
         * when first used during binding.
         */
        public ViewHolderRoutine(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardView);
            imageViewHeader = itemView.findViewById(R.id.imageViewHeader);
            linearLayoutImageCredits = itemView.findViewById(R.id.linearLayoutImageCredits);
            textViewImageAuthor = itemView.findViewById(R.id.textViewImageAuthor);
            textViewImageSource = itemView.findViewById(R.id.textViewImageSource);
            linearLayoutAvatar = itemView.findViewById(R.id.linearLayoutAvatar);
            textViewAvatar = itemView.findViewById(R.id.textViewAvatar);
            imageViewAvatar = itemView.findViewById(R.id.imageViewAvatar);
            imageViewDefaultAvatar = itemView.findViewById(R.id.imageViewDefaultAvatar);
            textViewUsername = itemView.findViewById(R.id.textViewUsername);
            imageViewVisibility = itemView.findViewById(R.id.imageViewVisibility);
            linearLayoutDate = itemView.findViewById(R.id.linearLayoutDate);
            textViewDate = itemView.findViewById(R.id.textViewDate);
            textViewCountProducts = itemView.findViewById(R.id.textViewCountProducts);
            textViewTitle = itemView.findViewById(R.id.textViewTitle);
            textViewDescription = itemView.findViewById(R.id.textViewDescription);
            linearLayoutRefused = itemView.findViewById(R.id.linearLayoutRefused);
            textViewRefused = itemView.findViewById(R.id.textViewRefused);
            imageViewPlus = itemView.findViewById(R.id.imageViewPlus);
            textViewLike = itemView.findViewById(R.id.textViewLike);
            imageViewMoins = itemView.findViewById(R.id.imageViewMoins);
            linearLayoutComments = itemView.findViewById(R.id.linearLayoutComments);
            textViewCountComments = itemView.findViewById(R.id.textViewCountComments);
            linearLayoutMedias = itemView.findViewById(R.id.linearLayoutMedias);
            textViewVues = itemView.findViewById(R.id.textViewVues);
            linearLayoutTranslate = itemView.findViewById(R.id.linearLayoutTranslate);
        }

        /**
         * Returns the card whose background receives the blur-hash or gradient placeholder behind
         * the header image.
         */
        public CardView getCardViewGradient() {
            return cardView;
        }

        public ShapeableImageView getImageViewHeader() {
            return imageViewHeader;
        }

        public LinearLayout getLinearLayoutImageCredits() {
            return linearLayoutImageCredits;
        }

        public TextView getTextViewImageAuthor() {
            return textViewImageAuthor;
        }

        public TextView getTextViewImageSource() {
            return textViewImageSource;
        }

        public LinearLayout getLinearLayoutAvatar() {
            return linearLayoutAvatar;
        }

        public TextView getTextViewAvatar() {
            return textViewAvatar;
        }

        public ImageView getImageViewAvatar() {
            return imageViewAvatar;
        }

        public ImageView getImageViewDefaultAvatar() {
            return imageViewDefaultAvatar;
        }

        public TextView getTextViewUsername() {
            return textViewUsername;
        }

        public ImageView getImageViewVisibility() {
            return imageViewVisibility;
        }

        public LinearLayout getLinearLayoutDate() {
            return linearLayoutDate;
        }

        public TextView getTextViewDate() {
            return textViewDate;
        }

        public TextView getTextViewCountProducts() {
            return textViewCountProducts;
        }

        public TextView getTextViewTitle() {
            return textViewTitle;
        }

        public TextView getTextViewDescription() {
            return textViewDescription;
        }

        public LinearLayout getLinearLayoutRefused() {
            return linearLayoutRefused;
        }

        public TextView getTextViewRefused() {
            return textViewRefused;
        }

        public ImageView getImageViewPlus() {
            return imageViewPlus;
        }

        public TextView getTextViewLike() {
            return textViewLike;
        }

        public ImageView getImageViewMoins() {
            return imageViewMoins;
        }

        public LinearLayout getLinearLayoutComments() {
            return linearLayoutComments;
        }

        public TextView getTextViewCountComments() {
            return textViewCountComments;
        }

        public LinearLayout getLinearLayoutMedias() {
            return linearLayoutMedias;
        }

        public TextView getTextViewVues() {
            return textViewVues;
        }

        public LinearLayout getLinearLayoutTranslate() {
            return linearLayoutTranslate;
        }
    }

    /**
     * Holds the bathroom card's views, looked up once from item_list_bathroom; it has no vote,
     * translate, media or status views.
     */
    public static class ViewHolderBathroom extends RecyclerView.ViewHolder {
        private CardView cardView;
        private ShapeableImageView imageViewHeader;
        private LinearLayout linearLayoutAvatar;
        private TextView textViewAvatar;
        private ImageView imageViewAvatar, imageViewDefaultAvatar;
        private TextView textViewUsername;
        private LinearLayout linearLayoutInvites;
        private TextView textViewCountProducts, textViewTitle;

        public ViewHolderBathroom(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardView);
            imageViewHeader = itemView.findViewById(R.id.imageViewHeader);
            linearLayoutAvatar = itemView.findViewById(R.id.linearLayoutAvatar);
            textViewAvatar = itemView.findViewById(R.id.textViewAvatar);
            imageViewAvatar = itemView.findViewById(R.id.imageViewAvatar);
            imageViewDefaultAvatar = itemView.findViewById(R.id.imageViewDefaultAvatar);
            textViewUsername = itemView.findViewById(R.id.textViewUsername);
            linearLayoutInvites = itemView.findViewById(R.id.linearLayoutInvites);
            textViewCountProducts = itemView.findViewById(R.id.textViewCountProducts);
            textViewTitle = itemView.findViewById(R.id.textViewTitle);
        }

        public CardView getCardView() {
            return cardView;
        }

        public ShapeableImageView getImageViewHeader() {
            return imageViewHeader;
        }

        public LinearLayout getLinearLayoutAvatar() {
            return linearLayoutAvatar;
        }

        public TextView getTextViewAvatar() {
            return textViewAvatar;
        }

        public ImageView getImageViewAvatar() {
            return imageViewAvatar;
        }

        public ImageView getImageViewDefaultAvatar() {
            return imageViewDefaultAvatar;
        }

        public TextView getTextViewUsername() {
            return textViewUsername;
        }

        public LinearLayout getLinearLayoutInvites() {
            return linearLayoutInvites;
        }

        public TextView getTextViewCountProducts() {
            return textViewCountProducts;
        }

        public TextView getTextViewTitle() {
            return textViewTitle;
        }
    }

    /**
     * Implemented by the screen that owns the list. The first callback is for the comments row of
     * a routine card, and the second for a tap anywhere on either kind of card.
     */
    public interface OnItemClickListener {
        void onItemClickComments(Routine routine);
        void onItemClick(Routine routine);
    }
}

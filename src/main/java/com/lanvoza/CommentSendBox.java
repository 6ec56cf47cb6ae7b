/*
 * Drives one comment input box and the mode it is in: the reply target, the comment being edited,
 * the private recipient and the name to post as, changed together with the views that show them.
 * Screens call paintUser when the sign-in state may have changed, prepareReply or prepareEdit from
 * a comment's actions, and send from the send button. send hands the text to a Creator, whose code
 * builds the request with values, so values must run after send has set user and username. The
 * screen then ends the sending state with sendDone on success or stopSending on failure.
 */
package com.lanvoza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lanvoza.api.CommentApi;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.CommentDelegate;
import com.lanvoza.model.Comment;
import com.lanvoza.model.User;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

import java.util.HashMap;

/**
 * The comment send box of the product sheet and the forum topic, on the views their `_` classes
 * bound: the rules gate on focus, the guest/banned/signed-in states, the reply and edit headers,
 * expand and collapse, and the sending state. The screen builds the new comment with values().
 */
class CommentSendBox {

    /**
     * Creates a new comment or reply from the typed text.
     */
    interface Creator {
        /**
         * Receives the trimmed, non-empty text. For brand accounts it runs later, from the name
         * picker, after send has already returned and disabled the box.
         */
        void create(String comment);
    }

    private final Activity activity;
    private final UserUtils userUtils;
    private final EditText editTextComment;
    private final ImageView imageViewSend;
    private final ProgressBar progressBarSend;
    private final LinearLayout linearLayoutReplyTo;
    private final TextView textViewReplyTo;
    private final LinearLayout linearLayoutEditBox;
    private final ImageView imageViewExpand;
    private final TextView textViewExpand;
    private final LinearLayout linearLayoutConnectToComment;
    private final LinearLayout linearLayoutBanned;
    private final TextView textViewBanned;
    /**
     * The expanded box takes the height of this area, less the reply header.
     */
    private final View expandArea;
    /**
     * Folded away when the box expands; null leaves the app bar as it is.
     */
    private final AppBarLayout appbar;

    /**
     * Null for guests; set by paintUser and refreshed by send before a new comment is created.
     * values dereferences it.
     */
    private User user;
    /**
     * Non-null means edit mode: send updates this comment instead of creating one.
     */
    private Comment commentEdit;
    /**
     * Sent as comment_ref by values; null when the comment is not a reply.
     */
    private Comment replyTo;
    /**
     * Non-null makes values mark the comment private to this user id.
     */
    private String privateToUserId;
    private String username;
    /**
     * Starts collapsed; only expand toggles it and collapse clears it.
     */
    private boolean sendBoxExpanded = false;
    /**
     * Set by send and cleared by sendDone or stopSending; while true, send returns without doing
     * anything.
     */
    private boolean sendCommentProgress = false;
    /**
     * Read by the rules sheet's dismiss listener to decide whether to give the focus back.
     */
    private Boolean bottomSheetCGUAccepted = false;

    CommentSendBox(Activity activity, UserUtils userUtils, EditText editTextComment, ImageView imageViewSend, ProgressBar progressBarSend,
                   LinearLayout linearLayoutReplyTo, TextView textViewReplyTo, LinearLayout linearLayoutEditBox, ImageView imageViewExpand, TextView textViewExpand,
                   LinearLayout linearLayoutConnectToComment, LinearLayout linearLayoutBanned, TextView textViewBanned, View expandArea, AppBarLayout appbar) {
        this.activity = activity;
        this.userUtils = userUtils;
        this.editTextComment = editTextComment;
        this.imageViewSend = imageViewSend;
        this.progressBarSend = progressBarSend;
        this.linearLayoutReplyTo = linearLayoutReplyTo;
        this.textViewReplyTo = textViewReplyTo;
        this.linearLayoutEditBox = linearLayoutEditBox;
        this.imageViewExpand = imageViewExpand;
        this.textViewExpand = textViewExpand;
        this.linearLayoutConnectToComment = linearLayoutConnectToComment;
        this.linearLayoutBanned = linearLayoutBanned;
        this.textViewBanned = textViewBanned;
        this.expandArea = expandArea;
        this.appbar = appbar;

        // The header is hidden at first and shown once the box gets the focus.
        linearLayoutReplyTo.setVisibility(View.GONE);

        editTextComment.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Focus is refused until the user has accepted the current rules version (the
                // stored cgu equals RULES.getVersion()). No rules text means no gate.
                if (user != null && Constants.RULES != null && !TextUtils.isEmpty(Constants.RULES.getText()) && (TextUtils.isEmpty(user.getCgu()) || !user.getCgu().equals(Constants.RULES.getVersion()))) {
                    // Dropping the focus and the keyboard keeps the box from taking text while the
                    // rules are shown.
                    v.clearFocus();
                    Tools.hideSoftKeyboard(activity, editTextComment);
                    showRules();
                } else {
                    linearLayoutReplyTo.setVisibility(View.VISIBLE);
                    // The keyboard is asked for 200 ms after the focus arrives rather than at
                    // once.
                    editTextComment.postDelayed(() -> Tools.showSoftKeyboard(activity, editTextComment), 200L);
                    // Re-applies the current expand state to the box.
                    paintExpandSendbox();
                }
            }
        });

        editTextComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The icon turns grey for text that is empty after trimming, the same text that
                // send ignores.
                if (editTextComment.getText().toString().trim().equals("")) {
                    imageViewSend.setColorFilter(activity.getColor(R.color.greyA0));
                } else {
                    imageViewSend.setColorFilter(activity.getColor(R.color.rose));
                }
            }
        });
    }

    private void showRules() {
        // Reset on each opening, so a refusal or a swipe away leaves the focus off.
        bottomSheetCGUAccepted = false;
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View convertView = inflater.inflate(R.layout.fragment_accept_refuse_bottom_sheet, null);

        TextView title = convertView.findViewById(R.id.textViewTitle);
        title.setText(Constants.RULES.getTitle());

        TextView details = convertView.findViewById(R.id.textViewDetails);
        details.setText(Constants.RULES.getText());

        Button acceptCGUButton = convertView.findViewById(R.id.buttonAccept);
        acceptCGUButton.setText(activity.getString(R.string.accept));
        acceptCGUButton.setTextColor(activity.getResources().getColor(R.color.green));
        acceptCGUButton.setOnClickListener(v2 -> {
            // The request's result is not awaited: both callbacks are empty and the user is saved
            // locally right after it is made.
            new UserApi().setCgu(user, "cgu", new ApiDelegate<User>() {
                @Override
                public void apiResult(User resultUser) {
                }

                @Override
                public void apiError(int errorNumber, String error) {
                }
            });
            userUtils.saveUser(user, false);
            bottomSheetCGUAccepted = true;
            // Cancelling fires the dismiss listener set below, which gives the focus back to the
            // box because the flag is now true.
            dialog.cancel();
        });

        Button refuseCGUButton = convertView.findViewById(R.id.buttonRefuse);
        refuseCGUButton.setText(activity.getString(R.string.refuse));
        refuseCGUButton.setTextColor(activity.getColor(R.color.red));
        refuseCGUButton.setOnClickListener(v2 -> dialog.cancel());

        TextView rulesLink = convertView.findViewById(R.id.textViewLink);
        rulesLink.setOnClickListener(view -> Tools.openCustomIntent(activity, Constants.URL_CGU, false));

        dialog.setContentView(convertView);
        dialog.show();

        // After show, the inflated view's parent is the sheet container; forcing it expanded shows
        // the whole rules text without dragging.
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) convertView.getParent());
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        // Closing the sheet after acceptance gives the focus back to the box.
        dialog.setOnDismissListener(dialog1 -> {
            if (bottomSheetCGUAccepted) {
                editTextComment.requestFocus();
            }
        });
    }

    /**
     * Guests see the connect row, banned users the end date of their ban, others the edit box.
     * banned_until is in seconds, 0 meaning not banned.
     */
    void paintUser() {
        if (userUtils.isConnect()) {
            user = userUtils.getUser();
            linearLayoutConnectToComment.setVisibility(View.GONE);
            if (user.getBanned_until() != 0L) {
                // The seconds are multiplied by 1000 for the millisecond constructor, then
                // formatted as a medium date-time in the app locale.
                String bannedLabel = activity.getString(R.string.bannedUntil, Tools.concatDateRTL(activity, new LocalDateTime(user.getBanned_until() * 1000L).toString(DateTimeFormat.mediumDateTime().withLocale(LocaleHelper.LOCALE))));
                textViewBanned.setText(bannedLabel);
                linearLayoutBanned.setVisibility(View.VISIBLE);
                linearLayoutEditBox.setVisibility(View.GONE);
            } else {
                linearLayoutBanned.setVisibility(View.GONE);
                linearLayoutEditBox.setVisibility(View.VISIBLE);
            }
        } else {
            // Clearing the user here means values must not be called while signed out.
            user = null;
            linearLayoutConnectToComment.setVisibility(View.VISIBLE);
            linearLayoutBanned.setVisibility(View.GONE);
            linearLayoutEditBox.setVisibility(View.GONE);
        }
    }

    /**
     * The send button: an edit in progress is updated, anything else goes to creator once brand
     * accounts have picked the name they post as, their own username first. A second send is
     * blocked until sendDone or stopSending (a failure, or the name picker cancelled).
     */
    void send(CommentApi commentApi, CommentDelegate delegate, Creator creator) {
        // Guests and a send already in flight return silently, with no message.
        if (sendCommentProgress || !userUtils.isConnect()) {
            return;
        }

        String comment = editTextComment.getText().toString().trim();
        if (comment.length() == 0) {
            return;
        }

        // New comments reload the user and start from the account's own username; the edit branch
        // keeps whatever name was set before.
        if (null == commentEdit) {
            user = userUtils.getUser();
            username = user.getUsername();

            if (user.asEntiteMarque()) {
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_singlechoice);
                arrayAdapter.add(user.getUsername());
                // Item 0 is the account's own username and the reply-as names follow in order, so
                // picking item i posts under arrayAdapter item i.
                for (String replyAs : user.getAllReplyAs()) {
                    arrayAdapter.add(replyAs);
                }

                final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(R.string.replyAs);
                alert.setAdapter(arrayAdapter, (dialogInterface, i) -> {
                    username = arrayAdapter.getItem(i);
                    creator.create(comment);
                });
                // Closing the picker without a choice releases the lock set below, so the user can
                // send again.
                alert.setOnCancelListener(dialogInterface -> stopSending());
                alert.create().show();
            } else {
                creator.create(comment);
            }
        } else {
            // Edits go straight to the API with the trimmed text; the delegate gets the result.
            commentApi.update(commentEdit, comment, delegate);
        }

        // Reached on every path after the checks above, even while the name picker is still open,
        // so the box stays disabled until the request ends or the picker is cancelled.
        sendCommentProgress = true;
        editTextComment.setEnabled(false);
        progressBarSend.setVisibility(View.VISIBLE);
        imageViewSend.setVisibility(View.GONE);
    }

    /**
     * The request of a new comment, without what names the commented item (id, titre, type).
     * Only the exact setting value "1" enables comment notifications, and a hand-made
     * unsubscribe wins over both the subscription and that setting.
     */
    HashMap<String, Object> values(String comment, boolean subscribed, boolean manualUnsubscribed) {
        // For example, subscribed false with the setting "1" gives notif true, unless
        // manualUnsubscribed is true, which gives false.
        final boolean settingsCommentsNotification = userUtils.getSettings("notification_comments").equals("1");
        final boolean isNotif = (subscribed || settingsCommentsNotification) && !manualUnsubscribed;

        final HashMap<String, Object> values = new HashMap<>();
        values.put("commentaire", comment);
        // The Comment object itself goes into the map, or null for a top-level comment.
        values.put("comment_ref", replyTo);
        values.put("notif", isNotif);
        values.put("username", username);
        // The avatar's timestamp is sent, or null when the user has no avatar.
        values.put("avatar", user.getAvatar() != null ? user.getAvatar().getTimestamp() : null);

        // Both private keys are left out entirely, not set to false, for a public comment.
        if (null != privateToUserId) {
            values.put("is_private", true);
            values.put("private_to_user_id", privateToUserId);
        }
        return values;
    }

    /**
     * Returns whether this send was an edit, read before the mode is cleared. The fields are reset
     * on the calling thread and the views on the UI thread, so it can be called from a request
     * callback; the expand state is left as it is.
     */
    boolean sendDone() {
        final boolean edited = null != commentEdit;
        sendCommentProgress = false;
        replyTo = null;
        commentEdit = null;
        privateToUserId = null;

        activity.runOnUiThread(() -> {
            editTextComment.setText("");
            Tools.hideSoftKeyboard(activity, editTextComment);
            progressBarSend.setVisibility(View.GONE);
            imageViewSend.setVisibility(View.VISIBLE);
            linearLayoutReplyTo.setVisibility(View.GONE);
            editTextComment.setEnabled(true);
            linearLayoutReplyTo.setBackgroundColor(activity.getResources().getColor(R.color.lightGrey));
            linearLayoutEditBox.setBackgroundColor(0);
        });
        return edited;
    }

    /**
     * Keeps the typed text and the reply or edit mode, so the same comment can be sent again.
     */
    void stopSending() {
        sendCommentProgress = false;
        activity.runOnUiThread(() -> {
            progressBarSend.setVisibility(View.GONE);
            imageViewSend.setVisibility(View.VISIBLE);
            editTextComment.setEnabled(true);
        });
    }

    /**
     * Any pending reply or edit is cleared first, with the same discard prompt. Only comments of
     * type 1 (replies) prefill an "@username " mention.
     */
    void prepareReply(Comment commentRef, Comment comment, boolean privateToUser) {
        // If the discard prompt appears, this returns now and the continuation reruns the call
        // after OK; by then the text is cleared, so the check passes and the reply is prepared.
        if (!cancelToClick(() -> prepareReply(commentRef, comment, privateToUser))) {
            return;
        }

        linearLayoutReplyTo.setVisibility(View.VISIBLE);
        if (privateToUser) {
            textViewReplyTo.setText(activity.getString(R.string.youReplyInPrivateTo, comment.getUsername()));
        } else {
            textViewReplyTo.setText(activity.getString(R.string.youReplyTo, comment.getUsername()));
        }

        replyTo = commentRef;

        // For example, replying to "ana" on a type-1 comment prefills "@ana " and the cursor is
        // moved to the end below.
        if (comment.getType() == 1) {
            editTextComment.setText("@" + comment.getUsername() + " ");
        } else {
            editTextComment.setText("");
        }

        if (privateToUser) {
            linearLayoutReplyTo.setBackgroundColor(activity.getResources().getColor(R.color.private_header_comment));
            linearLayoutEditBox.setBackgroundColor(activity.getResources().getColor(R.color.private_comment));
            // The private recipient is the author's user id, kept as a string.
            privateToUserId = String.valueOf(comment.getId_users());
        } else {
            linearLayoutReplyTo.setBackgroundColor(activity.getResources().getColor(R.color.lightGrey));
            linearLayoutEditBox.setBackgroundColor(0);
            privateToUserId = null;
        }

        editTextComment.requestFocus();
        editTextComment.setSelection(editTextComment.getText().length());
    }

    /**
     * Follows the same prompt-then-retry pattern as prepareReply. The text is prefilled with the
     * comment's own text, so leaving at once gives no discard prompt.
     */
    void prepareEdit(Comment comment) {
        if (!cancelToClick(() -> prepareEdit(comment))) {
            return;
        }

        linearLayoutReplyTo.setVisibility(View.VISIBLE);
        textViewReplyTo.setText(activity.getString(R.string.editProgress));
        commentEdit = comment;
        editTextComment.setText(comment.getCommentaire());
        editTextComment.requestFocus();
        editTextComment.setSelection(editTextComment.getText().length());
    }

    /**
     * The discard prompt appears only for non-blank text that differs from the comment being
     * edited.
     */
    void cancelToClick() {
        cancelToClick(null);
    }

    private boolean cancelToClick(Runnable then) {
        // For example, editing "hello" with "hello " typed trims to equal text and gives no
        // prompt, while "hello!" prompts; with no edit, any non-blank text prompts.
        if (editTextComment.getText().toString().trim().length() > 0 && (null == commentEdit || !commentEdit.getCommentaire().equals(editTextComment.getText().toString().trim()))) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setMessage(activity.getString(R.string.confirmCancelComment));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), (dialog, which) -> {
                cancelReply();
                if (then != null) {
                    then.run();
                }
            });
            // The negative button leaves the text, the mode and the fields untouched.
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (dialog, id) -> alertDialog.cancel());
            alertDialog.show();
            // The positive button can only be recolored once show has created the dialog's
            // buttons.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.rose));
            return false;
        } else {
            cancelReply();
        }
        return true;
    }

    /**
     * A reply to or an edit of a removed comment makes no sense any more.
     */
    void cancelIfAbout(Comment comment) {
        // References are compared, not contents, so an equal copy of the comment does not cancel.
        if (comment == replyTo || comment == commentEdit) {
            cancelReply();
        }
    }

    /**
     * Clears the whole mode without any prompt and collapses the box; callers that need the prompt
     * go through cancelToClick.
     */
    private void cancelReply() {
        linearLayoutReplyTo.setBackgroundColor(activity.getResources().getColor(R.color.lightGrey));
        linearLayoutEditBox.setBackgroundColor(0);
        linearLayoutReplyTo.setVisibility(View.GONE);
        textViewReplyTo.setText("");
        editTextComment.setText("");
        editTextComment.clearFocus();
        Tools.hideSoftKeyboard(activity, editTextComment);
        collapse();
        replyTo = null;
        commentEdit = null;
        privateToUserId = null;
    }

    void expand() {
        // Toggles, so the same control both expands and collapses.
        sendBoxExpanded = !sendBoxExpanded;
        paintExpandSendbox();
    }

    void collapse() {
        sendBoxExpanded = false;
        paintExpandSendbox();
    }

    /**
     * The collapsed box is capped at six lines.
     */
    private void paintExpandSendbox() {
        if (sendBoxExpanded) {
            // Expanded, the text may grow without a line limit inside the larger box.
            editTextComment.setMaxLines(Integer.MAX_VALUE);
            editTextComment.setEllipsize(null);
            textViewExpand.setText(activity.getString(R.string.collapseSendBox));
            imageViewExpand.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_collapse__24));
            if (appbar != null) {
                appbar.setExpanded(false, true);
            }
            // For example, an area 1200 px high with a 100 px header gives an edit box 1100 px
            // high. Both heights are 0 before the first layout.
            final int heightPx = expandArea.getHeight() - linearLayoutReplyTo.getHeight();
            linearLayoutEditBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPx));
        } else {
            // Collapsed, the box goes back to wrapping its content.
            editTextComment.setMaxLines(6);
            textViewExpand.setText(activity.getString(R.string.expandSendBox));
            imageViewExpand.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_expand__24));
            linearLayoutEditBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }
}

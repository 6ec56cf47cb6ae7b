/*
 * Shows the comment thread of one routine and hosts the box used to write, reply to and edit
 * comments. onCreate works out which routine to show: from a serialized extra, from a VIEW
 * deep-link URI, or from id and hash extras. It also registers a receiver for routine updates.
 * init then either fetches the routine through RoutineApi or, when opened from the routine sheet,
 * renders it at once through refresh, which swaps in a CommentFragment and wires the subscribe
 * bell, the rules sheet and the send box. The fragment calls back into prepareReply, prepareEdit
 * and cancel, which share the replyTo, commentEdit, privateToUserId and sendCommentProgress state
 * with the send path; comment count and subscription changes are broadcast as UPDATE_ROUTINE
 * intents limited to this package.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.lanvoza.api.CommentApi;
import com.lanvoza.api.RoutineApi;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.ProductDelegate;
import com.lanvoza.model.APICommentResponse;
import com.lanvoza.model.Comment;
import com.lanvoza.model.HistoryFavorites;
import com.lanvoza.model.Routine;
import com.lanvoza.model.RoutineInferface;
import com.lanvoza.model.RoutineProduct;
import com.lanvoza.model.User;
import com.lanvoza.receiver.RoutineBroadcastReceiver;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

@EActivity(R.layout.activity_comments)
public class CommentsRoutineActivity extends MasterActivity implements ProductDelegate,
        ApiDelegate<APICommentResponse>, RoutineInferface {

    /**
     * getClass() returns the runtime class, so the tag carries the simple name of the generated
     * subclass when that is what runs.
     */
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    @ViewById(R.id.imageViewBack)
    ImageView imageViewBack;

    @ViewById(R.id.textViewSeeRoutine)
    TextView textViewSeeRoutine;

    @ViewById(R.id.textViewTitle)
    TextView textViewTitle;

    @ViewById(R.id.textViewDescription)
    TextView textViewDescription;

    @ViewById(R.id.recyclerViewComments)
    RecyclerView recyclerViewComments;

    @ViewById(R.id.commentsSwipeRefreshLayout)
    SwipeRefreshLayout commentsSwipeRefreshLayout;

    @ViewById(R.id.textViewReplyTo)
    TextView textViewReplyTo;

    @ViewById(R.id.editTextComment)
    EditText editTextComment;

    @ViewById(R.id.progressBarSend)
    ProgressBar progressBarSend;

    @ViewById(R.id.linearLayoutConnectToComment)
    LinearLayout linearLayoutConnectToComment;

    @ViewById(R.id.imageViewSend)
    ImageView imageViewSend;

    @ViewById(R.id.linearLayoutVisibilityComments)
    LinearLayout linearLayoutVisibilityComments;

    @ViewById(R.id.frameLayoutProgressbar)
    FrameLayout frameLayoutProgressbar;

    @ViewById(R.id.linearLayoutSendBox)
    LinearLayout linearLayoutSendBox;

    @ViewById(R.id.linearLayoutReplyTo)
    LinearLayout linearLayoutReplyTo;

    @ViewById(R.id.linearLayoutExpand)
    LinearLayout linearLayoutExpand;

    @ViewById(R.id.linearLayoutEditBox)
    LinearLayout linearLayoutEditBox;

    @ViewById(R.id.imageViewSubscribe)
    ImageView imageViewSubscribe;

    @ViewById(R.id.separator)
    View separator;

    @ViewById(R.id.linearLayoutBanned)
    LinearLayout linearLayoutBanned;

    @ViewById(R.id.textViewBanned)
    TextView textViewBanned;

    @ViewById(R.id.buttonReasons)
    MaterialButton buttonReasons;

    @ViewById(R.id.linearLayoutReasons)
    LinearLayout linearLayoutReasons;

    @ViewById(R.id.imageViewReplyTo)
    ImageView imageViewReplyTo;

    @ViewById(R.id.imageViewExpand)
    ImageView imageViewExpand;

    @ViewById(R.id.textViewExpand)
    TextView textViewExpand;

    @ViewById(R.id.imageViewSad)
    ImageView imageViewSad;

    /**
     * Comes from the "routine" extra when one is passed, and is replaced by the fetched copy or by
     * updateRoutine. refresh dereferences it without a check, so it must be set before refresh
     * runs.
     */
    private Routine routine;

    /**
     * Used together with routineHash to fetch the routine when no usable routine object came with
     * the intent.
     */
    private String routineId;

    private String routineHash;

    /**
     * Id of the comment the fragment should scroll to; it stays null when neither the link nor the
     * extras name one.
     */
    private String scrollToCommentId = null;

    /**
     * When true, init trusts the passed routine and skips the fetch, and the "see routine" link
     * finishes this screen instead of opening another routine sheet.
     */
    private boolean fromFicheRoutine = false;

    private UserUtils userUtils;
    private User user;
    private CommentApi commentApi = new CommentApi();
    private RoutineApi routineApi = new RoutineApi();
    /**
     * A non-null value switches the send button from creating a comment to updating this one, and
     * makes onCreateDoneComment leave the count unchanged.
     */
    private Comment commentEdit;
    /**
     * A non-null value marks the next created comment as private to this user id; it is set only
     * by a private reply.
     */
    private String privateToUserId;
    /**
     * Sent as comment_ref with the next created comment; null means a top-level comment.
     */
    private Comment replyTo;
    private boolean sendBoxExpanded = false;
    /**
     * Set to true once the rules sheet is accepted; the sheet's cancel and dismiss listeners read
     * it to decide whether to give focus back to the comment box. Nothing in this class sets it
     * back to false.
     */
    private Boolean bottomSheetCGUAccepted = false;

    /**
     * Name the next comment is posted under: the user's own name, or the reply-as name picked in
     * the dialog.
     */
    private String username;
    private CommentFragment commentFragment;
    /**
     * Guards against a second send while one is in flight; cleared by both completion callbacks
     * and by cancelling the reply-as dialog.
     */
    private boolean sendCommentProgress = false;

    private RoutineBroadcastReceiver routineBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // A deep link carries no serialized routine, so this is null on the URI path and init
        // falls back to the id and hash.
        routine = (Routine) intent.getSerializableExtra("routine");
        fromFicheRoutine = intent.getBooleanExtra("fromFicheRoutine", false);
        String action = intent.getAction();
        Uri data = intent.getData();

        // The URI is parsed only for a VIEW action. Without any URI data, the three identifiers
        // come from plain string extras.
        if (data != null) {
            if (null != action && action.equals(Intent.ACTION_VIEW)) {
                // A URI fragment takes precedence for the comment to scroll to; the routine id and
                // hash still come from the path.
                if (data.getFragment() != null) {
                    scrollToCommentId = data.getFragment();
                    // For a link path ending in /routine/42-ab3f#17, the fragment gives
                    // scrollToCommentId "17", group 1 gives routineId "42" and group 2 gives hash
                    // "ab3f". If the path does not match, the id and hash stay null.
                    Matcher idMatcher = Pattern.compile("/routine/([0-9]+)-([0-9a-z]+)", Pattern.CASE_INSENSITIVE).matcher(data.toString());
                    if (idMatcher.find()) {
                        routineId = idMatcher.group(1);
                        routineHash = idMatcher.group(2);
                    }
                } else {
                    // Deep link: /routine/<id>-<hash>/c/<commentId>
                    Pattern pattern = Pattern.compile("/routine/([0-9]+-[0-9a-z]+)/c/([0-9]+)", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(data.toString());
                    // Trace for a path ending in /routine/42-ab3f/c/17: group 1 is "42-ab3f",
                    // which splits on "-" into id "42" and hash "ab3f", and group 2 gives comment
                    // "17". If several matches occur, each one overwrites the previous, so the
                    // last one wins.
                    while (matcher.find()) {
                        for (int i = 1; i <= matcher.groupCount(); i++) {
                            if (i == 1) {
                                String[] part = matcher.group(i).split("-");
                                routineId = part[0];
                                routineHash = part[1];
                            } else if (i == 2) {
                                scrollToCommentId = matcher.group(i);
                            }
                        }
                    }
                }
            }
        } else {
            // These extras are read only when the intent has no URI data.
            routineId = intent.getStringExtra("id");
            routineHash = intent.getStringExtra("hash");
            scrollToCommentId = intent.getStringExtra("id_commentaire");
        }

        userUtils = UserUtils.getInstance(this);
        // The receiver is built around this activity, which implements RoutineInferface.
        // RECEIVER_NOT_EXPORTED lets only this app's broadcasts reach it, which is why every
        // UPDATE_ROUTINE intent sent here is pinned to this package with setPackage. onDestroy
        // unregisters it.
        this.routineBroadcastReceiver = new RoutineBroadcastReceiver(this);
        IntentFilter routineUpdateFilter = new IntentFilter("com.lanvoza.UPDATE_ROUTINE");
        registerReceiver(this.routineBroadcastReceiver, routineUpdateFilter, RECEIVER_NOT_EXPORTED);
    }

    @AfterViews
    void init() {
        // The progress overlay covers the screen until refresh hides it; the subscribe bell stays
        // hidden until the routine is known to accept comments.
        frameLayoutProgressbar.setVisibility(View.VISIBLE);
        imageViewSubscribe.setVisibility(View.GONE);

        // A passed routine object overrides any id and hash read from the link or the extras, and
        // a fresh copy is still fetched so the displayed state is current.
        if (!fromFicheRoutine) {
            if (null != routine) {
                routineId = routine.getId();
                routineHash = routine.getHash();
            }

            // The delegate's callbacks post their work with runOnUiThread because refresh and the
            // error dialog touch views.
            routineApi.get(routineId, routineHash, new ApiDelegate<Routine>() {
                @Override
                public void apiResult(Routine newRoutine) {
                    routine = newRoutine;

                    runOnUiThread(() -> refresh());
                }

                @Override
                public void apiError(int rc, String error) {
                    runOnUiThread(() -> {
                        AlertDialog alertDialog = new AlertDialog.Builder(CommentsRoutineActivity.this).create();
                        alertDialog.setMessage(error);
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> alertDialog.cancel());
                        alertDialog.show();

                        // AlertDialog creates its buttons only during show(), so the button can be
                        // fetched and coloured only after the dialog is shown.
                        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setTextColor(getResources().getColor(R.color.rose));
                    });
                }
            });
        } else {
            refresh();
        }

        imageViewBack.setOnClickListener(v -> finish());

        // This check runs synchronously, so it only sees a routine that came in the intent; a
        // routine fetched later does not change this label.
        if (null != routine && routine.getType().equals("bathroom")) {
            textViewSeeRoutine.setText(getString(R.string.seeBathroom));
        }

        // Coming from the routine sheet, finishing returns to it rather than stacking a second
        // copy of that screen.
        textViewSeeRoutine.setOnClickListener(v -> {
            if (!fromFicheRoutine) {
                Intent intent = new Intent(this, FicheRoutineActivity_.class);
                intent.putExtra("routine", routine);
                startActivity(intent);
            } else {
                finish();
            }
        });

        // This button is inside the reasons panel, which refresh shows only to the routine's owner
        // when comments are disabled.
        buttonReasons.setOnClickListener(v -> {

            Intent intent = new Intent(this, EditRoutineActivity_.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("routine", routine);
            intent.putExtras(bundle);
            startActivity(intent);
        });
    }

    /**
     * Renders the current routine and rebuilds the comment area. It runs after a fetch, directly
     * from init, and from updateRoutine; each call installs a new CommentFragment and reattaches
     * every listener below.
     */
    private void refresh() {
        textViewTitle.setText(routine.getTitle());

        if (null == routine.getDescription() || routine.getDescription().equals("")) {
            textViewDescription.setVisibility(View.GONE);
        } else {
            textViewDescription.setText(routine.getDescription());
            textViewDescription.setVisibility(View.VISIBLE);
        }

        // With comments disabled, the list, the bell and the send box are hidden and a notice is
        // shown instead; only the routine's owner also gets the reasons panel.
        if (routine.isComments_disabled()) {

            boolean itsMine = false;
            UserUtils userUtils = UserUtils.getInstance(this);

            if (userUtils.isConnect()) {
                user = userUtils.getUser();
                // Ownership is decided by comparing the routine author's id with the logged-in
                // user's id; a logged-out viewer is never the owner.
                if (routine.getUser().getId().equals(user.getId())) {
                    itsMine = true;
                }
            }

            if (itsMine) {
                linearLayoutReasons.setVisibility(View.VISIBLE);
            }

            commentsSwipeRefreshLayout.setVisibility(View.GONE);
            imageViewSubscribe.setVisibility(View.GONE);
            linearLayoutVisibilityComments.setVisibility(View.VISIBLE);
            linearLayoutSendBox.setVisibility(View.GONE);
        } else {
            commentsSwipeRefreshLayout.setVisibility(View.VISIBLE);
            imageViewSubscribe.setVisibility(View.VISIBLE);
            linearLayoutVisibilityComments.setVisibility(View.GONE);
            linearLayoutSendBox.setVisibility(View.VISIBLE);

            // A fresh fragment gets the current routine and scroll target on each refresh.
            // commitAllowingStateLoss lets the swap happen even when the fetch result arrives
            // after the activity has saved its state, at the cost of that transaction possibly not
            // being restored.
            commentFragment = new CommentFragment_();
            commentFragment.setRoutine(routine);
            commentFragment.setScrollToCommentId(scrollToCommentId);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frameLayoutComments, commentFragment)
                    .commitAllowingStateLoss();
        }

        frameLayoutProgressbar.setVisibility(View.GONE);
        separator.setVisibility(View.VISIBLE);

        if (routine.isSubscribed()) {
            imageViewSubscribe.setImageDrawable(getDrawable(R.drawable.ic_bell_filled_blue__24));
        } else {
            imageViewSubscribe.setImageDrawable(getDrawable(R.drawable.ic_bell_filled__24));
        }

        // The bell is flipped optimistically and disabled before the request so a second tap
        // cannot start another toggle. The routine's flags change only on success, so on error the
        // icon is simply repainted from the unchanged flags.
        imageViewSubscribe.setOnClickListener(v -> {
            if (userUtils.isConnect()) {
                runOnUiThread(() -> {

                    imageViewSubscribe.setEnabled(false);

                    if (routine.isSubscribed()) {
                        imageViewSubscribe.setImageDrawable(getDrawable(R.drawable.ic_bell_filled__24));
                    } else {
                        imageViewSubscribe.setImageDrawable(getDrawable(R.drawable.ic_bell_filled_blue__24));
                    }
                });
                routineApi.notification(routine.getId(), new ApiDelegate() {
                    @Override
                    public void apiResult(Object result) {
                        // Success toggles the model. manualUnsubscribed records an explicit
                        // opt-out, which sendComment uses to switch off notifications even when
                        // the global setting is on.
                        if (routine.isSubscribed()) {
                            routine.setSubscribed(false);
                            routine.setManualUnsubscribed(true);
                        } else {
                            routine.setSubscribed(true);
                            routine.setManualUnsubscribed(false);
                        }

                        runOnUiThread(() -> {
                            imageViewSubscribe.setEnabled(true);

                            Log.v(LOGTAG, "apiResult: notification");
                            Intent intent = new Intent("com.lanvoza.UPDATE_ROUTINE");
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("routine", routine);
                            intent.putExtras(bundle);
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        });
                    }

                    @Override
                    public void apiError(int errorNumber, String error) {
                        runOnUiThread(() -> {
                            if (routine.isSubscribed()) {
                                imageViewSubscribe.setImageDrawable(getDrawable(R.drawable.ic_bell_filled_blue__24));
                            } else {
                                imageViewSubscribe.setImageDrawable(getDrawable(R.drawable.ic_bell_filled__24));
                            }
                            imageViewSubscribe.setEnabled(true);
                        });
                    }
                });
            } else { // Pas connecté
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setMessage(getString(R.string.loginForFollowTopic));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.loginTitle), (dialog1, which) -> {
                    // Request code 2 is the same one used by every login launch in this class.
                    startActivityForResult(new Intent(this, LoginActivity_.class), 2);
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, id) -> alertDialog.cancel());
                alertDialog.show();
            }
        });

        editTextComment.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // The rules sheet replaces typing when rules with text are loaded and the user's
                // stored cgu value is empty or differs from the rules version; for example, a
                // stored "2" against version "3" shows the sheet.
                if (Constants.RULES != null && !TextUtils.isEmpty(Constants.RULES.getText()) && (TextUtils.isEmpty(user.getCgu()) || !user.getCgu().equals(Constants.RULES.getVersion()))) {
                    // Focus is dropped and the keyboard hidden so the sheet is not covered, and so
                    // that a later requestFocus fires this listener again.
                    v.clearFocus();
                    Tools.hideSoftKeyboard(this, editTextComment);
                    final BottomSheetDialog dialog = new BottomSheetDialog(this);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View convertView = inflater.inflate(R.layout.fragment_accept_refuse_bottom_sheet, null);

                    TextView title = convertView.findViewById(R.id.textViewTitle);
                    title.setText(Constants.RULES.getTitle());

                    TextView details = convertView.findViewById(R.id.textViewDetails);
                    details.setText(Constants.RULES.getText());

                    Button acceptCGUButton = convertView.findViewById(R.id.buttonAccept);
                    acceptCGUButton.setText(getResources().getString(R.string.accept));
                    acceptCGUButton.setTextColor(getResources().getColor(R.color.green));
                    acceptCGUButton.setOnClickListener(v2 -> {
                        UserApi userApi = new UserApi();
                        // The server call's reply is ignored; the user is saved locally and the
                        // sheet closed straight away, without waiting for the request.
                        userApi.setCgu(user, "cgu", new ApiDelegate<User>() {
                            @Override
                            public void apiResult(User resultUser) {
                            }

                            @Override
                            public void apiError(int errorNumber, String error) {
                            }
                        });
                        userUtils.saveUser(user, false);
                        bottomSheetCGUAccepted = true;
                        dialog.cancel();
                    });

                    Button refuseCGUButton = convertView.findViewById(R.id.buttonRefuse);
                    refuseCGUButton.setText(getResources().getString(R.string.refuse));
                    refuseCGUButton.setTextColor(getColor(R.color.red));
                    refuseCGUButton.setOnClickListener(v2 -> {
                        dialog.cancel();
                    });

                    TextView rulesLink = convertView.findViewById(R.id.textViewLink);
                    rulesLink.setOnClickListener(view -> Tools.openCustomIntent(this, Constants.URL_CGU, false));

                    dialog.setContentView(convertView);
                    dialog.show();

                    // The content view's parent is the container that setContentView places it in,
                    // so this lookup must follow setContentView. Expanding it shows the full rules
                    // text without a drag.
                    BottomSheetBehavior behavior = BottomSheetBehavior.from((View) convertView.getParent());
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                    // cancel() fires the cancel listener and then the dismiss listener, so after
                    // acceptance focus is requested from both; a refusal leaves the box unfocused.
                    dialog.setOnCancelListener(dialog1 -> {
                        if (bottomSheetCGUAccepted) {
                            editTextComment.requestFocus();
                        }
                    });
                    dialog.setOnDismissListener(dialog1 -> {
                        if (bottomSheetCGUAccepted) {
                            editTextComment.requestFocus();
                        }
                    });

                } else {
                    linearLayoutReplyTo.setVisibility(View.VISIBLE);
                    // The keyboard is shown after a 200 ms delay so the focus change has settled
                    // before the keyboard is requested.
                    editTextComment.postDelayed(() -> Tools.showSoftKeyboard(this, editTextComment), 200L);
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
                // The icon is greyed out for whitespace-only text, matching the trim check that
                // makes the send button ignore such text.
                if (editTextComment.getText().toString().trim().equals("")) {
                    imageViewSend.setColorFilter(getColor(R.color.greyA0));
                } else {
                    imageViewSend.setColorFilter(getColor(R.color.rose));
                }
            }
        });

        commentsSwipeRefreshLayout.setOnRefreshListener(() -> {
            // The fragment receives the layout so it can stop the spinner itself. With comments
            // disabled there is no fragment and the pull does nothing here.
            if (null != commentFragment) {
                commentFragment.setSwipeRefreshLayout(commentsSwipeRefreshLayout);
                commentFragment.refreshComments();
            }
        });
    }

    /**
     * onStart runs on every return to the screen, so after a login started from here the box
     * switches from the connect prompt to the edit box or the ban notice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (userUtils.isConnect()) {
            user = userUtils.getUser();

            linearLayoutConnectToComment.setVisibility(View.GONE);

            // banned_until is in seconds, with 0 meaning not banned; it is multiplied by 1000 for
            // Joda's milliseconds. The date is shown as a local date-time in the app locale's
            // medium format and passed through concatDateRTL.
            if (user.getBanned_until() != 0L) {
                String bannedLabel = getString(R.string.bannedUntil, Tools.concatDateRTL(this, new LocalDateTime(user.getBanned_until() * 1000L).toString(DateTimeFormat.mediumDateTime().withLocale(LocaleHelper.LOCALE))));
                textViewBanned.setText(bannedLabel);
                linearLayoutBanned.setVisibility(View.VISIBLE);
            } else {
                linearLayoutEditBox.setVisibility(View.VISIBLE);
            }
        } else {
            linearLayoutConnectToComment.setVisibility(View.VISIBLE);
            linearLayoutEditBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateDoneComment() {
        // an edit ends here too, and adds no comment to the count
        final int added = null == commentEdit ? 1 : 0;
        // The added value must be computed before commentEdit is cleared, or an edit would be
        // counted as a new comment. Resetting the reply state here means the next send starts as a
        // plain top-level comment.
        sendCommentProgress = false;
        replyTo = null;
        commentEdit = null;
        privateToUserId = null;

        runOnUiThread(() -> {
            editTextComment.setText("");
            Tools.hideSoftKeyboard(this, editTextComment);
            progressBarSend.setVisibility(View.GONE);
            imageViewSend.setVisibility(View.VISIBLE);
            linearLayoutReplyTo.setVisibility(View.GONE);
            editTextComment.setEnabled(true);
            linearLayoutReplyTo.setBackgroundColor(getResources().getColor(R.color.lightGrey));
            linearLayoutEditBox.setBackgroundColor(0);

            // The comment count lives in the "commentaire" stats entry; its formatted text is
            // rebuilt as the plain number, so a count of 12 becomes 13 and shows "13".
            routine.getStats().get("commentaire").setCount(routine.getStats().get("commentaire").getCount() + added);
            routine.getStats().get("commentaire").setFormattedCount(String.valueOf(routine.getStats().get("commentaire").getCount()));

            Intent intent = new Intent("com.lanvoza.UPDATE_ROUTINE");
            Bundle bundle = new Bundle();
            bundle.putSerializable("routine", routine);
            intent.putExtras(bundle);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);

        });
    }

    @Override
    public void onCreateFailComment(String error) {
        // Only the guard and the send controls are reset; the typed text, replyTo, commentEdit and
        // the private target are kept so the user can retry the same send.
        sendCommentProgress = false;
        runOnUiThread(() -> {
            AlertDialog alertDialog = new AlertDialog.Builder(CommentsRoutineActivity.this).create();
            alertDialog.setMessage(error);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> alertDialog.cancel());
            alertDialog.show();

            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTextColor(getResources().getColor(R.color.rose));

            progressBarSend.setVisibility(View.GONE);
            imageViewSend.setVisibility(View.VISIBLE);
            editTextComment.setEnabled(true);
        });
    }

    @Override
    public void apiError(int rc, String error) {

    }

    @Override
    public void apiResult(APICommentResponse result) {

    }

    @Override
    public void takePhoto(View v) {

    }

    @Override
    public void prepareReply(Comment replyTo, Comment comment, boolean privateToUser) {
        if (userUtils.isConnect()) {
            cancelThen(() -> runOnUiThread(() -> {

                linearLayoutReplyTo.setVisibility(View.VISIBLE);

                if (privateToUser) {
                    textViewReplyTo.setText(getString(R.string.youReplyInPrivateTo, comment.getUsername()));
                } else {
                    textViewReplyTo.setText(getString(R.string.youReplyTo, comment.getUsername()));
                }

                this.replyTo = replyTo;

                // Only comments of type 1 get the author's "@name " prefilled; other types start
                // from an empty box.
                if (comment.getType() == 1) {
                    editTextComment.setText("@" + comment.getUsername() + " ");
                } else {
                    editTextComment.setText("");
                }

                if (privateToUser) {
                    linearLayoutReplyTo.setBackgroundColor(getResources().getColor(R.color.private_header_comment));
                    linearLayoutEditBox.setBackgroundColor(getResources().getColor(R.color.private_comment));
                    privateToUserId = String.valueOf(comment.getId_users());
                } else {
                    linearLayoutReplyTo.setBackgroundColor(getResources().getColor(R.color.lightGrey));
                    linearLayoutEditBox.setBackgroundColor(0);
                    privateToUserId = null;
                }

                editTextComment.requestFocus();

                // The cursor is placed after the prefilled text so typing continues after the
                // mention.
                final int pos = editTextComment.getText().length();
                editTextComment.setSelection(pos);
            }));
        } else {
            // A logged-out user is sent to login instead of getting a reply box.
            startActivityForResult(new Intent(this, LoginActivity_.class), 2);
        }
    }

    @Override
    public void prepareEdit(Comment comment) {
        // Setting commentEdit turns the next send into an update of this comment; its text is
        // loaded so the user edits from it.
        cancelThen(() -> runOnUiThread(() -> {
            linearLayoutReplyTo.setVisibility(View.VISIBLE);
            textViewReplyTo.setText(getString(R.string.editProgress));
            this.commentEdit = comment;
            editTextComment.setText(comment.getCommentaire());
            editTextComment.requestFocus();
            final int pos = editTextComment.getText().length();
            editTextComment.setSelection(pos);
        }));
    }

    @Override
    public void cancel(Integer nbChildComments) {
        runOnUiThread(() -> {
            cancelToClick();
            routine.getStats().get("commentaire").setCount(routine.getStats().get("commentaire").getCount() - (1 + nbChildComments));
            routine.getStats().get("commentaire").setFormattedCount(String.valueOf(routine.getStats().get("commentaire").getCount()));

            Intent intent = new Intent("com.lanvoza.UPDATE_ROUTINE");
            Bundle bundle = new Bundle();
            bundle.putSerializable("routine", routine);
            intent.putExtras(bundle);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        });
    }

    @Override
    public void onOpenProfile(User user) {
        Intent intent = new Intent(this, FicheProfilActivity_.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("profil", user);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void connectButton() {
        startActivityForResult(new Intent(this, LoginActivity_.class), 2);
    }

    @Override
    public void updateProduct(RoutineProduct product, Integer position) {

    }

    /**
     * Bound to the cancel control; it clears the compose state with no follow-up action.
     */
    @Click(R.id.linearLayoutCancel)
    public void cancelToClick() {
        cancelThen(null);
    }

    private void cancelThen(Runnable then) {

        // Confirmation is needed only when the box holds non-blank text that is not just the
        // unchanged text of the comment being edited. Editing "hello" without changes cancels
        // silently, while any new draft asks first.
        if (editTextComment.getText().toString().trim().length() > 0 && (null == commentEdit || !commentEdit.getCommentaire().equals(editTextComment.getText().toString().trim()))) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(getString(R.string.confirmCancelComment));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
                cancelReply();
                if (null != then) {
                    then.run();
                }
            });
            // Choosing cancel keeps the draft and drops the follow-up action, so a pending reply
            // or edit does not open.
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, id) -> alertDialog.cancel());
            alertDialog.show();

            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTextColor(getResources().getColor(R.color.rose));
        } else {
            cancelReply();
            if (null != then) {
                then.run();
            }
        }
    }

    /**
     * Returns the compose area to its idle state: default colours, reply bar hidden, box emptied
     * and collapsed, keyboard hidden, and the reply, edit and private targets all cleared.
     */
    public void cancelReply() {
        linearLayoutReplyTo.setBackgroundColor(getResources().getColor(R.color.lightGrey));
        linearLayoutEditBox.setBackgroundColor(0);
        linearLayoutReplyTo.setVisibility(View.GONE);
        textViewReplyTo.setText("");
        editTextComment.setText("");
        editTextComment.clearFocus();
        Tools.hideSoftKeyboard(this, editTextComment);
        sendBoxExpanded = false;
        paintExpandSendbox();
        replyTo = null;
        commentEdit = null;
        privateToUserId = null;
    }

    @Click(R.id.linearLayoutExpand)
    public void expandSendbox() {
        // Each tap toggles the state, and paintExpandSendbox applies the matching layout.
        sendBoxExpanded = !sendBoxExpanded;
        paintExpandSendbox();
    }

    public void paintExpandSendbox() {
        if (sendBoxExpanded) {
            editTextComment.setMaxLines(Integer.MAX_VALUE);
            editTextComment.setEllipsize(null);
            textViewExpand.setText("Réduire");
            imageViewExpand.setImageDrawable(getResources().getDrawable(R.drawable.ic_collapse__24));
            // The expanded box takes the list area's height minus the reply bar, for example 1200
            // − 100 = 1100 px. Both heights are read as currently laid out, so they are 0 before
            // the first layout pass.
            final int heightPx = commentsSwipeRefreshLayout.getHeight() - linearLayoutReplyTo.getHeight();

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPx);
            linearLayoutEditBox.setLayoutParams(p);
        } else {
            // The collapsed box is limited to six visible lines and wraps its content.
            editTextComment.setMaxLines(6);
            textViewExpand.setText("Agrandir");
            imageViewExpand.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand__24));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutEditBox.setLayoutParams(p);
        }
    }

    @Click(R.id.imageViewSend)
    void sendCommentBtClick() {
        // A second tap while a send is in flight is ignored.
        if (sendCommentProgress) {
            return;
        }

        String comment = editTextComment.getText().toString().trim();
        if (comment.length() > 0) {
            // Without an edit in progress, the user is re-read from UserUtils so the name and
            // avatar sent match the stored account.
            if (null == commentEdit) {
                user = UserUtils.getInstance(this).getUser();
                username = user.getUsername();

                // A brand-entity account first chooses which name to post under; the send happens
                // only when a name is picked from the dialog.
                if (user.asEntiteMarque()) {
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
                    arrayAdapter.add(user.getUsername());

                    for (String replyAs : user.getAllReplyAs()) {
                        arrayAdapter.add(replyAs);
                    }

                    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(R.string.replyAs);

                    alert.setAdapter(arrayAdapter, (dialogInterface, i) -> {
                        username = arrayAdapter.getItem(i);
                        sendComment(comment, user);
                    });

                    // Cancelling the name choice undoes the in-flight state set just below, since
                    // that state is applied before the user picks a name.
                    alert.setOnCancelListener(dialogInterface -> {
                        sendCommentProgress = false;
                        runOnUiThread(() -> {
                            progressBarSend.setVisibility(View.GONE);
                            imageViewSend.setVisibility(View.VISIBLE);
                            editTextComment.setEnabled(true);
                        });
                    });
                    alert.create().show();

                } else {
                    sendComment(comment, user);
                }
            } else {
                // The update goes out with the fragment as its callback target, like a create.
                commentApi.update(commentEdit, comment, commentFragment);
            }

            // The flag and the spinner are set for every path that sends or waits for a name
            // choice; completion callbacks or the dialog's cancel listener reset them.
            sendCommentProgress = true;
            runOnUiThread(() -> {
                editTextComment.setEnabled(false);
                progressBarSend.setVisibility(View.VISIBLE);
                imageViewSend.setVisibility(View.GONE);
            });
        }
    }

    private void sendComment(String comment, User user) {
        final boolean settingsCommentsNotification = UserUtils.getInstance(this).getSettings("notification_comments").equals("1");
        // Notifications are requested when the routine is subscribed or the
        // "notification_comments" setting is "1", unless the user manually unsubscribed. For
        // example, not subscribed with the setting "1" gives true, but a manual unsubscribe makes
        // it false in every case.
        final boolean isNotif = (routine.isSubscribed() || settingsCommentsNotification) && !routine.isManualUnsubscribed();

        final HashMap<String, Object> values = new HashMap<>();
        values.put("id", routine.getId());
        values.put("titre", routine.getTitle());
        values.put("type", "routine");
        values.put("commentaire", comment);
        values.put("comment_ref", replyTo);
        values.put("notif", isNotif);
        values.put("username", username);
        // Only the avatar's timestamp is sent, not the avatar itself.
        values.put("avatar", user.getAvatar().getTimestamp());

        // The private keys are added only after a private reply; otherwise the map has no
        // is_private entry at all.
        if (null != privateToUserId) {
            values.put("is_private", true);
            values.put("private_to_user_id", privateToUserId);
        }

        // The fragment is passed as the callback target, so it receives the create result before
        // this screen is updated.
        commentApi.create(values, commentFragment);
    }

    @Override
    public void updateRoutine(Routine routine) {
        this.routine = routine;
        refresh();
    }

    @Override
    public void deleteRoutine(String id) {
        // Closes the screen for any routine id received.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy before onCreate created the receiver.
        if (null != routineBroadcastReceiver) {
            unregisterReceiver(routineBroadcastReceiver);
        }
    }

    @Override
    public void expandAppbar(boolean isExpanded) {
    }

    @Override
    public void favSelected(HistoryFavorites historyFavorites) {
    }

    @Override
    public void addRoutine(Routine routine) {
    }
}

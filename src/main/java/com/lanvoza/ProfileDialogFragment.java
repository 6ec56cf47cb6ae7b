/*
 * Bottom sheet that shows another user's profile (avatar, username, bio, four social links and
 * five counters) and lets a signed-in viewer follow, block or report that user, or open the editor
 * for their own profile. The caller passes the User and the user id through setUserProfile and
 * setId_users, and both are also written to and read back from the saved state. init runs after
 * the views are bound: it sets up the action buttons according to sign-in state and whether the id
 * is the viewer's own, then fills the profile fields. A successful follow or block flips the local
 * User flag and the button label, then sends a package-scoped com.lanvoza.UPDATE_COMMENT_UI
 * broadcast.
 */
package com.lanvoza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.emoji.widget.EmojiAppCompatEditText;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lanvoza.api.CommentApi;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.Profil;
import com.lanvoza.model.StatCount;
import com.lanvoza.model.User;
import com.lanvoza.tools.RoundedTransformation;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_profile_dialog)
public class ProfileDialogFragment
extends BottomSheetDialogFragment
{

    /**
     * Built from the runtime class, so an instance of ProfileDialogFragment_ gets the tag
     * "IB-ProfileDialogFragment_".
     */
    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    /**
     * The four avatar views are bound by explicit ids; the other view fields use ids equal to
     * their field names.
     */
    @ViewById(R.id.linearLayoutAvatar)
    LinearLayout lAvatar;
    @ViewById(R.id.textViewAvatar)
    TextView tAvatar;
    @ViewById(R.id.imageViewAvatar)
    ImageView iAvatar;
    @ViewById(R.id.imageViewDefaultAvatar)
    ImageView iDefaultAvatar;
    @ViewById
    TextView textViewUsername;
    @ViewById
    TextView textViewFollow;
    @ViewById
    TextView textViewBlock;
    @ViewById
    TextView textViewReport;
    @ViewById
    TextView textViewBio;
    @ViewById
    ImageView imageViewFacebook;
    @ViewById
    ImageView imageViewInstagram;
    @ViewById
    ImageView imageViewTwitter;
    @ViewById
    ImageView imageViewWebsite;
    @ViewById
    TextView textViewCountPhotos;
    @ViewById
    TextView textViewCountContributions;
    @ViewById
    TextView textViewCountFollowers;
    @ViewById
    TextView textViewCountSubscriptions;
    @ViewById
    TextView textViewCountComments;
    @ViewById
    LinearLayout linearLayoutPseudo;
    /**
     * The displayed profile. Follow and block results change its flags in place, and refreshAvatar
     * reads them.
     */
    private User userProfile;
    /**
     * Id of the displayed user. It is compared as text with the signed-in user's id and sent with
     * the follow, block and report requests.
     */
    private Integer id_users;

    public ProfileDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // userProfile and id_users come from setters, not from the arguments Bundle. Retaining the
        // instance keeps them across configuration changes, and the saved state brings them back
        // once the process was killed.
        setRetainInstance(true);
        // The userProfile null check keeps saved values from overwriting fields that a retained
        // instance still holds.
        if (savedInstanceState != null && userProfile == null) {
            userProfile = (User) savedInstanceState.getSerializable("userProfile");
            id_users = (Integer) savedInstanceState.getSerializable("id_users");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate, where the values are cast to User
        // and Integer.
        outState.putSerializable("userProfile", userProfile);
        outState.putSerializable("id_users", id_users);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs once the bound views exist and reads userProfile throughout, so the setters must
     * already have been called.
     */
    @AfterViews
    public void init() {

        Context context = this.getContext();
        Activity activity = getActivity();

        // The avatar is drawn before any sign-in check, so it appears for signed-out viewers too.
        refreshAvatar();

        UserUtils userUtils = UserUtils.getInstance(context);

        // Signed-out viewers get no follow or block button, but the report button further down is
        // still wired.
        if(userUtils.isConnect()){
            // The signed-in id is a String, so id_users goes through String.valueOf: an id of 42
            // matches only "42". On a match the follow button becomes an edit button and block and
            // report are hidden.
            if (userUtils.getUser().getId().equals(String.valueOf(id_users))) {
                textViewFollow.setText(activity.getResources().getString(R.string.edit));
                textViewFollow.setOnClickListener(v -> {
                    startActivity(new Intent(activity, EditProfilActivity_.class));
                });
                textViewBlock.setVisibility(View.GONE);
                textViewReport.setVisibility(View.GONE);
            } else {
                // The initial labels come from the followed and blocked flags that arrived with
                // userProfile.
                if (userProfile.isFollowed()) {
                    textViewFollow.setText(activity.getResources().getString(R.string.unfollow));
                } else {
                    textViewFollow.setText(activity.getResources().getString(R.string.follow));
                }
                if (userProfile.isBlocked()) {
                    textViewBlock.setText(activity.getResources().getString(R.string.unblock));
                } else {
                    textViewBlock.setText(activity.getResources().getString(R.string.block));
                }
                textViewFollow.setOnClickListener(v -> {
                    // followUser receives only the id, so the request acts as a toggle. The new
                    // state is taken as the inverse of the local flag, and only after the call
                    // succeeds.
                    new CommentApi().followUser(id_users, new ApiDelegate() {
                        @Override
                        public void apiResult(Object result) {
                            // The label, the User flag and the broadcast are all handled inside
                            // runOnUiThread.
                            activity.runOnUiThread(() -> {

                                // Receivers get the type, id_users and the new followed value.
                                // setPackage below limits delivery to this app's package.
                                Intent intent = new Intent("com.lanvoza.UPDATE_COMMENT_UI");
                                intent.putExtra("type", "follow");
                                intent.putExtra("id_users", id_users);

                                // Example: with isFollowed true, the flag becomes false, the label
                                // shows follow, and followed=false is broadcast.
                                if(userProfile.isFollowed()){
                                    userProfile.setFollowed(false);
                                    textViewFollow.setText(activity.getResources().getString(R.string.follow));
                                    intent.putExtra("followed", false);
                                }else{
                                    userProfile.setFollowed(true);
                                    textViewFollow.setText(activity.getResources().getString(R.string.unfollow));
                                    intent.putExtra("followed", true);
                                }
                                intent.setPackage(activity.getPackageName());
                                activity.sendBroadcast(intent);
                            });
                        }

                        @Override
                        public void apiError(int errorCode, String errorMessage) {
                            // On failure neither the flag nor the label changes; only the server
                            // message is shown.
                            activity.runOnUiThread(() -> {
                                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                            });
                        }
                    });

                });
                textViewBlock.setOnClickListener(v -> {
                    // Same toggle pattern as follow, using the blocked flag and the block and
                    // unblock labels.
                    new CommentApi().blockUser(id_users, new ApiDelegate() {
                        @Override
                        public void apiResult(Object result) {
                            activity.runOnUiThread(() -> {

                                Intent intent = new Intent("com.lanvoza.UPDATE_COMMENT_UI");
                                intent.putExtra("type", "block");
                                intent.putExtra("id_users", id_users);

                                if(userProfile.isBlocked()){
                                    userProfile.setBlocked(false);
                                    textViewBlock.setText(activity.getResources().getString(R.string.block));
                                    intent.putExtra("blocked", false);
                                }else{
                                    userProfile.setBlocked(true);
                                    textViewBlock.setText(activity.getResources().getString(R.string.unblock));
                                    intent.putExtra("blocked", true);
                                }
                                intent.setPackage(activity.getPackageName());
                                // Redrawn because refreshAvatar suppresses the remote image while
                                // the user is blocked and shows the letter or default avatar
                                // instead.
                                refreshAvatar();
                                activity.sendBroadcast(intent);
                            });
                        }

                        @Override
                        public void apiError(int errorCode, String errorMessage) {
                            activity.runOnUiThread(() -> {
                                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                            });
                        }
                    });
                });
            }
            textViewFollow.setVisibility(View.VISIBLE);
        }else{
            textViewFollow.setVisibility(View.GONE);
            textViewBlock.setVisibility(View.GONE);
        }

        // Opens a dialog with a text field whose content is sent as a report about id_users.
        textViewReport.setOnClickListener(v -> {

            final AlertDialog dialogEdit = new AlertDialog.Builder(context).create();
            dialogEdit.setTitle(getString(R.string.reportUser));
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_report_error, null);
            dialogEdit.setView(dialogView);
            // The positive listener stays null here and is replaced on the Button after show(),
            // because the button only exists once the dialog is shown. Setting the listener
            // directly on the Button skips the automatic dismiss, so empty input can be rejected
            // while the dialog stays open.
            dialogEdit.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.send), (DialogInterface.OnClickListener) null);
            dialogEdit.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> {
                dialogEdit.cancel();
            });

            dialogEdit.show();
            dialogEdit.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));


            final EmojiAppCompatEditText editTextReportError = dialogEdit.findViewById(R.id.editTextReportError);
            // Focus is taken at once and the soft keyboard is requested 200 ms later, giving the
            // dialog window time to appear.
            editTextReportError.requestFocus();
            editTextReportError.postDelayed(() -> Tools.showSoftKeyboard(activity, editTextReportError), 200);

            final Button b = dialogEdit.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setTextColor(getResources().getColor(R.color.rose));
            b.setOnClickListener(v1 -> {
                // The button is disabled before anything is sent so that repeated taps don't send
                // duplicates. Text that is empty after trimming re-enables it without a request.
                b.setEnabled(false);
                String message = editTextReportError.getText().toString().trim();
                if (message.equals("")) {
                    b.setEnabled(true);
                } else {
                    new UserApi().reportUser(id_users, message, new ApiDelegate() {
                        @Override
                        public void apiResult(Object result) {
                            activity.runOnUiThread(() -> {
                                // On success a confirmation dialog opens and the report dialog is
                                // dismissed behind it.
                                AlertDialog dialogSent = new AlertDialog.Builder(context).create();
                                dialogSent.setTitle(activity.getString(R.string.reportUser));
                                dialogSent.setMessage(activity.getString(R.string.reportUserSent));
                                dialogSent.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), (dialog, which) -> {
                                    dialogSent.dismiss();
                                });
                                dialogSent.show();
                                dialogSent.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.rose));
                                dialogEdit.dismiss();
                            });
                        }

                        @Override
                        public void apiError(int errorCode, String errorMessage) {
                            activity.runOnUiThread(() -> {
                                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                            });
                        }
                    });
                }
            });
        });

        // A name longer than 15 characters after trimming stacks the name row vertically. A
        // 16-character name stacks, while a 15-character name stays side by side.
        String username = userProfile.getUsername().trim();
        textViewUsername.setText(username);

        if(username.length() > 15){
            linearLayoutPseudo.setOrientation(LinearLayout.VERTICAL);
        }else{
            linearLayoutPseudo.setOrientation(LinearLayout.HORIZONTAL);
        }

        final Profil profil = userProfile.getProfile();

        // An empty bio hides the field; otherwise the trimmed text is shown.
        if (profil.getBio().equals("")) {
            textViewBio.setVisibility(View.GONE);
        } else {
            textViewBio.setText(profil.getBio().trim());
            textViewBio.setVisibility(View.VISIBLE);
        }
        // sociaux
        if (profil.getUrl_facebook().equals("")) {
            // An empty link gets the grey icon and no click listener; a non-empty one gets the
            // pink icon and opens the URL on tap. The same rule applies to Instagram, Twitter and
            // the website below.
            imageViewFacebook.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_facebook_grey__48));
        } else {
            imageViewFacebook.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_facebook_pink__48));
            imageViewFacebook.setOnClickListener(v -> {
                String url = profil.getUrl_facebook();
                // The URL is read again from the same Profil object when the icon is tapped.
                Tools.openCustomIntent(getActivity(), url, false);
            });
        }

        if (profil.getUrl_instagram().equals("")) {
            imageViewInstagram.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_instagram_grey__48));
        } else {
            imageViewInstagram.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_instagram_pink__48));
            imageViewInstagram.setOnClickListener(v -> {
                String url = profil.getUrl_instagram();
                Tools.openCustomIntent(getActivity(), url, false);
            });
        }

        if (profil.getUrl_twitter().equals("")) {
            imageViewTwitter.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_twitter_grey__48));
        } else {
            imageViewTwitter.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_twitter_pink__48));
            imageViewTwitter.setOnClickListener(v -> {
                String url = profil.getUrl_twitter();
                Tools.openCustomIntent(getActivity(), url, false);
            });
        }

        if (profil.getUrl_blog().equals("")) {
            imageViewWebsite.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_website_grey__48));
        } else {
            imageViewWebsite.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_website_pink__48));
            imageViewWebsite.setOnClickListener(v -> {
                String url = profil.getUrl_blog();
                Tools.openCustomIntent(getActivity(), url, false);
            });
        }

        // Each counter is looked up by key in the stats map and displayed in its formatted form.
        textViewCountPhotos.setText(userProfile.getStats().get("count_photos").getFormatted());
        textViewCountContributions.setText(userProfile.getStats().get("count_contribute").getFormatted());
        textViewCountFollowers.setText(userProfile.getStats().get("count_followers").getFormatted());
        textViewCountSubscriptions.setText(userProfile.getStats().get("count_following").getFormatted());
        textViewCountComments.setText(userProfile.getStats().get("count_comments").getFormatted());

    }

    /**
     * Shows one of three avatar states: the remote image when an avatar URL exists and the user
     * isn't blocked; otherwise the letter if one is set, or else the default image, on a
     * background tinted with the avatar's colour. The block callback calls this again after each
     * toggle.
     */
    public void refreshAvatar(){
        if (userProfile.getAvatar().getAvatar() != null && !userProfile.isBlocked()) {
            tAvatar.setVisibility(View.GONE);
            iAvatar.setVisibility(View.VISIBLE);
            iDefaultAvatar.setVisibility(View.GONE);
            // Both Picasso caches are bypassed, so each call fetches the image again and a changed
            // picture at the same URL is picked up.
            Picasso.get()
                    .load(userProfile.getAvatar().getAvatar())
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .transform(new RoundedTransformation())
                    .into(iAvatar);
        }
        else{
            iAvatar.setVisibility(View.GONE);
            if (!userProfile.getAvatar().getLettre().equals("")) {
                tAvatar.setVisibility(View.VISIBLE);
                tAvatar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
                iDefaultAvatar.setVisibility(View.GONE);
                tAvatar.setText(userProfile.getAvatar().getLettre());
            } else {
                tAvatar.setVisibility(View.GONE);
                iDefaultAvatar.setVisibility(View.VISIBLE);
            }
            ((GradientDrawable) lAvatar.getBackground()).setColor(Color.parseColor(userProfile.getAvatar().getHexa()));
        }
    }

    @Click(R.id.imageViewClose)
    public void closeDialog(){
        // Dismissal is posted through runOnUiThread, so it depends on the fragment still having an
        // activity.
        getActivity().runOnUiThread(() -> {
            dismiss();
        });
    }

    /**
     * Must be called before the views are bound, because init reads this id when the buttons are
     * set up.
     */
    public void setId_users(Integer id_users) {
        this.id_users = id_users;
    }

    /**
     * Must be set before the views are bound; init and refreshAvatar both read this object.
     */
    public void setUserProfile(User userProfile) {
        this.userProfile = userProfile;
    }
}

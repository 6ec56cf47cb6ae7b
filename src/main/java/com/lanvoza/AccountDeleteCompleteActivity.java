/*
 * Shows the closing screen after an account deletion and signs the user out from it. onCreate
 * reads a subscription flag and a list of links from the launching intent. onStart shows those
 * links, one per line and clickable, only when the flag is set and the list is not empty. Back
 * presses are ignored, so the button is the only way out: it signs out of Google, removes the
 * stored user session, returns result 102 and reopens HomeActivity_.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.lanvoza.model.HandleLinkClickInsideTextView;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;

@EActivity(R.layout.activity_account_delete_complete)
public class AccountDeleteCompleteActivity extends MasterActivity {
    @ViewById
    Button buttonLogin;
    @ViewById
    TextView textViewCancelPremium;
    @ViewById
    TextView textViewCancelPremiumLinks;

    private boolean hasInAppSubscription = false;
    private ArrayList<String> links = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // Each extra is read only when present, so without it the field keeps its default of false
        // or an empty list.
        if (i.hasExtra("hasInAppSubscription")) {
            hasInAppSubscription = i.getBooleanExtra("hasInAppSubscription", false);
        }
        if (i.hasExtra("links")) {
            links = i.getStringArrayListExtra("links");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Both conditions must hold: a true flag with zero links still hides the cancellation
        // section.
        if (hasInAppSubscription && links.size() > 0) {
            String linksString = "";
            // Every link gets a trailing newline, so ["a", "b"] becomes "a\nb\n".
            for (String link: links) linksString += link + "\n";
            textViewCancelPremiumLinks.setText(linksString);
            textViewCancelPremium.setVisibility(View.VISIBLE);
            textViewCancelPremiumLinks.setVisibility(View.VISIBLE);
            // The anonymous listener keeps this activity as the context that clickUniversalLink
            // receives.
            Activity context = this;
            Tools.setLinkclickEvent(textViewCancelPremiumLinks, new HandleLinkClickInsideTextView() {
                @Override
                public void onLinkClicked(String link) {
                    Tools.clickUniversalLink(link, context);
                }
            });
        } else {
            textViewCancelPremium.setVisibility(View.GONE);
            textViewCancelPremiumLinks.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean showReturnButton() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    @Click(R.id.buttonLogin)
    void validBtClick() {
        // Disabled to block repeated taps; it is never re-enabled because the activity finishes
        // below.
        buttonLogin.setEnabled(false);

        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // The sign-out result is not awaited; the local session is removed right after.
        mGoogleSignInClient.signOut();

        UserUtils.getInstance(this).removeUserSession();

        // Sets a shared static flag that other code reads to know the home content must reload.
        Constants.REFRESH_HOME = true;
        // Result 102 goes back to the caller; AccountDeleteStep1Activity forwards 102 for its
        // request code 2 and finishes too.
        setResult(102);
        finish();
        Intent intent = new Intent(this, com.lanvoza.HomeActivity_.class);
        // If HomeActivity_ is already in the task, the activities above it are cleared, so the
        // deletion screens cannot be reached again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}

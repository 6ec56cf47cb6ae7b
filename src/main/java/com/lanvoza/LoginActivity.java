/*
 * Sign-in screen that offers email login plus Google or Huawei account login, depending on which
 * mobile services Tools reports as present. onCreate builds the Google and Huawei sign-in clients,
 * onStart shows the matching buttons and sets up the bottom sheet once, and signInGoogle and
 * signInHuawei launch the provider screens whose results come back in onActivityResult. A provider
 * account is passed to UserApi, which answers through the UserDelegate methods; apiRequireUserName
 * opens the bottom sheet so the user can link that account to an existing login or sign up with a
 * new username, which clickAssociateSignup submits. The fields choice, signin_choice, mAccount and
 * huaweiAuthAccount carry this state between the callbacks, and apiResult saves the user, opens
 * the local databases, registers for push and closes the screen.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.huawei.hms.support.api.entity.auth.Scope;
import com.huawei.hms.support.hwid.ui.HuaweiIdAuthButton;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.UserDelegate;
import com.lanvoza.model.IBCouchbaseManager;
import com.lanvoza.model.User;
import com.lanvoza.service.MessageService;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends MasterActivity implements UserDelegate {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();
    LinearLayout linearLayoutloading, bottomSheetLogin;
    EditText editTextUsernameOrEmail, editTextPassword, editTextUsername;
    TextInputLayout usernameOrEmailWrapper, passwordWrapper, usernameWrapper;
    TextView textViewTitle, signInOrTextView;
    Button buttonAssociateSignup, buttonSignInUp;
    SignInButton buttonSignInGoogle;
    HuaweiIdAuthButton buttonSignInHuawei;

    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Values for choice, which bottom-sheet form is showing; 0 means none and is restored whenever
     * the sheet collapses.
     */
    private final int CHOICE_ASSOCIATE = 1;
    private final int CHOICE_SIGNUP = 2;
    /**
     * Values for signin_choice, the sign-in path last started; clickAssociateSignup uses it to
     * pick the Google or Huawei API call and does nothing for the email path.
     */
    private final int CHOICE_SIGNIN_LANVOZA = 100;
    private final int CHOICE_SIGNIN_GOOGLE = 101;
    private final int CHOICE_SIGNIN_HUAWEI = 102;
    private int choice, signin_choice;

    /**
     * Request codes routed in onActivityResult; 2 is used separately for the email screen launched
     * by clickSignInUp.
     */
    private final int RC_SIGN_IN = 101;
    private final int RC_HUAWEI_SIGN_IN = 8888;

    private GoogleSignInClient googleSignInClient;
    private AccountAuthService accountAuthService;
    /**
     * Only one provider account is held at a time: each onLoggedIn overload stores its own account
     * and nulls the other.
     */
    private AuthAccount huaweiAuthAccount;
    private GoogleSignInAccount mAccount;
    /**
     * Set in onCreate; they decide which clients are built, which buttons show in onStart and
     * which push token apiResult fetches.
     */
    private boolean isGooglePlayServicesAvailable = true;
    private boolean isHuaweiMobileServicesAvailable = false;

    @Override
    protected boolean showReturnButton() {
        return true;
    }

    private final UserApi userApi = new UserApi();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // login Google, check if GMS installed
        isGooglePlayServicesAvailable = Tools.isGMS(this);
        isHuaweiMobileServicesAvailable = Tools.isHMS(this);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        if (isGooglePlayServicesAvailable) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail()
                    .build();

            // Build a GoogleSignInClient with the options specified by gso.
            googleSignInClient = GoogleSignIn.getClient(this, gso);
        }

        // login huawei ID, check if HMS installed
        if (isHuaweiMobileServicesAvailable) {
            // Huawei sign-in asks for the email scope plus the account ID and an authorization
            // code.
            List<Scope> scopeList = new ArrayList<>();
            scopeList.add(new Scope("email"));
            AccountAuthParamsHelper authParamsHelper = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM);
            authParamsHelper.setScopeList(scopeList).setId().setAuthorizationCode();
            accountAuthService = AccountAuthManager.getService(this, authParamsHelper.createParams());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // show / hide the "or" separator text
        if (isGooglePlayServicesAvailable || isHuaweiMobileServicesAvailable)
            signInOrTextView.setVisibility(View.VISIBLE);
        else
            signInOrTextView.setVisibility(View.GONE);

        // show / hide the Google or Huawei sign-in button
        if (isGooglePlayServicesAvailable) {
            buttonSignInGoogle.setSize(SignInButton.SIZE_STANDARD);
            buttonSignInGoogle.setColorScheme(SignInButton.COLOR_DARK);
            buttonSignInGoogle.setVisibility(View.VISIBLE);
        }
        else
            buttonSignInGoogle.setVisibility(View.GONE);

        if (isHuaweiMobileServicesAvailable)
            buttonSignInHuawei.setVisibility(View.VISIBLE);
        else
            buttonSignInHuawei.setVisibility(View.GONE);

        // bottom sheet (signin), set up only once since onStart runs again after each restart
        if (bottomSheetBehavior != null)
            return;
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLogin);

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Collapsing the sheet, by the user or by cancelBottomSheet, ends any pending link
                // or sign-up: the spinner hides, the three sign-in buttons re-enable and choice
                // returns to 0, so clickAssociateSignup does nothing until apiRequireUserName
                // picks a form again.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    linearLayoutloading.setVisibility(View.GONE);

                    buttonSignInGoogle.setEnabled(true);
                    buttonSignInHuawei.setEnabled(true);
                    buttonSignInUp.setEnabled(true);

                    Tools.hideSoftKeyboard(LoginActivity.this, bottomSheet);

                    choice = 0;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // clickSignInUp disables this button before opening the email screen. Returning here from
        // that screen re-enables it, unless a Google or Huawei sign-in is still in progress.
        if (linearLayoutloading.getVisibility() != View.VISIBLE)
            buttonSignInUp.setEnabled(true);
    }


    /**
     * Starts Google sign-in; googleSignInClient exists only when GMS was found, so this is
     * reachable only through the visible Google button. The spinner shows and all three buttons
     * stay disabled until onActivityResult or an API callback restores them.
     */
    void signInGoogle(){
        signin_choice = CHOICE_SIGNIN_GOOGLE;
        linearLayoutloading.setVisibility(View.VISIBLE);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);

        buttonSignInGoogle.setEnabled(false);
        buttonSignInHuawei.setEnabled(false);
        buttonSignInUp.setEnabled(false);

    }

    /**
     * Huawei counterpart of signInGoogle; accountAuthService is built only when HMS was found.
     */
    void signInHuawei(){
        signin_choice = CHOICE_SIGNIN_HUAWEI;
        linearLayoutloading.setVisibility(View.VISIBLE);
        startActivityForResult(accountAuthService.getSignInIntent(), RC_HUAWEI_SIGN_IN);

        buttonSignInGoogle.setEnabled(false);
        buttonSignInHuawei.setEnabled(false);
        buttonSignInUp.setEnabled(false);
    }

    /**
     * Routes by request code: both provider codes hand the account to onLoggedIn or undo the
     * loading state on failure; code 2 is the email screen, whose result 101 means it already
     * signed the user in, so this screen closes as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Google sign-in
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // Signed in successfully
                onLoggedIn(account);
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                linearLayoutloading.setVisibility(View.GONE);
                buttonSignInGoogle.setEnabled(true);
                buttonSignInHuawei.setEnabled(true);
                buttonSignInUp.setEnabled(true);
            }
        }
        // Huawei sign-in
        else if (requestCode == RC_HUAWEI_SIGN_IN) {
            com.huawei.hmf.tasks.Task<AuthAccount> authAccountTask = AccountAuthManager.parseAuthResultFromIntent(data);
            if (authAccountTask.isSuccessful()) {
                AuthAccount authAccount = authAccountTask.getResult();
                // A Huawei account without a union ID is treated like a failed sign-in and is not
                // sent to the server.
                if(authAccount.getUnionId() != null)
                    onLoggedIn(authAccount);
                else {
                    linearLayoutloading.setVisibility(View.GONE);
                    buttonSignInGoogle.setEnabled(true);
                    buttonSignInHuawei.setEnabled(true);
                    buttonSignInUp.setEnabled(true);
                }
            } else {
                linearLayoutloading.setVisibility(View.GONE);
                buttonSignInGoogle.setEnabled(true);
                buttonSignInHuawei.setEnabled(true);
                buttonSignInUp.setEnabled(true);
            }
        }
        // IBAuth
        else if(requestCode == 2) {
            // 101 is the result LoginActivityEmail sets on success; any other result, such as
            // backing out, leaves this screen open.
            if (resultCode == 101) {
                Constants.REFRESH_HOME = true;
                finish();
            }
        }

        // broadcast a refresh after login
        Intent i = new Intent("com.lanvoza.REFRESH_AFTER_LOGIN");
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    /**
     * Keeps the Google account for a later associate or sign-up call and asks the server to sign
     * in with it; UserApi replies through apiResult, apiError or apiRequireUserName.
     */
    private void onLoggedIn(GoogleSignInAccount account) {
        mAccount = account;
        huaweiAuthAccount = null;
        userApi.signInWithGoogle(account, this);
    }

    /**
     * Huawei counterpart of the Google overload, keeping huaweiAuthAccount for
     * clickAssociateSignup.
     */
    private void onLoggedIn(AuthAccount account) {
        huaweiAuthAccount = account;
        mAccount = null;
        userApi.signInWithHuawei(account, this);
    }

    /**
     * Collapsing fires the callback set up in onStart, which resets the loading state and choice.
     */
    void cancelBottomSheet(){
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Submits the form chosen in apiRequireUserName: CHOICE_ASSOCIATE sends an existing username
     * or email and password to link with the provider account, CHOICE_SIGNUP sends only a new
     * username. The button stays disabled while a request is out and is re-enabled on a validation
     * error, an unmatched signin_choice, or apiError. Example: after Google sign-in triggers
     * apiRequireUserName and the user picks create account, choice is 2 and signin_choice 101, so
     * a filled username goes to signUpWithGoogle.
     */
    void clickAssociateSignup() {

        if(choice == CHOICE_ASSOCIATE) {

            // With no provider account kept there is nothing to link, so the sheet just closes.
            if(mAccount == null && huaweiAuthAccount == null) {
                cancelBottomSheet();
                return;
            }

            buttonAssociateSignup.setEnabled(false);

            Boolean hasError = false;
            // Clears errors from a previous attempt before validating again.
            usernameOrEmailWrapper.setError("");
            passwordWrapper.setError("");

            // Both fields are checked before returning so both error messages can show at once.
            if (editTextUsernameOrEmail.getText() == null || editTextUsernameOrEmail.getText().toString().equals("")) {
                usernameOrEmailWrapper.setError(getString(R.string.usernameOrEmailRequired));
                hasError = true;
            }
            if (editTextPassword.getText() == null || editTextPassword.getText().toString().equals("")) {
                passwordWrapper.setError(getString(R.string.passwordRequired));
                hasError = true;
            }

            if (!hasError) {
                if(signin_choice == CHOICE_SIGNIN_GOOGLE)
                    userApi.signInWithGoogle(editTextUsernameOrEmail.getText().toString(), editTextPassword.getText().toString(), mAccount, this);
                else if(signin_choice == CHOICE_SIGNIN_HUAWEI)
                    userApi.signInWithHuawei(editTextUsernameOrEmail.getText().toString(), editTextPassword.getText().toString(), huaweiAuthAccount, this);
                else
                    buttonAssociateSignup.setEnabled(true);
            } else {
                buttonAssociateSignup.setEnabled(true);
            }

        }
        else if(choice == CHOICE_SIGNUP) {

            if(mAccount == null &&  huaweiAuthAccount == null) {
                cancelBottomSheet();
                return;
            }

            buttonAssociateSignup.setEnabled(false);

            Boolean hasError = false;
            usernameWrapper.setError("");

            if (editTextUsername.getText() == null || editTextUsername.getText().toString().equals("")) {
                usernameWrapper.setError(getString(R.string.usernameOrEmailRequired));
                hasError = true;
            }

            if (!hasError) {
                if(signin_choice == CHOICE_SIGNIN_GOOGLE)
                    userApi.signUpWithGoogle(editTextUsername.getText().toString(), mAccount, this);
                else if(signin_choice == CHOICE_SIGNIN_HUAWEI)
                    userApi.signUpWithHuawei(editTextUsername.getText().toString(), huaweiAuthAccount, this);
                else
                    buttonAssociateSignup.setEnabled(true);
            } else {
                buttonAssociateSignup.setEnabled(true);
            }

        }

    }

    /**
     * Success callback shared by the provider paths here; the UI and storage work is posted to the
     * main thread, while REFRESH_HOME and finish run directly on the calling thread.
     */
    @Override
    public void apiResult(User user) {
        runOnUiThread(()->{
            // save user
            UserUtils.getInstance(this).saveUser(user, true);
            // create or open the databases and start replication if needed
            IBCouchbaseManager.getInstance(this).createOrOpenDatabases();
            IBCouchbaseManager.getInstance(this).startReplicatorsIfNeeded();
            // get token google / huawei
            if(isGooglePlayServicesAvailable){
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                    // A failed token request is dropped; the saved sign-in still stands.
                    if (!task.isSuccessful()) {
                        return;
                    }
                    // Get new FCM registration token
                    String token = task.getResult();

                    Tools.storeRegIdInPref(token, "android_1.1");
                    Tools.sendRegistrationToServer(token, "android_1.1");
                });
            }
            else if(isHuaweiMobileServicesAvailable){
                try {
                    MessageService messageService = new MessageService();
                    messageService.getHMSToken(this);
                }
                catch (Exception ee){}
            }
        });
        Constants.REFRESH_HOME = true;
        finish();
    }

    /**
     * Shows the server message and returns every button and the spinner to idle, whichever path
     * was in progress.
     */
    @Override
    public void apiError(String msg) {
        runOnUiThread(()->{
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            buttonAssociateSignup.setEnabled(true);
            linearLayoutloading.setVisibility(View.GONE);
            buttonSignInGoogle.setEnabled(true);
            buttonSignInHuawei.setEnabled(true);
            buttonSignInUp.setEnabled(true);
        });
    }

    /**
     * Called when the provider account is not yet tied to a username. The non-cancelable dialog
     * forces a choice: each button sets choice, shows only that form's fields and expands the
     * sheet for clickAssociateSignup.
     */
    @Override
    public void apiRequireUserName(String msg) {
        runOnUiThread(()->{
            final AlertDialog dialogDelete = new AlertDialog.Builder(this).create();
            dialogDelete.setMessage(msg);
            dialogDelete.setCancelable(false);
            dialogDelete.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.associate), (dialog, which) -> {
                choice = CHOICE_ASSOCIATE;
                usernameOrEmailWrapper.setVisibility(View.VISIBLE);
                passwordWrapper.setVisibility(View.VISIBLE);
                usernameWrapper.setVisibility(View.GONE);
                buttonAssociateSignup.setText(getString(R.string.associate));
                textViewTitle.setText(getString(R.string.connexion));
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            });
            dialogDelete.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.createAccount), (dialog, which) -> {
                choice = CHOICE_SIGNUP;
                usernameOrEmailWrapper.setVisibility(View.GONE);
                passwordWrapper.setVisibility(View.GONE);
                usernameWrapper.setVisibility(View.VISIBLE);
                buttonAssociateSignup.setText(getString(R.string.registration));
                textViewTitle.setText(getString(R.string.registration));
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            });
           // Avoids showing a dialog on a window that is already closing.
           if(!isFinishing())
                dialogDelete.show();
        });
    }

    /**
     * Opens the email login screen with request code 2; the button stays disabled until onResume
     * finds no provider sign-in in progress, and a 101 result closes this screen in
     * onActivityResult.
     */
    public void clickSignInUp() {
        buttonSignInUp.setEnabled(false);
        signin_choice = CHOICE_SIGNIN_LANVOZA;
        Intent myIntent = new Intent(this, LoginActivityEmail_.class);
        startActivityForResult(myIntent, 2);
    }
}

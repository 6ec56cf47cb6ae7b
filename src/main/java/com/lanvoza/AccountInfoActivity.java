/*
 * Lets a signed-in user change their email and password, and link or unlink Google and Huawei
 * accounts. onCreate builds sign-in clients only for the services the device reports. onStart
 * fills the form from the locally stored User. validBtClick checks the input, then asks the user
 * to prove who they are, either through a linked provider's sign-in screen or through a password
 * bottom sheet. onActivityResult routes each sign-in result by request code to UserApi.editInfo or
 * linkUpdate. The delegate callbacks then update the stored User and the views on the main thread.
 */
package com.lanvoza;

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
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.User;
import com.lanvoza.tools.Form;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

/**
 * Acts as the ApiDelegate only for the save request (editInfo); link and unlink calls pass their
 * own anonymous delegates instead.
 */
public class AccountInfoActivity extends MasterActivity implements ApiDelegate {

    TextInputLayout emailWrapper, newPasswordWrapper, usernameOrEmailWrapper, passwordWrapper, usernameWrapper;
    EditText editTextEmail, editTextNewPassword, editTextUsernameOrEmail, editTextPassword, editTextUsername;
    Button buttonSave, buttonAssociateSignup;
    TextView infoPassword, accountProvider, huaweiAccountProvider, passwordTitle, associated, associate, textViewAssociated, textViewAssociate, textViewHuaweiAssociate, textViewHuaweiAssociated, textViewTitle;
    LinearLayout associateLinearLayout, linearLayoutloading, associateHuaweiLinearLayout;
    LinearLayout bottomSheetLogin;
    /**
     * Null until the first onStart; once it is non-null, later onStart calls return before
     * registering a second sheet callback.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Copy of the stored user, reloaded on every onStart; link and save callbacks change it and
     * write it back through UserUtils.
     */
    private User user;
    /**
     * Email as it was loaded, compared with the field in validBtClick to tell whether anything
     * changed.
     */
    private String mEmail;
    private UserApi userApi = new UserApi();
    private GoogleSignInClient googleSignInClient;
    private AccountAuthService accountAuthService;
    /**
     * Overwritten in onCreate; when a service is absent its client field stays null, so uses of
     * googleSignInClient and accountAuthService sit behind the matching flag, a linked id check,
     * or controls that onStart hides.
     */
    private boolean isGooglePlayServicesAvailable = true;
    private boolean isHuaweiMobileServicesAvailable = false;
    /**
     * Request codes separate four result flows in onActivityResult: Google or Huawei
     * re-authentication before saving, and Google or Huawei linking.
     */
    private final int RC_SIGN_IN = 101;
    private final int RC_LINK = 102;
    private final int RC_HUAWEI_SIGN_IN = 8888;
    private final int RC_HUAWEI_LINK = 8889;

    @Override
    protected boolean showReturnButton() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Probed once per creation; onStart and validBtClick read these flags to decide which
        // providers to offer.
        isGooglePlayServicesAvailable = Tools.isGMS(this);
        isHuaweiMobileServicesAvailable = Tools.isHMS(this);

        if (isGooglePlayServicesAvailable) {
            // Asks for an ID token and the email, so the GoogleSignInAccount handed to editInfo
            // carries both.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail()
                    .build();
            googleSignInClient = GoogleSignIn.getClient(this, gso);
        }

        if (isHuaweiMobileServicesAvailable) {
            // Huawei sign-in requests the account id and an authorization code; linking later
            // reads the union id from the result.
            AccountAuthParams authParams = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setId().setAuthorizationCode().createParams();
            accountAuthService = AccountAuthManager.getService(this, authParams);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads the user each time the screen becomes visible, so changes saved while it was
        // hidden show up.
        user = UserUtils.getInstance(this).getUser();
        getSupportActionBar().setTitle(user.getUsername());
        mEmail = user.getEmail();
        editTextEmail.setText(mEmail);
        // Names the providers that can re-authenticate: both when both services exist, Huawei
        // alone, otherwise Google, which is also the text when neither service is present.
        if (isGooglePlayServicesAvailable && isHuaweiMobileServicesAvailable)
            infoPassword.setText(getString(R.string.IBPasswordInfo, "Google/Huawei"));
        else if (isHuaweiMobileServicesAvailable)
            infoPassword.setText(getString(R.string.IBPasswordInfo, "Huawei"));
        else
            infoPassword.setText(getString(R.string.IBPasswordInfo, "Google"));
        accountProvider.setText(getString(R.string.accountProvider, "Google"));
        huaweiAccountProvider.setText(getString(R.string.accountProvider, "Huawei"));
        // The title switches between change and set wording depending on whether the account
        // already has a password.
        if (user.isHasPassword())
            passwordTitle.setText(getString(R.string.changeIBPasswordTitle, getString(R.string.app_name)));
        else
            passwordTitle.setText(getString(R.string.setIBPasswordTitle, getString(R.string.app_name)));
        if (isGooglePlayServicesAvailable) {
            accountProvider.setVisibility(View.VISIBLE);
            associateLinearLayout.setVisibility(View.VISIBLE);
            // A null Google id means no link, so the action offers to associate; otherwise it
            // offers to dissociate.
            if (user.getGoogle_id() == null) {
                associated.setText(getString(R.string.notAssociated));
                associate.setText(getString(R.string.associate));
            } else {
                associated.setText(getString(R.string.associated));
                associate.setText(getString(R.string.dissociate));
            }
        } else {
            accountProvider.setVisibility(View.GONE);
            associateLinearLayout.setVisibility(View.GONE);
        }
        if (isHuaweiMobileServicesAvailable) {
            huaweiAccountProvider.setVisibility(View.VISIBLE);
            associateHuaweiLinearLayout.setVisibility(View.VISIBLE);
            if (user.getHuawei_id() == null) {
                textViewHuaweiAssociated.setText(getString(R.string.notAssociated));
                textViewHuaweiAssociate.setText(getString(R.string.associate));
            } else {
                textViewHuaweiAssociated.setText(getString(R.string.associated));
                textViewHuaweiAssociate.setText(getString(R.string.dissociate));
            }
        } else {
            huaweiAccountProvider.setVisibility(View.GONE);
            associateHuaweiLinearLayout.setVisibility(View.GONE);
        }

        // Clears a spinner left on from a flow that went to another screen, for example a sign-in
        // activity.
        linearLayoutloading.setVisibility(View.GONE);

        // Initialize bottom sheet, once: onStart runs again after each return from a sign-in screen
        if (bottomSheetBehavior != null)
            return;
        // BottomSheetBehavior.from throws if bottomSheetLogin is not a CoordinatorLayout child
        // that carries the bottom sheet behavior.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLogin);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int newState) {
                // Collapsing, whether by swipe or through cancelBottomSheet, ends the password
                // prompt: the spinner goes away, Save works again, and the keyboard is dismissed.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    linearLayoutloading.setVisibility(View.GONE);
                    buttonSave.setEnabled(true);
                    Tools.hideSoftKeyboard(AccountInfoActivity.this, view);
                }
            }

            @Override
            public void onSlide(View view, float v) {

            }
        });
    }

    // the 'Valid' button is clicked
    void validBtClick() {

        // Locks Save and shows the spinner before checking, so a second tap cannot start a second
        // flow; each exit below finishes, re-enables Save, or hands off to a sign-in screen or the
        // sheet.
        buttonSave.setEnabled(false);
        linearLayoutloading.setVisibility(View.VISIBLE);

        // Checkings
        int error = 0;
        // The email must pass Form.isValidEmail; error is only a flag, so each failing field shows
        // its message before the method decides.
        if (editTextEmail.getText() == null || !Form.isValidEmail(editTextEmail.getText().toString())) {
            emailWrapper.setError(getResources().getString(R.string.errorEmail));
            error = 1;
        }

        // The new password is optional: empty means keep the current one, and only a non-empty
        // value goes through Form.isValidPassword.
        if (
                editTextNewPassword.getText() != null &&
                        !editTextNewPassword.getText().toString().equals("") &&
                        !Form.isValidPassword(editTextNewPassword.getText().toString())
        ) {
            newPasswordWrapper.setError(getResources().getString(R.string.newPasswordError));
            error = 1;
        }

        if (error == 0) {
            if (editTextEmail.getText().toString().equals(mEmail) && editTextNewPassword.getText().toString().equals("")) {
                // Any change ? (no)
                finish();
            } else {
                // Re-authentication takes the first method that fits: a linked Google account on a
                // device with that service, then a linked Huawei account, otherwise the
                // current-password sheet. Results return to onActivityResult under RC_SIGN_IN or
                // RC_HUAWEI_SIGN_IN.
                if (user.getGoogle_id() != null && isGooglePlayServicesAvailable) {
                    startActivityForResult(googleSignInClient.getSignInIntent(), RC_SIGN_IN);
                } else if (user.getHuawei_id() != null && isHuaweiMobileServicesAvailable) {
                    startActivityForResult(accountAuthService.getSignInIntent(), RC_HUAWEI_SIGN_IN);
                } else {
                    // Turns the shared sheet into a password-only prompt: the username fields are
                    // hidden, the hint and title change, and its button becomes the confirm action
                    // handled by clickAssociateSignup.
                    usernameOrEmailWrapper.setVisibility(View.GONE);
                    passwordWrapper.setVisibility(View.VISIBLE);
                    usernameWrapper.setVisibility(View.GONE);
                    passwordWrapper.setHint(getString(R.string.passwordActual));
                    buttonAssociateSignup.setText(getString(R.string.valid));
                    textViewTitle.setText(getString(R.string.authentication));
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        } else {
            // Validation failed, so the lock taken at the top is released.
            buttonSave.setEnabled(true);
            linearLayoutloading.setVisibility(View.GONE);
        }

    }

    /**
     * Success callback for editInfo; the work is posted with runOnUiThread so views are touched on
     * the main thread whatever thread calls back.
     */
    @Override
    public void apiResult(Object o) {
        // User saved data
        runOnUiThread(() -> {
            // Marks the account as having a password once one was set here, so onStart shows the
            // change wording and the unlink actions are allowed afterwards.
            if (!user.isHasPassword() && !editTextNewPassword.getText().toString().equals(""))
                user.setHasPassword(true);
            Toast.makeText(this, getResources().getString(R.string.modificationSaved), Toast.LENGTH_LONG).show();
            // Copies the submitted email into the cached user and saves it before closing, so the
            // next load of the user sees it.
            user.setEmail(editTextEmail.getText().toString());
            UserUtils.getInstance(this).saveUser(user, false);
            finish();
        });
    }

    /**
     * Failure callback for editInfo from any path. The sheet's button is always unlocked; Save and
     * the spinner are reset only when the sheet is not expanded, because collapsing an open sheet
     * does that reset.
     */
    @Override
    public void apiError(int i, String s) {
        // Saving error
        runOnUiThread(() -> {
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            buttonAssociateSignup.setEnabled(true);
            if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                buttonSave.setEnabled(true);
                linearLayoutloading.setVisibility(View.GONE);
            }
        });
    }

    void cancelBottomSheet() {
        // Collapsing fires the sheet callback set in onStart, which restores Save and hides the
        // spinner.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the request code; codes other than the four constants get only the
        // superclass handling.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // getSignedInAccountFromIntent wraps a cancelled or failed sign-in so that getResult
            // throws ApiException.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with our API
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // Sends the edited email and new password with the Google account as proof of
                // identity; the reply reaches apiResult or apiError.
                userApi.editInfo(this, editTextEmail.getText().toString(), editTextNewPassword.getText().toString(), account, this);
            } catch (ApiException e) {
                // Google Sign In failed
                runOnUiThread(() -> buttonSave.setEnabled(true));
            }
        } else if (requestCode == RC_HUAWEI_SIGN_IN) {
            try {
                // A Huawei result needs a successful task and a non-null union id; either failure
                // is turned into an exception, so one catch block shows the error and re-enables
                // Save.
                com.huawei.hmf.tasks.Task<AuthAccount> authAccountTask = AccountAuthManager.parseAuthResultFromIntent(data);
                if (authAccountTask.isSuccessful()) {
                    AuthAccount authAccount = authAccountTask.getResult();
                    if (authAccount.getUnionId() != null) {
                        userApi.editInfo(this, editTextEmail.getText().toString(), editTextNewPassword.getText().toString(), authAccount, this);
                    } else {
                        throw new Exception();
                    }
                } else {
                    throw new Exception();
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(this, getResources().getString(R.string.dataReceivedIsIncorrect), Toast.LENGTH_LONG).show();
                    buttonSave.setEnabled(true);
                });
            }
        } else if (requestCode == RC_LINK) {
            // Linking flow: linkUpdate gets the Google account id, and the same id is stored
            // locally on success.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // On success the local user is updated and saved, then the Google row switches to
                // dissociate; textViewAssociated and textViewAssociate hold the same views as
                // associated and associate.
                userApi.linkUpdate("google", account.getId(), new ApiDelegate() {
                    @Override
                    public void apiResult(Object o) {
                        user.setGoogle_id(account.getId());
                        UserUtils.getInstance(AccountInfoActivity.this).saveUser(user, false);
                        runOnUiThread(() -> {
                            textViewAssociated.setText(getResources().getString(R.string.associated));
                            textViewAssociate.setText(getResources().getString(R.string.dissociate));
                            linearLayoutloading.setVisibility(View.GONE);
                        });
                    }

                    @Override
                    public void apiError(int i, String s) {
                        runOnUiThread(() -> {
                            Toast.makeText(AccountInfoActivity.this, s, Toast.LENGTH_LONG).show();
                            linearLayoutloading.setVisibility(View.GONE);
                        });
                    }
                });
            } catch (ApiException e) {
                // Google Sign In failed, show error
                runOnUiThread(() -> {
                    Toast.makeText(this, getResources().getString(R.string.dataReceivedIsIncorrect), Toast.LENGTH_LONG).show();
                    linearLayoutloading.setVisibility(View.GONE);
                });
            }
        } else if (requestCode == RC_HUAWEI_LINK) {
            try {
                com.huawei.hmf.tasks.Task<AuthAccount> authAccountTask = AccountAuthManager.parseAuthResultFromIntent(data);
                if (authAccountTask.isSuccessful()) {
                    AuthAccount authAccount = authAccountTask.getResult();
                    if (authAccount.getUnionId() != null) {
                        // Huawei linking stores the union id on the server and, on success, in the
                        // local user.
                        userApi.linkUpdate("huawei", authAccount.getUnionId(), new ApiDelegate() {
                            @Override
                            public void apiResult(Object o) {
                                user.setHuawei_id(authAccount.getUnionId());
                                UserUtils.getInstance(AccountInfoActivity.this).saveUser(user, false);
                                runOnUiThread(() -> {
                                    textViewHuaweiAssociated.setText(getResources().getString(R.string.associated));
                                    textViewHuaweiAssociate.setText(getResources().getString(R.string.dissociate));
                                    linearLayoutloading.setVisibility(View.GONE);
                                });
                            }

                            @Override
                            public void apiError(int i, String s) {
                                runOnUiThread(() -> {
                                    Toast.makeText(AccountInfoActivity.this, s, Toast.LENGTH_LONG).show();
                                    linearLayoutloading.setVisibility(View.GONE);
                                });
                            }
                        });
                    } else {
                        throw new Exception();
                    }
                } else {
                    throw new Exception();
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(this, getResources().getString(R.string.dataReceivedIsIncorrect), Toast.LENGTH_LONG).show();
                    linearLayoutloading.setVisibility(View.GONE);
                });
            }
        }
    }

    void clickAssociateSignup() {
        // Confirms the password sheet: sends the current password together with the new email and
        // password and no provider account; the reply goes to apiResult or apiError, like the
        // provider paths.
        userApi.editInfo(this, editTextPassword.getText().toString(), editTextEmail.getText().toString(), editTextNewPassword.getText().toString(), null, null, this);
    }

    /**
     * Toggles the Google link. With no id it starts sign-in and continues in onActivityResult
     * under RC_LINK; with an id it unlinks by sending a null id.
     */
    void associate() {
        linearLayoutloading.setVisibility(View.VISIBLE);
        if (user.getGoogle_id() == null) {
            startActivityForResult(googleSignInClient.getSignInIntent(), RC_LINK);
        } else {
            // Unlinking is refused when the account has no password, so such an account keeps its
            // Google link; the spinner is hidden at once in that case.
            if (user.isHasPassword()) {
                userApi.linkUpdate("google", null, new ApiDelegate() {
                    @Override
                    public void apiResult(Object o) {
                        user.setGoogle_id(null);
                        UserUtils.getInstance(AccountInfoActivity.this).saveUser(user, false);
                        runOnUiThread(() -> {
                            textViewAssociated.setText(getResources().getString(R.string.notAssociated));
                            textViewAssociate.setText(getResources().getString(R.string.associate));
                            linearLayoutloading.setVisibility(View.GONE);
                        });
                    }

                    @Override
                    public void apiError(int i, String s) {
                        runOnUiThread(() -> {
                            Toast.makeText(AccountInfoActivity.this, s, Toast.LENGTH_LONG).show();
                            linearLayoutloading.setVisibility(View.GONE);
                        });
                    }
                });
            } else {
                runOnUiThread(() -> Toast.makeText(this, getResources().getString(R.string.dissociatePasswordWarning), Toast.LENGTH_LONG).show());
                linearLayoutloading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same toggle for Huawei, using RC_HUAWEI_LINK and the union id.
     */
    void associateHuawei() {
        linearLayoutloading.setVisibility(View.VISIBLE);
        if (user.getHuawei_id() == null) {
            startActivityForResult(accountAuthService.getSignInIntent(), RC_HUAWEI_LINK);
        } else {
            if (user.isHasPassword()) {
                userApi.linkUpdate("huawei", null, new ApiDelegate() {
                    @Override
                    public void apiResult(Object o) {
                        user.setHuawei_id(null);
                        UserUtils.getInstance(AccountInfoActivity.this).saveUser(user, false);
                        // After the server unlink succeeds, the app also signs out of the Huawei
                        // account service on the device.
                        accountAuthService.signOut();
                        runOnUiThread(() -> {
                            textViewHuaweiAssociated.setText(getResources().getString(R.string.notAssociated));
                            textViewHuaweiAssociate.setText(getResources().getString(R.string.associate));
                            linearLayoutloading.setVisibility(View.GONE);
                        });
                    }

                    @Override
                    public void apiError(int i, String s) {
                        runOnUiThread(() -> Toast.makeText(AccountInfoActivity.this, s, Toast.LENGTH_LONG).show());
                        linearLayoutloading.setVisibility(View.GONE);
                    }
                });
            } else {
                runOnUiThread(() -> Toast.makeText(this, getResources().getString(R.string.dissociatePasswordWarning), Toast.LENGTH_LONG).show());
                linearLayoutloading.setVisibility(View.GONE);
            }
        }
    }

}

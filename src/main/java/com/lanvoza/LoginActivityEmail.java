/*
 * Email-and-password login screen, opened by LoginActivity with request code 2. signinBtClick
 * validates both fields and sends them to UserApi, which replies through apiResult or apiError;
 * success stores the user, opens the local databases, registers for push and returns 101 to the
 * caller. The screen also opens registration and password recovery, and passes a successful
 * registration back as the same 101 result.
 */
package com.lanvoza;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.UserDelegate;
import com.lanvoza.model.IBCouchbaseManager;
import com.lanvoza.model.User;
import com.lanvoza.service.MessageService;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

public class LoginActivityEmail extends MasterActivity implements UserDelegate {

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    Button buttonConnexion;
    EditText editTextUsernameOrEmail;
    EditText password;
    TextInputLayout usernameOrEmailWrapper, passwordWrapper;

    @Override
    protected boolean showReturnButton() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        getSupportActionBar().setTitle(R.string.loginTitle);

        // return key (action done for the password field)
        password.setOnEditorActionListener((v, actionId, event) -> {
            // The Done key submits only while the button is enabled, so it cannot send a second
            // request while one is out; returning false leaves the key event unconsumed.
            if (actionId == EditorInfo.IME_ACTION_DONE && buttonConnexion.isEnabled()) {
                signinBtClick();
            }
            return false;
        });

    }

    /**
     * Registration uses request code 2; onActivityResult turns its RESULT_OK into this screen's
     * 101.
     */
    void registerBtClick() {
        Intent myIntent = new Intent(getApplicationContext(), RegisterActivity_.class);
        startActivityForResult(myIntent, 2);
    }

    /**
     * Disabling the button first blocks repeated submits; it is re-enabled on a validation error
     * here or in apiError.
     */
    void signinBtClick() {

        Boolean hasError = false;
        buttonConnexion.setEnabled(false);
        usernameOrEmailWrapper.setError("");
        passwordWrapper.setError("");
        if (editTextUsernameOrEmail.getText() == null || editTextUsernameOrEmail.getText().toString().equals("")) {
            usernameOrEmailWrapper.setError(getString(R.string.usernameOrEmailRequired));
            hasError = true;
        }
        // Both fields are checked before returning so both error messages can show together.
        if (password.getText() == null || password.getText().toString().equals("")) {
            passwordWrapper.setError(getString(R.string.passwordRequired));
            hasError = true;
        }

        if (!hasError) {
            UserApi userApi = new UserApi();
            userApi.signIn(editTextUsernameOrEmail.getText().toString(), password.getText().toString(), this);
        } else {
            buttonConnexion.setEnabled(true);
        }
    }

    void passwordLostBtClick() {
        Intent myIntent = new Intent(getApplicationContext(), ForgotPasswordStep1Activity_.class);
        startActivity(myIntent);
    }

    /**
     * The caller reads 101 as signed in and closes too. Unlike LoginActivity, service availability
     * is checked again here through Tools.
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
            if(Tools.isGMS(this)) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    // Get new FCM registration token
                    String token = task.getResult();

                    Tools.storeRegIdInPref(token, "android_1.1");
                    Tools.sendRegistrationToServer(token, "android_1.1");
                });
            }
            else if(Tools.isHMS(this)){
                try {
                    MessageService messageService = new MessageService();
                    messageService.getHMSToken(this);
                }
                catch (Exception ee){}
            }
        });

        setResult(101, new Intent());
        finish();
    }

    @Override
    public void apiError(String msg) {
        runOnUiThread(()->{
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            buttonConnexion.setEnabled(true);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // Any other result goes to the default handling.
       if(resultCode ==  RESULT_OK && requestCode == 2){
            setResult(101, new Intent());
            finish();
        }
        else
            super.onActivityResult(requestCode, resultCode, data);

    }
}

/*
 * Final password-reset step: it takes a new password and submits it along with the user id and
 * code received from step 2. A password that fails Form.isValidPassword shows an error and sends
 * nothing. A valid one goes to UserApi.setNewPassword with this activity as the delegate. Success
 * opens the completion screen, and an error is shown as a toast with the button re-enabled. The
 * subclass ForgotPasswordStep3Activity_ binds the fields and routes clicks to validBtClick.
 */
package com.lanvoza;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.tools.Form;

public class ForgotPasswordStep3Activity extends MasterActivity implements ApiDelegate {

    TextInputLayout passwordWrapper;

    EditText editTextPassword;

    Button buttonValid;

    TextView stepXofY;

    String userId;
    String code;

    @Override
    protected boolean showReturnButton() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        // These are the "userId" and "code" extras put into the intent by step 2's apiResult.
        userId = intent.getStringExtra("userId");
        code = intent.getStringExtra("code");
        getSupportActionBar().setTitle("");

        // Done on the keyboard submits only while the button is enabled, which blocks a second
        // request while one is pending. Returning false keeps the default action.
        editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE && buttonValid.isEnabled()) {
                    validBtClick();
                }
                return false;
            }
        });
        // Shows step 3 of 3.
        stepXofY.setText(getString(R.string.stepXofY, 3,3));
    }

    void validBtClick() {
        Boolean hasError = false;

        // Disabled for the duration of the request. It is re-enabled on a failed check or in
        // apiError, while the success path leaves it disabled.
        buttonValid.setEnabled(false);
        passwordWrapper.setError("");

        // The password rules live in Form.isValidPassword.
        if(!Form.isValidPassword(editTextPassword.getText().toString())) {
            hasError = true;
            passwordWrapper.setError(getResources().getString(R.string.errorPassword));
            buttonValid.setEnabled(true);
        }

        if(!hasError) {
            new UserApi().setNewPassword(userId, code, editTextPassword.getText().toString(), this);
        }
    }

    /**
     * API Results & errors
     */
    @Override
    public void apiResult(Object results) {
        // runOnUiThread ensures the next screen is started on the UI thread, whichever thread the
        // API calls back on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), ForgotPasswordCompleteActivity_.class);
                startActivity(intent);
            }
        });
    }


    @Override
    public void apiError(int status, String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ForgotPasswordStep3Activity.this , error, Toast.LENGTH_LONG);
                toast.show();
                // Re-enables the button disabled in validBtClick so the user can try again.
                buttonValid.setEnabled(true);
            }
        });
    }
}

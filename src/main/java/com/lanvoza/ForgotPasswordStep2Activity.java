/*
 * Second password-reset step: it asks for the code sent to the user's email and checks it with the
 * server. The email comes from the intent extra. On submit, a non-empty code goes to
 * UserApi.checkSecurityCode with this activity as the delegate. On success, apiResult opens step 3
 * with the returned user id and the code. On failure, apiError shows the message as a toast. The
 * subclass ForgotPasswordStep2Activity_ assigns the view fields and calls validBtClick when the
 * button is clicked.
 */
package com.lanvoza;

import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;

public class ForgotPasswordStep2Activity extends MasterActivity implements ApiDelegate {

    TextInputLayout codeWrapper;

    EditText editTextCode;

    Button buttonValid;

    TextView stepXofY;

    String email;
    String code;

    @Override
    protected boolean showReturnButton() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every onStart. It is null if the starting intent carried no "email" extra.
        email = getIntent().getStringExtra("email");
        getSupportActionBar().setTitle("");

        // The keyboard's Done action only submits while the button is enabled, so a pending
        // request is not sent twice. Returning false leaves the default editor handling in place.
        editTextCode.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE && buttonValid.isEnabled()) {
                validBtClick();
            }
            return false;
        });
        // Fills the string's placeholders with step 2 of 3.
        stepXofY.setText(getString(R.string.stepXofY, 2, 3));
    }

    void validBtClick() {
        Boolean hasError = false;

        // The button stays disabled while a request is pending. It is enabled again on an empty
        // code, in apiError, and on success when step 3 is opened.
        buttonValid.setEnabled(false);
        // Clears any error left by an earlier attempt.
        codeWrapper.setError("");

        if(editTextCode.getText() == null || editTextCode.getText().toString().isEmpty()) {
            hasError = true;
            codeWrapper.setError(getResources().getString(R.string.errorCodeEmail));
            buttonValid.setEnabled(true);
        }

        // Kept in a field so apiResult can forward the same code to step 3.
        code = editTextCode.getText().toString();

        // Only the empty string is rejected. For example, "" shows errorCodeEmail, while " " is
        // sent as is.
        if(!hasError) {
            new UserApi().checkSecurityCode(email, code, this);
        }
    }

    /**
     * API Results & errors
     */
    @Override
    public void apiResult(Object results) {
        // runOnUiThread makes the view change and the activity start happen on the UI thread,
        // whichever thread the API reports on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), ForgotPasswordStep3Activity_.class);
                Bundle bundle = new Bundle();
                // The result is cast to String and passed on as the user id that step 3 reads.
                bundle.putString("userId", (String) results);
                bundle.putString("code", code);
                intent.putExtras(bundle);
                // Re-enabled so that returning to this screen allows a new submission.
                buttonValid.setEnabled(true);
                startActivity(intent);
            }
        });
    }

    @Override
    public void apiError(int status, String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ForgotPasswordStep2Activity.this , error, Toast.LENGTH_LONG);
                toast.show();
                // Restores the button disabled by validBtClick so the user can retry.
                buttonValid.setEnabled(true);
            }
        });
    }
}

/*
 * Handles the security-code step of account deletion, the second of three steps. onStart reads the
 * email extra and wires the keyboard Done key. validBtClick checks that the code is not empty and
 * passes email, code and this delegate to UserApi.checkSecurityCodeDelete. On success apiResult
 * opens AccountDeleteCompleteActivity_ with request code 2, and onActivityResult passes result 102
 * back up. The view fields are set by the AccountDeleteStep2Activity_ subclass before onStart
 * runs.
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
import com.lanvoza.model.UserDeleted;

public class AccountDeleteStep2Activity extends MasterActivity implements ApiDelegate<UserDeleted> {
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();
    String email;
    String code;
    TextInputLayout codeWrapper;
    EditText editTextCode;
    Button buttonValid;
    TextView stepXofY;

    @Override
    protected void onStart() {
        super.onStart();

        // Email passed on by the previous step
        email = getIntent().getStringExtra("email");

        getSupportActionBar().setTitle("");

        // The Done key reuses the button's path only while the button is enabled, so a pending
        // request is not sent twice. Returning false leaves the action unconsumed.
        editTextCode.setOnEditorActionListener((view, id, event) -> {
            if (id == EditorInfo.IME_ACTION_DONE && buttonValid.isEnabled()) {
                validBtClick();
            }
            return false;
        });

        // Fills the stepXofY format resource with 2 and 3.
        stepXofY.setText(getString(R.string.stepXofY, 2, 3));
    }

    void validBtClick() {
        Boolean hasError = false;
        // The button stays disabled while a request is pending. It is re-enabled on empty input or
        // in apiError, and stays disabled after success.
        buttonValid.setEnabled(false);

        codeWrapper.setError("");
        // On empty input, the error is shown and no request is made.
        if (editTextCode.getText() == null || editTextCode.getText().toString().equals("")) {
            hasError = true;
            codeWrapper.setError(getResources().getString(R.string.errorCodeEmail));
            buttonValid.setEnabled(true);
        }

        code = editTextCode.getText().toString();

        if (!hasError) {
            // The callbacks wrap their UI work in runOnUiThread, so they can be delivered off the
            // main thread.
            new UserApi().checkSecurityCodeDelete(email, code, this);
        }
    }

    @Override
    public void apiResult(UserDeleted result) {
        runOnUiThread(() -> {
            final Intent myIntent = new Intent(getApplicationContext(), AccountDeleteCompleteActivity_.class);

            final Bundle myBundle = new Bundle();
            // Forwards the subscription flag and links from the API result to the completion
            // screen as extras.
            myBundle.putBoolean("hasInAppSubscription", result.isHasInAppSubscription());
            myBundle.putStringArrayList("links", result.getLinks());

            myIntent.putExtras(myBundle);

            // Request code 2 is what onActivityResult matches on.
            startActivityForResult(myIntent, 2);
        });
    }

    @Override
    public void apiError(int code, String message) {
        runOnUiThread(() -> {
            Toast.makeText(AccountDeleteStep2Activity.this, message, Toast.LENGTH_LONG).show();
            buttonValid.setEnabled(true);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result 102 from request 2 is relayed: this activity sets 102 as its own result and
        // finishes. Any other pair goes to super.
        if (requestCode == 2 && resultCode == 102) {
            setResult(102);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean showReturnButton() {
        return true;
    }
}

/*
 * First step of password recovery. The user enters an email, it is validated locally and sent to
 * the server through UserApi, and the server's reply comes back through the ApiDelegate callbacks.
 * On success the next step opens carrying the email. On failure a toast shows the server's
 * message. The button's enabled state serves as a guard against sending twice while a request is
 * pending.
 */
package com.lanvoza;

import android.content.Intent;
import android.os.Bundle;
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

public class ForgotPasswordStep1Activity extends MasterActivity implements ApiDelegate {

    /**
     * Holds the last submitted address so that apiResult can forward it to step 2.
     */
    String email;

    @Override
    protected boolean showReturnButton(){ return true; }

    @Override
    protected void onStart() {
        super.onStart();

        // The empty string clears the action bar title.
        getSupportActionBar().setTitle("");


        editTextEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The isEnabled check stops the keyboard's Done key from sending a second request
                // while one is pending, since signinBtClick disables the button.
                if (actionId == EditorInfo.IME_ACTION_DONE && buttonConnexion.isEnabled()) {
                    signinBtClick();
                }
                // Returning false lets the keyboard's default Done handling still run.
                return false;
            }
        });

        // Fills the step label with 1 and 3 as its two arguments.
        stepXofY.setText(getString(R.string.stepXofY, 1, 3));

    }

    // references to UI elements
    EditText editTextEmail;
    TextInputLayout emailWrapper;
    Button buttonConnexion;
    TextView stepXofY;

    /**
     * The button is disabled first to block repeat submits. It is re-enabled on a validation error,
     * in apiError, and on success when step 2 is opened.
     */
    void signinBtClick() {

        // clean errors
        Boolean hasError = false;
        buttonConnexion.setEnabled(false);
        // Clearing the error first means a corrected address no longer shows the old message.
        emailWrapper.setError("");

        // form validation
        if(!Form.isValidEmail(editTextEmail.getText().toString())){

            hasError = true;
            emailWrapper.setError(getResources().getText(R.string.errorEmail));

        }

        // send data to the server
        email = editTextEmail.getText().toString();
        // With an invalid address, for example "abc", hasError is true, so no request is sent and
        // only the local error is shown.
        if(!hasError) {
            UserApi userApi = new UserApi();
            // The reply arrives later through apiResult or apiError on this activity.
            userApi.sendSecurityCode(email,this);
        }else{
            buttonConnexion.setEnabled(true);
        }
    }

    @Override
    public void apiResult(Object result) {

        // go to next step
        this.runOnUiThread(new Runnable(){
            // The callbacks post their work to the UI thread, so the view and intent calls run
            // there whichever thread the reply arrives on.
            public void run() {
                // redirection
                Intent intent = new Intent(getApplicationContext(), ForgotPasswordStep2Activity_.class);
                Bundle bundle = new Bundle();
                // The address is passed under the key "email" so the next step can read it from
                // the extras.
                bundle.putString("email", email);
                intent.putExtras(bundle);
                // Re-enabled before leaving, so the button works again if the user comes back to
                // this step.
                buttonConnexion.setEnabled(true);
                startActivity(intent);
            }
        });

    }

    @Override
    public void apiError(int code, final String message) {

        // TODO : gestion plusieurs codes d'erreur

        // Display Toast Error
        this.runOnUiThread(new Runnable(){
            public void run() {
                // Shows the server's message as-is. Error codes are not told apart, whatever the
                // value of code.
                Toast.makeText(ForgotPasswordStep1Activity.this, message, Toast.LENGTH_LONG).show();
                buttonConnexion.setEnabled(true);
            }
        });
    }

}

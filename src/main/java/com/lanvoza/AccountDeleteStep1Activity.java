/*
 * First of the three account-deletion steps, as the "1 of 3" label shows. The button reads the
 * stored email and stops with a dialog when it is empty; otherwise it asks UserApi to send a
 * deletion security code, with this activity as the delegate. On success, step 2 opens with the
 * email under request code 2, and on error a toast shows the message and the button is enabled
 * again. When step 2 returns result 102, this screen returns 102 as well and finishes, so the
 * result passes down the chain.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.tools.UserUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_account_delete_step1)
public class AccountDeleteStep1Activity extends MasterActivity implements ApiDelegate {
    String email;

    @ViewById
    Button buttonConnexion;
    @ViewById
    TextView stepXofY;

    @Override
    protected void onStart() {
        super.onStart();

        getSupportActionBar().setTitle("");
        stepXofY.setText(getString(R.string.stepXofY, 1, 3));
        // Enabled on every start, because apiResult leaves the button disabled and returning from
        // step 2 must make it usable again.
        buttonConnexion.setEnabled(true);
    }

    @Click
    void signinBtClick() {
        buttonConnexion.setEnabled(false);
        email = UserUtils.getInstance(this).getEmail();
        // An empty email shows the dialog instead of calling the API, and the button stays
        // disabled until the next onStart.
        if (email.equals("")) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage(getString(R.string.setEmailBeforeDeletingAccount) + " " + getResources().getString(R.string.connectionInformation));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog1, which) -> dialog.cancel());
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
            return;
        }
        new UserApi().sendSecurityCodeForDelete(email, this);
    }

    @Override
    public void apiResult(Object data) {
        // Run on the UI thread because it starts an activity from a delegate callback.
        runOnUiThread(() -> {
            Intent intent = new Intent(getApplicationContext(), com.lanvoza.AccountDeleteStep2Activity_.class);
            Bundle bundle = new Bundle();

            // This is the email that signinBtClick read, so step 2 gets the same address the code
            // was sent to.
            bundle.putString("email", email);

            intent.putExtras(bundle);

            startActivityForResult(intent, 2);
        });
    }

    @Override
    public void apiError(int responseCode, String message) {
        runOnUiThread(() -> {
            Toast.makeText(AccountDeleteStep1Activity.this, message, Toast.LENGTH_LONG).show();
            // Re-enabled so the user can retry after a failed request.
            buttonConnexion.setEnabled(true);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result 102 from request 2 ends this screen; anything else goes to the default
        // handling.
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

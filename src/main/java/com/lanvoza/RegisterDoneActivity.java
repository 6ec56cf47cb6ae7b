/*
 * Confirmation screen after sign-up: onStart shows the email held by UserUtils, and okBtClick
 * leaves through normal back navigation.
 */
package com.lanvoza;

import android.widget.TextView;

import com.lanvoza.tools.UserUtils;

public class RegisterDoneActivity extends MasterActivity {

    TextView textViewEmail;

    @Override
    protected void onStart() {
        super.onStart();
        getSupportActionBar().setTitle("");
        textViewEmail.setText(UserUtils.getInstance(this).getEmail());
    }

    void okBtClick() {
        onBackPressed();
    }

    @Override
    protected boolean showReturnButton() {
        return true;
    }
}

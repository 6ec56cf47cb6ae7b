package com.lanvoza;

import android.content.Intent;
import android.widget.Button;

public class ForgotPasswordCompleteActivity extends MasterActivity {

    // references to UI elements
    Button buttonLogin;

    @Override
    protected boolean showReturnButton(){ return false; }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The button stays disabled afterwards. CLEAR_TOP only closes the activities above a
     * LoginActivity_ that is already in the task.
     */
    void validBtClick() {

        // disable the button to avoir multiple clics
        buttonLogin.setEnabled(false);

        // redirection
        Intent i = new Intent(getApplicationContext(), LoginActivity_.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Disable back button
    }


}

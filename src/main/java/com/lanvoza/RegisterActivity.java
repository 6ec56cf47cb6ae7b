/*
 * Runs the sign-up screen: it checks the username, email, password and terms box locally, then
 * passes the three text values to UserApi.signUp with itself as the UserDelegate callback. The
 * register button stays disabled for the whole attempt. It is re-enabled only when local checks
 * fail or apiError arrives, so a second tap cannot send a duplicate request. On success apiResult
 * saves the user, opens the confirmation screen, closes this one with RESULT_OK and sends an
 * in-app login broadcast. The view fields are filled by the RegisterActivity_ subclass before
 * onStart reads them.
 */
package com.lanvoza;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.UserDelegate;
import com.lanvoza.model.User;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.Form;
import com.lanvoza.tools.Loader;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import java.util.Locale;

public class RegisterActivity extends MasterActivity implements UserDelegate  {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    /**
     * Created anew for each submission that passes the checks and hidden by either API callback;
     * it stays null until the first such submission, hence the null checks.
     */
    private Loader loader;

    TextInputLayout usernameWrapper;

    EditText editTextUsername;

    TextInputLayout emailWrapper;

    EditText editTextEmail;

    TextInputLayout passwordWrapper;

    EditText editTextPassword;

    CheckBox checkboxAcceptUGC;

    TextView textViewLinkCGU;

    Button buttonRegister;

    ImageView questionMark;

    @Override
    protected void onStart() {
        super.onStart();
        getSupportActionBar().setTitle(R.string.register);

        // Done on the password keyboard submits only while the button is enabled, so it obeys the
        // same guard as a tap; returning false leaves the event unconsumed.
        editTextPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && buttonRegister.isEnabled())
                signinBtClick();

            return false;
        });

        // mirror the help icon for right-to-left languages
        final String lang = LocaleHelper.getPersistedLang(this, Tools.convertOldISOLang(Locale.getDefault().getLanguage()));
        final Drawable drawable = getResources().getDrawable(R.drawable.ic_help_pink__24);
        // Only languages listed in RTL_LANGUAGES get the replaced drawable. All others keep
        // the icon set by the layout.
        if (drawable != null && Constants.RTL_LANGUAGES.contains(lang)) {
            // Auto-mirroring flips the icon horizontally when the layout direction is
            // right-to-left.
            drawable.setAutoMirrored(true);
            questionMark.setImageDrawable(drawable);
        }
    }

    void cguClick() {
        Tools.openCustomIntent(this, Constants.URL_CGU, false);
    }

    void helpClick() {
        FragmentManager fm = getSupportFragmentManager();
        DialogRegisterFragment dialogRegisterFragment = new DialogRegisterFragment();
        dialogRegisterFragment .show(fm, "fragment_alert");
    }

    void signinBtClick() {
        boolean error = false;
        // Disabling first blocks repeated taps and the Done shortcut while this attempt is checked
        // and sent.
        buttonRegister.setEnabled(false);

        // Clearing all three errors first means only problems found by this run stay visible.
        usernameWrapper.setError("");
        emailWrapper.setError("");
        passwordWrapper.setError("");

        // The checks run without early exit so every bad field shows its error at once; a null
        // Editable counts as invalid.
        if(editTextUsername.getText() == null || !Form.isValidUsername(editTextUsername.getText().toString())) {
            usernameWrapper.setError(getResources().getString(R.string.username_invalid));
            error = true;
        }

        if(editTextEmail.getText() == null || !Form.isValidEmail(editTextEmail.getText().toString())) {
            emailWrapper.setError(getResources().getString(R.string.errorEmail));
            error = true;
        }

        if(editTextPassword.getText() == null || !Form.isValidPassword(editTextPassword.getText().toString())) {
            passwordWrapper.setError(getResources().getString(R.string.passwordInvalid));
            error = true;
        }

        // The terms box has no wrapper for an inline error, so its failure is shown as a toast.
        if(!checkboxAcceptUGC.isChecked()) {
            error = true;
            Toast.makeText(this, getResources().getString(R.string.pleaseAcceptCGU), Toast.LENGTH_LONG).show();
        }

        // Example: valid fields with the box unchecked leave error true, so nothing is sent and
        // the button is enabled again.
        if(!error) {
            loader = new Loader(this, findViewById(android.R.id.content));
            loader.show();
            // The reply comes back through apiResult or apiError on this activity.
            new UserApi().signUp(editTextUsername.getText().toString(), editTextEmail.getText().toString(),
                                 editTextPassword.getText().toString(), this);
        } else
            buttonRegister.setEnabled(true);
    }

    @Override
    public void apiResult(User user) {
        // All view and activity work is posted to the UI thread because the callback's thread is
        // not fixed here.
        runOnUiThread(() -> {
            // save user
            UserUtils.getInstance(this).saveUser(user, true);

            // go to register_done activity
            startActivity(new Intent(this, RegisterDoneActivity_.class));

            // finish
            setResult(RESULT_OK);
            finish();

            // notify the app that a user is now logged in
            Intent br = new Intent("com.lanvoza.REFRESH_AFTER_LOGIN");
            // Setting the package limits the broadcast to receivers inside this app.
            br.setPackage(getPackageName());
            sendBroadcast(br);

            if (loader != null)
                loader.hide();
        });
    }

    @Override
    public void apiError(String message) {
        runOnUiThread(() -> {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            // Re-enabling lets the user correct the input and retry after the server rejects it.
            buttonRegister.setEnabled(true);

            if (loader != null)
                loader.hide();
        });
    }

    @Override
    protected boolean showReturnButton() {
        return true;
    }
}

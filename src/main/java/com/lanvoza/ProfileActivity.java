/*
 * Loads the user's profile through UserApi, fills a form of four link fields, a bio and a sexe
 * spinner with it, and sends the edited values back when the save menu item is chosen. The
 * activity is itself the ApiDelegate for the first load: apiResult stores the profile, fills the
 * views and then attaches the text watchers and spinner listener that set modif, so filling the
 * form is not counted as an edit. Saving runs the five validators, builds a map of trimmed values
 * and, on success, copies them into the cached user and finishes. onBackPressed reads modif to
 * decide whether to ask before leaving.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.textfield.TextInputLayout;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.Profil;
import com.lanvoza.model.User;
import com.lanvoza.tools.UserUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.util.Arrays;
import java.util.HashMap;

@EActivity(R.layout.activity_profile)
public class ProfileActivity extends MasterActivity implements ApiDelegate<Profil> {
    /**
     * Profile returned by the first load; it stays null until apiResult runs, so saving is refused
     * until then and the watchers that compare against it are attached only after it is set.
     */
    private Profil profile;
    /**
     * User read from UserUtils in init; after a successful save, its own profile object, not the
     * profile field, is updated and stored.
     */
    private User user;
    private UserApi userApi = new UserApi();
    /**
     * Set to true by the watchers and the spinner listener when a field differs from the loaded
     * value; nothing here sets it back to false, so typing a value and then restoring the old one
     * still leaves it true.
     */
    private boolean modif = false;

    @ViewById
    TextInputLayout bioWrapper;

    @ViewById
    EditText editTextBio;

    @ViewById
    Spinner spinnerSexe;

    @ViewById
    TextInputLayout instagramWrapper;

    @ViewById
    EditText editTextInstagram;

    @ViewById
    TextInputLayout facebookWrapper;

    @ViewById
    EditText editTextFacebook;

    @ViewById
    TextInputLayout twitterWrapper;

    @ViewById
    EditText editTextTwitter;

    @ViewById
    TextInputLayout websiteWrapper;

    @ViewById
    EditText editTextWebsite;

    @ViewById
    NestedScrollView nestedScrollViewProfile;

    @ViewById
    LinearLayout linearProgressBarProfile;

    @ViewById
    ProgressBar progressBarProfile;

    @ViewById
    TextView textViewErrorProfile;

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs each time the activity comes back to the foreground, so this check keeps
        // the adapter from being built again each time.
        if (spinnerSexe.getAdapter() == null) {
            // Labels come from sexesChoicesLabel, while loading and saving use sexesChoicesValues
            // at the same position, so the two arrays must keep the same order and length.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.sexesChoicesLabel, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerSexe.setAdapter(adapter);
        }

        getSupportActionBar().setTitle(R.string.editProfile);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close__24);
    }

    /**
     * Runs once the views are bound; the profile request answers through apiResult or apiError on
     * this activity.
     */
    @AfterViews
    void init() {
        user = UserUtils.getInstance(this).getUser();
        userApi.getProfil(user, this);
    }

    @Override
    public void onBackPressed() {
        // With unsaved edits a dialog asks first: OK goes on with the superclass back handling,
        // and Cancel only closes the dialog and keeps the screen open.
        if(modif) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(getString(R.string.unsavedChangesTitle));
            dialog.setMessage(getString(R.string.unsavedChangesMessage));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialogInterface, which) -> {
                super.onBackPressed();
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialogInterface, which) -> {
                dialog.cancel();
            });
            dialog.show();
            // Button colours are set after show(), because AlertDialog creates its buttons only
            // once the dialog is shown.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.greyA0));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save is ignored until the profile has loaded, and returning false leaves the menu item
        // unhandled.
        if (item.getItemId() == R.id.save) {
            if(profile == null)
                return false;

            // The validators run in a fixed order and stop at the first failure, so only that
            // field gets the error and the focus.
            if (!validateFacebook())
                return false;
            if (!validateInstagram())
                return false;
            if (!validateTwitter())
                return false;
            if (!validateWebsite())
                return false;
            if (!validateBio())
                return false;

            final String instagram = editTextInstagram.getText().toString().trim();
            final String facebook = editTextFacebook.getText().toString().trim();
            final String twitter = editTextTwitter.getText().toString().trim();
            final String website = editTextWebsite.getText().toString().trim();
            final String bio = editTextBio.getText().toString().trim();
            // The spinner position picks the stored value, not the label; for example, position 1
            // sends the second entry of sexesChoicesValues.
            final String sexe = getResources().getStringArray(R.array.sexesChoicesValues)[spinnerSexe.getSelectedItemPosition()];

            // Keys pair each trimmed value with the name it is sent under to editProfil; the
            // website field goes out as url_blog.
            HashMap<String, Object> map = new HashMap<>();
            map.put("url_instagram", instagram);
            map.put("url_twitter", twitter);
            map.put("url_facebook", facebook);
            map.put("url_blog", website);
            map.put("bio", bio);
            map.put("sexe", sexe);

            userApi.editProfil(map, new ApiDelegate() {
                @Override
                public void apiResult(Object object) {
                    // The four links, the bio and the sexe are copied into the cached user's
                    // profile before it is saved locally.
                    Profil updatedProfile = user.getProfile();

                    updatedProfile.setUrl_twitter(twitter);
                    updatedProfile.setUrl_instagram(instagram);
                    updatedProfile.setUrl_facebook(facebook);
                    updatedProfile.setUrl_blog(website);
                    updatedProfile.setBio(bio);
                    updatedProfile.setSexe(sexe);

                    // Stores the user with its updated profile, so later reads through UserUtils
                    // see the new values.
                    UserUtils.getInstance(App.getContext()).saveUser(user, false);

                    // The toast is posted through runOnUiThread, as is every UI change made from
                    // an API callback in this class.
                    runOnUiThread(() -> {
                        Toast.makeText(ProfileActivity.this, R.string.modificationSaved, Toast.LENGTH_LONG).show();
                    });

                    // finish() does not pass through onBackPressed, so leaving after a save shows
                    // no unsaved-changes prompt.
                    finish();
                }

                @Override
                public void apiError(int statusCode, String message) {
                    // A failed save shows the message in a dialog and leaves the form as it is, so
                    // the user can correct it and save again.
                    runOnUiThread(() -> {
                        final AlertDialog dialog = new AlertDialog.Builder(ProfileActivity.this).create();

                        dialog.setMessage(message);
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialogInterface, which) -> {
                            dialog.cancel();
                        });
                        dialog.show();
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                    });
                }
            });

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void apiResult(Profil object) {
        profile = object;

        runOnUiThread(() -> {
            editTextBio.setText(object.getBio());
            // The stored value is looked up by position in sexesChoicesValues, and that position
            // selects the matching label.
            spinnerSexe.setSelection(Arrays.asList(getResources().getStringArray(R.array.sexesChoicesValues)).indexOf(object.getSexe()));
            editTextInstagram.setText(object.getUrl_instagram());
            editTextFacebook.setText(object.getUrl_facebook());
            editTextTwitter.setText(object.getUrl_twitter());
            editTextWebsite.setText(object.getUrl_blog());

            // The filled form replaces the loading block.
            nestedScrollViewProfile.setVisibility(View.VISIBLE);
            linearProgressBarProfile.setVisibility(View.GONE);

            // Watchers are added after setText, so loading the values does not set modif.
            editTextInstagram.addTextChangedListener(new ProfileTextWatcher(editTextInstagram));
            editTextFacebook.addTextChangedListener(new ProfileTextWatcher(editTextFacebook));
            editTextTwitter.addTextChangedListener(new ProfileTextWatcher(editTextTwitter));
            editTextWebsite.addTextChangedListener(new ProfileTextWatcher(editTextWebsite));
            editTextBio.addTextChangedListener(new ProfileTextWatcher(editTextBio));
            spinnerSexe.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The position of the loaded value is computed again on each selection; any
                    // other position sets modif, for example loaded index 0 against a selected 2.
                    final int index = Arrays.asList(getResources().getStringArray(R.array.sexesChoicesValues)).indexOf(object.getSexe());
                    if (index != i)
                        modif = true;
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });
        });
    }

    @Override
    public void apiError(int statusCode, String message) {
        // On a failed load the progress bar is hidden, the error text is shown and the form stays
        // hidden; profile remains null, so save does nothing.
        runOnUiThread(() -> {
            textViewErrorProfile.setText(message);
            textViewErrorProfile.setVisibility(View.VISIBLE);
            progressBarProfile.setVisibility(View.GONE);
            nestedScrollViewProfile.setVisibility(View.GONE);
            linearProgressBarProfile.setVisibility(View.VISIBLE);
        });
    }

    /**
     * An empty field passes. Any other text must match Patterns.WEB_URL, and a passing check
     * clears the wrapper's error with an empty string.
     */
    private boolean validateWebsite() {
        final String website = editTextWebsite.getText().toString().trim();

        if (!website.isEmpty() && !Patterns.WEB_URL.matcher(website).matches()) {
            websiteWrapper.setError(getString(R.string.errorWebsite));
            editTextWebsite.requestFocus();
            return false;
        } else {
            websiteWrapper.setError("");
        }

        return true;
    }

    /**
     * The text must be a web URL that also contains "twitter"; for example, "twitter.com/x" passes
     * and "example.com" fails.
     */
    private boolean validateTwitter() {
        final String twitter = editTextTwitter.getText().toString().trim();

        if (!twitter.isEmpty() && (!Patterns.WEB_URL.matcher(twitter).matches() || !twitter.contains("twitter"))) {
            twitterWrapper.setError(getString(R.string.errorTwitter));
            editTextTwitter.requestFocus();
            return false;
        } else {
            twitterWrapper.setError("");
        }

        return true;
    }

    /**
     * Same rule as the Twitter check, with "facebook" as the required word.
     */
    private boolean validateFacebook() {
        final String facebook = editTextFacebook.getText().toString().trim();

        if (!facebook.isEmpty() && (!Patterns.WEB_URL.matcher(facebook).matches() || !facebook.contains("facebook"))) {
            facebookWrapper.setError(getString(R.string.errorFacebook));
            editTextFacebook.requestFocus();
            return false;
        } else {
            facebookWrapper.setError("");
        }

        return true;
    }

    /**
     * Same rule as the Twitter check, with "instagram" as the required word.
     */
    private boolean validateInstagram() {
        final String instagram = editTextInstagram.getText().toString().trim();

        if (!instagram.isEmpty() && (!Patterns.WEB_URL.matcher(instagram).matches() || !instagram.contains("instagram"))) {
            instagramWrapper.setError(getString(R.string.errorInstagram));
            editTextInstagram.requestFocus();
            return false;
        } else {
            instagramWrapper.setError("");
        }

        return true;
    }

    /**
     * The limit is the wrapper's counter maximum. A trimmed bio longer than that fails, and the
     * plural form of the message is chosen by the maximum itself.
     */
    private boolean validateBio() {
        final String bio = editTextBio.getText().toString().trim();

        if (!bio.isEmpty() && bio.length() > bioWrapper.getCounterMaxLength()) {
            bioWrapper.setError(getResources().getQuantityString(R.plurals.errorBio, bioWrapper.getCounterMaxLength(), bioWrapper.getCounterMaxLength()));
            editTextBio.requestFocus();
            return false;
        } else {
            bioWrapper.setError("");
        }

        return true;
    }

    @Override
    protected boolean showReturnButton() {
        return true;
    }

    /**
     * One watcher is attached per field; the view it was built with decides which validator runs
     * and which loaded value the text is compared with.
     */
    private class ProfileTextWatcher implements TextWatcher {
        private View view;

        public ProfileTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // The edited text is compared with the loaded profile to detect unsaved changes
            switch (view.getId()) {
                // Link fields are validated on every change, so their errors show while the user
                // types.
                case R.id.editTextInstagram:
                    validateInstagram();
                    // The raw, untrimmed text is compared, so adding a trailing space counts as a
                    // change.
                    if (!editable.toString().equals(profile.getUrl_instagram())) {
                        modif = true;
                    }
                    break;

                case R.id.editTextFacebook:
                    validateFacebook();
                    if (!editable.toString().equals(profile.getUrl_facebook())) {
                        modif = true;
                    }
                    break;

                case R.id.editTextTwitter:
                    validateTwitter();
                    if (!editable.toString().equals(profile.getUrl_twitter())) {
                        modif = true;
                    }
                    break;

                case R.id.editTextWebsite:
                    validateWebsite();
                    if (!editable.toString().equals(profile.getUrl_blog())) {
                        modif = true;
                    }
                    break;

                // The bio gets no check while typing; its length is checked only on save.
                case R.id.editTextBio:
                    if (!editable.toString().equals(profile.getBio())) {
                        modif = true;
                    }
                    break;
            }
        }
    }
}

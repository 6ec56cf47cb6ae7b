/*
 * Exercises the settings screen opened from home's gear. It checks which preferences a guest, a
 * member and a premium member get, and that a switch is saved to the account on the Backend and
 * read back once the local copy is cleared. It also checks that language and country choices are
 * kept by LocaleHelper, and that history is deleted for a guest and for a signed-in user. The
 * shared steps are settings, pref, tap and choose; tap only works for a preference that pref finds
 * and that the list shows.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.lanvoza.model.History;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.HFUtils;
import com.lanvoza.tools.LocaleHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backendstub.Backend;

/** Settings: what each user sees, saving to the stand-in, language, country, history. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
    }

    /** Home's gear: the settings screen. */
    static ParametersActivity_ settings() throws Exception {
        HomeActivity_ home = Host.home().get();
        home.findViewById(R.id.imageButtonSettings).performClick();
        // Host.follow is given home and the expected class; the returned controller's get() yields
        // the settings activity.
        return Host.follow(home, ParametersActivity_.class).get();
    }

    static Preference pref(ParametersActivity_ screen, String key) {
        // The preferences live in the platform PreferenceFragment with id preferenceFragment.
        // findPreference gives null for a key the screen does not hold, which the visibility test
        // relies on.
        return ((PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.preferenceFragment)).findPreference(key);
    }

    /** Taps the preference's row in the settings list. */
    static void tap(ParametersActivity_ screen, String key) {
        ListView list = screen.findViewById(android.R.id.list);
        Preference preference = pref(screen, key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the Preference object, not by title, so the
            // display language does not matter.
            if (list.getAdapter().getItem(i) == preference) {
                // The view argument is null; position and id are both i.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps a list preference and picks the entry with that value in its dialog. */
    static void choose(ParametersActivity_ screen, String key, String value) {
        tap(screen, key);
        android.preference.ListPreference list = (android.preference.ListPreference) pref(screen, key);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // findIndexOfValue turns the value, such as "fr", into the index of the entry the dialog
        // shows; it gives -1 for a value that is not in the list.
        shadowOf((android.app.AlertDialog) dialog).clickOnItem(list.findIndexOfValue(value));
        // the list dismisses its dialog through a post on the dialog's window, which runs on no window here
        dialog.dismiss();
        // Runs the tasks waiting on the main looper, so the choice is handled before the test goes
        // on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void eachUserSeesOnlyTheSettingsHeMayChange() throws Exception {
        ParametersActivity_ guest = settings();
        assertNull(pref(guest, "send_preference"));
        assertNull(pref(guest, "notification"));
        assertNull(pref(guest, "offline_mode"));
        assertNull(pref(guest, "hide_premium_badge"));
        assertNotNull(pref(guest, "language"));

        Host.signIn("anna");
        ParametersActivity_ member = settings();
        assertNotNull(pref(member, "send_preference"));
        assertNotNull(pref(member, "hide_premium_badge"));
        // A plain member still lacks offline_mode and barcode_scanner; both are expected only
        // after premium is granted.
        assertNull(pref(member, "offline_mode"));
        assertNull(pref(member, "barcode_scanner"));

        Host.grantPremium("anna");
        Host.signIn("anna");
        ParametersActivity_ premium = settings();
        assertNotNull(pref(premium, "offline_mode"));
        assertNotNull(pref(premium, "barcode_scanner"));
    }

    @Test
    public void changedSwitchIsSavedAndReadBackOnTheNextStart() throws Exception {
        Host.signIn("anna");
        ParametersActivity_ screen = settings();
        boolean before = ((SwitchPreference) pref(screen, "synthesis_families")).isChecked();
        tap(screen, "synthesis_families");
        screen.onBackPressed();
        // The saved value is "1" for on and "0" for off, so a switch that was on before the tap
        // must be saved as "0".
        String saved = before ? "0" : "1";
        // The check matches the entry's JSON text, so it also requires the fields in the order
        // name, type, value.
        Host.until(() -> backend.state.findUser("anna").get("settings").toString().contains("{\"name\":\"synthesis_families\",\"type\":\"switch\",\"value\":\"" + saved + "\"}"));

        // a new device: nothing local but the session; the next start reads the account's settings
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().commit();
        // With the local settings file emptied, the new screen can only show the toggled value if
        // it came back from the account.
        Host.signIn("anna");
        assertEquals(!before, ((SwitchPreference) pref(settings(), "synthesis_families")).isChecked());
    }

    @Test
    public void newLanguageAsksHomeToRestartTheApp() throws Exception {
        ParametersActivity_ screen = settings();
        choose(screen, "language", "fr");
        screen.onBackPressed();
        assertEquals(104, shadowOf(screen).getResultCode());
        // The default "en" is passed, so "fr" can only come from the stored choice.
        assertEquals("fr", LocaleHelper.getPersistedLang(screen, "en"));
    }

    @Test
    public void newCountryRefreshesHome() throws Exception {
        ParametersActivity_ screen = settings();
        choose(screen, "country", "BE");
        // The static flag is reset after choosing and before leaving, so only the back press can
        // set it again.
        Constants.REFRESH_HOME = false;
        screen.onBackPressed();
        assertTrue(Constants.REFRESH_HOME);
        // As with the language, the "FR" default means "BE" must have been stored.
        assertEquals("BE", LocaleHelper.getPersistedCountry(screen, "FR"));
    }

    @Test
    public void deleteHistoryClearsAGuestsLocalHistoryAndTheAccountsAfterConfirming() throws Exception {
        HFUtils.getInstance(RuntimeEnvironment.getApplication()).addHistory(new History("3401000000011"));
        tap(settings(), "delete_history");
        // A guest's delete clears the local history at once, with no confirmation step.
        assertEquals(0, HFUtils.getInstance(RuntimeEnvironment.getApplication()).countHistories());

        Host.signIn("anna");
        backend.state.history.add(Backend.JSON.createObjectNode().put("id", "1").put("userId", "1").put("ean", "3401000000011"));
        // Two entries for different users. Only the one with userId "1" may be removed, so the one
        // left must be the other user's.
        backend.state.history.add(Backend.JSON.createObjectNode().put("id", "2").put("userId", "2").put("ean", "3401000000011"));
        ParametersActivity_ screen = settings();
        tap(screen, "delete_history");
        // For a signed-in user the deletion waits for the dialog's positive button.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> backend.state.history.size() == 1);
        assertEquals("2", backend.state.history.get(0).get("userId").asText());
    }
}

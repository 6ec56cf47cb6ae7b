/*
 * Robolectric tests of app start-up against the backend from Host.backend(): each test sets the
 * backend's config or the network state, launches the launcher, and checks the dialog shown, the
 * next started activity and the requests the backend recorded. setUp takes the backend before each
 * test, so config edits made in a test apply to the launch that follows them. The home test
 * asserts only after the home menu list has children, which ties the config request to a rendered
 * home screen.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backendstub.Backend;

/** The start: launcher, config, home screen; the maintenance and no-network paths. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
    }

    @Test
    public void launcherReachesHomeWithTheConfig() throws Exception {
        HomeActivity_ home = Host.home().get();
        Host.until(() -> ((RecyclerView) home.findViewById(R.id.recyclerViewHomeMenu)).getChildCount() > 0);
        assertTrue(backend.requests().contains("GET api.cosmetics-app.example/api/config"));
        // Read from the static Constants field only after the home menu has filled, when the
        // config has been fetched.
        assertEquals("https://app.example/faq", com.lanvoza.tools.Constants.URL_FAQ);
    }

    @Test
    public void maintenanceShowsItsMessageAndFinishes() throws Exception {
        // Turns on the maintenance block of the backend config with a message, which the launcher
        // must show instead of going on.
        backend.state.config.with("maintenance").put("active", true).put("message", "Back in an hour");
        LauncherActivity_ launcher = Host.launch();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Back in an hour", Host.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(launcher::isFinishing);
        // After the positive button the launcher finishes and starts nothing, so maintenance keeps
        // the user out of home.
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void infoShowsItsMessageThenHomeOpens() throws Exception {
        backend.state.config.with("info").put("active", true).put("message", "New: routines");
        LauncherActivity_ launcher = Host.launch();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("New: routines", Host.dialogMessage());
        // Unlike maintenance, the info message only holds the next screen back: nothing is started
        // while the dialog is up, and home opens once it is dismissed.
        assertEquals(null, shadowOf(launcher).peekNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.follow(launcher, HomeActivity_.class);
    }

    @Test
    public void withoutNetworkTheEnableInternetMessageShows() throws Exception {
        Host.network(false);
        LauncherActivity_ launcher = Host.launch();
        assertEquals(launcher.getString(R.string.enableInternetAndRestartApp), Host.dialogMessage());
        // With the network off not a single request reaches the backend, not even the config
        // fetch.
        assertTrue(backend.requests().isEmpty());
    }
}

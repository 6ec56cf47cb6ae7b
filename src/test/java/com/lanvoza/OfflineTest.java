/*
 * Robolectric tests of offline mode for a signed-in user granted premium. One test starts the
 * launcher without network, accepts offline mode and checks the home banner and the dialog that
 * holds back network features. Others turn on per-bucket sync in the offline settings screen and
 * check what the Couchbase Lite databases hold afterwards, and the last one pushes offline scan
 * history at an online launch. press clicks a button on the latest AlertDialog and drains the main
 * looper, so the click's effects have run before the next assertion. Tests wait on replication
 * state read from UserUtils and IBCouchbaseManager, both taken from getInstance.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanvoza.tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backendstub.Backend;

/** Offline mode: the launch prompt, the home banner, the gate of online features, sync settings and replication. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs what the click posted, so callers can assert straight after.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineModeTurnedOnAtLaunchGatesOnlineFeaturesUntilTheBannerTurnsItOff() throws Exception {
        Host.grantPremium(Host.signIn("anna").getUsername());
        Host.signIn("anna");
        Host.network(false);
        com.lanvoza.tools.Constants.BANDEAUX.clear(); // a new process: no config loaded
        LauncherActivity_ launcher = Host.launch();
        // Without network the launcher offers offline mode; accepting leads on to home with
        // offline mode on.
        press(AlertDialog.BUTTON_POSITIVE);
        HomeActivity_ home = Host.follow(launcher, HomeActivity_.class).get();
        assertTrue(Tools.isOfflineModeEnabled(home));
        ViewPager banners = home.findViewById(R.id.viewPageBandeau);
        // With no config loaded, the offline-mode banner is the only page.
        assertEquals(1, banners.getAdapter().getCount());
        assertEquals(home.getString(R.string.offlineModeEnabled), ((TextView) home.findViewById(R.id.viewPageBandeau).findViewById(R.id.textViewTitle)).getText().toString());

        // the settings need the network: the user is asked to leave offline mode, and refuses
        home.findViewById(R.id.imageButtonSettings).performClick();
        assertEquals(home.getString(R.string.offlineModeAskDisable), Host.dialogMessage());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Refusing keeps offline mode on and opens no settings screen; the button stays enabled
        // for a later try.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(home.findViewById(R.id.imageButtonSettings).isEnabled());

        Host.network(true);
        // With the network back, a tap on the banner asks to leave offline mode, and accepting
        // turns it off.
        home.findViewById(R.id.linearLayoutBanner).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Tools.isOfflineModeEnabled(home));
        // the config was never loaded offline: no banner is left
        assertEquals(android.view.View.GONE, home.findViewById(R.id.linearLayoutBandeau).getVisibility());
    }

    @Test
    public void syncSettingsReplicateBothBucketsAndDeleteDataEmptiesOne() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getFilesDir(), 1000000, 500000, 500000); // the device: 2 GB free of 4
        Host.grantPremium(Host.signIn("anna").getUsername());
        Host.signIn("anna");
        ParametersActivity_ settings = SettingsTest.settings();
        SettingsTest.tap(settings, "offline_mode_sync_parameters");
        ParametersOfflineActivity_ offline = Host.follow(settings, ParametersOfflineActivity_.class).get();
        // The expected sizes take each registered block as 4096 bytes, so 500000 free blocks out
        // of 1000000 format as the free and total figures.
        String free = android.text.format.Formatter.formatShortFileSize(app, 500000L * 4096), total = android.text.format.Formatter.formatShortFileSize(app, 1000000L * 4096);
        assertEquals(app.getString(R.string.availableFreeSpace, free, total), ((TextView) offline.findViewById(R.id.textViewStorage)).getText().toString());
        // Both sync switches, for products and photos, are turned on; leaving with back is
        // followed by replication of both buckets and the saved switch settings checked below.
        offline.findViewById(R.id.includeProducts).findViewById(R.id.switchEnableSync).performClick();
        offline.findViewById(R.id.includePhotos).findViewById(R.id.switchEnableSync).performClick();
        offline.onBackPressed();

        com.lanvoza.tools.UserUtils user = com.lanvoza.tools.UserUtils.getInstance(app);
        // A positive last-replication value for each bucket shows that both have replicated.
        Host.until(() -> user.getSyncGatewayLastReplication("ib_cosmetique") > 0 && user.getSyncGatewayLastReplication("ib_photos") > 0);
        String saved = backend.state.findUser("anna").get("settings").toString();
        // The saved settings must hold each switch with value 1 in exactly this JSON form.
        assertTrue(saved.contains("{\"name\":\"offline_sync_products\",\"type\":\"switch\",\"value\":\"1\"}"));
        assertTrue(saved.contains("{\"name\":\"offline_sync_photos\",\"type\":\"switch\",\"value\":\"1\"}"));
        com.lanvoza.model.IBCouchbaseManager databases = com.lanvoza.model.IBCouchbaseManager.getInstance(app);
        int eans = 0;
        // The product database holds one document per EAN rather than per product, so the expected
        // count sums every product's eans array.
        for (com.fasterxml.jackson.databind.JsonNode product : backend.state.products.values()) eans += product.get("eans").size();
        assertEquals(eans, databases.getTotalDocuments("ib_cosmetique"));
        assertTrue(databases.getTotalDocuments("ib_photos") > 0);

        SettingsTest.tap(settings = SettingsTest.settings(), "offline_mode_sync_parameters");
        ParametersOfflineActivity_ again = Host.follow(settings, ParametersOfflineActivity_.class).get();
        android.view.View delete = again.findViewById(R.id.includeProducts).findViewById(R.id.buttonDeleteData);
        // The delete button of the products bucket is waited for until visible before it is
        // clicked.
        Host.until(() -> delete.getVisibility() == android.view.View.VISIBLE);
        delete.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // the screen deletes on its own thread, then reopens the database empty
        Host.until(() -> {
            try {
                return databases.getTotalDocuments("ib_cosmetique") == 0;
            } catch (IllegalStateException deletedNotYetReopened) {
                return false;
            }
        });
        // Deleting the product data leaves the photos bucket as it was.
        assertTrue(databases.getTotalDocuments("ib_photos") > 0);
    }

    @Test
    public void syncSettingsLeftAgainBringWhatChangedOnTheServerSinceTheLastSync() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getFilesDir(), 1000000, 500000, 500000);
        Host.grantPremium(Host.signIn("anna").getUsername());
        Host.signIn("anna");
        ParametersActivity_ settings = SettingsTest.settings();
        SettingsTest.tap(settings, "offline_mode_sync_parameters");
        ParametersOfflineActivity_ offline = Host.follow(settings, ParametersOfflineActivity_.class).get();
        offline.findViewById(R.id.includeProducts).findViewById(R.id.switchEnableSync).performClick();
        offline.onBackPressed();
        com.lanvoza.model.IBCouchbaseManager databases = com.lanvoza.model.IBCouchbaseManager.getInstance(app);
        com.lanvoza.tools.UserUtils user = com.lanvoza.tools.UserUtils.getInstance(app);
        // Waits for a recorded replication and for synchronizing to end, so the count taken next
        // is final.
        Host.until(() -> user.getSyncGatewayLastReplication("ib_cosmetique") > 0 && !databases.isSynchronizing("ib_cosmetique"));
        long synced = databases.getTotalDocuments("ib_cosmetique");

        // a product gets a new EAN on the server; the sync settings are opened and left again
        backend.state.products.values().iterator().next().withArray("eans").add("3401000009999");
        SettingsTest.tap(settings = SettingsTest.settings(), "offline_mode_sync_parameters");
        Host.follow(settings, ParametersOfflineActivity_.class).get().onBackPressed();
        // Leaving the screen again must add exactly one document, the one for the EAN added on the
        // server.
        Host.until(() -> databases.getTotalDocuments("ib_cosmetique") == synced + 1);
    }

    @Test
    public void launchOnlinePushesTheOfflineHistoryAndPurgesIt() throws Exception {
        Host.grantPremium(Host.signIn("anna").getUsername());
        com.lanvoza.model.User anna = Host.signIn("anna");
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Couchbase Lite must be initialised before the database map is read.
        com.couchbase.lite.CouchbaseLite.init(app);
        // a product scanned in offline mode, kept as the scanner keeps it
        com.couchbase.lite.Database history = com.lanvoza.model.IBCouchbaseManager.getInstance(app).getDatabases().get("ib_history");
        new com.lanvoza.model.OfflineHistoryItem("3401000000011", anna).updateOrInsert(history);
        Host.launch();
        // The online launch sends the stored scan to the backend history and then empties the
        // local history database.
        Host.until(() -> backend.state.history.size() == 1);
        assertEquals("3401000000011", backend.state.history.get(0).get("ean").asText());
        Host.until(() -> history.getCount() == 0);
    }
}

/*
 * Decides at launch how the app reaches its home screen, then hands over and closes. onCreate
 * picks one of four paths: an offline-mode prompt, stored offline mode, a remote config load, or a
 * no-connection message. Each path that proceeds calls init. init refreshes the signed-in user
 * through UserApi, which calls back apiResult or apiError on this class. Those lead to
 * applicationLoaded, which either forwards a push-message launch or starts HomeActivity_. The
 * fields pushMessageData, goTohome and goToHomeOnResume carry state between these steps, and
 * onCreate also prunes banner capping preferences and starts the local database.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.couchbase.lite.CouchbaseLite;
import com.lanvoza.api.ConfigApi;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ConfigDelegate;
import com.lanvoza.delegate.UserDelegate;
import com.lanvoza.model.IBCouchbaseManager;
import com.lanvoza.model.User;
import com.lanvoza.service.MessageService;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import java.util.HashMap;
import java.util.Map;

public class LauncherActivity extends AppCompatActivity implements UserDelegate {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    CoordinatorLayout coordinatorLayout;

    /**
     * Stays null unless the launch extras contain an "action" key. Every extra is then copied with
     * getString, so extras that are not strings are stored as null values.
     */
    Map<String, String> pushMessageData;
    /**
     * Set once by goToHome so HomeActivity_ is started at most once per instance, even if both
     * onResume and applicationLoaded reach goToHome.
     */
    boolean goTohome = false;
    /**
     * Set when an open_url push intent is sent, so that coming back to this activity continues to
     * the home screen.
     */
    boolean goToHomeOnResume = false;
    private UserUtils userUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.userUtils = UserUtils.getInstance(this);
        setIntentData(getIntent());
        // The prompt appears only with no network, an existing session and a user holding the
        // premium.active permission. Otherwise the order is: stored offline mode, then a config
        // load when online, then the no-connection message.
        if (!Tools.isConnected() && userUtils.isConnect() && userUtils.getUser().hasPermission("premium.active")) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setTitle(getString(R.string.offlineMode));
            alertDialog.setMessage(getString(R.string.noInternetConnectionAskOfflineMode));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.enable), (dialog, which) -> {
                // Saving the flag makes later launches take the isOfflineModeEnabled branch
                // directly, without asking again.
                Tools.setOfflineModeEnabled(LauncherActivity.this, true);
                init();
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), (dialog, which) -> {
                showNoInternetConnectionMessage();
                alertDialog.cancel();
            });
            alertDialog.show();
        } else if (Tools.isOfflineModeEnabled(this)) {
            init();
        } else if (Tools.isConnected()) {
            // Each callback switches to the UI thread with runOnUiThread before touching dialogs
            // or starting the flow.
            new ConfigApi().load(this, new ConfigDelegate() {
                @Override
                public void error(String err) {
                    runOnUiThread(() -> {
                        alertError(err);
                    });
                }

                @Override
                public void maintenance(String err) {
                    runOnUiThread(() -> {
                        AlertDialog alertDialog = new AlertDialog.Builder(LauncherActivity.this).create();
                        alertDialog.setMessage(err);
                        // Unlike error, which finishes the activity from its OK button, a
                        // maintenance notice still continues into init once acknowledged.
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> init());
                        if (!LauncherActivity.this.isFinishing()) {
                            alertDialog.show();
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                        }
                    });
                }

                @Override
                public void init() {
                    runOnUiThread(() -> {
                        // Qualified with LauncherActivity.this so it runs the activity's init
                        // rather than this delegate's own init, which would recurse.
                        LauncherActivity.this.init();
                    });
                }
            });
        } else {
            showNoInternetConnectionMessage();
        }

        // Drop banner capping entries whose expiry time has passed
        SharedPreferences sharedPreferencesBanner = getSharedPreferences("capping_banner_date", 0);
        // The click preferences use the same keys as the date preferences, so both entries are
        // removed together and stay in step.
        SharedPreferences sharedPreferencesBannerClick = getSharedPreferences("capping_banner", 0);
        Map<String, ?> keys = sharedPreferencesBanner.getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            long currentTime = System.currentTimeMillis() / 1000L;
            // Stored values are epoch seconds. Stored 1000 with a current time of 1001 is removed,
            // while a stored value equal to the current time is kept.
            long timeToDelete = Long.parseLong(entry.getValue().toString());
            if (currentTime > timeToDelete) {
                SharedPreferences.Editor editorBanner = sharedPreferencesBanner.edit();
                editorBanner.remove(entry.getKey());
                editorBanner.apply();

                SharedPreferences.Editor editorClick = sharedPreferencesBannerClick.edit();
                editorClick.remove(entry.getKey());
                editorClick.apply();
            }
        }

        // Runs whichever branch was taken above, because the dialogs and the config load complete
        // only after onCreate returns.
        CouchbaseLite.init(this);
        IBCouchbaseManager.getInstance(this).startReplicatorsIfNeeded();
        createNotificationChannel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (goToHomeOnResume) {
            // Cleared before navigating so a later resume does not try again. goTohome also guards
            // against a second start.
            goToHomeOnResume = false;
            goToHome();
        }
    }

    private void setIntentData(Intent intent) {
        Bundle bundle;
        // An ordinary launch without "action" leaves pushMessageData null, so applicationLoaded
        // goes straight to the home screen.
        if (intent != null && (bundle = intent.getExtras()) != null && bundle.containsKey("action")) {
            pushMessageData = new HashMap<>();
            for (String key : bundle.keySet()) {
                pushMessageData.put(key, bundle.getString(key));
            }
        }
    }

    private void alertError() {
        alertError(getResources().getString(R.string.isdown));
    }

    private void alertError(String err) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(err);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
            finish();
        });
        // The dialog is skipped while the activity is finishing. The button colour is set after
        // show because getButton returns the button only once the dialog has been created.
        if (!this.isFinishing()) {
            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
        }
    }

    private void showNoInternetConnectionMessage() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(getString(R.string.enableInternetAndRestartApp));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
            finish();
        });
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
    }

    void init() {
        if (!Tools.isOfflineModeEnabled(this)) {
            if (userUtils.isConnect()) {
                // Only with network and a session. The result arrives later through apiResult or
                // apiError, each of which calls applicationLoaded.
                new UserApi().getInfo(userUtils.getUser(), this);
            } else {
                applicationLoaded();
            }
        } else {
            applicationLoaded();
        }
    }

    public void applicationLoaded() {
        if (pushMessageData != null && !pushMessageData.isEmpty()) {
            MessageService messageService = new MessageService(this);
            PendingIntent pendingIntent = messageService.getPendingIntent(pushMessageData, true);
            if (pendingIntent != null) {
                // Only open_url arranges to go home on resume. In every case where a pending
                // intent exists, the method returns here instead of calling goToHome.
                if (pushMessageData.get("action").equals("open_url")) {
                    goToHomeOnResume = true;
                }
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // On CanceledException the resume flag is cleared, so returning to this
                    // activity does not navigate home.
                    goToHomeOnResume = false;
                }
                return;
            }
        }

        goToHome();
    }

    @Override
    public void apiResult(User user) {
        // The refreshed user is saved before the flow continues on the UI thread.
        UserUtils.getInstance(this).saveUser(user, false);
        runOnUiThread(this::applicationLoaded);
    }

    @Override
    public void apiError(String error) {
        // A failed refresh drops the stored session, and the app continues as signed out.
        UserUtils.getInstance(this).removeUserSession();
        runOnUiThread(this::applicationLoaded);
    }

    private void goToHome() {
        if (goTohome) {
            return;
        }
        goTohome = true;
        startActivity(new Intent(this, HomeActivity_.class));
        // Finishing removes the launcher so Back from the home screen does not return to it.
        finish();
    }

    private void createNotificationChannel() {
        CharSequence name = getString(R.string.app_name);
        String CHANNEL_ID = "channel_inci_beauty";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Creating a channel with an existing ID does not duplicate it, so calling this on every
        // launch is harmless.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
}

package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.sessions.SessionLifecycleService;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.UserDelegate;
import com.lanvoza.model.User;
import com.lanvoza.tools.UserUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backendstub.Backend;

/** The host's part for tests: one backend stand-in per test run, waiting, and following started screens. */
public final class Host {

    private static Backend backend;
    private static IBinder sessions;
    private static final java.util.Locale DEVICE_LOCALE = java.util.Locale.getDefault();

    private Host() {
    }

    /**
     * The backend stand-in, started once and reset to its data files for each caller; and the content
     * providers of the manifest, which Android creates with the application and Robolectric does not.
     */
    public static synchronized Backend backend() throws Exception {
        if (backend == null) {
            backend = Backend.start();
        }
        // an earlier test's requests still on their way answer now, before this test's state is set up
        java.lang.reflect.Field client = com.lanvoza.api.Api.class.getDeclaredField("CLIENT");
        client.setAccessible(true);
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) client.get(null)).dispatcher();
        until(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        // again for each test: a test class in another graphics mode runs in its own sandbox, with its own stand-in
        backend.useForApp().reset();
        // each test is a new process of the app: no databases manager from an earlier test's application
        java.lang.reflect.Field couchbase = com.lanvoza.model.IBCouchbaseManager.class.getDeclaredField("ibCouchbaseManager");
        couchbase.setAccessible(true);
        couchbase.set(null, null);
        com.huawei.hms.support.account.AccountAuthManager.signedIn(null);
        // nor the signed-in user and local history that the app's singletons keep in memory
        for (Class<?> singleton : new Class<?>[]{com.lanvoza.tools.UserUtils.class, com.lanvoza.tools.HFUtils.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // nor the language and country that the settings of an earlier test chose
        java.util.Locale.setDefault(DEVICE_LOCALE);
        com.lanvoza.tools.LocaleHelper.LOCALE = DEVICE_LOCALE;
        // nor the routine config that an earlier test's routine or profile answer loaded
        com.lanvoza.tools.Constants.ROUTINE_CONFIG = null;
        // the camera stand-in (device.PictureCamera), filming nothing until a test names a picture
        System.setProperty("lanvoza.camera", "");
        Context app = RuntimeEnvironment.getApplication();
        // Crashlytics hands other threads' uncaught exceptions on to the handler it finds, and with none ends the JVM: this one prints them
        if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        // Firebase sessions binds to its service in the app's process; Robolectric gives a bound service no binder of its own
        if (sessions == null) sessions = Robolectric.buildService(SessionLifecycleService.class).create().get().onBind(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app, SessionLifecycleService.class), sessions);
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
            try {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            } catch (IllegalStateException alreadyInitialized) {
                // a process-wide singleton (ML Kit) that an earlier test of this run has set up
            }
        }
        return backend;
    }

    /** Registers the user on the stand-in (password "secret") and signs in through the app's API, storing the session as the login screen does. */
    public static User signIn(String username) throws InterruptedException {
        if (backend.state.findUser(username) == null) {
            backend.state.register(username, username + "@mail.example", "secret");
        }
        AtomicReference<User> signedIn = new AtomicReference<>();
        new UserApi().signIn(username, "secret", new UserDelegate() {
            @Override
            public void apiResult(User user) {
                signedIn.set(user);
            }

            @Override
            public void apiError(String message) {
                throw new AssertionError(message);
            }
        });
        until(() -> signedIn.get() != null);
        UserUtils.getInstance(RuntimeEnvironment.getApplication()).saveUser(signedIn.get(), false);
        return signedIn.get();
    }

    /** Premium is a purchase: only a test's own call grants it, to the stand-in's user; sign in again to read it. */
    public static void grantPremium(String username) {
        backend.state.findUser(username).withArray("permissions").addObject().put("slug", "premium.active");
    }

    /** A device with Huawei services whose Huawei ID is signed in with that account. */
    public static void huawei(com.huawei.hms.support.account.result.AuthAccount account) {
        android.content.pm.PackageInfo hms = new android.content.pm.PackageInfo();
        hms.packageName = "com.huawei.hwid";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(hms);
        com.huawei.hms.support.account.AccountAuthManager.signedIn(account);
    }

    /** The launcher, as the launcher icon starts it: a new start, with what earlier screens started behind it. */
    public static LauncherActivity_ launch() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LauncherActivity_.class.getName());
        return Robolectric.buildActivity(LauncherActivity_.class, main).setup().get();
    }

    /** The app from its start up to the home screen. */
    public static ActivityController<HomeActivity_> home() throws InterruptedException {
        return follow(launch(), HomeActivity_.class);
    }

    /** Taps the home menu row titled title and follows the screen it opens. */
    public static <T extends Activity> ActivityController<T> menu(HomeActivity_ home, int title, Class<T> screen) throws InterruptedException {
        RecyclerView rows = home.findViewById(R.id.recyclerViewHomeMenu);
        for (int position = 0; position < rows.getAdapter().getItemCount(); position++) {
            rows.scrollToPosition(position);
            until(() -> true);
            View row = rows.findViewHolderForAdapterPosition(position).itemView;
            ArrayList<View> found = new ArrayList<>();
            row.findViewsWithText(found, home.getString(title), View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                row.performClick();
                return follow(home, screen);
            }
        }
        throw new AssertionError("no menu row " + home.getString(title));
    }

    /** The row of a list under within that shows text. */
    public static View row(View within, String text) {
        ArrayList<View> found = new ArrayList<>();
        within.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("nothing shows " + text, found.isEmpty());
        View row = found.get(0);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    /** Taps the row labelled label in the last menu sheet shown. */
    public static void choose(String label) throws InterruptedException {
        until(() -> true);
        row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
        until(() -> true);
    }

    /** The message of the last alert dialog shown. */
    public static String dialogMessage() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Takes the network away, or gives a Wi-Fi one back. */
    public static void network(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 30 s");
    }

    /** Taps the list's row at the position (laid out first) and follows the screen it starts. */
    public static <T extends Activity> ActivityController<T> tap(Activity from, RecyclerView list, int position, Class<T> screen) throws InterruptedException {
        row(list, position).performClick();
        return follow(from, screen);
    }

    /** The list's row at the position, laid out. */
    public static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Pulls the list down to refresh, as the user does: the indicator shows and the screen's listener runs. */
    public static void pull(SwipeRefreshLayout refresh) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    /** Waits for the screen that the activity asks for and starts it as Android would, checking its class. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) throws InterruptedException {
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }
}

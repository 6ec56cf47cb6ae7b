/*
 * Starts the app with a stored session or without one. It checks what home shows from the account
 * and from the banner config held by the Backend. It also covers a session the server no longer
 * knows, a missing network, and a push intent sent to the launcher. Users, roles and surveys are
 * seeded on backend.state before sign-in and before home starts, so the start reads them.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanvoza.tools.UserUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backendstub.Backend;

/** The start with a stored session (account info, header, banners) and from a push tap. */
@RunWith(RobolectricTestRunner.class)
public class SignedInStartTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
    }

    @Test
    public void storedSessionShowsTheUserOnHomeAndOnlyHisBanners() throws Exception {
        Host.signIn("anna");
        HomeActivity_ home = Host.home().get();
        // The account info request carries anna's userId, 1, in its path.
        assertTrue(backend.requests().contains("GET service.example/api/account/info/1"));
        assertEquals("anna", ((TextView) home.findViewById(R.id.textViewUsername)).getText().toString());
        // Signed in, the account button is hidden and the user name shows instead.
        assertEquals(View.GONE, home.findViewById(R.id.imageButtonAccount).getVisibility());
        // the second banner of the config is for signed-out users only
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewPageBandeau)).getAdapter().getCount());
    }

    /** The survey banner shows in its colours for the user invited to it; its button opens the survey with the session and his key, and the click is counted. */
    @Test
    public void surveyBannerOpensTheSurveyWithTheSessionAndCountsTheClick() throws Exception {
        backend.state.register("anna", "anna@mail.example", "secret");
        // putArray sets sondages to a fresh array holding one active, uncompleted survey with key
        // k42, before sign-in and before home reads the account.
        backend.state.findUser("anna").putArray("sondages").addObject().put("id", "s1").put("user_key", "k42").put("is_active", true).put("is_completed", false);
        // The session id from this sign-in is the one the survey URL must carry.
        String session = Host.signIn("anna").getSessionId();
        HomeActivity_ home = Host.home().get();
        View banner = ((com.lanvoza.adapter.HomeBandeauPagerAdapter) ((ViewPager) home.findViewById(R.id.viewPageBandeau)).getAdapter()).getItem(0).getView();
        TextView title = banner.findViewById(R.id.textViewTitle);
        assertEquals("Tell us about your skin", title.getText().toString());
        assertEquals(android.graphics.Color.parseColor("#FFFFFF"), title.getCurrentTextColor());
        // The bar behind the banner takes the banner's colour as a ColorDrawable, compared by its
        // int value.
        assertEquals(android.graphics.Color.parseColor("#6A1B9A"), ((android.graphics.drawable.ColorDrawable) home.findViewById(R.id.linearLayoutBandeau).getBackground()).getColor());
        banner.findViewById(R.id.textViewAction).performClick();
        // The session and the user key go into the URL as path segments.
        assertEquals("https://app.example/survey/" + session + "/k42", shadowOf(home).getNextStartedActivity().getDataString());
        // getOrDefault reads 0 until a click for banner "3" is counted, so the map needs no entry
        // beforehand.
        Host.until(() -> backend.state.bannerClicks.getOrDefault("3", 0) == 1);
    }

    /** In fr_BE an expert sees banner 1 and 4 (its version and role hold), not 5 (de), 6 (FR) nor 7 (a newer version, a permission or no expert role); 4's button carries the session. */
    @Test
    public void bannersHoldTheirLanguageCountryVersionRolesAndPermissions() throws Exception {
        backend.state.register("anna", "anna@mail.example", "secret");
        // withArray adds to the existing roles array, or creates it, rather than replacing it as
        // putArray would.
        backend.state.findUser("anna").withArray("roles").addObject().put("slug", "expert");
        String session = Host.signIn("anna").getSessionId();
        // The locale is written directly into locale_preferences before home starts, so fr and BE
        // are in place for its first start.
        RuntimeEnvironment.getApplication().getSharedPreferences("locale_preferences", 0).edit().putString("language", "fr").putString("country", "BE").commit();
        HomeActivity_ home = Host.home().get();
        com.lanvoza.adapter.HomeBandeauPagerAdapter banners = (com.lanvoza.adapter.HomeBandeauPagerAdapter) ((ViewPager) home.findViewById(R.id.viewPageBandeau)).getAdapter();
        // Two banners hold for this user and locale, and item 1 is the expert one.
        assertEquals(2, banners.getCount());
        View banner = banners.getItem(1).getView();
        assertEquals("Les routines des experts", ((TextView) banner.findViewById(R.id.textViewTitle)).getText().toString());
        banner.findViewById(R.id.textViewAction).performClick();
        // Here the session travels as a query parameter, not as a path segment as for the survey.
        assertEquals("https://app.example/experts?session=" + session, shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void signedOutHomeShowsTheAccountButtonAndEveryBanner() throws Exception {
        HomeActivity_ home = Host.home().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.imageButtonAccount).getVisibility());
        // Signed out, both banners show, including the one kept for signed-out users.
        assertEquals(2, ((ViewPager) home.findViewById(R.id.viewPageBandeau)).getAdapter().getCount());
    }

    @Test
    public void sessionRefusedByTheServerIsDroppedAndStartGoesOn() throws Exception {
        Host.signIn("anna");
        // Emptying the Backend's sessions makes the stored session unknown to the server while the
        // app still holds it.
        backend.state.sessions.clear();
        Host.home();
        // Home is still started, and the stored session must have been dropped.
        assertFalse(UserUtils.getInstance(RuntimeEnvironment.getApplication()).isConnect());
    }

    @Test
    public void withoutNetworkOnlyAPremiumUserIsOfferedOfflineMode() throws Exception {
        Host.signIn("anna");
        // The network is cut only after sign-in, and the app is then launched afresh.
        Host.network(false);
        Host.launch();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enableInternetAndRestartApp), Host.dialogMessage());

        // premium is a purchase: only the test grants it to its user
        Host.grantPremium("anna");
        // The network comes back for the second sign-in, after the grant, and is cut again before
        // the next launch.
        Host.network(true);
        Host.signIn("anna");
        Host.network(false);
        Host.launch();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noInternetConnectionAskOfflineMode), Host.dialogMessage());
    }

    @Test
    public void pushTapOpensTheNotificationInsteadOfHome() throws Exception {
        // A launcher intent with the extras a push tap carries: the action open_url and the url to
        // open.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity_.class)
                .putExtra("action", "open_url").putExtra("url", "https://app.example/news");
        LauncherActivity_ launcher = Robolectric.buildActivity(LauncherActivity_.class, push).setup().get();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        Host.until(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        // The notification dialog activity must start in place of home.
        assertEquals(AlertDialogNotificationActivity.class.getName(), next.getComponent().getClassName());
    }
}

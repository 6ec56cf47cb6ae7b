/*
 * Robolectric tests of the premium screens. One test, without Play services, reaches premium from
 * home's barcode-free analysis and checks that the page opens in the browser. Others use the
 * PlayServices shadow to report the services present and check the in-app screen for a guest, a
 * member and a premium user. The last checks the status screen for each plan status. The backend
 * field is renewed before each test; status(status) stores a plan in anna's account and follows
 * home's last menu row to the status screen.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lanvoza.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import backendstub.Backend;

/** Premium: buying it with and without Play services, and the status of a plan. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Set by setUp before each test and used by status() to edit anna's stored account.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
    }

    @Test
    public void withoutPlayServicesThePremiumPageOpensInTheBrowserWithTheSession() throws Exception {
        User anna = Host.signIn("anna");
        // the analysis without barcode, a premium feature from home, past its introduction
        HomeActivity_ home = Host.home().get();
        // Opens home's menu row at position 2, the analysis without barcode.
        AnalyseActivity_ analyse = Host.tap(home, home.findViewById(R.id.recyclerViewHomeMenu), 2, AnalyseActivity_.class).get();
        // Three Next taps get past the introduction pages.
        for (int page = 0; page < 3; page++) analyse.findViewById(R.id.buttonNext).performClick();
        Host.until(() -> analyse.findViewById(R.id.buttonSignInUp) != null);
        analyse.findViewById(R.id.buttonSignInUp).performClick();
        // The premium screen is only created, from the intent the analysis screen launched; it
        // must already be finishing and have launched the browser.
        PremiumActivity_ premium = Robolectric.buildActivity(PremiumActivity_.class, shadowOf(analyse).getNextStartedActivity()).create().get();
        assertTrue(premium.isFinishing());
        Intent browser = shadowOf(premium).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The URL must carry both the session id and the session key of the signed-in user.
        assertEquals("https://app.example/premium?session_id=" + anna.getSessionId() + "&session_key=" + anna.getSessionKey(), browser.getDataString());
    }

    /** A device with Play services (the device's part; billing still answers unpaid). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Reports the services present for any context, so the in-app premium screen is used.
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = PlayServices.class)
    public void withPlayServicesASignedOutUserIsOfferedSignInAMemberNoOfferingAndAPremiumOneLeaves() throws Exception {
        // An empty intent with nobody signed in: the screen stays open and offers sign-in.
        PremiumActivity_ guest = Robolectric.buildActivity(PremiumActivity_.class, new Intent()).setup().get();
        assertFalse(guest.isFinishing());
        guest.findViewById(R.id.buttonLogin).performClick();
        assertEquals(LoginActivity_.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        // a normal permission, which Android grants at install and Robolectric does not
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        Host.signIn("anna");
        // RevenueCat can't be reached here: no offering, nothing to buy
        PremiumActivity_ member = Robolectric.buildActivity(PremiumActivity_.class, new Intent()).setup().get();
        TextView action = member.findViewById(R.id.textViewAction);
        // Waits until the action text equals the unavailable message; contentEquals compares the
        // text's characters whatever CharSequence type it is.
        Host.until(() -> member.getString(R.string.serviceTemporarilyUnavailable).contentEquals(action.getText()));
        // With no offering the action is neither marked active nor enabled.
        assertFalse(member.actionActive);
        assertFalse(action.isEnabled());
        // Once premium is granted and anna signs in again, a new premium screen finishes at once.
        Host.grantPremium("anna");
        Host.signIn("anna");
        assertTrue(Robolectric.buildActivity(PremiumActivity_.class, new Intent()).setup().get().isFinishing());
    }

    /** The plan's status as home's account type row opens it, with the plan in the user's account. */
    private PremiumStatusActivity_ status(String status) throws Exception {
        Host.signIn("anna");
        // putArray replaces any existing "plans" field with a new array, so each call leaves
        // exactly one plan, the one with the latest status.
        backend.state.findUser("anna").putArray("plans").add(Backend.JSON.readTree("{\"name\":\"premium\",\"is_premium\":true,\"store\":\"play_store\",\"status\":\""
                + status + "\",\"currency_code\":\"EUR\",\"yearly_price\":14.99,\"end_at\":1893456000}"));
        // Anna signs in again after the plan is stored in her account.
        Host.signIn("anna");
        HomeActivity_ home = Host.home().get();
        RecyclerView menu = home.findViewById(R.id.recyclerViewHomeMenu);
        // The account type row is home's last row; its dialog's first item opens the status
        // screen.
        Host.row(menu, menu.getAdapter().getItemCount() - 1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return Host.follow(home, PremiumStatusActivity_.class).get();
    }

    @Test
    @Config(shadows = PlayServices.class)
    public void eachPlanStatusShowsItsTextAndAction() throws Exception {
        PremiumStatusActivity_ pending = status("pending");
        assertEquals(pending.getString(R.string.planStatusPending), ((TextView) pending.findViewById(R.id.buttonStatus)).getText().toString());
        assertEquals(pending.getString(R.string.premiumActivationFailed), ((TextView) pending.findViewById(R.id.textViewInformationLabel)).getText().toString());
        // A pending plan shows the activation-failed text and hides the action.
        assertEquals(View.GONE, pending.findViewById(R.id.textViewAction).getVisibility());

        PremiumStatusActivity_ pastDue = status("past_due");
        assertEquals(pastDue.getString(R.string.paymentMethods), ((TextView) pastDue.findViewById(R.id.textViewAction)).getText().toString());
        // A past-due plan offers payment methods, shows its label in red and shows the help block.
        assertEquals(pastDue.getResources().getColor(R.color.red), ((TextView) pastDue.findViewById(R.id.textViewInformationLabel)).getCurrentTextColor());
        assertEquals(View.VISIBLE, pastDue.findViewById(R.id.linearLayoutHelp).getVisibility());

        PremiumStatusActivity_ cancelling = status("cancelling");
        assertEquals(cancelling.getString(R.string.manageMySubscription), ((TextView) cancelling.findViewById(R.id.textViewAction)).getText().toString());
        // A cancelling plan's label must end with the continue-until-date text.
        assertTrue(((TextView) cancelling.findViewById(R.id.textViewInformationLabel)).getText().toString().endsWith(cancelling.getString(R.string.planCanContinueEnjoyBenfitsUntilDate)));

        PremiumStatusActivity_ active = status("active");
        // An active plan shows its active status and offers cancellation.
        assertEquals(active.getString(R.string.planStatusActive), ((TextView) active.findViewById(R.id.buttonStatus)).getText().toString());
        assertEquals(active.getString(R.string.planCancelMySubscription), ((TextView) active.findViewById(R.id.textViewAction)).getText().toString());
    }
}

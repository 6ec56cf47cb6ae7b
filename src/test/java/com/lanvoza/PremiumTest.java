package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvoza.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Premium (issue 10): buying it without Play services, and the status of a plan. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    @Test
    public void withoutPlayServicesThePremiumPageOpensInTheBrowserWithTheSession() throws Exception {
        User anna = Host.signIn("anna");
        Host.home();
        // as the premium gates of the other screens start it
        PremiumActivity_ premium = Robolectric.buildActivity(PremiumActivity_.class, new Intent()).create().get();
        assertTrue(premium.isFinishing());
        Intent browser = shadowOf(premium).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.example/premium?session_id=" + anna.getSessionId() + "&session_key=" + anna.getSessionKey(), browser.getDataString());
    }

    private static PremiumStatusActivity_ status(String status) {
        String plan = "{\"name\":\"premium\",\"is_premium\":true,\"store\":\"play_store\",\"status\":\"" + status
                + "\",\"currency_code\":\"EUR\",\"yearly_price\":14.99,\"end_at\":1893456000}";
        return Robolectric.buildActivity(PremiumStatusActivity_.class, new Intent().putExtra("planJson", plan)).setup().get();
    }

    @Test
    public void eachPlanStatusShowsItsTextAndAction() throws Exception {
        PremiumStatusActivity_ pending = status("pending");
        assertEquals(pending.getString(R.string.planStatusPending), ((TextView) pending.findViewById(R.id.buttonStatus)).getText().toString());
        assertEquals(pending.getString(R.string.premiumActivationFailed), ((TextView) pending.findViewById(R.id.textViewInformationLabel)).getText().toString());
        assertEquals(View.GONE, pending.findViewById(R.id.textViewAction).getVisibility());

        PremiumStatusActivity_ pastDue = status("past_due");
        assertEquals(pastDue.getString(R.string.paymentMethods), ((TextView) pastDue.findViewById(R.id.textViewAction)).getText().toString());
        assertEquals(pastDue.getResources().getColor(R.color.red), ((TextView) pastDue.findViewById(R.id.textViewInformationLabel)).getCurrentTextColor());
        assertEquals(View.VISIBLE, pastDue.findViewById(R.id.linearLayoutHelp).getVisibility());

        PremiumStatusActivity_ cancelling = status("cancelling");
        assertEquals(cancelling.getString(R.string.manageMySubscription), ((TextView) cancelling.findViewById(R.id.textViewAction)).getText().toString());
        assertTrue(((TextView) cancelling.findViewById(R.id.textViewInformationLabel)).getText().toString().endsWith(cancelling.getString(R.string.planCanContinueEnjoyBenfitsUntilDate)));

        PremiumStatusActivity_ active = status("active");
        assertEquals(active.getString(R.string.planStatusActive), ((TextView) active.findViewById(R.id.buttonStatus)).getText().toString());
        assertEquals(active.getString(R.string.planCancelMySubscription), ((TextView) active.findViewById(R.id.textViewAction)).getText().toString());
    }
}

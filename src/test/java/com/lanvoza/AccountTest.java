package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.lanvoza.tools.UserUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backendstub.Backend;

/** Account (issue 8): sign in, register, reset the password, log out, delete, change email/password, links. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
    }

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Home's account button, then the login screen's "sign in/up" button: the email sign-in screen. */
    private static LoginActivityEmail_ emailSignIn(ActivityController<HomeActivity_> home, LoginActivity_[] login) throws Exception {
        home.get().findViewById(R.id.imageButtonAccount).performClick();
        login[0] = Host.follow(home.get(), LoginActivity_.class).get();
        login[0].findViewById(R.id.buttonSignInUp).performClick();
        return Host.follow(login[0], LoginActivityEmail_.class).get();
    }

    @Test
    public void signInWithPasswordShowsTheUserOnHome() throws Exception {
        backend.state.register("anna", "anna@mail.example", "secret");
        ActivityController<HomeActivity_> home = Host.home();
        LoginActivity_[] login = new LoginActivity_[1];
        LoginActivityEmail_ email = emailSignIn(home, login);
        type(email, R.id.editTextUsernameOrEmail, "anna@mail.example");
        type(email, R.id.password, "secret");
        email.findViewById(R.id.buttonConnexion).performClick();
        Host.until(email::isFinishing);
        shadowOf(login[0]).receiveResult(shadowOf(login[0]).getNextStartedActivityForResult().intent, 101, new Intent());
        assertTrue(login[0].isFinishing());
        home.pause().resume();
        assertEquals("anna", ((TextView) home.get().findViewById(R.id.textViewUsername)).getText().toString());
        assertEquals(View.GONE, home.get().findViewById(R.id.imageButtonAccount).getVisibility());
        assertEquals(1, backend.state.sessions.size());
    }

    @Test
    public void signInErrorsShowOnTheScreen() throws Exception {
        backend.state.register("anna", "anna@mail.example", "secret");
        LoginActivity_[] login = new LoginActivity_[1];
        LoginActivityEmail_ email = emailSignIn(Host.home(), login);
        email.findViewById(R.id.buttonConnexion).performClick();
        assertEquals(email.getString(R.string.usernameOrEmailRequired), ((TextInputLayout) email.findViewById(R.id.usernameOrEmailWrapper)).getError());
        assertEquals(email.getString(R.string.passwordRequired), ((TextInputLayout) email.findViewById(R.id.passwordWrapper)).getError());
        assertFalse(backend.requests().contains("POST service.example/api/account/signin"));

        type(email, R.id.editTextUsernameOrEmail, "anna");
        type(email, R.id.password, "wrong");
        email.findViewById(R.id.buttonConnexion).performClick();
        Host.until(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(email.isFinishing());
        assertFalse(UserUtils.getInstance(RuntimeEnvironment.getApplication()).isConnect());
    }
}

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

    @Test
    public void registerSignsTheNewUserIn() throws Exception {
        LoginActivity_[] login = new LoginActivity_[1];
        LoginActivityEmail_ email = emailSignIn(Host.home(), login);
        email.findViewById(R.id.textViewRegister).performClick();
        RegisterActivity_ register = Host.follow(email, RegisterActivity_.class).get();
        type(register, R.id.editTextUsername, "bob");
        type(register, R.id.editTextEmail, "bob@mail.example");
        type(register, R.id.editTextPassword, "pass1");
        register.findViewById(R.id.checkboxAcceptUGC).performClick();
        register.findViewById(R.id.buttonRegister).performClick();
        RegisterDoneActivity_ done = Host.follow(register, RegisterDoneActivity_.class).get();
        assertEquals("bob@mail.example", ((TextView) done.findViewById(R.id.textViewEmail)).getText().toString());
        assertEquals("bob", UserUtils.getInstance(RuntimeEnvironment.getApplication()).getUser().getUsername());
        assertTrue(backend.state.passwords.containsValue("pass1"));
    }

    @Test
    public void registerReportsEveryInvalidFieldAndTheUncheckedBox() throws Exception {
        LoginActivity_[] login = new LoginActivity_[1];
        LoginActivityEmail_ email = emailSignIn(Host.home(), login);
        email.findViewById(R.id.textViewRegister).performClick();
        RegisterActivity_ register = Host.follow(email, RegisterActivity_.class).get();
        type(register, R.id.editTextUsername, "b");
        type(register, R.id.editTextEmail, "bob-at-mail");
        type(register, R.id.editTextPassword, "abc");
        register.findViewById(R.id.buttonRegister).performClick();
        assertEquals(register.getString(R.string.username_invalid), ((TextInputLayout) register.findViewById(R.id.usernameWrapper)).getError());
        assertEquals(register.getString(R.string.errorEmail), ((TextInputLayout) register.findViewById(R.id.emailWrapper)).getError());
        assertEquals(register.getString(R.string.passwordInvalid), ((TextInputLayout) register.findViewById(R.id.passwordWrapper)).getError());
        assertEquals(register.getString(R.string.pleaseAcceptCGU), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.state.users.isEmpty());
    }

    @Test
    public void forgottenPasswordIsResetInThreeSteps() throws Exception {
        backend.state.register("anna", "anna@mail.example", "secret");
        LoginActivity_[] login = new LoginActivity_[1];
        LoginActivityEmail_ email = emailSignIn(Host.home(), login);
        email.findViewById(R.id.textViewPasswordLost).performClick();
        ForgotPasswordStep1Activity_ step1 = Host.follow(email, ForgotPasswordStep1Activity_.class).get();
        type(step1, R.id.editTextEmail, "anna@mail.example");
        step1.findViewById(R.id.buttonConnexion).performClick();
        ForgotPasswordStep2Activity_ step2 = Host.follow(step1, ForgotPasswordStep2Activity_.class).get();
        type(step2, R.id.editTextCode, "wrong");
        step2.findViewById(R.id.buttonValid).performClick();
        Host.until(() -> "Wrong code".equals(ShadowToast.getTextOfLatestToast()));
        // the code the mail brought
        type(step2, R.id.editTextCode, backend.state.codes.get("reset-password:anna@mail.example"));
        step2.findViewById(R.id.buttonValid).performClick();
        ForgotPasswordStep3Activity_ step3 = Host.follow(step2, ForgotPasswordStep3Activity_.class).get();
        type(step3, R.id.editTextPassword, "newpass");
        step3.findViewById(R.id.buttonValid).performClick();
        ForgotPasswordCompleteActivity_ complete = Host.follow(step3, ForgotPasswordCompleteActivity_.class).get();
        complete.findViewById(R.id.buttonLogin).performClick();
        LoginActivity_ again = Host.follow(complete, LoginActivity_.class).get();
        again.findViewById(R.id.buttonSignInUp).performClick();
        LoginActivityEmail_ signIn = Host.follow(again, LoginActivityEmail_.class).get();
        type(signIn, R.id.editTextUsernameOrEmail, "anna");
        type(signIn, R.id.password, "secret");
        signIn.findViewById(R.id.buttonConnexion).performClick();
        Host.until(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        type(signIn, R.id.password, "newpass");
        signIn.findViewById(R.id.buttonConnexion).performClick();
        Host.until(signIn::isFinishing);
        assertTrue(UserUtils.getInstance(RuntimeEnvironment.getApplication()).isConnect());
    }
}

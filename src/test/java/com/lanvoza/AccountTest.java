/*
 * Drives the account screens end to end under Robolectric against a local backend whose `state`
 * the tests seed before acting and inspect after. Each test starts on home, reaches a screen by
 * clicking views and taking the next started activity from `Host.follow`, types into fields, then
 * checks the UI, the stored `UserUtils` session and the backend's users, sessions, codes and
 * passwords. `emailSignIn` and `accountMenu` are the two shared routes in: home's account button
 * for signed-out users, and the profile's account menu for signed-in ones. Sign-in, registration,
 * password reset, logout, deletion, credential changes and Huawei ID linking are covered.
 */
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

/** Account: sign in, register, reset the password, log out, delete, change email/password, links. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Taken fresh from `Host.backend()` before every test; the tests both seed its state and
     * assert on it.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test reads and writes the backend returned here rather
        // than one left by an earlier test.
        backend = Host.backend();
    }

    /**
     * Casts without checking, so the id must belong to an `EditText` on that screen or a
     * `ClassCastException` ends the test.
     */
    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Home's account button, then the login screen's "sign in/up" button: the email sign-in screen. */
    private static LoginActivityEmail_ emailSignIn(ActivityController<HomeActivity_> home, LoginActivity_[] login) throws Exception {
        // Only works while signed out: the signed-in tests assert this button is `GONE` and reach
        // the account screens through `linearLayoutAccount` instead.
        home.get().findViewById(R.id.imageButtonAccount).performClick();
        // The one-element array works as an out-parameter. Callers get the email screen as the
        // return value and the login screen through `login[0]`, which
        // `signInWithPasswordShowsTheUserOnHome` needs in order to hand it a result.
        login[0] = Host.follow(home.get(), LoginActivity_.class).get();
        login[0].findViewById(R.id.buttonSignInUp).performClick();
        return Host.follow(login[0], LoginActivityEmail_.class).get();
    }

    /** Signed in, home's avatar opens the own profile; its account tab's item with that label is tapped. */
    static FicheProfilActivity_ accountMenu(ActivityController<HomeActivity_> home, int label) throws Exception {
        // Starts from the header that the signed-in home shows, so the caller must already have a
        // session from `Host.signIn`.
        home.get().findViewById(R.id.linearLayoutAccount).performClick();
        FicheProfilActivity_ profile = Host.follow(home.get(), FicheProfilActivity_.class).get();
        // Resolves the label on the profile screen, so the search compares against the same text
        // the menu rows render.
        String text = profile.getString(label);
        // Polls because the menu's adapter may fill after the screen opens. When the label is not
        // yet among the laid-out rows, the list jumps to its last position and the check runs
        // again, which reaches entries below the first screenful.
        Host.until(() -> {
            androidx.recyclerview.widget.RecyclerView menu = profile.findViewById(R.id.recyclerViewAccountMenu);
            // The view or adapter can still be null on early passes; returning `false` keeps the
            // poll going instead of throwing.
            if (menu == null || menu.getAdapter() == null) return false;
            if (item(menu, text) == null) menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
            return item(menu, text) != null;
        });
        // Looks the row up again after the wait, since the view found inside the lambda is not
        // kept.
        item(profile.findViewById(R.id.recyclerViewAccountMenu), text).performClick();
        return profile;
    }

    /**
     * Depth-first search for a `TextView` whose text equals `text`; returns `null` when no
     * descendant matches.
     */
    private static View item(View view, String text) {
        // `contentEquals` compares against the `CharSequence` directly, so styled text still
        // matches on its characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = item(group.getChildAt(i), text);
                // When the match sits inside a `RecyclerView`, the direct child (the whole row) is
                // returned instead of the nested text. The click then lands on the row's own
                // listener. Everywhere else the matching view itself is returned.
                if (found != null) return group instanceof androidx.recyclerview.widget.RecyclerView ? group.getChildAt(i) : found;
            }
        }
        return null;
    }

    @Test
    public void signInWithPasswordShowsTheUserOnHome() throws Exception {
        // Anna is registered with this email and password so that both credentials typed below
        // exist in the backend.
        backend.state.register("anna", "anna@mail.example", "secret");
        ActivityController<HomeActivity_> home = Host.home();
        LoginActivity_[] login = new LoginActivity_[1];
        LoginActivityEmail_ email = emailSignIn(home, login);
        type(email, R.id.editTextUsernameOrEmail, "anna@mail.example");
        type(email, R.id.password, "secret");
        email.findViewById(R.id.buttonConnexion).performClick();
        // The email screen finishing is the sign-in success signal. The login screen that started
        // it only closes once it is handed a result.
        Host.until(email::isFinishing);
        // Answers the login screen's pending start-for-result with code 101 and an empty intent;
        // the next assertion expects the login screen to finish on it.
        shadowOf(login[0]).receiveResult(shadowOf(login[0]).getNextStartedActivityForResult().intent, 101, new Intent());
        assertTrue(login[0].isFinishing());
        // Pausing and resuming home makes it run its resume path again, so the header can reflect
        // the session stored by the sign-in.
        home.pause().resume();
        assertEquals("anna", ((TextView) home.get().findViewById(R.id.textViewUsername)).getText().toString());
        assertEquals(View.GONE, home.get().findViewById(R.id.imageButtonAccount).getVisibility());
        // Exactly one session shows the sign-in created a single session on the backend.
        assertEquals(1, backend.state.sessions.size());
    }

    @Test
    public void signInErrorsShowOnTheScreen() throws Exception {
        backend.state.register("anna", "anna@mail.example", "secret");
        LoginActivity_[] login = new LoginActivity_[1];
        LoginActivityEmail_ email = emailSignIn(Host.home(), login);
        // Both fields are still empty here, so each wrapper must carry its "required" error. No
        // sign-in request may go out.
        email.findViewById(R.id.buttonConnexion).performClick();
        assertEquals(email.getString(R.string.usernameOrEmailRequired), ((TextInputLayout) email.findViewById(R.id.usernameOrEmailWrapper)).getError());
        assertEquals(email.getString(R.string.passwordRequired), ((TextInputLayout) email.findViewById(R.id.passwordWrapper)).getError());
        assertFalse(backend.requests().contains("POST service.example/api/account/signin"));

        // A username instead of an email is accepted by the same field. Only the wrong password
        // makes the server refuse, which shows as a toast while the screen stays open.
        type(email, R.id.editTextUsernameOrEmail, "anna");
        type(email, R.id.password, "wrong");
        email.findViewById(R.id.buttonConnexion).performClick();
        Host.until(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(email.isFinishing());
        // `isConnect` staying false shows a refused sign-in stores no user.
        assertFalse(UserUtils.getInstance(RuntimeEnvironment.getApplication()).isConnect());
    }

    @Test
    public void registerSignsTheNewUserIn() throws Exception {
        LoginActivity_[] login = new LoginActivity_[1];
        LoginActivityEmail_ email = emailSignIn(Host.home(), login);
        // No account is registered first, so the new username and email clash with nothing in the
        // backend.
        email.findViewById(R.id.textViewRegister).performClick();
        RegisterActivity_ register = Host.follow(email, RegisterActivity_.class).get();
        type(register, R.id.editTextUsername, "bob");
        type(register, R.id.editTextEmail, "bob@mail.example");
        type(register, R.id.editTextPassword, "pass1");
        // Ticks the terms box. `registerReportsEveryInvalidFieldAndTheUncheckedBox` shows that
        // leaving it unticked blocks registration with a toast.
        register.findViewById(R.id.checkboxAcceptUGC).performClick();
        register.findViewById(R.id.buttonRegister).performClick();
        RegisterDoneActivity_ done = Host.follow(register, RegisterDoneActivity_.class).get();
        assertEquals("bob@mail.example", ((TextView) done.findViewById(R.id.textViewEmail)).getText().toString());
        // Registration alone leaves the new user stored as signed in, with no separate sign-in
        // step.
        assertEquals("bob", UserUtils.getInstance(RuntimeEnvironment.getApplication()).getUser().getUsername());
        // The backend keeps passwords as plain values keyed by user, so the chosen password shows
        // up among them.
        assertTrue(backend.state.passwords.containsValue("pass1"));
    }

    @Test
    public void registerReportsEveryInvalidFieldAndTheUncheckedBox() throws Exception {
        LoginActivity_[] login = new LoginActivity_[1];
        LoginActivityEmail_ email = emailSignIn(Host.home(), login);
        email.findViewById(R.id.textViewRegister).performClick();
        RegisterActivity_ register = Host.follow(email, RegisterActivity_.class).get();
        // A one-letter username, an address without "@" and a three-letter password are each
        // rejected by the screen. The test expects all three errors at once plus the toast for the
        // unticked box, so validation goes on past the first failure.
        type(register, R.id.editTextUsername, "b");
        type(register, R.id.editTextEmail, "bob-at-mail");
        type(register, R.id.editTextPassword, "abc");
        register.findViewById(R.id.buttonRegister).performClick();
        assertEquals(register.getString(R.string.username_invalid), ((TextInputLayout) register.findViewById(R.id.usernameWrapper)).getError());
        assertEquals(register.getString(R.string.errorEmail), ((TextInputLayout) register.findViewById(R.id.emailWrapper)).getError());
        assertEquals(register.getString(R.string.passwordInvalid), ((TextInputLayout) register.findViewById(R.id.passwordWrapper)).getError());
        assertEquals(register.getString(R.string.pleaseAcceptCGU), ShadowToast.getTextOfLatestToast());
        // An empty user map shows none of the invalid input reached the backend.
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
        // A wrong code gets a toast and keeps step 2 open; the real code is typed only after that.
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
        // The completion screen's login button opens the login screen again, and from there the
        // ordinary email sign-in is used.
        LoginActivity_ again = Host.follow(complete, LoginActivity_.class).get();
        again.findViewById(R.id.buttonSignInUp).performClick();
        LoginActivityEmail_ signIn = Host.follow(again, LoginActivityEmail_.class).get();
        type(signIn, R.id.editTextUsernameOrEmail, "anna");
        type(signIn, R.id.password, "secret");
        signIn.findViewById(R.id.buttonConnexion).performClick();
        // The old password must now fail, which shows the reset replaced it rather than adding a
        // second one.
        Host.until(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        type(signIn, R.id.password, "newpass");
        signIn.findViewById(R.id.buttonConnexion).performClick();
        Host.until(signIn::isFinishing);
        assertTrue(UserUtils.getInstance(RuntimeEnvironment.getApplication()).isConnect());
    }

    @Test
    public void logoutDropsTheSessionAndHomeShowsTheSignedOutHeader() throws Exception {
        // Signs anna in directly, without going through the sign-in screens these tests cover
        // elsewhere.
        Host.signIn("anna");
        ActivityController<HomeActivity_> home = Host.home();
        // The logout menu entry closes the profile screen and opens home.
        FicheProfilActivity_ profile = accountMenu(home, R.string.logout);
        HomeActivity_ back = Host.follow(profile, HomeActivity_.class).get();
        // The session is dropped asynchronously, so the test waits for the backend's session set
        // to empty.
        Host.until(() -> backend.state.sessions.isEmpty());
        // A visible account button is the signed-out header state; signed in, it is `GONE`.
        assertEquals(View.VISIBLE, back.findViewById(R.id.imageButtonAccount).getVisibility());
        assertFalse(UserUtils.getInstance(RuntimeEnvironment.getApplication()).isConnect());
    }

    @Test
    public void deletedAccountCanNoLongerSignIn() throws Exception {
        Host.signIn("anna");
        FicheProfilActivity_ profile = accountMenu(Host.home(), R.string.deleteMyAccount);
        AccountDeleteStep1Activity_ step1 = Host.follow(profile, AccountDeleteStep1Activity_.class).get();
        step1.findViewById(R.id.buttonConnexion).performClick();
        AccountDeleteStep2Activity_ step2 = Host.follow(step1, AccountDeleteStep2Activity_.class).get();
        // Deletion codes use the "delete:" prefix plus the account's email, the same scheme as
        // password reset.
        type(step2, R.id.editTextCode, backend.state.codes.get("delete:anna@mail.example"));
        step2.findViewById(R.id.buttonValid).performClick();
        AccountDeleteCompleteActivity_ complete = Host.follow(step2, AccountDeleteCompleteActivity_.class).get();
        complete.findViewById(R.id.buttonLogin).performClick();
        Host.follow(complete, HomeActivity_.class);
        assertFalse(UserUtils.getInstance(RuntimeEnvironment.getApplication()).isConnect());
        // `findUser` returning null shows the user record itself was removed, not just signed out;
        // the sessions assertion below shows the session went with it.
        assertNull(backend.state.findUser("anna"));
        assertTrue(backend.state.sessions.isEmpty());
    }

    @Test
    public void userWithoutEmailIsAskedToSetOneBeforeDeleting() throws Exception {
        // An empty email string makes step 1 stop with a dialog instead of sending a code.
        backend.state.register("anna", "", "secret");
        Host.signIn("anna");
        AccountDeleteStep1Activity_ step1 = Host.follow(accountMenu(Host.home(), R.string.deleteMyAccount), AccountDeleteStep1Activity_.class).get();
        step1.findViewById(R.id.buttonConnexion).performClick();
        // Only the start of the message is compared, so anything the dialog appends after the
        // string resource does not break the check.
        assertTrue(Host.dialogMessage().startsWith(step1.getString(R.string.setEmailBeforeDeletingAccount)));
        // Confirms step 1 never asked the backend for a deletion code.
        assertFalse(backend.requests().contains("POST service.example/api/account/delete/send-security-code"));
    }

    @Test
    public void emailAndPasswordChangeAfterTheCurrentPasswordIsProven() throws Exception {
        Host.signIn("anna");
        FicheProfilActivity_ profile = accountMenu(Host.home(), R.string.connectionInformation);
        AccountInfoActivity_ info = Host.follow(profile, AccountInfoActivity_.class).get();
        assertEquals(View.GONE, info.findViewById(R.id.associateHuaweiLinearLayout).getVisibility()); // no Huawei services
        type(info, R.id.editTextEmail, "not-an-email");
        // The first save tries an invalid email. Then a valid email with a too-short password.
        // Then both valid: each save validates before anything is sent.
        info.findViewById(R.id.buttonSave).performClick();
        assertEquals(info.getString(R.string.errorEmail), ((TextInputLayout) info.findViewById(R.id.emailWrapper)).getError());
        type(info, R.id.editTextEmail, "anna@new.example");
        type(info, R.id.editTextNewPassword, "abc");
        info.findViewById(R.id.buttonSave).performClick();
        assertEquals(info.getString(R.string.newPasswordError), ((TextInputLayout) info.findViewById(R.id.newPasswordWrapper)).getError());
        type(info, R.id.editTextNewPassword, "newpass");
        info.findViewById(R.id.buttonSave).performClick();
        // After a valid save, the current password is asked for and confirmed with
        // `buttonAssociateSignup`. A wrong one gets a toast and keeps the screen open.
        type(info, R.id.editTextPassword, "wrong");
        info.findViewById(R.id.buttonAssociateSignup).performClick();
        Host.until(() -> "Wrong current password".equals(ShadowToast.getTextOfLatestToast()));
        type(info, R.id.editTextPassword, "secret");
        info.findViewById(R.id.buttonAssociateSignup).performClick();
        Host.until(info::isFinishing);
        assertEquals("anna@new.example", backend.state.findUser("anna").get("email").asText());
        // The backend keys anna's password by her user id "1", as `seed` in the analysis tests
        // also uses for her.
        assertEquals("newpass", backend.state.passwords.get("1"));
    }

    @Test
    public void changeProvenByHuaweiButRefusedByTheServerCanBeCorrected() throws Exception {
        // Bob is registered first so his email is already taken when anna tries to switch to it.
        backend.state.register("bob", "bob@mail.example", "secret");
        backend.state.register("anna", "anna@mail.example", "secret");
        // Giving anna the same Huawei ID that `Host.huawei` returns below lets the change be
        // proven through Huawei instead of a password.
        backend.state.findUser("anna").put("huawei_id", "hw-1");
        Host.signIn("anna");
        Host.huawei(new com.huawei.hms.support.account.result.AuthAccount("hw-1", null));
        AccountInfoActivity_ info = Host.follow(accountMenu(Host.home(), R.string.connectionInformation), AccountInfoActivity_.class).get();
        type(info, R.id.editTextEmail, "bob@mail.example");
        info.findViewById(R.id.buttonSave).performClick();
        // Answers the Huawei sign-in the save started with `RESULT_OK`; the app then sends the
        // change, which the server refuses because bob holds that email.
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent());
        Host.until(() -> "This email can't be used".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the save button is enabled again and the loading overlay hidden, so a
        // corrected email can be saved on the same screen.
        assertTrue(info.findViewById(R.id.buttonSave).isEnabled());
        assertEquals(View.GONE, info.findViewById(R.id.linearLayoutloading).getVisibility());

        type(info, R.id.editTextEmail, "anna@new.example");
        info.findViewById(R.id.buttonSave).performClick();
        // The second attempt goes through the same Huawei proof and succeeds, and the screen
        // finishes.
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent());
        Host.until(info::isFinishing);
        assertEquals("anna@new.example", backend.state.findUser("anna").get("email").asText());
    }

    @Test
    public void huaweiIdWithoutAccountCreatesOneOrIsAssociated() throws Exception {
        backend.state.register("anna", "anna@mail.example", "secret");
        Host.huawei(new com.huawei.hms.support.account.result.AuthAccount("hw-1", null));
        HomeActivity_ home = Host.home().get();
        home.findViewById(R.id.imageButtonAccount).performClick();
        LoginActivity_ login = Host.follow(home, LoginActivity_.class).get();
        // The Google button is hidden in this test environment, while the Huawei one can be used.
        assertEquals(View.GONE, login.findViewById(R.id.buttonSignInGoogle).getVisibility());
        login.findViewById(R.id.buttonSignInHuawei).performClick();
        // Hands the login screen a successful Huawei result; since no account has "hw-1", the app
        // asks through a dialog whether to associate or create.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent());
        Host.until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        // associate it with anna's account
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the main looper run the work queued by the dialog click before the associate form
        // is filled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(login, R.id.editTextUsernameOrEmail, "anna");
        type(login, R.id.editTextPassword, "secret");
        login.findViewById(R.id.buttonAssociateSignup).performClick();
        // Signing in with anna's password links "hw-1" to her account and leaves her signed in.
        Host.until(login::isFinishing);
        assertEquals("hw-1", backend.state.findUser("anna").get("huawei_id").asText());
        assertEquals("anna", UserUtils.getInstance(RuntimeEnvironment.getApplication()).getUser().getUsername());

        // another Huawei ID creates a new account
        UserUtils.getInstance(RuntimeEnvironment.getApplication()).removeUserSession();
        // A second, unknown Huawei ID after the session is removed brings up the same question.
        Host.huawei(new com.huawei.hms.support.account.result.AuthAccount("hw-2", null));
        home = Host.home().get();
        home.findViewById(R.id.imageButtonAccount).performClick();
        LoginActivity_ again = Host.follow(home, LoginActivity_.class).get();
        again.findViewById(R.id.buttonSignInHuawei).performClick();
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent());
        // Also requires `isShowing`, since the latest dialog may still be the dismissed one from
        // the first half.
        Host.until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The negative button chooses a new account, so only a username is typed, with no
        // password.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(again, R.id.editTextUsername, "hugo");
        again.findViewById(R.id.buttonAssociateSignup).performClick();
        Host.until(again::isFinishing);
        assertEquals("hw-2", backend.state.findUser("hugo").get("huawei_id").asText());
        assertEquals("hugo", UserUtils.getInstance(RuntimeEnvironment.getApplication()).getUser().getUsername());
    }

    @Test
    public void huaweiAccountIsLinkedAndNotUnlinkedWithoutAPassword() throws Exception {
        Host.signIn("anna");
        Host.huawei(new com.huawei.hms.support.account.result.AuthAccount("hw-1", null));
        ActivityController<AccountInfoActivity_> screen = Host.follow(accountMenu(Host.home(), R.string.connectionInformation), AccountInfoActivity_.class);
        AccountInfoActivity_ info = screen.get();
        // The Play-services association block stays hidden here, while the Huawei one is shown.
        assertEquals(View.GONE, info.findViewById(R.id.associateLinearLayout).getVisibility()); // no Play services here
        TextView state = info.findViewById(R.id.textViewHuaweiAssociated);
        assertEquals(info.getString(R.string.notAssociated), state.getText().toString());
        info.findViewById(R.id.textViewHuaweiAssociate).performClick();
        // Answers the Huawei sign-in that tapping "associate" started; the label then changes to
        // associated once the backend has stored "hw-1".
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent());
        Host.until(() -> info.getString(R.string.associated).contentEquals(state.getText()));
        assertEquals("hw-1", backend.state.findUser("anna").get("huawei_id").asText());

        // an account without a password keeps its only way to sign in
        UserUtils stored = UserUtils.getInstance(RuntimeEnvironment.getApplication());
        // Marks the stored user as having no password. `saveUser` persists it, and stop/start
        // makes the screen re-read it.
        stored.getUser().setHasPassword(false);
        stored.saveUser(stored.getUser(), false);
        // The screen must re-read the stored user after `saveUser`; otherwise the tap would still
        // be checked against the earlier password state.
        screen.stop().start();
        info.findViewById(R.id.textViewHuaweiAssociate).performClick();
        // Without a password, unlinking is refused with a toast and the backend keeps "hw-1".
        assertEquals(info.getString(R.string.dissociatePasswordWarning), ShadowToast.getTextOfLatestToast());
        assertEquals("hw-1", backend.state.findUser("anna").get("huawei_id").asText());

        // with a password set, unlinking drops the Huawei ID
        stored.getUser().setHasPassword(true);
        stored.saveUser(stored.getUser(), false);
        screen.stop().start();
        // With a password set, the same tap unlinks. The backend's `huawei_id` becomes JSON null,
        // not a missing field.
        info.findViewById(R.id.textViewHuaweiAssociate).performClick();
        Host.until(() -> info.getString(R.string.notAssociated).contentEquals(state.getText()));
        assertTrue(backend.state.findUser("anna").get("huawei_id").isNull());
    }
}

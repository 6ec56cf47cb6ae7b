/*
 * Robolectric tests of a product's comments, opened as a comment notification would open the
 * product sheet. They cover reading, posting, replying, liking, deleting, following, editing, and
 * the comment counter on buttonComment. They also cover the refusals for guests, banned users and
 * blank text, the rules sheet before a first comment, and the discard question when a reply
 * interrupts a draft. signIn registers a user who already accepted the rules, while
 * firstCommentAsksForTheRulesAndSendsOnceAccepted signs max in directly so that the rules sheet
 * appears. write focuses the field, sets the text and taps send; waitFor polls the window for a
 * shown text.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import backendstub.Backend;

/** Comments of a product and the rules acceptance before a first comment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ProductCommentsTest {

    /** The sheet as a comment notification opens it. */
    static ProductActivity_ openComments(String idCommentaire) throws InterruptedException {
        // The extras mimic a comment notification; idCommentaire may be null, as most tests pass.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity_.class).putExtra("ean", "3401000000011")
                .putExtra("notificationId", "9").putExtra("open_comment", true).putExtra("id_commentaire", idCommentaire);
        ProductActivity_ sheet = Robolectric.buildActivity(ProductActivity_.class, intent).setup().get();
        // Both the header and the send box must be visible before any test types or taps.
        Host.until(() -> sheet.headerProduct.getVisibility() == View.VISIBLE && sheet.linearLayoutSendBox.getVisibility() == View.VISIBLE);
        return sheet;
    }

    static void write(ProductActivity_ sheet, String text) {
        // Focus comes first because focusing the field is what raises the rules sheet for a user
        // who has not accepted them.
        sheet.editTextComment.requestFocus();
        sheet.editTextComment.setText(text);
        sheet.imageViewSend.performClick();
    }

    /** A user who accepted the rules. */
    static void signIn(Backend backend, String username) throws InterruptedException {
        backend.state.register(username, username + "@mail.example", "secret");
        // Setting "cgu" to "1" marks the rules as accepted, so no rules sheet appears on focus.
        backend.state.findUser(username).put("cgu", "1");
        Host.signIn(username);
    }

    @Test
    public void commentsReadPostReplyAndLikeWithTheCount() throws Exception {
        Backend backend = Host.backend();
        Host.home();
        ForumTest.comment("joe", "produit", "101", "Lovely texture");
        signIn(backend, "ivy");
        ProductActivity_ sheet = openComments("1");
        View root = sheet.getWindow().getDecorView();
        View joe = ProductSheetTest.row(waitFor(root, "Lovely texture"));
        // Joe's comment alone gives a counter of "1".
        assertEquals("1", sheet.buttonComment.getText().toString());

        write(sheet, "Works well for me");
        waitFor(root, "Works well for me");
        Host.until(() -> sheet.buttonComment.getText().toString().equals("2"));

        // the list was laid out again with the new comment: joe's row as it is now
        Host.until(() -> true);
        // Joe's row is looked up again because the list was laid out anew and the earlier view may
        // no longer be his row.
        joe = ProductSheetTest.row(waitFor(root, "Lovely texture"));
        joe.findViewById(R.id.linearLayoutReply).performClick();
        write(sheet, "Same here");
        Host.until(() -> backend.state.comments.size() == 3 && sheet.buttonComment.getText().toString().equals("3"));
        // The reply is comment "3", and its id_ref must point at joe's comment "1".
        assertEquals("1", backend.state.comments.get("3").get("id_ref").asText());

        joe = ProductSheetTest.row(waitFor(root, "Lovely texture"));
        joe.findViewById(R.id.imageViewPlusComment).performClick();
        // The like must record a vote of 1 on comment "1".
        Host.until(() -> backend.state.commentVotes.getOrDefault("1", java.util.Map.of()).containsValue(1));

        RoutineCommentsTest.menu(sheet.findViewById(R.id.recyclerViewComments), "Works well for me", R.id.itemDelete);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting ivy's comment "2" must remove it from the backend and bring the counter back to
        // "2".
        Host.until(() -> !backend.state.comments.containsKey("2") && sheet.buttonComment.getText().toString().equals("2"));

        // The follow state is read first, so the check holds whichever way the tap toggles it.
        boolean following = backend.state.subscribers.getOrDefault("produit/101", java.util.Set.of()).contains("2");
        sheet.imageViewSubsribe.performClick();
        Host.until(() -> backend.state.subscribers.getOrDefault("produit/101", java.util.Set.of()).contains("2") != following);
    }

    @Test
    public void editingOwnCommentKeepsTheCount() throws Exception {
        Backend backend = Host.backend();
        Host.home();
        ForumTest.comment("joe", "produit", "101", "Lovely texture");
        signIn(backend, "ivy");
        // Ivy's own typo comment is posted in the backend before the sheet opens, giving two
        // comments.
        ForumTest.comment("ivy", "produit", "101", "Frist!");
        ProductActivity_ sheet = openComments(null);
        waitFor(sheet.getWindow().getDecorView(), "Frist!");
        assertEquals("2", sheet.buttonComment.getText().toString());
        RoutineCommentsTest.menu(sheet.findViewById(R.id.recyclerViewComments), "Frist!", R.id.itemEdit);
        write(sheet, "First!");
        // the sheet tells the lists behind it of a change once it has counted it
        Host.until(() -> org.robolectric.Shadows.shadowOf(sheet).getResultCode() == 100);
        assertEquals("First!", backend.state.comments.get("2").get("commentaire").asText());
        assertEquals("2", sheet.buttonComment.getText().toString());
    }

    static View waitFor(View root, String text) throws InterruptedException {
        // Polls until the text is shown anywhere under the root, then returns the first match.
        Host.until(() -> !ProductSheetTest.shown(root, text).isEmpty());
        return ProductSheetTest.shown(root, text).get(0);
    }

    @Test
    public void emptyCommentSendsNothingAndBannedOrGuestCannotComment() throws Exception {
        Backend backend = Host.backend();
        ProductActivity_ guest = openComments(null);
        // A guest sees the connect prompt, and tapping it launches the login screen.
        assertEquals(View.VISIBLE, guest.linearLayoutConnectToComment.getVisibility());
        guest.linearLayoutConnectToComment.performClick();
        assertEquals(LoginActivity_.class.getName(), ProductSheetTest.started().getComponent().getClassName());

        backend.state.register("kim", "kim@mail.example", "secret");
        // banned_until is one hour ahead in seconds: currentTimeMillis divided by 1000, plus 3600.
        backend.state.findUser("kim").put("cgu", "1").put("banned_until", System.currentTimeMillis() / 1000 + 3600);
        Host.signIn("kim");
        ProductActivity_ banned = openComments(null);
        assertEquals(View.VISIBLE, banned.linearLayoutBanned.getVisibility());
        // A banned user sees the banned notice and no edit box.
        assertEquals(View.GONE, banned.linearLayoutEditBox.getVisibility());

        signIn(backend, "lou");
        ProductActivity_ sheet = openComments(null);
        // Text made only of spaces must not produce the add-comment request.
        write(sheet, "   ");
        Host.until(() -> true);
        assertFalse(backend.requests().contains("POST backend.example/api/commentaire/add"));
    }

    @Test
    public void firstCommentAsksForTheRulesAndSendsOnceAccepted() throws Exception {
        Backend backend = Host.backend();
        Host.home();
        Host.signIn("max");
        ProductActivity_ sheet = openComments(null);
        sheet.editTextComment.requestFocus();
        BottomSheetDialog rules = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        ((Button) rules.findViewById(R.id.buttonRefuse)).performClick();
        // Refusing the rules takes the focus away from the field; focusing again shows the sheet
        // once more.
        assertFalse(sheet.editTextComment.hasFocus());
        sheet.editTextComment.requestFocus();
        rules = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        ((Button) rules.findViewById(R.id.buttonAccept)).performClick();
        // Accepting stores "cgu" as "1" for max and gives the focus back to the field.
        Host.until(() -> backend.state.findUser("max").path("cgu").asText().equals("1"));
        Host.until(() -> sheet.editTextComment.hasFocus());
        write(sheet, "First!");
        waitFor(sheet.getWindow().getDecorView(), "First!");
        // Once the rules are accepted the comment goes through, and the backend holds exactly one.
        assertEquals(1, backend.state.comments.size());
    }

    @Test
    public void replyWhileADraftIsTypedWaitsForTheDiscardAnswer() throws Exception {
        Backend backend = Host.backend();
        Host.home();
        ForumTest.comment("joe", "produit", "101", "Lovely texture");
        signIn(backend, "ivy");
        ProductActivity_ sheet = openComments(null);
        View joe = ProductSheetTest.row(waitFor(sheet.getWindow().getDecorView(), "Lovely texture"));
        sheet.editTextComment.requestFocus();
        sheet.editTextComment.setText("Half a thought");
        // Tapping reply while the draft is typed must ask whether to discard it, and the draft
        // text must still be there until the answer.
        joe.findViewById(R.id.linearLayoutReply).performClick();
        Host.until(() -> true);
        assertEquals(sheet.getString(R.string.confirmCancelComment), Host.dialogMessage());
        assertEquals("Half a thought", sheet.editTextComment.getText().toString());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive answer switches the box to replying to joe; the reply sent then refers to
        // comment "1".
        Host.until(() -> sheet.textViewReplyTo.getText().toString().equals(sheet.getString(R.string.youReplyTo, "joe")));
        write(sheet, "Same here");
        Host.until(() -> backend.state.comments.size() == 2);
        assertEquals("1", backend.state.comments.get("2").get("id_ref").asText());
    }
}

/*
 * Exercises CommentsRoutineActivity_, the comments of a routine, against a Backend that tests fill
 * with RoutineBrowseTest.routine and ForumTest.comment. The screen is opened three ways: from a
 * sheet's comment count, from a link ending "/c/<comment id>", or from the open() helper with id
 * and hash extras. The activity replaces its comment fragment after each routine update, so list()
 * looks the list up again on every call. settle() waits until the Backend hears no new request for
 * 300 ms before rows are tapped, and menu() fires popup items directly. Results are checked in the
 * Backend's maps: comments by id, commentVotes, commentFlags, blockedComments and blockedUsers.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Set;

import backendstub.Backend;

/** Comments on a routine: CommentsRoutineActivity_ and its CommentFragment_. */
@RunWith(RobolectricTestRunner.class)
public class RoutineCommentsTest {

    /** From the sheet's count, a jump to my last comment loads its page, "show previous" the one before; a link opens on its comment and pages down. */
    @Test
    public void readsPageByPageAndOpensAtALinkedComment() throws Exception {
        Backend backend = Host.backend();
        ObjectNode routine = RoutineBrowseTest.routine(backend, "alice", "Morning glow", "public");
        // Comment 1 is carl's and Comments 2 to 13 are bob's, so carl has exactly one comment to
        // jump to.
        for (int i = 1; i <= 13; i++) {
            ForumTest.comment(i == 1 ? "carl" : "bob", "routine", routine.get("id").asText(), "Comment " + i);
        }
        Host.signIn("carl");
        FicheRoutineActivity_ sheet = RoutineBrowseTest.open(routine.get("share_link").asText());
        // The sheet's count covers all 13 comments before the comments screen is opened.
        Host.until(() -> "13".equals(((TextView) sheet.findViewById(R.id.textViewCountComments)).getText().toString()));
        sheet.findViewById(R.id.linearLayoutCountComments).performClick();
        CommentsRoutineActivity_ comments = Host.follow(sheet, CommentsRoutineActivity_.class).get();
        settle(backend, () -> true);
        // Jumping to carl's last comment loads the page holding Comment 1, and that page does not
        // hold Comment 13.
        header(comments, comments.getString(R.string.showLastCommentSent)).performClick();
        Host.until(() -> ForumTest.rows(list(comments)).contains("Comment 1") && !ForumTest.rows(list(comments)).contains("Comment 13"));
        settle(backend, () -> true);
        // The header's text is the plural form for 12, the other comments, and tapping it loads
        // the page that holds Comment 13.
        header(comments, comments.getResources().getQuantityString(R.plurals.showPreviousComments, 12, 12)).performClick();
        Host.until(() -> ForumTest.rows(list(comments)).contains("Comment 13"));

        // Adding "/c/13" to the share link makes the sheet open the comments screen at comment 13.
        FicheRoutineActivity_ link = RoutineBrowseTest.open(routine.get("share_link").asText() + "/c/13");
        CommentsRoutineActivity_ linked = Host.follow(link, CommentsRoutineActivity_.class).get();
        Host.until(() -> ForumTest.rows(list(linked)).contains("Comment 13"));
        // From the linked comment the list pages on until it reaches Comment 1.
        Host.until(() -> ForumTest.rows(list(linked)).contains("Comment 1"));
    }

    /** Comments turned off show their block; the owner's reasons button opens the routine's editor. */
    @Test
    public void disabledCommentsShowTheirBlockAndTheOwnerItsReasons() throws Exception {
        Backend backend = Host.backend();
        // is_comments_disabled is set on the stored routine, and alice, its owner, is the viewer.
        ObjectNode routine = RoutineBrowseTest.routine(backend, "alice", "Morning glow", "public").put("is_comments_disabled", true);
        Host.signIn("alice");
        CommentsRoutineActivity_ comments = open(routine);
        Host.until(() -> comments.findViewById(R.id.linearLayoutVisibilityComments).getVisibility() == View.VISIBLE);
        // While comments are off, the send box is GONE, so no comment can be typed.
        assertEquals(View.GONE, comments.findViewById(R.id.linearLayoutSendBox).getVisibility());
        comments.findViewById(R.id.buttonReasons).performClick();
        // The owner's reasons button leads to the routine's editor.
        Host.follow(comments, EditRoutineActivity_.class);
    }

    /** A comment, a reply and a private reply are kept; the sheet's count follows. */
    @Test
    public void postsRepliesAndRepliesInPrivate() throws Exception {
        Backend backend = Host.backend();
        ObjectNode routine = RoutineBrowseTest.routine(backend, "alice", "Morning glow", "public");
        // Bob's comment gets id "1". Carl's later posts get "2", "3" and "4" in order.
        ForumTest.comment("bob", "routine", routine.get("id").asText(), "Lovely routine");
        Host.signIn("carl");
        FicheRoutineActivity_ sheet = RoutineBrowseTest.open(routine.get("share_link").asText());
        Host.until(() -> "1".equals(((TextView) sheet.findViewById(R.id.textViewCountComments)).getText().toString()));
        sheet.findViewById(R.id.linearLayoutCountComments).performClick();
        CommentsRoutineActivity_ comments = Host.follow(sheet, CommentsRoutineActivity_.class).get();
        Host.until(() -> ForumTest.rows(list(comments)).contains("Lovely routine"));

        // A blank text is sent first. No comment is stored for it, because the next posts get ids
        // "2" and "3".
        send(comments, "  ");
        send(comments, "What about sunscreen?");
        Host.until(() -> ForumTest.rows(list(comments)).contains("What about sunscreen?"));
        // The sheet under the comments screen is updated too, and its count goes from 1 to 2.
        Host.until(() -> "2".equals(((TextView) sheet.findViewById(R.id.textViewCountComments)).getText().toString()));
        // the routine's update puts a new list in place: taps go to that one
        settle(backend, () -> ForumTest.rows(list(comments)).contains("What about sunscreen?"));

        row(list(comments), "Lovely routine").findViewById(R.id.linearLayoutReply).performClick();
        send(comments, "Agreed");
        Host.until(() -> backend.state.comments.containsKey("3"));
        // The reply points at bob's comment through id_ref "1".
        assertEquals("1", backend.state.comments.get("3").get("id_ref").asText());
        settle(backend, () -> ForumTest.rows(list(comments)).contains("Agreed"));

        // itemReplyPv starts a private reply to the row's author.
        menu(list(comments), "Lovely routine", R.id.itemReplyPv);
        send(comments, "Only for you");
        Host.until(() -> backend.state.comments.containsKey("4"));
        assertTrue(backend.state.comments.get("4").get("is_private").asBoolean());
        // The private reply is addressed to bob's userId, the author of the row it answers.
        assertEquals(backend.state.findUser("bob").get("userId").asText(), backend.state.comments.get("4").get("private_to_user_id").asText());
        // The count is 4: bob's comment, carl's comment, the reply and the private reply.
        assertEquals(4, backend.state.commentCount("routine", "1"));
        // Four comments are stored, with ids "1" to "4", so size() minus one is 3.
        assertEquals(3, backend.state.comments.size() - 1);
    }

    /** Text typed, then reply tapped on a comment: the discard prompt comes first, and once confirmed the reply goes to that comment. */
    @Test
    public void replyingOverTypedTextAsksFirst() throws Exception {
        Backend backend = Host.backend();
        ObjectNode routine = RoutineBrowseTest.routine(backend, "alice", "Morning glow", "public");
        ForumTest.comment("bob", "routine", routine.get("id").asText(), "Lovely routine");
        Host.signIn("carl");
        CommentsRoutineActivity_ comments = open(routine);
        settle(backend, () -> ForumTest.rows(list(comments)).contains("Lovely routine"));
        EditText box = comments.findViewById(R.id.editTextComment);
        // Text typed before tapping reply is what makes the discard prompt appear.
        box.setText("What about sunscreen?");
        row(list(comments), "Lovely routine").findViewById(R.id.linearLayoutReply).performClick();
        Host.until(() -> true);
        // The typed text is still there while the prompt is open, so nothing is lost until the
        // prompt is confirmed.
        assertEquals("What about sunscreen?", box.getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> true);
        send(comments, "Agreed");
        // Only bob's comment "1" existed, so the confirmed reply gets id "2" and references "1".
        Host.until(() -> backend.state.comments.containsKey("2"));
        assertEquals("1", backend.state.comments.get("2").get("id_ref").asText());
    }

    /** The community rules are accepted before the first comment; a brand account picks the name it writes under. */
    @Test
    public void rulesFirstThenABrandPicksItsName() throws Exception {
        Backend backend = Host.backend();
        ObjectNode routine = RoutineBrowseTest.routine(backend, "alice", "Morning glow", "public");
        backend.state.register("glowlab", "glowlab@mail.example", "secret");
        // The account gets one entity of type "marque". Its brands entry holds the replyAs name it
        // can post under.
        ObjectNode brand = backend.state.findUser("glowlab").putArray("entites").addObject().put("id", 1).put("type", "marque").put("name", "Glow Lab");
        brand.putArray("permissions");
        brand.putArray("roles");
        brand.putArray("brands").addObject().put("id", 1).put("replyAs", "Glow Lab team");
        Host.signIn("glowlab");
        Host.home();
        CommentsRoutineActivity_ comments = open(routine);
        // The focus is changed only after the progress overlay is GONE, which means the screen has
        // loaded.
        Host.until(() -> comments.findViewById(R.id.frameLayoutProgressbar).getVisibility() == View.GONE);
        // the box takes the focus as a tap gives it
        comments.findViewById(R.id.editTextComment).clearFocus();
        // Clearing the focus and then requesting it acts like a tap on the box, and that opens the
        // community rules in a BottomSheetDialog.
        comments.findViewById(R.id.editTextComment).requestFocus();
        Host.until(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonAccept).performClick();
        // Accepting the rules stores cgu "1" on the user.
        Host.until(() -> "1".equals(backend.state.findUser("glowlab").path("cgu").asText()));

        send(comments, "Try it with our serum");
        // Item 1 of the chooser is the brand's replyAs name, as the username checked below shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.until(() -> backend.state.comments.containsKey("1"));
        assertEquals("Glow Lab team", backend.state.comments.get("1").get("username").asText());
    }

    /** A banned user reads the end of the ban instead of the send box; the stand-in refuses the post. */
    @Test
    public void aBannedUserCannotComment() throws Exception {
        Backend backend = Host.backend();
        ObjectNode routine = RoutineBrowseTest.routine(backend, "alice", "Morning glow", "public");
        backend.state.register("carl", "carl@mail.example", "secret");
        // banned_until is in epoch seconds, here now plus 86400, which is one day ahead.
        backend.state.findUser("carl").put("banned_until", System.currentTimeMillis() / 1000 + 86400);
        Host.signIn("carl");
        CommentsRoutineActivity_ comments = open(routine);
        // The banned block is checked right after setup(), without waiting for the routine to
        // load.
        assertEquals(View.VISIBLE, comments.findViewById(R.id.linearLayoutBanned).getVisibility());
        assertTrue(((TextView) comments.findViewById(R.id.textViewBanned)).getText().toString().startsWith("You cannot comment until"));
        // The routine must have loaded before sending, so the refusal comes from the post itself.
        settle(backend, () -> true); // the routine has loaded
        send(comments, "Let me in");
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The refusal message starts with the same text as the banner, and no comment is stored.
        assertTrue(Host.dialogMessage().startsWith("You cannot comment until"));
        assertTrue(backend.state.comments.isEmpty());
    }

    /** The author edits a comment, then deletes it with its replies; the count drops by them all. */
    @Test
    public void editsThenDeletesWithReplies() throws Exception {
        Backend backend = Host.backend();
        ObjectNode routine = RoutineBrowseTest.routine(backend, "alice", "Morning glow", "public");
        String id = routine.get("id").asText();
        // carl's "Frist!" gets id "1" and bob's "Second" gets "2". Carl's reply below becomes "3".
        ForumTest.comment("carl", "routine", id, "Frist!");
        ForumTest.comment("bob", "routine", id, "Second");
        Host.signIn("carl");
        CommentsRoutineActivity_ comments = open(routine);
        Host.until(() -> ForumTest.rows(list(comments)).contains("Frist!"));
        row(list(comments), "Frist!").findViewById(R.id.linearLayoutReply).performClick();
        send(comments, "A reply");
        Host.until(() -> backend.state.comments.containsKey("3"));
        settle(backend, () -> ForumTest.rows(list(comments)).contains("A reply"));

        // itemEdit puts the comment into the send box, so the next send changes comment "1"
        // instead of adding one.
        menu(list(comments), "Frist!", R.id.itemEdit);
        ((EditText) comments.findViewById(R.id.editTextComment)).setText("First!");
        comments.findViewById(R.id.imageViewSend).performClick();
        // The edited text is stored under the "commentaire" field of comment "1".
        Host.until(() -> "First!".equals(backend.state.comments.get("1").get("commentaire").asText()));
        settle(backend, () -> ForumTest.rows(list(comments)).contains("First!"));

        menu(list(comments), "First!", R.id.itemDelete);
        // Deleting asks first. BUTTON_POSITIVE confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> !backend.state.comments.containsKey("1"));
        // Only bob's "2" is left, so the reply "3" was removed along with its parent "1".
        assertEquals(Set.of("2"), backend.state.comments.keySet());
        Host.until(() -> !ForumTest.rows(list(comments)).contains("First!"));
    }

    /** Likes and dislikes are kept per user, a report is kept, a translation shows, a share fills the link. */
    @Test
    public void likesReportsTranslatesAndShares() throws Exception {
        Backend backend = Host.backend();
        ObjectNode routine = RoutineBrowseTest.routine(backend, "alice", "Morning glow", "public");
        ForumTest.comment("bob", "routine", routine.get("id").asText(), "Très belle routine");
        // The comment is marked as French and gets an English text under _translations.en, which
        // the translation link shows.
        backend.state.comments.get("1").put("detected_language", "fr").with("_translations").put("en", "Very nice routine");
        Host.signIn("carl");
        CommentsRoutineActivity_ comments = open(routine);
        Host.until(() -> ForumTest.rows(list(comments)).contains("Très belle routine"));

        row(list(comments), "Très belle routine").findViewById(R.id.imageViewPlusComment).performClick();
        // commentVotes maps a comment id to a map of user id to vote. User ids here follow
        // registration order: alice "1", bob "2", carl "3".
        Host.until(() -> Integer.valueOf(1).equals(backend.state.commentVotes.getOrDefault("1", java.util.Map.of()).get("3")));
        row(list(comments), "Très belle routine").findViewById(R.id.imageViewMoinsComment).performClick();
        // Dislike after like replaces carl's +1 with -1 rather than keeping both.
        Host.until(() -> Integer.valueOf(-1).equals(backend.state.commentVotes.get("1").get("3")));

        menu(list(comments), "Très belle routine", R.id.itemReportComment);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // commentFlags maps a comment id to the ids of users who reported it. The report is kept
        // only after the confirm dialog.
        Host.until(() -> backend.state.commentFlags.getOrDefault("1", Set.of()).contains("3"));

        row(list(comments), "Très belle routine").findViewById(R.id.textViewTranslation).performClick();
        Host.until(() -> ForumTest.rows(list(comments)).contains("Very nice routine"));

        // After translating, the row shows the English text, so the menu is opened on that text.
        menu(list(comments), "Very nice routine", R.id.itemShare);
        Intent share = shadowOf(comments).getNextStartedActivity();
        // The shared text is the routine path with id 1 and its hash, followed by "/c/1" for the
        // comment.
        assertEquals("https://cosmetics-app.example/routine/1-" + routine.get("hash").asText() + "/c/1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Blocking a message, then its author, is kept and shows on the rows. */
    @Test
    public void blocksAMessageAndItsAuthor() throws Exception {
        Backend backend = Host.backend();
        ObjectNode routine = RoutineBrowseTest.routine(backend, "alice", "Morning glow", "public");
        ForumTest.comment("bob", "routine", routine.get("id").asText(), "Buy my cream");
        Host.signIn("carl");
        CommentsRoutineActivity_ comments = open(routine);
        Host.until(() -> ForumTest.rows(list(comments)).contains("Buy my cream"));
        menu(list(comments), "Buy my cream", R.id.itemBlockMessage);
        // blockedComments maps the blocking user, carl "3", to the ids of comments he blocked.
        Host.until(() -> backend.state.blockedComments.getOrDefault("3", Set.of()).contains("1"));
        // The blocked comment's row shows R.string.blockedMessage in angle brackets in place of
        // the comment text.
        Host.until(() -> ForumTest.rows(list(comments)).contains("<" + comments.getString(R.string.blockedMessage) + ">"));
        // The row now shows the blocked placeholder, so its menu is found by that text to block
        // the author, bob "2".
        menu(list(comments), "<" + comments.getString(R.string.blockedMessage) + ">", R.id.itemBlockUser);
        Host.until(() -> backend.state.blockedUsers.getOrDefault("3", Set.of()).contains("2"));
        Host.until(() -> ForumTest.rows(list(comments)).contains("<" + comments.getString(R.string.blockedUser) + ">"));
    }

    /** The comments of a routine as a notification opens them (id and hash, no sheet). */
    static CommentsRoutineActivity_ open(ObjectNode routine) {
        // An explicit intent with only the id and hash extras, so no sheet sits below the comments
        // screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsRoutineActivity_.class)
                .putExtra("id", routine.get("id").asText()).putExtra("hash", routine.get("hash").asText());
        return Robolectric.buildActivity(CommentsRoutineActivity_.class, intent).setup().get();
    }

    /** Waits until the stand-in hears nothing new for a moment and the condition holds (reloads after an update are over). */
    static void settle(Backend backend, java.util.function.BooleanSupplier condition) throws InterruptedException {
        Host.until(() -> {
            // The request count is taken before a 300 ms real-time sleep and compared after the
            // main looper has run its queued work. If a reload request arrives during the window,
            // the counts differ and Host.until checks again.
            int heard = backend.requests().size();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // The lambda cannot throw the checked InterruptedException, so it is wrapped in an
                // unchecked one.
                throw new IllegalStateException(e);
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The condition is tested only once the Backend has been quiet for the whole window.
            return heard == backend.requests().size() && condition.getAsBoolean();
        });
    }

    /** The list of comments shown now (each routine update puts a new comment fragment in place). */
    static RecyclerView list(CommentsRoutineActivity_ comments) {
        // The list is looked up on every call, because a reference kept from before an update
        // would point at a replaced fragment's list.
        return comments.findViewById(R.id.recyclerViewComments);
    }

    /** The list's header (its first row) once it shows the text, without scrolling the list. */
    static View header(CommentsRoutineActivity_ comments, String text) throws Exception {
        // Position 0 is read without scrolling, and its holder is null until laid out, so the wait
        // covers both the holder and its text.
        Host.until(() -> list(comments).findViewHolderForAdapterPosition(0) != null
                && ForumTest.texts(list(comments).findViewHolderForAdapterPosition(0).itemView).contains(text));
        return list(comments).findViewHolderForAdapterPosition(0).itemView;
    }

    /** The row of the list that shows the text. */
    static View row(RecyclerView list, String text) throws Exception {
        // The wait ensures some row shows the text before positions are walked.
        Host.until(() -> ForumTest.rows(list).contains(text));
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // Each position goes through Host.row, and the first row whose texts contain the text
            // is returned.
            View row = Host.row(list, position);
            if (ForumTest.texts(row).contains(text)) return row;
        }
        throw new AssertionError("no row shows " + text);
    }

    static void send(CommentsRoutineActivity_ comments, String text) {
        ((EditText) comments.findViewById(R.id.editTextComment)).setText(text);
        // The tap happens right after setText, and the method returns without waiting for the post
        // to be stored.
        comments.findViewById(R.id.imageViewSend).performClick();
    }

    /** Picks an entry of a row's menu. */
    static void menu(RecyclerView list, String text, int item) throws Exception {
        row(list, text).findViewById(R.id.imageViewMenu).performClick();
        // The popup opened by the row's menu button is taken from ShadowPopupMenu as the latest
        // one shown.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item is fired directly through the popup's click listener, looked up by its id in
        // the popup's menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Host.until(() -> true);
    }
}

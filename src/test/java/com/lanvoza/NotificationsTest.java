/*
 * Robolectric tests of push handling and the notification center. Pushes go straight to the
 * messaging service, the system notification it posts is tapped by replaying its content intent
 * through AlertDialogNotificationActivity, and the intent that activity starts is inspected.
 * Center tests seed notifications on the backend for the signed-in user and open the center either
 * from a push or from the account tab. They then drive its RecyclerView with clicks, touch events
 * and menu items while checking the backend's notification count and message list. receiveAndTap
 * serves the push tests and one center test, and center() serves the account-tab tests.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.lanvoza.service.MyFirebaseMessagingService;
import com.lanvoza.tools.UserUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backendstub.Backend;

/** Notifications and push: receive a push and open it, the notification center, the push token. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
    }

    /** A push as the messaging service receives it; its notification is tapped: the screen its action opens. */
    static Intent receiveAndTap(String... data) throws Exception {
        RemoteMessage.Builder message = new RemoteMessage.Builder("app@fcm.example");
        // Data is read as alternating key and value, so it must hold an even count; ("title",
        // "Hi", "body", "x") gives two entries, and an odd count would index past the end.
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        // Hands the message to onMessageReceived directly, with no messaging transport involved.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification, so each call expects it to be the only one posted
        // so far in the test; the channel check pins the channel the service posts on.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("channel_inci_beauty", shown.getChannelId());
        // The saved intent of the content PendingIntent is what a tap would fire, and the
        // trampoline activity is built with it to replay the tap.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        AlertDialogNotificationActivity trampoline = Robolectric.buildActivity(AlertDialogNotificationActivity.class, tap).setup().get();
        // Waits for any started activity recorded on the application, then returns it with
        // getNextStartedActivity, which also takes it off the queue.
        Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void pushShowsOnTheChannelRaisesTheCountAndOpensTheProductItNames() throws Exception {
        Host.signIn("anna");
        // incCount 1 must raise the stored user's notification count to 1, and open_fiche with an
        // ean must route the tap to the product screen with that ean.
        Intent opened = receiveAndTap("title", "New price", "body", "A price was added", "incCount", "1", "action", "open_fiche", "ean", "3401000000011");
        assertEquals(ProductActivity_.class.getName(), opened.getComponent().getClassName());
        assertEquals("3401000000011", opened.getStringExtra("ean"));
        assertEquals(1, (int) UserUtils.getInstance(RuntimeEnvironment.getApplication()).getUser().getNotificationCount());
    }

    @Test
    public void tappedPushWithoutAnActionClosesWithoutOpeningAnything() throws Exception {
        Host.signIn("anna");
        RemoteMessage message = new RemoteMessage.Builder("app@fcm.example").addData("title", "Hello").addData("body", "Just a word").build();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        AlertDialogNotificationActivity trampoline = Robolectric.buildActivity(AlertDialogNotificationActivity.class, tap).setup().get();
        // With no action in the data, the trampoline finishes during setup and starts nothing.
        assertTrue(trampoline.isFinishing());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void notificationCenterListsMarksReadDeletesOneAndAll() throws Exception {
        String anna = Host.signIn("anna").getId();
        // Two notifications are seeded before the center opens; the later one, the routine, is
        // listed first.
        backend.state.notify(anna, "Bob answered your comment", "open_comment", "ean", "3401000000011");
        backend.state.notify(anna, "A new routine", "open_routine", "id_routine", "1");
        // The open_notifications action yields an intent for the center, and the center is then
        // built with that intent.
        Intent opened = receiveAndTap("title", "News", "body", "See them", "action", "open_notifications");
        NotificationCenterActivity_ center = Robolectric.buildActivity(NotificationCenterActivity_.class, opened).setup().get();
        RecyclerView list = center.findViewById(R.id.recyclerViewNC);
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        // seen rows are marked read on the stand-in once the list settles
        list.measure(0, 0);
        list.layout(0, 0, 320, 800);
        list.scrollBy(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        Host.until(() -> backend.state.findUser("anna").get("notifications").get("count").asInt() == 0);

        // a tap opens the screen its action names (the newest first)
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // getNextStartedActivity consumes the intent, so each later tap reads its own.
        Intent routine = shadowOf(center).getNextStartedActivity();
        assertEquals(FicheRoutineActivity_.class.getName(), routine.getComponent().getClassName());
        assertEquals("1", routine.getStringExtra("id"));

        // that row is swiped away toward the start: the stand-in deletes it
        RecyclerView entries = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recyclerViewNCI);
        float y = entries.getChildAt(0).getTop() + entries.getChildAt(0).getHeight() / 2f, width = entries.getWidth();
        long time = android.os.SystemClock.uptimeMillis();
        // Replays a swipe as MotionEvents at the entry's vertical centre: down (action 0) one
        // pixel inside the right edge, three moves (action 2) leftward to x = 1, then up (action
        // 1) there, each event timed 10 ms after the previous one.
        for (float[] event : new float[][]{{0, width - 1}, {2, width - 40}, {2, width / 2}, {2, 1}, {1, 1}}) {
            entries.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time += 10, (int) event[0], event[1], y, 0));
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Only the swiped routine entry is deleted, which leaves the comment notification as the
        // single message.
        Host.until(() -> backend.state.messages.get(anna).size() == 1);
        assertEquals("Bob answered your comment", backend.state.messages.get(anna).get(0).get("title").asText());

        // Delete-all asks for confirmation first; only the positive button empties the user's
        // messages on the backend.
        shadowOf(center).clickMenuItem(R.id.itemDeleteAll);
        Host.until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> backend.state.messages.get(anna).size() == 0);
    }

    /** The notification center as the profile's account tab opens it. */
    private static NotificationCenterActivity_ center() throws Exception {
        // Opens home, goes through the account menu item labelled with the notifications string,
        // and returns the center activity started from it.
        return Host.follow(AccountTest.accountMenu(Host.home(), R.string.notifications), NotificationCenterActivity_.class).get();
    }

    @Test
    public void accountTabOpensTheCenterWhichPagesAndMarksAllRead() throws Exception {
        String anna = Host.signIn("anna").getId();
        // 25 notifications exceed the first page: the center first lists 20, and bringing row 19
        // into view loads the other 5.
        for (int i = 0; i < 25; i++) backend.state.notify(anna, "Message " + i, "open_fiche", "ean", "3401000000011");
        NotificationCenterActivity_ center = center();
        RecyclerView list = center.findViewById(R.id.recyclerViewNC);
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        // the end of the first page loads the second
        Host.row(list, 19);
        Host.until(() -> list.getAdapter().getItemCount() == 25);

        assertTrue(center.menuMarkAllAsRead.isVisible());
        assertTrue(backend.state.findUser("anna").get("notifications").get("count").asInt() > 0);
        shadowOf(center).clickMenuItem(R.id.itemMarkAllAsRead);
        Host.until(() -> backend.state.findUser("anna").get("notifications").get("count").asInt() == 0);
        // Marking all read clears both the backend count and the count of the user stored on the
        // device.
        assertEquals(0, (int) UserUtils.getInstance(center).getUser().getNotificationCount());
    }

    @Test
    public void loadedCenterStopsItsProgressBar() throws Exception {
        String anna = Host.signIn("anna").getId();
        backend.state.notify(anna, "A new routine", "open_routine", "id_routine", "1");
        NotificationCenterActivity_ center = center();
        RecyclerView list = center.findViewById(R.id.recyclerViewNC);
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // Once a single row has loaded, the center's progress bar must be gone.
        assertEquals(android.view.View.GONE, center.findViewById(R.id.progressBarNC).getVisibility());
    }

    @Test
    public void aTapOpensTheScreenItsActionNames() throws Exception {
        com.lanvoza.model.User anna = Host.signIn("anna");
        // Each array holds the action, the extra key and the extra value, and the action also
        // serves as the notification title; the url value carries a {session_id} placeholder that
        // the opened intent must show replaced by the user's session id.
        String[][] actions = {{"open_fiche", "ean", "3401000000011"}, {"open_comment", "ean", "3401000000028"}, {"open_topic", "id_topic", "3"},
                {"open_photos", "ean", "3401000000035"}, {"open_url", "url", "https://app.example/news?session={session_id}"}};
        for (String[] action : actions) backend.state.notify(anna.getId(), action[0], action[0], action[1], action[2]);
        NotificationCenterActivity_ center = center();
        RecyclerView list = center.findViewById(R.id.recyclerViewNC);
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        Intent[] opened = new Intent[5];
        for (int i = 0; i < 5; i++) {
            // Rows are clicked from position 4 down to 0; the newest, last-seeded notification
            // sits at position 0, so opened[i] matches actions[i].
            Host.row(list, 4 - i).performClick();
            opened[i] = shadowOf(center).getNextStartedActivity();
        }
        assertEquals(ProductActivity_.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("3401000000011", opened[0].getStringExtra("ean"));
        assertEquals(ProductActivity_.class.getName(), opened[1].getComponent().getClassName());
        assertTrue(opened[1].getBooleanExtra("open_comment", false));
        assertEquals(TopicActivity_.class.getName(), opened[2].getComponent().getClassName());
        // open_topic passes the topic as JSON in productCommentJson, whose id is the seeded
        // id_topic 3.
        assertTrue(opened[2].getStringExtra("productCommentJson").contains("\"id\":3"));
        assertEquals(FichePhotoActivity_.class.getName(), opened[3].getComponent().getClassName());
        assertEquals("3401000000035", opened[3].getStringExtra("ean"));
        assertEquals(Intent.ACTION_VIEW, opened[4].getAction());
        assertEquals("https://app.example/news?session=" + anna.getSessionId(), opened[4].getDataString());
    }

    @Test
    public void pushTokenIsRegisteredForTheSignedInUser() throws Exception {
        // a new token before sign-in waits on the device
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        // The user exists on the backend, then signs in through the email form reached from home's
        // account button.
        backend.state.register("anna", "anna@mail.example", "secret");
        HomeActivity_ home = Host.home().get();
        home.findViewById(R.id.imageButtonAccount).performClick();
        LoginActivity_ login = Host.follow(home, LoginActivity_.class).get();
        login.findViewById(R.id.buttonSignInUp).performClick();
        LoginActivityEmail_ email = Host.follow(login, LoginActivityEmail_.class).get();
        ((android.widget.EditText) email.findViewById(R.id.editTextUsernameOrEmail)).setText("anna");
        ((android.widget.EditText) email.findViewById(R.id.password)).setText("secret");
        email.findViewById(R.id.buttonConnexion).performClick();
        // The token held since before sign-in reaches the backend once sign-in completes.
        Host.until(() -> backend.state.pushTokens.containsKey("1"));
        assertEquals("token-1", backend.state.pushTokens.get("1").get("token").asText());

        // A token refreshed while signed in replaces the stored one under the same key.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");
        Host.until(() -> backend.state.pushTokens.get("1").get("token").asText().equals("token-2"));
    }
}

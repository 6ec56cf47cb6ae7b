/*
 * Robolectric tests, with native graphics, of the profile screen and the account screens opened
 * from its account tab. They cover bio editing and its limit, avatar crop, resize, upload and
 * removal, social links, another user's profile with follow, block and report, followed and
 * blocked users, followed products and topics loaded page by page, restrictions, and screens left
 * before their answers arrive. ownProfile and account reach screens from home as a user does, and
 * profileOf reaches another user's profile through one of their public routines. Where a test must
 * act before a request is answered, it holds backend.state's monitor and uses answered, which
 * watches OkHttp's dispatcher without running the main looper.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.canhub.cropper.CropImage;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.lanvoza.model.ProductComment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import backendstub.Backend;

/** The profile (FicheProfilActivity_ from the home avatar) and the account screens it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    /** Home's avatar, as the signed-in user taps it: the own profile. */
    private static FicheProfilActivity_ ownProfile() throws Exception {
        // The home screen's account area opens the signed-in user's own profile. It is ready once
        // its tab layout is visible.
        HomeActivity_ home = Host.home().get();
        home.findViewById(R.id.linearLayoutAccount).performClick();
        FicheProfilActivity_ profile = Host.follow(home, FicheProfilActivity_.class).get();
        Host.until(() -> profile.findViewById(R.id.tabLayout).getVisibility() == View.VISIBLE);
        return profile;
    }

    /** A row of the profile's account tab, then the screen it opens. */
    private static <T extends Activity> T account(String row, Class<T> screen) throws Exception {
        FicheProfilActivity_ profile = ownProfile();
        // The account menu's adapter is set asynchronously, so rows can be fetched only after it
        // exists.
        Host.until(() -> ((RecyclerView) profile.findViewById(R.id.recyclerViewAccountMenu)).getAdapter() != null);
        RecyclerView menu = profile.findViewById(R.id.recyclerViewAccountMenu);
        // Positions are stepped one by one until a row shows the wanted text. The loop has no
        // other end, so the text must be in the menu.
        for (int position = 0; !shows(Host.row(menu, position), row); position++) {
            // the menu is longer than the screen: its rows are laid out as they scroll in
        }
        // The row is then fetched by its text, clicked, and the screen it started is built.
        Host.row(menu, row).performClick();
        return Host.follow(profile, screen).get();
    }

    private static boolean shows(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT searches the view and all its descendants for text that contains
        // the given string, ignoring case. So "bob" would also match "Bobby".
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void editBioSavesItAndTheProfileShowsIt() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        EditProfilActivity_ edit = account(RuntimeEnvironment.getApplication().getString(R.string.editProfile), EditProfilActivity_.class);
        ((EditText) edit.findViewById(R.id.editTextBio)).setText("Dry skin, fragrance free.");
        // Saving sends the profile, and the screen finishes once the answer arrives. The bio is
        // then read from the user's "profil" in the Backend and from a newly opened profile.
        shadowOf(edit).clickMenuItem(R.id.save);
        Host.until(edit::isFinishing);
        assertEquals("Dry skin, fragrance free.", backend.state.findUser("alice").get("profil").get("bio").asText());
        FicheProfilActivity_ profile = ownProfile();
        Host.until(() -> text(profile, R.id.textViewBio).equals("Dry skin, fragrance free."));
    }

    @Test
    public void bioOverTheCounterIsRefusedAndBackWithChangesAsksFirst() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        EditProfilActivity_ edit = account(RuntimeEnvironment.getApplication().getString(R.string.editProfile), EditProfilActivity_.class);
        TextInputLayout wrapper = edit.findViewById(R.id.bioWrapper);
        ((EditText) edit.findViewById(R.id.editTextBio)).setText(new String(new char[wrapper.getCounterMaxLength() + 1]).replace('\0', 'a'));
        // The bio typed above has getCounterMaxLength()+1 characters: a char array of n NUL
        // characters, each turned into 'a'. A limit of N therefore gives N+1 'a's, one over.
        // Saving must then set an error on the wrapper and send no profile PUT.
        shadowOf(edit).clickMenuItem(R.id.save);
        Host.until(() -> true);
        assertNotNull(wrapper.getError());
        assertFalse(backend.requests().contains("PUT service.example/api/account/profil/edit"));
        // The refused text is still an unsaved change, so back shows the dialog and the screen
        // stays open.
        edit.onBackPressed();
        assertEquals(edit.getString(R.string.unsavedChangesMessage), Host.dialogMessage());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void avatarIsCroppedResizedUploadedThenDeleted() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        // Camera permission is granted so the avatar tap goes straight to the crop screen. Its
        // Intent is the next one started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        EditProfilActivity_ edit = account(RuntimeEnvironment.getApplication().getString(R.string.editProfile), EditProfilActivity_.class);
        edit.findViewById(R.id.cAvatar).performClick();
        Intent crop = shadowOf(edit).getNextStartedActivity();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop.png");
        // A 400x400 red PNG is written to the cache dir to act as the cropped picture.
        Bitmap square = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop result points both its original and cropped URIs at that file, with full
        // 400x400 crop rects, no rotation and a sample size of 1.
        Intent result = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(Uri.fromFile(picture),
                Uri.fromFile(picture), null, new float[8], new Rect(0, 0, 400, 400), 0, new Rect(0, 0, 400, 400), 1));
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, result);
        Host.until(() -> edit.findViewById(R.id.iAvatar).getVisibility() == View.VISIBLE);
        // The first stored avatar is decoded with ImageIO. It must be 150 pixels wide, so the
        // 400-pixel square was resized before upload.
        byte[] uploaded = backend.state.avatars.values().iterator().next();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(uploaded));
        assertEquals(150, image.getWidth());
        assertTrue(backend.state.findUser("alice").get("avatar").get("avatar").asText().endsWith(".png"));
        assertEquals(edit.getString(R.string.avatarChanged), ShadowToast.getTextOfLatestToast());
        FicheProfilActivity_ profile = ownProfile();
        // On the own profile, the picture replaces the letter avatar.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.imageViewAvatar).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.textViewAvatar).getVisibility());

        edit.findViewById(R.id.deleteAvatar).performClick();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the delete is confirmed, the Backend holds null for the avatar and the letter "A"
        // from "alice" shows again.
        Host.until(() -> edit.findViewById(R.id.tAvatar).getVisibility() == View.VISIBLE);
        assertTrue(backend.state.findUser("alice").get("avatar").get("avatar").isNull());
        assertEquals("A", text(edit, R.id.tAvatar));
    }

    /** The URL form of a link: types the address and saves. */
    private static EditText saveLink(String url) throws Exception {
        // The URL form is the latest Dialog. The field is returned so callers can read the error
        // it was given.
        Dialog form = ShadowDialog.getLatestDialog();
        EditText field = form.findViewById(R.id.editTextUrl);
        field.setText(url);
        form.findViewById(R.id.buttonSave).performClick();
        Host.until(() -> true);
        return field;
    }

    @Test
    public void socialLinkIsAddedEditedAndDeletedAndAForeignHostIsRefused() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        EditProfilActivity_ edit = account(RuntimeEnvironment.getApplication().getString(R.string.editProfile), EditProfilActivity_.class);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.linearLayoutMedias).getVisibility());
        edit.findViewById(R.id.textViewAddMedia).performClick();
        // Host.choose picks the platform, and the form that follows only accepts that platform's
        // host.
        Host.choose("Instagram");
        // An address on another host is refused with the invalid-URL error and is not saved.
        assertEquals(edit.getString(R.string.invalidURL), saveLink("https://example.org/alice").getError().toString());
        saveLink("https://www.instagram.com/alice");
        // The supplier reads the user again on each call, so the waits see new state. path is used
        // instead of get, so a missing "profil" or "medias" reads as a node of size 0, not null.
        Supplier<JsonNode> medias = () -> backend.state.findUser("alice").path("profil").path("medias");
        Host.until(() -> medias.get().size() == 1);
        RecyclerView rows = edit.findViewById(R.id.recyclerViewMedias);
        Host.until(() -> rows.getChildCount() == 1);
        // Editing the first row accepts the host without "www". Deleting it asks for confirmation,
        // and afterwards both the Backend and the list are empty.
        rows.getChildAt(0).findViewById(R.id.imageViewEdit).performClick();
        saveLink("https://instagram.com/alice.b");
        Host.until(() -> medias.get().get(0).get("url").asText().equals("https://instagram.com/alice.b"));
        rows.getChildAt(0).findViewById(R.id.imageViewDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> medias.get().size() == 0 && rows.getAdapter().getItemCount() == 0);
    }

    /** Another user's profile as the app opens it for a signed-in viewer: home, Routines, the user's public routine, its author. */
    private static FicheProfilActivity_ profileOf(Backend backend, String userId) throws Exception {
        // A no-op pending step, used when the test only needs the finished profile.
        return profileOf(backend, userId, profile -> {}).get();
    }

    /** The same, with pending run once the Activity tab's page is in place and before the stand-in answers its list. */
    private static ActivityController<FicheProfilActivity_> profileOf(Backend backend, String userId, Consumer<ActivityController<FicheProfilActivity_>> pending) throws Exception {
        // The routine is titled after the username, for example "bob's evening", so sheetFromList
        // can find it in the list.
        String username = backend.state.users.get(userId).get("username").asText();
        RoutineBrowseTest.routine(backend, username, username + "'s evening", "public");
        FicheRoutineActivity_ sheet = RoutineBrowseTest.sheetFromList(username + "'s evening");
        ActivityController<FicheProfilActivity_> profile;
        // While this thread holds backend.state's monitor, any code synchronized on the same
        // object waits. The tap and the building of the profile therefore happen before such code
        // can handle the profile's requests.
        synchronized (backend.state) {
            sheet.findViewById(R.id.linearLayoutAvatar).performClick();
            profile = Host.follow(sheet, FicheProfilActivity_.class);
        }
        // The calls outstanding once the lock is released are awaited without running the main
        // looper, so their answers stay queued on it.
        answered();
        // The lock is held again while the Activity tab's list is laid out, and pending runs
        // before it is released. This way pending can, for example, destroy the screen before the
        // list is answered.
        synchronized (backend.state) {
            // the Activity tab, selected as the profile fills, asks for its list before its page is laid out; the stand-in answers once the page is in place
            Host.until(() -> profile.get().findViewById(R.id.recyclerViewActivities) != null);
            pending.accept(profile);
        }
        return profile;
    }

    /** A bio, an Instagram link and a badge on the stand-in's user. */
    private static void showcase(Backend backend, String userId) {
        // Only one media and one badge are added. showsShowcase relies on that, expecting exactly
        // one child in each row.
        backend.state.users.get(userId).with("profil").put("bio", "Sensitive skin").withArray("medias").addObject().put("id", "9")
                .put("url", "https://www.instagram.com/bob").putObject("platform").put("key", "instagram").put("name", "Instagram").put("icon", backend.base() + "/img/banner.png");
        backend.state.users.get(userId).withArray("badges").addObject().put("slug", "expert").put("uri", backend.base() + "/img/banner.png");
    }

    /** The profile's head shows the user, the showcase and the member since line. */
    private static void showsShowcase(FicheProfilActivity_ profile, String username) {
        assertEquals(username, text(profile, R.id.textViewUsername));
        assertEquals("Sensitive skin", text(profile, R.id.textViewBio));
        // Besides the bio and name, the member-since line must show, with one badge view and one
        // link view.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.textViewMemberSince).getVisibility());
        assertEquals(1, ((ViewGroup) profile.findViewById(R.id.linearLayoutBadges)).getChildCount());
        assertEquals(1, ((ViewGroup) profile.findViewById(R.id.linearLayoutMedias)).getChildCount());
    }

    /** Tabs 1 to 3 list these titles and the statistics count the comments. */
    private static void tabsShow(Backend backend, FicheProfilActivity_ profile, String comments, String[]... shown) throws Exception {
        TabLayout tabs = profile.findViewById(R.id.tabLayout);
        // Tabs 1, 2 and 3 show, in this order, the activity, topics and routines lists. shown[tab
        // - 1] gives the titles for each tab.
        int[] lists = {R.id.recyclerViewActivities, R.id.recyclerViewTopics, R.id.recyclerViewRoutines};
        for (int tab = 1; tab <= 3; tab++) {
            int list = lists[tab - 1];
            java.util.List<String> titles = java.util.Arrays.asList(shown[tab - 1]);
            synchronized (backend.state) {
                // a tab asks for its list as it is selected, before its page is laid out; the stand-in answers once the page is in place
                if (tabs.getSelectedTabPosition() != tab) tabs.getTabAt(tab).select();
                Host.until(() -> profile.findViewById(list) != null);
            }
            // containsAll lets a tab show more rows than the titles given, as long as none of them
            // is missing.
            Host.until(() -> ForumTest.rows(profile.findViewById(list)).containsAll(titles));
        }
        // Tab 4 holds the statistics, whose comment count is compared as text, for example "3".
        tabs.getTabAt(4).select();
        Host.until(() -> profile.findViewById(R.id.textViewCountComments) != null);
        assertEquals(comments, text(profile, R.id.textViewCountComments));
    }

    @Test
    public void ownProfileOpensOnTheAccountTabWithoutActionsAndListsOwnContent() throws Exception {
        Backend backend = Host.backend();
        // carol asks a topic that alice comments on. alice posts her own topic, comments on
        // product 101 and publishes a routine. These fill tabs 1 to 3.
        ProductComment asked = ForumTest.post("carol", "Which toner?", "For oily skin", "skincare");
        ForumTest.post("alice", "Serum at night?", "Or in the morning", "skincare");
        ForumTest.comment("alice", "produit", "101", "Lovely texture");
        ForumTest.comment("alice", "topic", asked.getId(), "A mild one");
        RoutineBrowseTest.routine(backend, "alice", "Alice's evening", "public");
        showcase(backend, backend.state.findUser("alice").get("userId").asText());
        FicheProfilActivity_ profile = ownProfile();
        showsShowcase(profile, "alice");
        assertEquals("A", text(profile, R.id.textViewAvatar));
        TabLayout tabs = profile.findViewById(R.id.tabLayout);
        // The own profile opens on tab 0, the account tab, and hides the follow, block and report
        // row (horizontalScrollView).
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals(View.VISIBLE, tabs.getTabAt(0).view.getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.horizontalScrollView).getVisibility());
        tabsShow(backend, profile, "3", new String[]{"Which toner?", "Avela Hydrating Day Cream"}, new String[]{"Serum at night?"}, new String[]{"Alice's evening"});
    }

    @Test
    public void anotherUsersProfileShowsBadgesBioLinksAndFigures() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        String bob = backend.state.register("bob", "bob@mail.example", "secret");
        showcase(backend, bob);
        // alice's entry "1" in followedUsers lists bob. So bob's statistics show 1 follower and 0
        // subscriptions.
        backend.state.followedUsers.put("1", new java.util.HashSet<>(java.util.Collections.singleton(bob)));
        FicheProfilActivity_ profile = profileOf(backend, bob);
        showsShowcase(profile, "bob");
        assertEquals(View.VISIBLE, profile.findViewById(R.id.horizontalScrollView).getVisibility());
        TabLayout tabs = profile.findViewById(R.id.tabLayout);
        // On another user's profile the account tab is hidden, and the profile opens on tab 1.
        assertEquals(View.GONE, tabs.getTabAt(0).view.getVisibility());
        assertEquals(1, tabs.getSelectedTabPosition());
        tabs.getTabAt(4).select();
        Host.until(() -> profile.findViewById(R.id.textViewCountFollowers) != null);
        assertEquals("1", text(profile, R.id.textViewCountFollowers));
        assertEquals("0", text(profile, R.id.textViewCountSubscriptions));
    }

    @Test
    public void followAndBlockToggleAndTheStandInRecordsThem() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        String bob = backend.state.register("bob", "bob@mail.example", "secret");
        FicheProfilActivity_ profile = profileOf(backend, bob);
        TextView follow = profile.findViewById(R.id.buttonFollow), block = profile.findViewById(R.id.buttonBlock);
        follow.performClick();
        // Each tap flips the button's text once the answer arrives. The followed and blocked sets
        // under "1" change with it.
        Host.until(() -> follow.getText().toString().equals(profile.getString(R.string.unfollow)));
        assertTrue(backend.state.followedUsers.get("1").contains(bob));
        follow.performClick();
        Host.until(() -> follow.getText().toString().equals(profile.getString(R.string.follow)));
        assertFalse(backend.state.followedUsers.get("1").contains(bob));
        block.performClick();
        Host.until(() -> block.getText().toString().equals(profile.getString(R.string.unblock)));
        assertTrue(backend.state.blockedUsers.get("1").contains(bob));
    }

    @Test
    public void reportSendsTheMessageAndABlankOneNothing() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        String bob = backend.state.register("bob", "bob@mail.example", "secret");
        FicheProfilActivity_ profile = profileOf(backend, bob);
        profile.findViewById(R.id.buttonReport).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText message = dialog.findViewById(R.id.editTextReportError);
        // A message of spaces only is not sent, so no flag request reaches the Backend.
        message.setText("   ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> true);
        assertFalse(backend.requests().contains("POST service.example/api/user/flag"));
        message.setText("Spam in every thread");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A sent report replaces the report dialog with a new one whose message confirms it.
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertEquals(profile.getString(R.string.reportUserSent), Host.dialogMessage());
        assertEquals("Spam in every thread", backend.state.userFlags.get(0).get("message").asText());
    }

    @Test
    public void followedAndBlockedListsRemoveRowsAndOpenProfiles() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        String bob = backend.state.register("bob", "bob@mail.example", "secret"), carol = backend.state.register("carol", "carol@mail.example", "secret");
        backend.state.followedUsers.put("1", new java.util.HashSet<>(java.util.Collections.singleton(bob)));
        backend.state.blockedUsers.put("1", new java.util.HashSet<>(java.util.Collections.singleton(carol)));
        UsersActivity_ users = account(RuntimeEnvironment.getApplication().getString(R.string.myUsers), UsersActivity_.class);
        ViewPager pager = users.findViewById(R.id.viewPagerUsers);
        RecyclerView followed = pager.getChildAt(0).findViewById(R.id.recyclerViewUser);
        // The list shows two children, with bob's row at index 1.
        Host.until(() -> followed.getChildCount() == 2);
        assertEquals("bob", ((TextView) followed.getChildAt(1).findViewById(R.id.textViewUsername)).getText().toString());
        // Tapping bob's avatar opens his profile. Unfollowing him, after confirmation, removes his
        // row and shows the empty text.
        followed.getChildAt(1).findViewById(R.id.linearLayoutAvatar).performClick();
        FicheProfilActivity_ profile = Host.follow(users, FicheProfilActivity_.class).get();
        Host.until(() -> text(profile, R.id.textViewUsername).equals("bob"));
        followed.getChildAt(1).findViewById(R.id.textViewUnfollow).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> !shows(followed, "bob") && pager.getChildAt(0).findViewById(R.id.noUser).getVisibility() == View.VISIBLE);
        assertTrue(backend.state.followedUsers.get("1").isEmpty());
        // The second page lists blocked users, and unblocking carol empties it the same way.
        pager.setCurrentItem(1);
        RecyclerView blocked = pager.getChildAt(1).findViewById(R.id.recyclerViewUser);
        Host.until(() -> blocked.getChildCount() == 2);
        blocked.getChildAt(1).findViewById(R.id.textViewUnblock).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> !shows(blocked, "carol") && pager.getChildAt(1).findViewById(R.id.noUser).getVisibility() == View.VISIBLE);
        assertTrue(backend.state.blockedUsers.get("1").isEmpty());
    }

    @Test
    public void followedUsersAreListedAgainWhenTheScreenIsRecreated() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        backend.state.followedUsers.put("1", new java.util.HashSet<>(java.util.Collections.singleton(backend.state.register("bob", "bob@mail.example", "secret"))));
        ActivityController<UsersActivity_> users = Robolectric.buildActivity(UsersActivity_.class).setup();
        // a turn of the device: the tabs come back from the saved state
        users.recreate();
        RecyclerView followed = ((ViewPager) users.get().findViewById(R.id.viewPagerUsers)).getChildAt(0).findViewById(R.id.recyclerViewUser);
        Host.until(() -> followed.getChildCount() == 2);
        assertEquals("bob", ((TextView) followed.getChildAt(1).findViewById(R.id.textViewUsername)).getText().toString());
    }

    @Test
    public void followedProductsListAndDeleteAllEmptiesIt() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        ObjectNode cream = backend.state.product("3401000000011");
        String id = cream.get("id").asText();
        for (int copy = 0; copy <= 20; copy++) {
            // 21 followed products, more than a page: the cream and 20 copies of it under other ids
            if (copy > 0) backend.state.products.put("copy" + copy, cream.deepCopy().put("id", String.valueOf(900 + copy)));
            // copy runs from 0 to 20, making 21 followed products. Copy 0 is the cream under its
            // own id, and copies 1 to 20 go under ids 901 to 920 with keys "copy1" to "copy20",
            // each followed by "1".
            backend.state.subscribers.put("produit/" + (copy > 0 ? 900 + copy : id), new java.util.HashSet<>(java.util.Collections.singleton("1")));
        }
        FollowedActivity_ followed = account(RuntimeEnvironment.getApplication().getString(R.string.myFollows), FollowedActivity_.class);
        ViewPager pager = followed.findViewById(R.id.viewPagerFollowed);
        RecyclerView products = pager.getChildAt(0).findViewById(R.id.recyclerViewProductComment);
        // A first page of 20 is shown. Bringing in row 19, the last one, loads the 21st.
        Host.until(() -> products.getAdapter() != null && products.getAdapter().getItemCount() == 20);
        assertTrue(shows(products, "Hydrating Day Cream"));
        Host.row(products, 19);
        Host.until(() -> products.getAdapter().getItemCount() == 21);
        // Every copy keeps the cream's barcode, so the first row opens a sheet for
        // "3401000000011".
        products.getChildAt(0).performClick();
        assertEquals("3401000000011", Host.follow(followed, ProductActivity_.class).getIntent().getStringExtra("ean"));
        // Delete-all asks for confirmation. It then shows the empty text and empties the cream's
        // subscriber set.
        pager.getChildAt(0).findViewById(R.id.linearLayoutDeleteSubscription).performClick();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> pager.getChildAt(0).findViewById(R.id.noProductComment).getVisibility() == View.VISIBLE);
        assertTrue(backend.state.subscribers.get("produit/" + id).isEmpty());
    }

    /** Waits, without running the main looper, until the app has no request in flight: their answers wait on the looper. */
    private static void answered() throws Exception {
        // The app's private static OkHttpClient is read by reflection so its dispatcher can be
        // polled.
        java.lang.reflect.Field client = com.lanvoza.api.Api.class.getDeclaredField("CLIENT");
        client.setAccessible(true);
        // Calls are polled every 10 ms. The method returns only once no call is running or queued.
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) client.get(null)).dispatcher();
        while (calls.runningCallsCount() + calls.queuedCallsCount() > 0) Thread.sleep(10);
    }

    @Test
    public void followedScreenLeftBeforeItsListsAnswer() throws Exception {
        Backend backend = Host.backend();
        ProductComment topic = ForumTest.post("alice", "Which toner?", "For oily skin", "skincare");
        backend.state.subscribers.put("topic/" + topic.getId(), new java.util.HashSet<>(java.util.Collections.singleton("1")));
        backend.state.subscribers.put("produit/" + backend.state.product("3401000000011").get("id").asText(), new java.util.HashSet<>(java.util.Collections.singleton("1")));
        ActivityController<FollowedActivity_> followed;
        synchronized (backend.state) {
            // The screen is built while the lock is held, so any code locked on backend.state
            // waits until its subscription requests have been sent.
            followed = Robolectric.buildActivity(FollowedActivity_.class).setup();
        }
        answered();
        // back, before the answers waiting on the looper are shown
        followed.pause().stop().destroy();
        Host.until(() -> true);
        // Both the product and topic subscription lists must have been asked for.
        assertTrue(backend.requests().containsAll(java.util.Arrays.asList("GET cosmetics.example/api/product/subscription", "GET cosmetics.example/api/topic/subscription")));
    }

    @Test
    public void anotherUsersProfileLeftBeforeItsActivityAnswers() throws Exception {
        Backend backend = Host.backend();
        ForumTest.comment("bob", "produit", "101", "Lovely texture");
        Host.signIn("alice");
        // back, before the stand-in answers the Activity tab's list
        profileOf(backend, backend.state.findUser("bob").get("userId").asText(), profile -> profile.pause().stop().destroy());
        answered();
        Host.until(() -> true);
        // The Activity tab's "commentaire/list" request must have been made before the screen was
        // left.
        assertTrue(backend.requests().stream().anyMatch(r -> r.contains("commentaire/list")));
    }

    @Test
    public void anotherUsersTabsListTheirCommentsTopicsAndRoutines() throws Exception {
        Backend backend = Host.backend();
        ProductComment asked = ForumTest.post("carol", "Which toner?", "For oily skin", "skincare");
        // bob comments on carol's topic, posts his own topic and comments on product 101. Tabs 1
        // to 3 must list these and his routine.
        ForumTest.comment("bob", "topic", asked.getId(), "A mild one");
        ForumTest.post("bob", "Serum at night?", "Or in the morning", "skincare");
        ForumTest.comment("bob", "produit", "101", "Lovely texture");
        Host.signIn("alice");
        FicheProfilActivity_ profile = profileOf(backend, backend.state.findUser("bob").get("userId").asText());
        tabsShow(backend, profile, "3", new String[]{"Which toner?", "Avela Hydrating Day Cream"}, new String[]{"Serum at night?"}, new String[]{"bob's evening"});
    }

    @Test
    public void followedTopicsListPageByPageAndARowOpensTheTopic() throws Exception {
        Backend backend = Host.backend();
        // 21 topics, each followed by "1", one more than the first page of 20.
        for (int i = 1; i <= 21; i++) {
            ProductComment topic = ForumTest.post("alice", "Topic " + i, "Message " + i, "skincare");
            backend.state.subscribers.put("topic/" + topic.getId(), new java.util.HashSet<>(java.util.Collections.singleton("1")));
        }
        FollowedActivity_ followed = account(RuntimeEnvironment.getApplication().getString(R.string.myFollows), FollowedActivity_.class);
        ViewPager pager = followed.findViewById(R.id.viewPagerFollowed);
        // The second page of the pager holds followed topics.
        pager.setCurrentItem(1);
        RecyclerView topics = pager.getChildAt(1).findViewById(R.id.recyclerViewProductComment);
        Host.until(() -> topics.getAdapter() != null && topics.getAdapter().getItemCount() == 20);
        // Bringing in row 19, the last of the first page, loads the next page. Row 20 is then the
        // 21st topic.
        Host.row(topics, 19);
        Host.until(() -> topics.getAdapter().getItemCount() == 21);
        View last = Host.row(topics, 20);
        String title = ((TextView) last.findViewById(R.id.textViewTitle)).getText().toString();
        last.performClick();
        // The topic screen gets the topic as JSON in "productCommentJson", which must contain the
        // tapped row's title in quotes.
        assertTrue(Host.follow(followed, TopicActivity_.class).getIntent().getStringExtra("productCommentJson").contains("\"" + title + "\""));
    }

    @Test
    public void restrictionsFromTheAccountTabSaveAFamily() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        RestrictionActivity_ screen = account(RuntimeEnvironment.getApplication().getString(R.string.myRestriction), RestrictionActivity_.class);
        RecyclerView familles = screen.findViewById(R.id.recyclerViewFamilleRestriction);
        // waitForRow waits until row 7 of the family list shows "Fragrances".
        SearchTest.waitForRow(familles, 7, "Fragrances");
        Host.row(familles, 7).findViewById(R.id.checkboxFamille).performClick();
        // Checking the family saves at once. The test waits for the user's "FAMILLE" restrictions
        // to read "[1]", and the box must still be checked afterwards.
        Host.until(() -> backend.state.findUser("alice").path("restrictions").path("FAMILLE").toString().equals("[1]"));
        assertTrue(((CompoundButton) Host.row(familles, 7).findViewById(R.id.checkboxFamille)).isChecked());
    }
}

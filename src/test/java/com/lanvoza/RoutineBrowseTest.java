/*
 * Drives the routine browsing screens through Robolectric against a Backend whose state each test
 * fills in directly, with routines made by routine(). The screens are then reached either from
 * home through openRoutines() or through a view intent built by open(). Assertions read both the
 * widgets and the Backend's state maps (routineVotes, routineFavorites, routineSubscribers,
 * routineUnsubscribed), so each user action is checked where it lands as well as on screen. Waits
 * are written as Host.until conditions, and rows() advances the main looper's clock so debounced
 * searches and layout run. RoutineCommentsTest and other classes reuse routine(), open() and
 * rows().
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

import backendstub.Backend;

/** Routines, browse and social jobs: search, sheet, refusal reasons, vote, favorite, translate, follow. */
@RunWith(RobolectricTestRunner.class)
public class RoutineBrowseTest {

    /** From the app's start: home, then its "Routines" row. */
    static ActivityController<SearchRoutineActivity_> openRoutines() throws Exception {
        // The menu is scanned one adapter position at a time because a RecyclerView only has view
        // holders for laid-out rows. Scrolling to each position first is what makes
        // findViewHolderForAdapterPosition return a holder instead of null.
        HomeActivity_ home = Host.home().get();
        RecyclerView menu = home.findViewById(R.id.recyclerViewHomeMenu);
        for (int position = 0; position < menu.getAdapter().getItemCount(); position++) {
            menu.scrollToPosition(position);
            // A condition that is already true, so this call only gives the scroll its pass
            // through Host.until before the holder is read.
            Host.until(() -> true);
            View row = menu.findViewHolderForAdapterPosition(position).itemView;
            TextView title = row.findViewById(R.id.textViewTitle);
            // The row is picked by its shown text rather than its position, so a change in the
            // home menu's order does not break the lookup. Rows without a textViewTitle give null
            // and are skipped.
            if (title != null && title.getText().toString().equals(home.getString(R.string.routines))) {
                row.performClick();
                // Host.follow is given the activity that started the next screen and the class
                // expected, and returns the controller of the new screen.
                return Host.follow(home, SearchRoutineActivity_.class);
            }
        }
        // Reached only when no laid-out row shows the Routines string.
        throw new AssertionError("no Routines row");
    }

    /** A routine of the (registered) owner kept by the stand-in with the given visibility. */
    static ObjectNode routine(Backend backend, String owner, String title, String visibility) {
        if (backend.state.findUser(owner) == null) backend.state.register(owner, owner + "@mail.example", "secret");
        // findUser is called again because the result of register is not kept. Tests later put
        // fields such as is_refused or language_title on the returned node and expect the screens
        // to show them.
        ObjectNode routine = backend.state.newRoutine(backend.state.findUser(owner), "routine").put("title", title);
        // Within the filter whose key is "visibility", each value is selected only when its valeur
        // equals the wanted visibility. For "private", only that value ends up with isSelected
        // true and every other one is set false. Filters with other keys are left as they are.
        for (JsonNode filter : routine.get("otherFilters")) {
            for (JsonNode value : filter.get("valeurs")) {
                if (filter.get("key").asText().equals("visibility")) ((ObjectNode) value).put("isSelected", value.get("valeur").asText().equals(visibility));
            }
        }
        return routine;
    }

    /** The list's rows once laid out (frames and the search field's debounce run on the looper's clock). */
    static int rows(RecyclerView list) {
        // Advancing the paused main looper by 50 ms lets queued frames and the search field's
        // debounce run before counting. The count is of adapter items, not attached children, and
        // it is 0 while no adapter is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Waits for the latest dialog to show the message, then taps its OK. */
    static void dialogShows(String message) throws InterruptedException {
        // The message must equal Host.dialogMessage() exactly. A partial match keeps waiting.
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(Host.dialogMessage()));
        // Tapping BUTTON_POSITIVE runs the dialog's own listener. The deep-link test relies on
        // this before waiting for the activity to finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Joins the textViewTitle of each attached child in child order, each followed by ';', for
     * example "Night repair;Evening calm;". Rows that are not laid out are missing, which is why
     * callers compare prefixes or wait for the count first.
     */
    static String rowTitles(RecyclerView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(((TextView) list.getChildAt(i).findViewById(R.id.textViewTitle)).getText()).append(';');
        }
        return titles.toString();
    }

    /** Public routines are listed, keywords narrow them, nothing found shows the empty view, a row opens the sheet. */
    @Test
    public void searchesAndOpensARoutine() throws Exception {
        Backend backend = Host.backend();
        // Two public routines and one private one. Only the two public ones are expected in the
        // list.
        routine(backend, "bob", "Evening calm", "public");
        routine(backend, "bob", "Night repair", "public");
        routine(backend, "bob", "Secret mix", "private");
        SearchRoutineActivity_ search = openRoutines().get();
        RecyclerView list = search.findViewById(R.id.recyclerViewRoutines);
        // "Night repair", created second, is expected on top, and only two rows show because the
        // private routine is left out.
        Host.until(() -> rows(list) == 2 && rowTitles(list).startsWith("Night repair;"));
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("calm", true);
        // The query "calm" narrows the list to "Evening calm" alone.
        Host.until(() -> rows(list) == 1);
        assertEquals("Evening calm;", rowTitles(list));
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("nothing like it", true);
        // A query that matches nothing is expected to show linearLayoutNoResult rather than an
        // empty list.
        Host.until(() -> search.findViewById(R.id.linearLayoutNoResult).getVisibility() == View.VISIBLE);
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("", true);
        // Clearing the query brings both public routines back.
        Host.until(() -> rows(list) == 2);
        // Child 0 is "Night repair", as the first wait established, so that is the sheet expected.
        list.getChildAt(0).performClick();
        FicheRoutineActivity_ sheet = Host.follow(search, FicheRoutineActivity_.class).get();
        Host.until(() -> "Night repair".equals(((TextView) sheet.findViewById(R.id.textViewTitle)).getText().toString()));
    }

    /** A deep link /routine/<id>-<hash> opens the sheet; someone else's private routine and an unknown one close it. */
    @Test
    public void deepLinkOpensTheSheetAndRefusesOthers() throws Exception {
        Backend backend = Host.backend();
        // A "shared" routine opens by its link even for a viewer who has not signed in.
        ObjectNode shown = routine(backend, "bob", "Evening calm", "shared");
        ObjectNode hidden = routine(backend, "bob", "Secret mix", "private");
        FicheRoutineActivity_ sheet = open(shown.get("share_link").asText());
        Host.until(() -> "Evening calm".equals(((TextView) sheet.findViewById(R.id.textViewTitle)).getText().toString()));
        // Nobody is signed in, so bob's private routine is someone else's routine here and the
        // sheet refuses it.
        FicheRoutineActivity_ refused = open(hidden.get("share_link").asText());
        dialogShows(refused.getString(R.string.privateRoutine));
        Host.until(refused::isFinishing);
        // Id 999 was never created, so the sheet gets the not-found case and shows the literal
        // message below.
        FicheRoutineActivity_ missing = open("https://app.example/routine/999-abc");
        dialogShows("This routine does not exist");
        Host.until(missing::isFinishing);
    }

    /** The sheet of a routine as its list row opens it (signed-in viewer, from home "Routines"). */
    static FicheRoutineActivity_ sheetFromList(String title) throws Exception {
        // Each call opens a new list from home, so a caller that already holds a sheet keeps it
        // open underneath.
        SearchRoutineActivity_ search = openRoutines().get();
        RecyclerView list = search.findViewById(R.id.recyclerViewRoutines);
        // Only the first child is tapped, so the wanted routine must be listed first. Callers
        // create it last, as favoritesARoutine does with "Evening calm".
        Host.until(() -> rows(list) > 0 && rowTitles(list).startsWith(title + ";"));
        list.getChildAt(0).performClick();
        FicheRoutineActivity_ sheet = Host.follow(search, FicheRoutineActivity_.class).get();
        Host.until(() -> title.equals(((TextView) sheet.findViewById(R.id.textViewTitle)).getText().toString()));
        return sheet;
    }

    /** The sheet draws its own header: no action bar above it, and its own back control closes it. */
    @Test
    public void sheetShowsOnlyItsOwnHeader() throws Exception {
        routine(Host.backend(), "bob", "Evening calm", "public");
        FicheRoutineActivity_ sheet = sheetFromList("Evening calm");
        // A null getSupportActionBar() shows that the activity has no action bar of its own above
        // the drawn header.
        assertNull(sheet.getSupportActionBar());
        sheet.findViewById(R.id.imageViewBack).performClick();
        Host.until(sheet::isFinishing);
    }

    /** Up, then down, then down again to take it back; the count follows and the stand-in keeps the vote. */
    @Test
    public void votesOnARoutine() throws Exception {
        Backend backend = Host.backend();
        // Ids are strings kept in the routine node, and votes are stored per routine id.
        String id = routine(backend, "bob", "Evening calm", "public").get("id").asText();
        // Ana signs in, so she is a viewer who is not the owner and is allowed to vote.
        String ana = Host.signIn("ana").getId();
        FicheRoutineActivity_ sheet = sheetFromList("Evening calm");
        TextView count = sheet.findViewById(R.id.textViewLike);
        sheet.findViewById(R.id.imageViewPlus).performClick();
        // routineVotes maps a routine id to a map of user id to vote. getOrDefault keeps the check
        // from failing before the first vote arrives.
        Host.until(() -> Integer.valueOf(1).equals(backend.state.routineVotes.getOrDefault(id, Map.of()).get(ana)));
        assertEquals("1", count.getText().toString());
        sheet.findViewById(R.id.imageViewMoins).performClick();
        // Down after up replaces +1 with -1 instead of adding to 0, so the count shows "-1".
        Host.until(() -> Integer.valueOf(-1).equals(backend.state.routineVotes.getOrDefault(id, Map.of()).get(ana)));
        assertEquals("-1", count.getText().toString());
        // A second down on an existing -1 takes the vote back. The inner map for the routine is
        // then empty and the count reads "0".
        sheet.findViewById(R.id.imageViewMoins).performClick();
        Host.until(() -> backend.state.routineVotes.get(id).isEmpty());
        assertEquals("0", count.getText().toString());
    }

    /** From a list row: the row's plus records the vote and its count follows. */
    @Test
    public void votesFromAListRow() throws Exception {
        Backend backend = Host.backend();
        routine(backend, "bob", "Evening calm", "public");
        String ana = Host.signIn("ana").getId();
        SearchRoutineActivity_ search = openRoutines().get();
        RecyclerView list = search.findViewById(R.id.recyclerViewRoutines);
        // Waiting for both the adapter count and an attached child ensures getChildAt(0) exists
        // before it is tapped.
        Host.until(() -> rows(list) == 1 && list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.imageViewPlus).performClick();
        // The only routine made here gets id "1", because ids start at "1" in creation order.
        Host.until(() -> Integer.valueOf(1).equals(backend.state.routineVotes.getOrDefault("1", Map.of()).get(ana)));
        assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.textViewLike)).getText().toString());
    }

    /** A guest who votes goes to sign-in; the owner can't vote. */
    @Test
    public void guestsSignInAndOwnersDontVote() throws Exception {
        Backend backend = Host.backend();
        routine(backend, "bob", "Evening calm", "public");
        // The routines map is keyed by id, and the first routine made is "1". Nobody has signed
        // in, so this viewer is a guest.
        FicheRoutineActivity_ sheet = open(backend.state.routines.get("1").get("share_link").asText());
        Host.until(() -> "Evening calm".equals(((TextView) sheet.findViewById(R.id.textViewTitle)).getText().toString()));
        sheet.findViewById(R.id.imageViewPlus).performClick();
        // A guest's plus is expected to open LoginActivity_ instead of voting.
        Host.follow(sheet, LoginActivity_.class);
        // Signing in as bob makes the viewer the routine's owner.
        Host.signIn("bob");
        FicheRoutineActivity_ own = open(backend.state.routines.get("1").get("share_link").asText());
        Host.until(() -> "Evening calm".equals(((TextView) own.findViewById(R.id.textViewTitle)).getText().toString()));
        own.findViewById(R.id.imageViewPlus).performClick();
        Host.until(() -> true);
        // Checked on the whole map, so the owner's tap must leave no vote on any routine.
        assertTrue(backend.state.routineVotes.isEmpty());
    }

    /** The star keeps the routine among the viewer's favorites, "my favorites" lists it; the star again drops it. */
    @Test
    public void favoritesARoutine() throws Exception {
        Backend backend = Host.backend();
        routine(backend, "bob", "Night repair", "public");
        // "Evening calm" is created last so it is listed first and gets id "2", which is what the
        // check below looks for.
        routine(backend, "bob", "Evening calm", "public");
        String ana = Host.signIn("ana").getId();
        FicheRoutineActivity_ sheet = sheetFromList("Evening calm");
        sheet.findViewById(R.id.imageViewFavori).performClick();
        // routineFavorites maps a user id to the set of routine ids that user starred.
        Host.until(() -> backend.state.routineFavorites.getOrDefault(ana, Set.of()).contains("2"));
        // A second list is opened while the first sheet stays alive, so it can be used again at
        // the end.
        SearchRoutineActivity_ search = openRoutines().get();
        RecyclerView list = search.findViewById(R.id.recyclerViewRoutines);
        Host.until(() -> rows(list) == 2);
        // The favorites shortcut narrows the two listed routines to the one just starred.
        search.findViewById(R.id.linearLayoutShortcutFavorites).performClick();
        Host.until(() -> rows(list) == 1 && rowTitles(list).equals("Evening calm;"));
        // The earlier sheet is still alive, so its star is tapped again to remove the favorite.
        sheet.findViewById(R.id.imageViewFavori).performClick();
        Host.until(() -> backend.state.routineFavorites.get(ana).isEmpty());
    }

    /** Translate shows the stored translation of the title, original goes back. */
    @Test
    public void translatesARoutine() throws Exception {
        Backend backend = Host.backend();
        // The title is marked as French, and the English translation is stored under
        // _translations.en.title, where the sheet reads it.
        ObjectNode routine = routine(backend, "bob", "Soin du soir", "public").put("language_title", "fr");
        routine.putObject("_translations").putObject("en").put("title", "Evening care");
        Host.signIn("ana");
        FicheRoutineActivity_ sheet = sheetFromList("Soin du soir");
        TextView title = sheet.findViewById(R.id.textViewTitle);
        sheet.findViewById(R.id.linearLayoutTranslate).performClick();
        Host.until(() -> "Evening care".equals(title.getText().toString()));
        // After translating, the toggle's label switches to R.string.original so the next tap can
        // go back.
        assertEquals(sheet.getString(R.string.original), ((TextView) sheet.findViewById(R.id.textViewTranslate)).getText().toString());
        sheet.findViewById(R.id.linearLayoutTranslate).performClick();
        Host.until(() -> "Soin du soir".equals(title.getText().toString()));
    }

    /** The bell of the routine's comments follows them, again stops; the stand-in records both. */
    @Test
    public void followsARoutinesComments() throws Exception {
        Backend backend = Host.backend();
        routine(backend, "bob", "Evening calm", "public");
        String ana = Host.signIn("ana").getId();
        FicheRoutineActivity_ sheet = sheetFromList("Evening calm");
        // The comment count on the sheet opens the routine's comments screen.
        sheet.findViewById(R.id.linearLayoutCountComments).performClick();
        CommentsRoutineActivity_ comments = Host.follow(sheet, CommentsRoutineActivity_.class).get();
        View bell = comments.findViewById(R.id.imageViewSubscribe);
        // Each tap waits for the bell to be enabled again first, so a tap never lands on a
        // disabled bell while the previous change is still in progress.
        Host.until(bell::isEnabled);
        bell.performClick();
        Host.until(() -> backend.state.routineSubscribers.getOrDefault("1", Set.of()).contains(ana) && bell.isEnabled());
        bell.performClick();
        // Unsubscribing must do both things: record ana in routineUnsubscribed and remove her from
        // routineSubscribers.
        Host.until(() -> backend.state.routineUnsubscribed.get("1").contains(ana) && !backend.state.routineSubscribers.get("1").contains(ana) && bell.isEnabled());
    }

    static FicheRoutineActivity_ open(String link) {
        // An ACTION_VIEW intent with the link as data and an explicit class name reaches the sheet
        // without resolving intent filters, while the sheet still parses the link itself. Links
        // take the share_link form, the routine path followed by id-hash.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName(RuntimeEnvironment.getApplication(), FicheRoutineActivity_.class.getName());
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(FicheRoutineActivity_.class, view).setup().get();
    }

    /** The owner's refused routine opened as a notification does shows the refusal reasons; a banned one shows them on a tap of the red banner. */
    @Test
    public void showsRefusalAndBanReasons() throws Exception {
        Backend backend = Host.backend();
        // Ana signs in and then owns both routines, which is the case where refusal and ban
        // reasons are shown.
        Host.signIn("ana");
        ObjectNode refused = RoutineBrowseTest.routine(backend, "ana", "Evening calm", "private").put("is_refused", true).put("refused_reasons", "No advertising, please.");
        // The "id" and "openRefused" extras are the ones a notification intent carries. There is
        // no link, so the sheet loads the routine by id.
        Intent notification = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FicheRoutineActivity_.class)
                .putExtra("id", refused.get("id").asText()).putExtra("openRefused", true);
        FicheRoutineActivity_ sheet = org.robolectric.Robolectric.buildActivity(FicheRoutineActivity_.class, notification).setup().get();
        // reasons() returns "" until the AlerteDialog fragment and its dialog exist, so this waits
        // for the dialog rather than failing.
        Host.until(() -> reasons(sheet).equals("No advertising, please."));
        ObjectNode banned = RoutineBrowseTest.routine(backend, "ana", "Night repair", "public").put("is_banned", true).put("ban_reason", "Reported as unsafe.");
        FicheRoutineActivity_ other = RoutineBrowseTest.open(banned.get("share_link").asText());
        Host.until(() -> "Night repair".equals(RoutineEditTest.title(other)));
        // A banned routine shows the banner text publicationLimited. Its reasons appear only after
        // the banner is tapped.
        assertEquals(other.getString(R.string.publicationLimited), ((TextView) other.findViewById(R.id.textViewRefused)).getText().toString());
        other.findViewById(R.id.linearLayoutRefused).performClick();
        Host.until(() -> reasons(other).equals("Reported as unsafe."));
    }

    /**
     * The reasons dialog is found as a DialogFragment tagged "AlerteDialog". Null is returned as
     * "" so Host.until can keep polling.
     */
    static String reasons(FicheRoutineActivity_ sheet) {
        androidx.fragment.app.DialogFragment alert = (androidx.fragment.app.DialogFragment) sheet.getSupportFragmentManager().findFragmentByTag("AlerteDialog");
        return alert == null || alert.getDialog() == null ? "" : ((TextView) alert.getDialog().findViewById(R.id.textViewReasons)).getText().toString();
    }

    /** The product sheet's routines tab lists the public routines that hold the product, a page at a time. */
    @Test
    public void listsTheRoutinesOfAProduct() throws Exception {
        Backend backend = Host.backend();
        // Twelve public routines hold the product, which is one more page than the ten rows loaded
        // at first.
        for (int i = 1; i <= 12; i++) RoutineEditTest.addProduct(routine(backend, "bob", "Routine " + i, "public"));
        // This routine does not hold the product, so it must never appear and the total stays at
        // 12.
        routine(backend, "bob", "Without it", "public");
        ProductActivity_ product = ProductSheetTest.open("3401000000011");
        product.findViewById(R.id.layoutRoutines).performClick();
        RecyclerView list = product.findViewById(R.id.recyclerViewRoutines);
        // The first page loads ten routines.
        Host.until(() -> rows(list) == 10);
        // Scrolling to index 9, the last row of the first page, is what asks for the next page.
        list.scrollToPosition(9);
        // The second page adds the remaining two, which gives 12 in all and leaves out "Without
        // it".
        Host.until(() -> rows(list) == 12);
    }

    /** A hashtag of the sheet opens the search with that filter value; the stand-in answers only the routines that have it. */
    @Test
    public void hashtagSearchesByFilter() throws Exception {
        Backend backend = Host.backend();
        routine(backend, "bob", "Night repair", "public");
        ObjectNode evening = routine(backend, "bob", "Evening calm", "public");
        ((ObjectNode) evening.get("filters").get(0).get("valeurs").get(1)).put("isSelected", true);
        // The routine is opened by its link. Index 1 of its first filter was selected just above,
        // and the sheet shows that value as "#evening".
        FicheRoutineActivity_ sheet = open(evening.get("share_link").asText());
        Host.until(() -> "Evening calm".equals(RoutineEditTest.title(sheet)));
        RoutineEditTest.find(sheet.findViewById(R.id.linearLayoutHashtags), "#evening").performClick();
        SearchRoutineActivity_ search = Host.follow(sheet, SearchRoutineActivity_.class).get();
        RecyclerView list = search.findViewById(R.id.recyclerViewRoutines);
        // The search opened from the hashtag lists only the routine whose filter value is
        // selected.
        Host.until(() -> rows(list) == 1 && rowTitles(list).equals("Evening calm;"));
    }

    /** The routine the sheet holds now. */
    static com.lanvoza.model.Routine routineOf(FicheRoutineActivity sheet) {
        try {
            // getDeclaredField only sees fields declared on that exact class. The field is
            // therefore looked up on FicheRoutineActivity, not on the generated
            // FicheRoutineActivity_ subclass.
            java.lang.reflect.Field field = FicheRoutineActivity.class.getDeclaredField("routine");
            field.setAccessible(true);
            return (com.lanvoza.model.Routine) field.get(sheet);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field is rethrown as AssertionError, so callers fail the
            // test without having to handle a checked exception.
            throw new AssertionError(e);
        }
    }
}

/*
 * Robolectric tests of the search-restrictions screen, reached from the search screen's floating
 * button, that click family checkboxes and add or remove rows in its plant-extract and ingredient
 * tabs. After each click the tests wait in Host.until until both the backend's stored user and the
 * user cached by UserUtils hold the expected list. setUp must run first: it fills the backend
 * field that saved() and the request checks read, and it signs the user in whose cached
 * restrictions kept() reads. The helpers find a tab's view among the attached fragments and add
 * the first search hit.
 */
package com.lanvoza;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.tools.UserUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import backendstub.Backend;

/** Search restrictions, from the search screen. */
@RunWith(RobolectricTestRunner.class)
public class RestrictionTest {

    /**
     * The request line the backend records when a restriction save is sent; its absence from
     * backend.requests() shows that no save went out.
     */
    private static final String ADD = "POST service.example/api/account/search_restriction/add";

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Signing in here gives the app a cached user, so kept() has restrictions to read.
        backend = Host.backend();
        Host.signIn("anna");
    }

    /** The restrictions screen, from the search screen's button. */
    private static RestrictionActivity_ openRestrictions() throws Exception {
        SearchActivity_ search = SearchTest.openSearch("anna").get();
        // With no stored restrictions this click opens the restrictions screen directly; the
        // stored-restrictions test instead goes through a popup menu.
        search.findViewById(R.id.floatingActionButtonPrincipal).performClick();
        return Host.follow(search, RestrictionActivity_.class).get();
    }

    /**
     * Returns the view of the first attached fragment of that class, or fails the test with an
     * AssertionError when no such fragment is attached.
     */
    private static View tab(RestrictionActivity_ screen, Class<? extends Fragment> type) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError(type + " not shown");
    }

    private String saved(String type) {
        // Reads restrictions.<type> from the backend's stored user and compares it as text, e.g.
        // "[1]" once family 1 is saved and "[]" once it is removed.
        return String.valueOf(backend.state.findUser("anna").path("restrictions").path(type));
    }

    /** The restrictions of that type that the app's user holds once the save's answer is in (each screen saves its own copy of the user). */
    private static String kept(String type) {
        // A null map gives "", so a check for "[1]" keeps waiting instead of throwing; a type
        // missing from the map gives "null".
        java.util.Map<String, ?> restrictions = UserUtils.getInstance(RuntimeEnvironment.getApplication()).getUser().getRestrictions();
        return restrictions == null ? "" : String.valueOf(restrictions.get(type));
    }

    /** Adds the first search result of the tab for the text. */
    private static void add(View tab, String text) throws InterruptedException {
        SearchTest.type(tab.findViewById(R.id.searchViewRestriction), text);
        RecyclerView list = tab.findViewById(R.id.recyclerViewRestriction);
        // The row is matched on the text without its first letter, so "DIMETHICONE" waits for a
        // row 0 containing "IMETHICONE".
        SearchTest.waitForRow(list, 0, text.substring(1));
        // Clicks the action of row 0, which adds that result; tests then wait for the saved list.
        Host.row(list, 0).findViewById(R.id.textViewAction).performClick();
    }

    @Test
    public void familiesPlantsAndIngredientsAreSavedAndTheSearchHonoursThem() throws Exception {
        ActivityController<SearchActivity_> search = SearchTest.openSearch("anna");
        RecyclerView results = search.get().findViewById(R.id.recyclerViewSearch);
        // Waiting for row 2 shows the unfiltered search has loaded at least three products before
        // any restriction is set.
        SearchTest.waitForRow(results, 2, "Sun");
        search.get().findViewById(R.id.floatingActionButtonPrincipal).performClick();
        RestrictionActivity_ screen = Host.follow(search.get(), RestrictionActivity_.class).get();

        RecyclerView familles = tab(screen, RestrictionFamilleFragment_.class).findViewById(R.id.recyclerViewFamilleRestriction);
        // the info row, then the families in the stand-in's order: Fragrances (id 1) is the 7th
        SearchTest.waitForRow(familles, 7, "Fragrances");
        Host.row(familles, 7).findViewById(R.id.checkboxFamille).performClick();
        // Both sides are checked because the backend and the app's cached user are updated
        // separately.
        Host.until(() -> saved("FAMILLE").equals("[1]") && kept("FAMILLE").equals("[1]"));
        add(tab(screen, RestrictionNaturalExtractFragment_.class), "Shea");
        Host.until(() -> saved("NATURAL_EXTRACT").equals("[1]") && kept("NATURAL_EXTRACT").equals("[1]"));
        add(tab(screen, RestrictionIngredientFragment_.class), "DIMETHICONE");
        // Adding the DIMETHICONE result saves ingredient id 5.
        Host.until(() -> saved("INGREDIENT").equals("[5]") && kept("INGREDIENT").equals("[5]"));
        // With families, plants and ingredients each holding one entry, the cached user reports
        // its restrictions as active.
        assertTrue(UserUtils.getInstance(RuntimeEnvironment.getApplication()).getUser().isRestrictionsActives());

        // back on the search, only the product with none of them is left: the face mask
        search.pause().resume();
        SearchTest.waitForRow(results, 0, "Face");
        // One row left shows that every other product was filtered out, not just that the face
        // mask is first.
        Host.until(() -> results.getAdapter().getItemCount() == 1);

        // removing the plant extract and the ingredient again saves empty lists
        Host.row(tab(screen, RestrictionNaturalExtractFragment_.class).findViewById(R.id.recyclerViewRestriction), 0).findViewById(R.id.textViewAction).performClick();
        Host.until(() -> saved("NATURAL_EXTRACT").equals("[]") && kept("NATURAL_EXTRACT").equals("[]"));
        Host.row(tab(screen, RestrictionIngredientFragment_.class).findViewById(R.id.recyclerViewRestriction), 0).findViewById(R.id.textViewAction).performClick();
        Host.until(() -> saved("INGREDIENT").equals("[]") && kept("INGREDIENT").equals("[]"));
    }

    @Test
    public void storedRestrictionsShowCheckedAndNothingIsSentUntilAChange() throws Exception {
        // Family 1 is stored before signIn below, so the signed-in user's copy already holds it.
        backend.state.findUser("anna").with("restrictions").withArray("FAMILLE").add(1);
        Host.signIn("anna");
        SearchActivity_ search = SearchTest.openSearch("anna").get();
        // an ingredient restricted elsewhere after this sign-in: the app's user still holds none
        backend.state.findUser("anna").with("restrictions").withArray("INGREDIENT").add(5);
        // With a restriction stored, the button opens a popup menu, and its modify item leads to
        // the restrictions screen.
        search.findViewById(R.id.floatingActionButtonPrincipal).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.modify, 0);
        RestrictionActivity_ screen = Host.follow(search, RestrictionActivity_.class).get();
        RecyclerView familles = tab(screen, RestrictionFamilleFragment_.class).findViewById(R.id.recyclerViewFamilleRestriction);
        SearchTest.waitForRow(familles, 7, "Fragrances");
        // The checkbox is shown checked from the stored list alone.
        assertTrue(((CompoundButton) Host.row(familles, 7).findViewById(R.id.checkboxFamille)).isChecked());
        // Opening the screen and showing the stored state sends no save.
        assertFalse(backend.requests().contains(ADD));
        // removing it leaves the user's ingredients as they were: nothing is sent
        RecyclerView ingredients = tab(screen, RestrictionIngredientFragment_.class).findViewById(R.id.recyclerViewRestriction);
        SearchTest.waitForRow(ingredients, 0, "DIMETHICONE");
        Host.row(ingredients, 0).findViewById(R.id.textViewAction).performClick();
        // The condition holds at once, so this only runs whatever Host.until does before it
        // checks.
        Host.until(() -> true);
        assertFalse(backend.requests().contains(ADD));

        // Unchecking family 1 is a real change, so a save is sent and the stored list becomes
        // empty.
        Host.row(familles, 7).findViewById(R.id.checkboxFamille).performClick();
        Host.until(() -> saved("FAMILLE").equals("[]"));
        // The valid menu item closes the screen.
        shadowOf(screen).clickMenuItem(R.id.valid);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRefusedSaveShowsTheServersMessage() throws Exception {
        RestrictionActivity_ screen = openRestrictions();
        RecyclerView familles = tab(screen, RestrictionFamilleFragment_.class).findViewById(R.id.recyclerViewFamilleRestriction);
        SearchTest.waitForRow(familles, 7, "Fragrances");
        // With no sessions left, the backend refuses the next save and answers with its "Session
        // expired" message, which the app shows as a toast.
        backend.state.sessions.clear();
        Host.row(familles, 7).findViewById(R.id.checkboxFamille).performClick();
        Host.until(() -> "Session expired".equals(ShadowToast.getTextOfLatestToast()));
        // The refused change is not kept: the cached user's FAMILLE list stays empty.
        assertTrue(UserUtils.getInstance(RuntimeEnvironment.getApplication()).getUser().getRestrictions().get("FAMILLE").isEmpty());
    }

    @Test
    public void withNothingSavedThePlantAndIngredientTabsSayNoRestriction() throws Exception {
        RestrictionActivity_ screen = openRestrictions();
        View plants = tab(screen, RestrictionNaturalExtractFragment_.class);
        View ingredients = tab(screen, RestrictionIngredientFragment_.class);
        // Neither tab has a saved entry, so both show their noRestriction view.
        Host.until(() -> plants.findViewById(R.id.noRestriction).getVisibility() == View.VISIBLE
                && ingredients.findViewById(R.id.noRestriction).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anIngredientSearchedAgainAfterClearingTheBoxIsFoundAgain() throws Exception {
        RestrictionActivity_ screen = openRestrictions();
        View ingredients = tab(screen, RestrictionIngredientFragment_.class);
        RecyclerView list = ingredients.findViewById(R.id.recyclerViewRestriction);
        SearchTest.type(ingredients.findViewById(R.id.searchViewRestriction), "DIMETHICONE");
        // The same first-letter-less match as in add.
        SearchTest.waitForRow(list, 0, "IMETHICONE");
        // cleared, the box shows the saved list again: none
        SearchTest.type(ingredients.findViewById(R.id.searchViewRestriction), "");
        // With nothing saved, the cleared box lists no rows.
        Host.until(() -> list.getAdapter().getItemCount() == 0);
        SearchTest.type(ingredients.findViewById(R.id.searchViewRestriction), "DIMETHICONE");
        // The same text typed again brings the ingredient back as row 0.
        SearchTest.waitForRow(list, 0, "IMETHICONE");
    }
}

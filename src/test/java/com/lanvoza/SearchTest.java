/*
 * Drives the search screen through Robolectric, from the home menu to results, filters,
 * suggestions and the screens they start, and checks what the app sent to the Backend held in
 * backend.state. Each test opens the search through openSearch, then reads rows with text and
 * waitForRow. Text is typed either with type, which leaves the query unsubmitted and lets 600 ms
 * of looper time pass, or submitted with SearchView.setQuery(..., true). Where a test goes back to
 * a search screen after starting another, it first calls pause() and resume() on that screen's
 * controller.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import backendstub.Backend;

/** Searching products and ingredients from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Tests seed this Backend through backend.state before opening the search, then read back the
     * keyword searches and requests the app made.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
    }

    /**
     * Opens the search signed out: the null makes the overload below skip Host.signIn.
     */
    static ActivityController<SearchActivity_> openSearch() throws Exception {
        return openSearch(null);
    }

    /** The search from home; a signed-in user signs in again once home shows (see AnalyseTest.openAnalyse). */
    static ActivityController<SearchActivity_> openSearch(String user) throws Exception {
        HomeActivity_ home = Host.home().get();
        if (user != null) Host.signIn(user);
        // Row 4 of the home menu is the row expected to start SearchActivity_. Host.tap is handed
        // that class and returns the new screen's controller.
        return Host.tap(home, home.findViewById(R.id.recyclerViewHomeMenu), 4, SearchActivity_.class);
    }

    /** Every text of a row, joined. */
    static String text(View view) {
        // A TextView gives its text plus a trailing space, so the texts of siblings stay apart: a
        // row with "Sun" and "Cream" gives "Sun Cream ".
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder text = new StringBuilder();
        // Other views are walked depth first in child order. The instanceof test in the loop
        // condition stops it at once for a view that is no ViewGroup, so such a view gives an
        // empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) text.append(text(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    /**
     * First requires the adapter to be set and to hold more than position items (position 2 needs
     * three), then requires that row's joined text to contain shown. An empty shown matches any
     * text, so it only requires the row to exist.
     */
    static void waitForRow(RecyclerView list, int position, String shown) throws InterruptedException {
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        Host.until(() -> {
            try {
                return text(Host.row(list, position)).contains(shown);
            } catch (InterruptedException e) {
                // Host.row can throw InterruptedException; inside the condition it is rethrown
                // unchecked as an AssertionError.
                throw new AssertionError(e);
            }
        });
    }

    static void type(SearchView searchView, String text) {
        // false sets the text without submitting it, unlike the setQuery(..., true) calls in the
        // tests.
        searchView.setQuery(text, false);
        // Advances the main looper's clock by 600 ms, so tasks that the query change posted with
        // delays up to that long run before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void categoriesThenKeywordsListProductsAndAResultOpensItsSheet() throws Exception {
        ActivityController<SearchActivity_> controller = openSearch();
        SearchActivity_ search = controller.get();
        RecyclerView results = search.findViewById(R.id.recyclerViewSearch);
        // Before any query the list already has at least three rows, the third showing "Sun";
        // waiting for it ensures the screen is filled before a row is tapped.
        waitForRow(results, 2, "Sun");
        // Row 0 starts a second SearchActivity_, whose list must hold three rows, row 1 showing
        // "Face masks".
        SearchActivity_ face = Host.tap(search, results, 0, SearchActivity_.class).get();
        RecyclerView faceResults = face.findViewById(R.id.recyclerViewSearch);
        waitForRow(faceResults, 1, "Face masks");
        assertEquals(3, faceResults.getAdapter().getItemCount());
        // The first screen is paused and resumed before its search view is used again, as a return
        // from the second screen would do.
        controller.pause().resume();

        ((SearchView) search.findViewById(R.id.searchView)).setQuery("cream", true);
        waitForRow(results, 2, "Mineral Sun Cream");
        assertEquals(3, results.getAdapter().getItemCount());
        Host.row(results, 1).performClick();
        // getNextStartedActivity hands over the intent the click started and takes it off the
        // queue.
        Intent product = shadowOf(search).getNextStartedActivity();
        assertEquals(ProductActivity_.class.getName(), product.getComponent().getClassName());
        assertEquals("3401000000028", product.getStringExtra("ean"));
    }

    @Test
    public void aFilterTheSortAndAnExcludedIngredientNarrowThePagedResults() throws Exception {
        SearchActivity_ search = openSearch().get();
        RecyclerView results = search.findViewById(R.id.recyclerViewSearch);
        waitForRow(results, 2, "Sun");
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("face", true);
        waitForRow(results, 23, "Sheet Mask 21");
        // at the end of the first page the list asks for the next one and appends it
        waitForRow(results, 24, "Sheet Mask 22");
        // The submitted query is recorded as exactly one keyword search, whose keywords field
        // holds the text as typed.
        Host.until(() -> backend.state.searchKeywords.size() == 1);
        assertEquals("face", backend.state.searchKeywords.get(0).get("keywords").asText());

        // pick and tapRow find drawer rows by the text they show, so these labels must match the
        // drawer's own strings.
        shadowOf(search).clickMenuItem(R.id.filter);
        pick(search, "Sort by", "Best score");
        pick(search, "Category", "Face masks");
        // The exclusion row is found by the app's string resource, so the lookup follows whatever
        // language that label is shown in.
        tapRow(search.findViewById(R.id.recyclerSearchFilter), search.getString(R.string.excludeIngredients));
        // The ingredient query is left unsubmitted; the matching ingredients then fill
        // recyclerIngredientFilter.
        type(search.findViewById(R.id.searchViewIngredients), "sodium");
        RecyclerView ingredients = search.findViewById(R.id.recyclerIngredientFilter);
        waitForRow(ingredients, 0, "SODIUM LAURETH SULFATE");
        // The ingredient is picked through the row's action view, not the row itself. The results
        // are only expected to change after textViewFinish is tapped.
        Host.row(ingredients, 0).findViewById(R.id.textViewAction).performClick();
        search.findViewById(R.id.textViewFinish).performClick();

        // the masks without it, best score first and the unrated one last; a filtered search posts no statistics
        waitForRow(results, 0, "Sheet Mask 22");
        // Twelve rows remain, from the best-scored mask at row 0 to the unrated one at row 11.
        assertEquals(12, results.getAdapter().getItemCount());
        waitForRow(results, 11, "Clay Face Mask");
        assertEquals(1, backend.state.searchKeywords.size());
    }

    /** Past 48 brands the brand filter gets a search row: a search narrows the values, and All then clears the hidden ones too. */
    @Test
    public void aSearchAmongManyBrandsNarrowsThemAndAllClearsTheHiddenOnes() throws Exception {
        // Makes fifty copies of product 3401000001001, for i from 10 to 59. A two-digit i keeps
        // every EAN at 13 digits: i = 15 gives 3401000002015, named Mask 15 with Brand 15.
        // deepCopy leaves the source product unchanged.
        for (int i = 10; i < 60; i++) {
            String ean = "34010000020" + i;
            backend.state.products.put(ean, backend.state.products.get("3401000001001").deepCopy()
                    .put("ean", ean).put("nom_produit", "Mask " + i).put("marque_produit", "Brand " + i));
        }
        SearchActivity_ search = openSearch().get();
        RecyclerView results = search.findViewById(R.id.recyclerViewSearch);
        waitForRow(results, 2, "Sun");
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("mask", true);
        waitForRow(results, 0, "Mask");
        shadowOf(search).clickMenuItem(R.id.filter);
        tapRow(search.findViewById(R.id.recyclerSearchFilter), "Brand");
        RecyclerView values = search.findViewById(R.id.recyclerSearchFilter);
        // Brand 15 is selected first, so that the narrowing below hides a value that is chosen.
        tapRow(values, "Brand 15");
        // Row 1 of the values list holds the brand search field. "Brand 2" does not occur in
        // "Brand 15", so the selected brand drops out of the shown values.
        type(Host.row(values, 1).findViewById(R.id.searchView), "Brand 2");
        waitForRow(values, 2, "Brand 12");
        assertEquals(16, values.getAdapter().getItemCount());
        Host.row(values, 0).performClick();
        search.findViewById(R.id.imageViewBack).performClick();
        // Host.until(() -> true) follows each click that changes the drawer, here and in pick and
        // tapRow, before the views are read again.
        Host.until(() -> true);
        String brand = text(Host.row(search.findViewById(R.id.recyclerSearchFilter), "Brand"));
        // The row text is the assertion's message, so a failure shows what the Brand row held.
        assertTrue(brand, brand.contains("All") && !brand.contains("Brand 15"));
    }

    /** In the filter drawer, opens the filter, taps the value and goes back to the filters. */
    private static void pick(SearchActivity_ search, String filter, String value) throws InterruptedException {
        tapRow(search.findViewById(R.id.recyclerSearchFilter), filter);
        tapRow(search.findViewById(R.id.recyclerSearchFilter), value);
        // Back returns from the values to the list of filters, so the next pick finds its filter
        // row there.
        search.findViewById(R.id.imageViewBack).performClick();
        Host.until(() -> true);
    }

    /** Taps the first row of the list that shows the text, scrolling down to it. */
    private static void tapRow(RecyclerView list, String shown) throws InterruptedException {
        // The item count is read on each pass. Matching is by substring on the joined text, so
        // "Brand 1" would also match a row showing "Brand 15"; the first matching row is the one
        // clicked.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            if (text(Host.row(list, position)).contains(shown)) {
                Host.row(list, position).performClick();
                Host.until(() -> true);
                return;
            }
        }
        // Reaching the end without a match fails the test and names the text that was sought.
        throw new AssertionError("no row shows " + shown);
    }

    @Test
    public void suggestionsOpenACategoryOrAProductOrSearchABrand() throws Exception {
        ActivityController<SearchActivity_> controller = openSearch();
        SearchActivity_ search = controller.get();
        RecyclerView results = search.findViewById(R.id.recyclerViewSearch);
        waitForRow(results, 2, "Sun");
        // The query is left unsubmitted, so the rows counted below are suggestions.
        type(search.findViewById(R.id.searchView), "sun");
        // the header, the product, the text as an ingredient, the categories Sun and Sun creams, the text
        waitForRow(results, 4, "Sun creams");
        // Row 4, the Sun creams category, opens a new search screen whose depth extra must be 1;
        // -1 means the extra is missing.
        SearchActivity_ category = Host.tap(search, results, 4, SearchActivity_.class).get();
        assertEquals(1, category.getIntent().getIntExtra("depth", -1));
        waitForRow(category.findViewById(R.id.recyclerViewSearch), 0, "Mineral Sun Cream");
        controller.pause().resume();
        // Row 1, the product suggestion, must start a screen for EAN 3401000000042.
        Host.row(results, 1).performClick();
        assertEquals("3401000000042", shadowOf(search).getNextStartedActivity().getStringExtra("ean"));
        controller.pause().resume();

        type(search.findViewById(R.id.searchView), "avela");
        // the header, the two products, the text as an ingredient, the brand (no depth: searched here)
        waitForRow(results, 4, "Avela");
        // No new screen is expected: the same results list must shrink to two rows, the second
        // showing Rich Night Cream.
        Host.row(results, 4).performClick();
        waitForRow(results, 1, "Rich Night Cream");
        assertEquals(2, results.getAdapter().getItemCount());
    }

    @Test
    public void nothingFoundInACategoryOffersToSearchEverywhere() throws Exception {
        SearchActivity_ search = openSearch().get();
        RecyclerView results = search.findViewById(R.id.recyclerViewSearch);
        waitForRow(results, 0, "Face");
        SearchActivity_ face = Host.tap(search, results, 0, SearchActivity_.class).get();
        // the category's own list first, as a user sees it before typing
        waitForRow(face.findViewById(R.id.recyclerViewSearch), 0, "");
        ((SearchView) face.findViewById(R.id.searchView)).setQuery("lotion", true);
        // The empty state is linearLayoutFront becoming visible; its message is noResultIn
        // formatted with the category name "Face".
        Host.until(() -> face.findViewById(R.id.linearLayoutFront).getVisibility() == View.VISIBLE);
        assertEquals(face.getString(R.string.noResultIn, "Face"), ((TextView) face.findViewById(R.id.textViewNoSearch)).getText().toString());

        // The same screen is then expected to list a body lotion, found outside the Face category.
        face.findViewById(R.id.textViewSearchGeneral).performClick();
        waitForRow(face.findViewById(R.id.recyclerViewSearch), 0, "Silky Body Lotion");
    }

    @Test
    public void anIngredientSuggestionListsIngredientsThatOpenTheirSheet() throws Exception {
        SearchActivity_ search = openSearch().get();
        RecyclerView results = search.findViewById(R.id.recyclerViewSearch);
        waitForRow(results, 0, "Face");
        // After one letter and 600 ms of looper time, no autocomplete request may have been sent.
        type(search.findViewById(R.id.searchView), "g");
        // backend.requests() holds entries of the form method, space, host and path, which is what
        // is compared here and at the end.
        assertFalse(backend.requests().contains("POST cosmetics.example/api/search/autocomplete"));

        type(search.findViewById(R.id.searchView), "glycerin");
        // the header, the ingredient GLYCERIN, then the typed text as an ingredient search
        waitForRow(results, 2, "glycerin");
        SearchActivity_ ingredients = Host.tap(search, results, 2, SearchActivity_.class).get();
        RecyclerView found = ingredients.findViewById(R.id.recyclerViewSearch);
        waitForRow(found, 0, "GLYCERIN");
        assertEquals(1, found.getAdapter().getItemCount());
        Host.row(found, 0).performClick();
        Intent composant = shadowOf(ingredients).getNextStartedActivity();
        assertEquals(ComposantActivity_.class.getName(), composant.getComponent().getClassName());
        // id_composant is read with 0 as its default, so a missing extra cannot pass as 2.
        assertEquals(2, composant.getIntExtra("id_composant", 0));
        // By now, after the full word, the autocomplete request must have been sent.
        assertTrue(backend.requests().contains("POST cosmetics.example/api/search/autocomplete"));
    }
}

/*
 * Robolectric tests of the product sheet (ProductActivity_) backed by the Backend. They cover
 * loading and history, compositions with restricted ingredients, the ingredient sheet, prices,
 * similar products, the details dialog, unknown and failing products, votes, sharing, the
 * contribution question, the routines tab and favorites. The static helpers are shared with other
 * test classes. open builds the sheet as a search result would and waits until it shows either the
 * product or the no-product layout. shown walks the view tree for visible texts, row climbs to a
 * list row, and tap combines both. started pops the next Activity the application started, so each
 * call consumes one Intent and the order of calls matters.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import backendstub.Backend;

/** The product sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ProductSheetTest {

    /** The sheet as a search result opens it. */
    static ProductActivity_ open(String ean) throws InterruptedException {
        // The sheet is started with the barcode in "ean" and "is_search" set to true.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity_.class).putExtra("ean", ean).putExtra("is_search", true);
        ProductActivity_ sheet = Robolectric.buildActivity(ProductActivity_.class, intent).setup().get();
        // Either layout ending up visible counts as loaded, so open returns for products that
        // exist and for ones that don't.
        Host.until(() -> sheet.headerProduct.getVisibility() == View.VISIBLE || sheet.layoutNoProduit.getVisibility() == View.VISIBLE);
        return sheet;
    }

    /** The shown views under root that show text, rows of lists first laid out. */
    static List<View> shown(View root, String text) {
        List<View> found = new ArrayList<>();
        // A view that is not VISIBLE ends this branch. Its children are never visited, even if
        // they are visible themselves, because the walk only goes down through shown parents.
        if (root.getVisibility() != View.VISIBLE) return found;
        // Only exact, whole-text matches count. EditText is left out although it is a TextView, so
        // typed input never matches.
        if (root instanceof TextView && !(root instanceof android.widget.EditText) && text.equals(((TextView) root).getText().toString())) found.add(root);
        if (root instanceof ViewGroup) {
            // The walk is depth-first in child order, so the first element of the result is the
            // first match in layout order, and callers such as tap rely on that.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(shown(((ViewGroup) root).getChildAt(i), text));
        }
        return found;
    }

    /**
     * getResourceEntryName throws for a view with no id or an id that is not a resource, and in
     * that case the name is "".
     */
    static String name(View v) { try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return ""; } }
    /**
     * Prints one line per view: its class, id name, visibility, size in pixels and text if it
     * shows any. Each child level is indented two more spaces.
     */
    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + name(v) + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    /** The list row that holds the view. */
    static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        // The climb stops when the parent is a RecyclerView, so view is now the row itself. The
        // loop has no other stop, so the view given must sit inside a list.
        return view;
    }

    @Test
    public void sheetShowsTheProductAndAddsItToHistory() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("ana");
        ProductActivity_ sheet = open("3401000000011");
        assertEquals("Avela", sheet.marqueProduit.getText().toString());
        assertEquals("Hydrating Day Cream", sheet.nomProduit.getText().toString());
        assertEquals("14.5", sheet.noteSur20.getText().toString());
        // The history entry is posted after the sheet is shown, so the test waits for the request
        // rather than checking it at once.
        Host.until(() -> backend.requests().contains("POST api.cosmetics-app.example/api/history"));
    }

    @Test
    public void compositionsChooseAPageAndMarkRestrictedIngredients() throws Exception {
        Backend backend = Host.backend();
        // Ingredient id 7 is put in bea's INGREDIENT restrictions before she signs in. That same 7
        // must come back as the restriction mark on PARFUM and as "id_composant" when the row is
        // tapped.
        backend.state.register("bea", "bea@mail.example", "secret");
        backend.state.findUser("bea").putObject("restrictions").putArray("INGREDIENT").add(7);
        Host.signIn("bea");
        ProductActivity_ sheet = open("3401000000028");
        View root = sheet.getWindow().getDecorView();
        Host.until(() -> !shown(root, "Old formula").isEmpty());
        // Tapping the "Old formula" row switches the composition page, and its ingredients,
        // including PARFUM, are then listed.
        row(shown(root, "Old formula").get(0)).performClick();
        Host.until(() -> !shown(root, "PARFUM").isEmpty());
        View fragrance = row(shown(root, "PARFUM").get(0));
        assertEquals(View.VISIBLE, fragrance.findViewById(R.id.linearLayoutRestriction).getVisibility());
        fragrance.performClick();
        // The ingredient screen is started through the application, so its Intent is read from the
        // application's shadow.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ComposantActivity_.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("id_composant", 0));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void nextSheetsAlternativeScoreKeepsItsWhiteFill() throws Exception {
        Host.backend();
        // A first sheet has a composition page chosen before the second sheet opens. The second
        // sheet's alternative-score background must still be white.
        ProductActivity_ first = open("3401000000028");
        tap(first.getWindow().getDecorView(), "Old formula");
        Host.until(() -> !shown(first.getWindow().getDecorView(), "PARFUM").isEmpty());
        ProductActivity_ next = open("3401000000042");
        assertEquals(View.VISIBLE, next.linearLayoutBackNoteSur20Alt.getVisibility());
        android.graphics.Bitmap box = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
        // The background is drawn into a 40x40 bitmap, and its centre pixel (20, 20) is compared
        // with Color.WHITE.
        next.linearLayoutBackNoteSur20Alt.getBackground().setBounds(0, 0, 40, 40);
        next.linearLayoutBackNoteSur20Alt.getBackground().draw(new android.graphics.Canvas(box));
        assertEquals(android.graphics.Color.WHITE, box.getPixel(20, 20));
    }

    static Intent started() {
        // getNextStartedActivity removes the Intent it returns, so a second call yields the next
        // start, or null if there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static View tap(View root, String text) throws InterruptedException {
        // The wait makes sure the text has been laid out before the first match's row is looked up
        // and clicked.
        Host.until(() -> !shown(root, text).isEmpty());
        View row = row(shown(root, text).get(0));
        row.performClick();
        Host.until(() -> true);
        return row;
    }

    @Test
    public void ingredientSheetShowsTheStandInsDataAndItsLinks() throws Exception {
        Host.backend();
        ProductActivity_ sheet = open("3401000000011");
        tap(sheet.getWindow().getDecorView(), "PARFUM");
        // The ingredient screen is built from the Intent the PARFUM tap started.
        ComposantActivity_ ingredient = Robolectric.buildActivity(ComposantActivity_.class, started()).setup().get();
        View root = ingredient.getWindow().getDecorView();
        Host.until(() -> !shown(root, "Our fragrance holds none of the listed allergens.").isEmpty());
        // The description is counted, so exactly one visible view may show it.
        assertEquals(1, shown(root, "A blend of scents whose parts are not listed.").size());
        // The attached-document row opens its link, whose address is then read from the started
        // Intent's data.
        tap(root, ingredient.getString(R.string.attachedDocument));
        assertEquals("https://avela.example/fragrance.pdf", started().getDataString());
    }

    @Test
    public void pricesListTheShopsAndOpenOne() throws Exception {
        Host.backend();
        ProductActivity_ sheet = open("3401000000011");
        // layoutBuy shows the prices list, and tapping a shop opens its product page.
        sheet.layoutBuy.performClick();
        tap(sheet.getWindow().getDecorView(), "Beauty Corner");
        assertEquals("https://corner.example/p/3401000000011", started().getDataString());
        // This product has no prices, so its list shows the noPrice text instead.
        ProductActivity_ none = open("3401000000035");
        none.layoutBuy.performClick();
        Host.until(() -> !shown(none.getWindow().getDecorView(), none.getString(R.string.noPrice)).isEmpty());
    }

    @Test
    public void similarProductOpensItsSheet() throws Exception {
        Host.backend();
        ProductActivity_ sheet = open("3401000000011");
        // The similar-products list opens another product sheet, and the Intent carries that
        // product's barcode in "ean".
        sheet.layoutSimilar.performClick();
        tap(sheet.getWindow().getDecorView(), "Rich Night Cream");
        Intent intent = started();
        assertEquals(ProductActivity_.class.getName(), intent.getComponent().getClassName());
        assertEquals("3401000000028", intent.getStringExtra("ean"));
    }

    @Test
    public void detailsSheetShowsMoreAndGoesBackToTheSheet() throws Exception {
        Host.backend();
        ProductActivity_ sheet = open("3401000000011");
        sheet.imageDetails.performClick();
        // The details dialog is a fragment tagged "details" that is added asynchronously, so the
        // test waits for it before casting.
        Host.until(() -> sheet.getSupportFragmentManager().findFragmentByTag("details") != null);
        DetailsDialogFragment details = (DetailsDialogFragment) sheet.getSupportFragmentManager().findFragmentByTag("details");
        tap(details.getDialog().getWindow().getDecorView(), "Vegan");
        // Tapping "Vegan" opens a further dialog, which is the latest Dialog shown, and its
        // buttonMore opens the explanation link.
        android.app.Dialog more = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("No ingredient of animal origin.", ((TextView) more.findViewById(R.id.textViewDetails)).getText().toString());
        more.findViewById(R.id.buttonMore).performClick();
        assertEquals("https://avela.example/vegan", started().getDataString());
        details.dismiss();
        // After the details dialog is dismissed, the floating details button must be shown again.
        Host.until(() -> sheet.floatingDetails.isShown());
    }

    @Test
    public void unknownScannedProductAsksAGuestToSignIn() throws Exception {
        Host.backend();
        // An unknown barcode is opened as a scan, with "noHistory" and "isEanFiable" set and no
        // one signed in. The sheet asks for help, and its action leads to the login screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity_.class).putExtra("ean", "3401000009999")
                .putExtra("noHistory", true).putExtra("isEanFiable", true);
        ProductActivity_ sheet = Robolectric.buildActivity(ProductActivity_.class, intent).setup().get();
        Host.until(() -> sheet.layoutNoProduit.getVisibility() == View.VISIBLE);
        assertEquals(sheet.getString(R.string.helpUs), sheet.textViewPhrase.getText().toString());
        sheet.buttonAction.performClick();
        assertEquals(LoginActivity_.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void sheetShowsTheApiErrorAndTheMissingNetwork() throws Exception {
        Backend backend = Host.backend();
        // "123" reaches the API, and the sheet shows the API's error text for it.
        assertEquals("This barcode is not valid", open("123").textViewPhrase.getText().toString());
        // The app's backend address is pointed somewhere the connection fails, so the sheet shows
        // the connection-problem text.
        System.setProperty("lanvoza.backend", "http://127.0.0.1:1");
        try {
            ProductActivity_ sheet = open("3401000000011");
            assertEquals(sheet.getString(R.string.internetConnectionProblem), sheet.textViewPhrase.getText().toString());
        } finally {
            // The finally block points the app back at the Backend, even if the assertion fails,
            // so later tests still reach it.
            backend.useForApp();
        }
    }

    @Test
    public void likeAndDislikeAreRecordedAndASecondTapTakesThemBack() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("cleo");
        ProductActivity_ sheet = open("3401000000011");
        // Like goes from 3 to 4 and is recorded as "like" under keys "1" and "101". Dislike then
        // moves the vote: like drops back to 3 and dislike rises from 1 to 2. A second dislike tap
        // takes the vote back, leaving dislike at 1 and the vote map empty.
        sheet.textViewLikeCount.performClick();
        assertEquals("4", sheet.textViewLikeCount.getText().toString());
        Host.until(() -> "like".equals(backend.state.productVotes.getOrDefault("1", java.util.Map.of()).get("101")));
        sheet.textViewDislikeCount.performClick();
        assertEquals("3", sheet.textViewLikeCount.getText().toString());
        assertEquals("2", sheet.textViewDislikeCount.getText().toString());
        Host.until(() -> "dislike".equals(backend.state.productVotes.get("1").get("101")));
        sheet.textViewDislikeCount.performClick();
        assertEquals("1", sheet.textViewDislikeCount.getText().toString());
        Host.until(() -> backend.state.productVotes.get("1").isEmpty());
    }

    @Test
    public void shareSendsTheShareLink() throws Exception {
        Host.backend();
        ProductActivity_ sheet = open("3401000000011");
        sheet.findViewById(R.id.imageShare).performClick();
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://app.example/product/3401000000011"));
    }

    @Test
    public void contributionQuestionIsAskedForItsTimeAndTheAnswerSent() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("dan");
        // The home screen is opened before the sheet.
        Host.home();
        ProductActivity_ sheet = open("3401000000011");
        Host.until(() -> sheet.linearLayoutModalContrib.getVisibility() == View.VISIBLE);
        assertEquals("Is this product a face cream?", sheet.textViewQuestion.getText().toString());
        // Cancel hides the question without sending a vote. The next sheet for the same product
        // asks again.
        sheet.buttonCancel.performClick();
        assertEquals(View.GONE, sheet.linearLayoutModalContrib.getVisibility());
        ProductActivity_ again = open("3401000000011");
        Host.until(() -> again.linearLayoutModalContrib.getVisibility() == View.VISIBLE);
        // Advancing the looper clock 31 seconds with the question shown must close it on its own.
        // The assertion below checks that this sends no vote either.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        assertEquals(View.GONE, again.linearLayoutModalContrib.getVisibility());
        assertTrue(backend.state.contributionVotes.isEmpty());
        ProductActivity_ third = open("3401000000011");
        Host.until(() -> third.linearLayoutModalContrib.getVisibility() == View.VISIBLE);
        third.buttonYes.performClick();
        Host.until(() -> !backend.state.contributionVotes.isEmpty());
        com.fasterxml.jackson.databind.JsonNode vote = backend.state.contributionVotes.get(0);
        // The three fields are joined into one string so a single assert checks type, id and vote,
        // for example "category s101 1". The vote must also carry a "time".
        assertEquals("category s101 1", vote.get("type").asText() + " " + vote.get("id").asText() + " " + vote.get("vote").asInt());
        assertTrue(vote.has("time"));
    }

    @Test
    public void routinesTabListsRoutinesWithTheProductAndCreatesOne() throws Exception {
        Backend backend = Host.backend();
        // Only "Morning glow" holds this product, by its barcode, so the tab lists it and not
        // "Evening calm".
        RoutineBrowseTest.routine(backend, "eve", "Morning glow", "public").withArray("products").addObject().putObject("product").putArray("ean").add("3401000000011");
        RoutineBrowseTest.routine(backend, "eve", "Evening calm", "public");
        ProductActivity_ guest = open("3401000000011");
        guest.layoutRoutines.performClick();
        tap(guest.getWindow().getDecorView(), "Morning glow");
        assertTrue(shown(guest.getWindow().getDecorView(), "Evening calm").isEmpty());
        // This call drops the Intent that tapping "Morning glow" started, so the next started()
        // returns the one from create.
        started();
        // A guest who taps create is sent to login. A signed-in user instead gets
        // AddRoutineActivity_ with the product's ProductDetail in "product".
        guest.findViewById(R.id.textViewCreateRoutine).performClick();
        assertEquals(LoginActivity_.class.getName(), started().getComponent().getClassName());
        Host.signIn("fay");
        ProductActivity_ sheet = open("3401000000011");
        sheet.layoutRoutines.performClick();
        Host.until(() -> !shown(sheet.getWindow().getDecorView(), "Morning glow").isEmpty());
        sheet.findViewById(R.id.textViewCreateRoutine).performClick();
        Intent create = started();
        assertEquals(AddRoutineActivity_.class.getName(), create.getComponent().getClassName());
        assertEquals("Hydrating Day Cream", ((com.lanvoza.model.ProductDetail) create.getSerializableExtra("product")).getNom_produit());
    }

    @Test
    public void favoritesAddToANewCategoryAndRemove() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("gus");
        ProductActivity_ sheet = open("3401000000011");
        FavoritesDialogFragment favorites = favorites(sheet);
        newCategory(favorites, "Morning");
        favorites.buttonValidFavorite.performClick();
        // Both the stored favorite and the closed dialog are awaited, so the star is checked only
        // after the sheet has handled the answer.
        Host.until(() -> backend.state.favorites.size() == 1 && sheet.getSupportFragmentManager().findFragmentByTag("favorites") == null);
        assertEquals("Morning", backend.state.favoriteCategories.get(0).get("name").asText());
        // The favorite's first category id must equal the id the Backend gave the new "Morning"
        // category.
        assertEquals(backend.state.favoriteCategories.get(0).get("id"), backend.state.favorites.get(0).get("categories").get(0));
        // getCreatedFromResId tells which drawable the star holds: filled pink once the product is
        // a favorite, grey after it is removed.
        assertEquals(R.drawable.ic_star_filled_pink__24, shadowOf(sheet.imageFavorite.getDrawable()).getCreatedFromResId());

        FavoritesDialogFragment again = favorites(sheet);
        again.textViewRemoveFromFavorites.performClick();
        Host.until(() -> backend.state.favorites.isEmpty() && sheet.getSupportFragmentManager().findFragmentByTag("favorites") == null);
        assertEquals(R.drawable.ic_star_grey__24, shadowOf(sheet.imageFavorite.getDrawable()).getCreatedFromResId());
    }

    /** The sheet's favorites, opened from its star and loaded. */
    private static FavoritesDialogFragment favorites(ProductActivity_ sheet) throws InterruptedException {
        sheet.imageFavorite.performClick();
        // The dialog is a fragment tagged "favorites" that is added asynchronously. Its validate
        // button is enabled only once the categories have loaded, so favorites returns a usable
        // dialog.
        Host.until(() -> sheet.getSupportFragmentManager().findFragmentByTag("favorites") != null);
        FavoritesDialogFragment favorites = (FavoritesDialogFragment) sheet.getSupportFragmentManager().findFragmentByTag("favorites");
        Host.until(() -> favorites.buttonValidFavorite.isEnabled());
        return favorites;
    }

    /** Names a new category in the favorites sheet, as a user does. */
    private static void newCategory(FavoritesDialogFragment favorites, String name) throws InterruptedException {
        // The previous latest AlertDialog is kept so the new-category dialog can be told apart by
        // identity.
        android.app.AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        favorites.lineartLayoutNewCategory.performClick();
        Host.until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != before);
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The looper runs 300 ms of posted work before the name is typed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        ((android.widget.EditText) dialog.findViewById(R.id.editTextReportError)).setText(name);
        // The positive button creates the category in the favorites dialog.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> true);
    }

    @Test
    public void twoNewCategoriesDeletedAgainAreNotCreated() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("ida");
        ProductActivity_ sheet = open("3401000000011");
        FavoritesDialogFragment favorites = favorites(sheet);
        newCategory(favorites, "Morning");
        newCategory(favorites, "Evening");
        // the newest first: Evening, then Morning
        Host.row(favorites.recyclerViewFavoriteCategory, 0).findViewById(R.id.imageViewDelete).performClick();
        // The list is given a turn between the two deletes so row 0 is re-read. The second delete
        // then removes "Morning", which has moved to the top.
        Host.until(() -> true);
        Host.row(favorites.recyclerViewFavoriteCategory, 0).findViewById(R.id.imageViewDelete).performClick();
        // With both unsaved categories deleted, saving must create no category and store the
        // favorite with an empty "categories" array.
        favorites.buttonValidFavorite.performClick();
        Host.until(() -> backend.state.favorites.size() == 1 && sheet.getSupportFragmentManager().findFragmentByTag("favorites") == null);
        assertTrue(backend.state.favoriteCategories.isEmpty());
        assertEquals(0, backend.state.favorites.get(0).get("categories").size());
    }

    @Test
    public void failedCategoryLoadClosesTheFavorites() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("hal");
        ProductActivity_ sheet = open("3401000000011");
        // The Backend's sessions are emptied after the sheet has loaded. The favorites category
        // request that follows must then end with the incorrect-data toast and the dialog closing.
        backend.state.sessions.clear();
        sheet.imageFavorite.performClick();
        Host.until(() -> sheet.getString(R.string.dataReceivedIsIncorrect).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        Host.until(() -> sheet.getSupportFragmentManager().findFragmentByTag("favorites") == null);
    }
}

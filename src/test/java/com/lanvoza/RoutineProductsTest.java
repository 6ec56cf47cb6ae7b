/*
 * Robolectric tests that drive the routine sheet, product search and product edit screens, then
 * check both what the screens show and the JSON the backend object holds. Each test gets the
 * backend from Host and signs in as "ana" in setUp, and hands the same backend to
 * BathroomTest.settle in tearDown. Static helpers create a routine with named products through
 * RoutineApi, open its sheet with the extras a list row would pass, tap an entry in a product
 * row's menu, and save or confirm. The products helper always reads the routine stored under key
 * "1", so each test relies on the routine it builds or opens being that one.
 */
package com.lanvoza;

import static com.lanvoza.BathroomTest.bathroom;
import static com.lanvoza.BathroomTest.call;
import static com.lanvoza.BathroomTest.category;
import static com.lanvoza.BathroomTest.sheet;
import static com.lanvoza.BathroomTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImage;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvoza.adapter.RecyclerMoveRowCallback;
import com.lanvoza.adapter.RoutineProductsAdapter;
import com.lanvoza.api.RoutineApi;
import com.lanvoza.model.ProductItem;
import com.lanvoza.model.Routine;
import com.lanvoza.model.RoutineProduct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backendstub.Backend;

/** Products in a routine or a bathroom: add, edit, replace, renew, duplicate, reorder, delete, open, throw away. */
@RunWith(RobolectricTestRunner.class)
public class RoutineProductsTest {

    /**
     * Set before each test and read by tearDown and by every backend assertion, so all of them see
     * the same stored state.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
        Host.signIn("ana");
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, on the backend that this test used.
        BathroomTest.settle(backend);
    }

    /**
     * Creates the routine through RoutineApi.add, then adds each name as a manual ProductItem. The
     * id and hash that sheetOf reads are never set here, so this depends on the add call filling
     * them in on the routine object. With no names, only the routine is created.
     */
    static Routine routine(String title, String... products) throws InterruptedException {
        Routine routine = new Routine();
        routine.setTitle(title);
        routine.setOtherFilters(new ArrayList<>());
        BathroomTest.<Routine>call(d -> new RoutineApi().add("https://app.example/api/routine/edit?os=android&version=1.42.1", routine, d));
        String after = null;
        for (String name : products) {
            RoutineProduct product = new RoutineProduct();
            ProductItem item = new ProductItem();
            item.setNom_produit(name);
            product.setProductItem(item);
            BathroomTest.<Routine>call(d -> new RoutineApi().addProduct(routine, product, routine.getAfterId(), null, null, d));
            // Chains insert positions: each add passes the current afterId and then moves afterId
            // to the new product's id. For ("Cleanser", "Toner"), Toner is added after Cleanser,
            // so stored order matches argument order.
            routine.setAfterId(product.getId());
        }
        return routine;
    }

    /** A routine's sheet as a row of the routines list opens it. */
    static FicheRoutineActivity_ sheetOf(Routine routine) throws InterruptedException {
        // Both extras come from the routine object, so the routine must already have been saved
        // for its id and hash to be set.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FicheRoutineActivity_.class).putExtra("id", routine.getId()).putExtra("hash", routine.getHash());
        FicheRoutineActivity_ sheet = Robolectric.buildActivity(FicheRoutineActivity_.class, intent).setup().get();
        // Returns only once the sheet holds a loaded routine and its title is on screen, so
        // callers can look up rows immediately.
        Host.until(() -> sheet.getRoutine() != null && shows(sheet, routine.getTitle()));
        return sheet;
    }

    /**
     * Index 0 is the first product in the backend's stored order. Tests that reorder, replace or
     * renew use the indices of this array.
     */
    static JsonNode products(Backend backend) {
        return backend.state.routines.get("1").get("products");
    }

    /** Opens the menu of the product row showing name and taps the entry labelled label. */
    static void menu(FicheRoutineActivity_ sheet, String name, int label) throws InterruptedException {
        Host.until(() -> shows(sheet, name));
        // The menu is opened from the row's own menu image, not from a long press. The entry is
        // then chosen by its label, resolved from the sheet's resources.
        Host.row(sheet.findViewById(R.id.recyclerViewProducts), name).findViewById(R.id.imageViewProductMenu).performClick();
        Host.choose(sheet.getString(label));
    }

    static void save(EditProductRoutineActivity_ edit) throws InterruptedException {
        // The save is triggered as a toolbar menu click on the activity's shadow. The trailing
        // Host.until has a condition that is already true and is called only for its side effects
        // before the caller asserts.
        shadowOf(edit).clickMenuItem(R.id.save);
        Host.until(() -> true);
    }

    static void pickToday() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> true);
    }

    @Test
    public void addAProductByHandWithAPictureToTheBathroom() throws Exception {
        bathroom("Home");
        FicheRoutineActivity_ sheet = sheet("Home");
        sheet.findViewById(R.id.buttonAddProduct).performClick();
        SearchProductRoutineActivity_ search = Host.follow(sheet, SearchProductRoutineActivity_.class).get();
        search.findViewById(R.id.textViewAddProductManual).performClick();
        EditProductRoutineActivity_ edit = Host.follow(search, EditProductRoutineActivity_.class).get();
        // A first save with an empty name must not go through; it only sets the
        // productNameRequired error on the name field.
        save(edit);
        assertEquals(edit.getString(R.string.productNameRequired), ((EditText) edit.findViewById(R.id.editTextNom)).getError().toString());

        ((EditText) edit.findViewById(R.id.editTextNom)).setText("Rose soap");
        ((EditText) edit.findViewById(R.id.editTextMarque)).setText("Kind");
        // A real 64x48 PNG is written to the cache so that the crop result below points at an
        // existing file.
        File picture = new File(edit.getCacheDir(), "crop.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Camera permission is granted before the tap so that the tap starts an activity for
        // result. The test intercepts that activity on the next line.
        shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        edit.findViewById(R.id.textViewAddImage).performClick();
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        CropImage.ActivityResult cropped = new CropImage.ActivityResult(null, Uri.fromFile(picture), null, new float[0], new Rect(0, 0, 64, 48), 0, new Rect(0, 0, 64, 48), 1);
        // Delivers an OK result carrying the crop result, as the crop screen would on returning.
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, cropped));
        save(edit);
        Host.until(edit::isFinishing);
        // One save closes the edit screen and also the search screen that opened it.
        assertTrue(search.isFinishing());
        JsonNode product = products(backend).get(0).get("product");
        assertEquals("Kind", product.get("marque_produit").asText());
        // The picture must have reached the backend as exactly one routine product image.
        assertEquals(1, backend.state.routineProductImages.size());
        // The sheet shows the "My products" heading once the count for a null filter reaches one.
        Host.until(() -> shows(sheet, "My products") && sheet.getRoutine().getCountProducts(null) == 1);
    }

    @Test
    public void addASearchResultToARoutineOnAWeekdayAfterTheWeekdayAlert() throws Exception {
        Routine routine = routine("Morning");
        FicheRoutineActivity_ sheet = sheetOf(routine);
        sheet.findViewById(R.id.buttonAddProduct).performClick();
        SearchProductRoutineActivity_ search = Host.follow(sheet, SearchProductRoutineActivity_.class).get();
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("night", true);
        RecyclerView results = search.findViewById(R.id.recyclerViewSearch);
        Host.until(() -> results.getAdapter() != null && results.findViewHolderForAdapterPosition(0) != null);
        Host.row(results, "Rich Night Cream").findViewById(R.id.linearLayoutAddProductRoutine).performClick();
        EditProductRoutineActivity_ edit = Host.follow(search, EditProductRoutineActivity_.class).get();
        // Picks the per-day periodicity row by its label.
        Host.row(edit.findViewById(R.id.recyclerViewPeriodicity), edit.getString(R.string.perDay)).performClick();
        save(edit);
        // Saving per-day with no day selected is refused and shows the alertDayWeek message
        // instead.
        assertEquals(edit.getString(R.string.alertDayWeek), Host.dialogMessage());

        ((RecyclerView) edit.findViewById(R.id.recyclerViewDays)).findViewHolderForAdapterPosition(0).itemView.performClick();
        save(edit);
        Host.until(edit::isFinishing);
        int chosen = 0;
        // Counts the selected entries in the stored weekday list; exactly one must be selected.
        for (JsonNode day : products(backend).get(0).get("frequencyDays").get("valeurs")) chosen += day.get("isSelected").asBoolean() ? 1 : 0;
        assertEquals(1, chosen);
        // The stored product keeps the id the backend gave the chosen search result rather than
        // becoming a new manual item.
        assertEquals("102", products(backend).get(0).get("product").get("id").asText());
        Host.until(() -> shows(sheet, "Rich Night Cream"));
    }

    @Test
    public void addAProductOfTheHistoryToTheBathroom() throws Exception {
        // Opening a product page for an EAN records one history entry, which gives the history
        // picker a row to choose.
        Robolectric.buildActivity(ProductActivity_.class, new Intent(RuntimeEnvironment.getApplication(), ProductActivity_.class).putExtra("ean", "3401000000035")).setup();
        Host.until(() -> backend.state.history.size() == 1);
        bathroom("Home");
        FicheRoutineActivity_ sheet = sheet("Home");
        sheet.findViewById(R.id.buttonAddProduct).performClick();
        SearchProductRoutineActivity_ search = Host.follow(sheet, SearchProductRoutineActivity_.class).get();
        search.findViewById(R.id.buttonOpenFavorites).performClick();
        HFActivity_ picker = Host.follow(search, HFActivity_.class).get();
        RecyclerView history = picker.findViewById(R.id.recyclerViewHF);
        Host.until(() -> history.getAdapter() != null && shows(picker, "Gentle Shower Gel"));
        Host.row(history, "Gentle Shower Gel").findViewById(R.id.linearLayoutAddProductRoutine).performClick();
        // Choosing a row closes the picker, and the search screen then starts the edit screen.
        Host.until(picker::isFinishing);
        EditProductRoutineActivity_ edit = Host.follow(search, EditProductRoutineActivity_.class).get();
        save(edit);
        Host.until(edit::isFinishing);
        // The saved product is the backend's product for the chosen history row.
        assertEquals("103", products(backend).get(0).get("product").get("id").asText());
    }

    @Test
    public void editABathroomProductFromItsRow() throws Exception {
        BathroomTest.product(bathroom("Home"), "Shampoo", null, 0);
        FicheRoutineActivity_ page = category(sheet("Home"), "My products");
        menu(page, "Shampoo", R.string.modify);
        EditProductRoutineActivity_ edit = Host.follow(page, EditProductRoutineActivity_.class).get();
        ((EditText) edit.findViewById(R.id.editTextDescription)).setText("Twice a week");
        save(edit);
        Host.until(edit::isFinishing);
        // The description is stored on the routine product, not on its product item.
        assertEquals("Twice a week", products(backend).get(0).get("description").asText());
        Host.until(() -> shows(page, "Twice a week"));
    }

    /** The edit screen of the product named name, from its row's menu on the routine's sheet opened again. */
    static EditProductRoutineActivity_ editOf(Routine routine, String name) throws InterruptedException {
        FicheRoutineActivity_ sheet = sheetOf(routine);
        menu(sheet, name, R.string.modify);
        return Host.follow(sheet, EditProductRoutineActivity_.class).get();
    }

    /** A product's period changed from week to month is still month once the routine is opened again. */
    @Test
    public void aChangedPeriodIsKeptAfterReopening() throws Exception {
        Routine routine = routine("Morning", "Cleanser");
        // Saves twice, with spinner positions 1 and then 2, each with a count of "2", reopening
        // the routine between the saves.
        for (int period : new int[]{1, 2}) {
            EditProductRoutineActivity_ edit = editOf(routine, "Cleanser");
            Host.row(edit.findViewById(R.id.recyclerViewPeriodicity), edit.getString(R.string.perRecurrence)).performClick();
            ((EditText) edit.findViewById(R.id.editTextPeriodicityDays)).setText("2");
            ((Spinner) edit.findViewById(R.id.spinnerPeriodicity)).setSelection(period);
            save(edit);
            Host.until(edit::isFinishing);
        }
        // Position 2 is the value from the last save, so the second save replaced the first.
        assertEquals(2, ((Spinner) editOf(routine, "Cleanser").findViewById(R.id.spinnerPeriodicity)).getSelectedItemPosition());
    }

    /** The recurring frequency saved with its count left empty asks for the count; once given, it is kept. */
    @Test
    public void recurringWithoutACountAsksForIt() throws Exception {
        Routine routine = routine("Morning", "Cleanser");
        EditProductRoutineActivity_ edit = editOf(routine, "Cleanser");
        Host.row(edit.findViewById(R.id.recyclerViewPeriodicity), edit.getString(R.string.perRecurrence)).performClick();
        EditText count = edit.findViewById(R.id.editTextPeriodicityDays);
        count.setText("");
        // Saving with the count empty keeps the screen open and moves focus to the count field.
        save(edit);
        assertFalse(edit.isFinishing());
        assertTrue(count.hasFocus());
        count.setText("3");
        save(edit);
        Host.until(edit::isFinishing);
        // The count is stored as frequencyRecurringValue.
        assertEquals(3, products(backend).get(0).get("frequencyRecurringValue").asInt());
    }

    @Test
    public void replaceAProductOfARoutine() throws Exception {
        FicheRoutineActivity_ sheet = sheetOf(routine("Morning", "Cleanser", "Toner"));
        menu(sheet, "Toner", R.string.switchProduct);
        SearchProductRoutineActivity_ search = Host.follow(sheet, SearchProductRoutineActivity_.class).get();
        search.findViewById(R.id.textViewAddProductManual).performClick();
        EditProductRoutineActivity_ edit = Host.follow(search, EditProductRoutineActivity_.class).get();
        ((EditText) edit.findViewById(R.id.editTextNom)).setText("Essence");
        save(edit);
        Host.until(edit::isFinishing);
        // The replacement sits at index 1, where Toner was. The size stays 2, so this was a swap
        // and not an added product.
        assertEquals("Essence", products(backend).get(1).get("product").get("nom_produit").asText());
        assertEquals(2, products(backend).size());
        Host.until(() -> shows(sheet, "Essence") && !shows(sheet, "Toner"));
    }

    @Test
    public void renewClearsTheOpeningAndPriceAndThrowsTheOldOneAway() throws Exception {
        Routine home = bathroom("Home");
        BathroomTest.product(home, "Shampoo", null, 0);
        // Marks the product as opened through the API with a fixed epoch-second value.
        BathroomTest.<Routine>call(d -> new RoutineApi().openProduct(home, home.getProducts().get(0), 1_700_000_000L, d));
        ((ObjectNode) products(backend).get(0)).put("price", 12.5f).put("currency", "EUR");
        FicheRoutineActivity_ page = category(sheet("Home"), "My products");
        menu(page, "Shampoo", R.string.trashAndRenew);
        pickToday();
        EditProductRoutineActivity_ edit = Host.follow(page, EditProductRoutineActivity_.class).get();
        // The edit screen for the renewed product starts with an empty price.
        assertEquals("", ((EditText) edit.findViewById(R.id.editTextPrice)).getText().toString());
        save(edit);
        Host.until(edit::isFinishing);
        // The old product is hidden. The new one at index 1 has a null opening date and no price
        // key at all.
        assertTrue(products(backend).get(0).hasNonNull("hidden_at"));
        assertTrue(products(backend).get(1).get("opened_at").isNull());
        assertFalse(products(backend).get(1).has("price"));
    }

    @Test
    public void duplicateABathroomProduct() throws Exception {
        BathroomTest.product(bathroom("Home"), "Shampoo", null, 0);
        FicheRoutineActivity_ page = category(sheet("Home"), "My products");
        menu(page, "Shampoo", R.string.duplicate);
        EditProductRoutineActivity_ edit = Host.follow(page, EditProductRoutineActivity_.class).get();
        save(edit);
        Host.until(edit::isFinishing);
        // Saving the duplicate's edit screen adds a second stored product instead of changing the
        // first.
        assertEquals(2, products(backend).size());
        RecyclerView rows = page.findViewById(R.id.recyclerViewProducts);
        Host.until(() -> rows.getAdapter().getItemCount() == 2);
    }

    @Test
    public void dragAProductAboveAnotherAndTheOrderStays() throws Exception {
        Routine routine = routine("Morning", "Cleanser", "Toner", "Cream");
        FicheRoutineActivity_ sheet = sheetOf(routine);
        RecyclerView rows = sheet.findViewById(R.id.recyclerViewProducts);
        // Drives the adapter's move callback directly instead of a touch gesture.
        RecyclerMoveRowCallback drag = new RecyclerMoveRowCallback((RoutineProductsAdapter) rows.getAdapter(), 0);
        RecyclerView.ViewHolder cream = rows.findViewHolderForAdapterPosition(2);
        // Moves the row at position 2 (Cream) onto position 0. Cleanser, Toner, Cream becomes
        // Cream, Cleanser, Toner.
        drag.onMove(rows, cream, rows.findViewHolderForAdapterPosition(0));
        // Ends the drag. The test then waits for the update-position request before checking
        // stored order.
        drag.clearView(rows, cream);
        Host.until(() -> backend.requests().contains("POST cosmetics.example/api/routine/product/update-position"));
        Host.until(() -> products(backend).get(0).get("product").get("nom_produit").asText().equals("Cream"));
        // A sheet built again reloads from the backend, so this checks the saved order and not
        // only the adapter's order.
        FicheRoutineActivity_ again = sheetOf(routine);
        assertEquals("Cream", again.getRoutine().getProducts().get(0).getProductItem().getNom_produit());
        assertEquals("Cleanser", again.getRoutine().getProducts().get(1).getProductItem().getNom_produit());
    }

    @Test
    public void deleteAProductAfterConfirming() throws Exception {
        FicheRoutineActivity_ sheet = sheetOf(routine("Morning", "Cleanser", "Toner"));
        menu(sheet, "Cleanser", R.string.deletePermanently);
        // The delete happens only after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> products(backend).size() == 1);
        Host.until(() -> !shows(sheet, "Cleanser"));
    }

    @Test
    public void openingLeavesTheUnopenedCategoryAndStartsTheExpiry() throws Exception {
        Routine home = bathroom("Home");
        BathroomTest.product(home, "Shampoo", null, 0);
        ((ObjectNode) products(backend).get(0)).put("pao", 6);
        // The product starts listed under "Not opened yet" because it has no opening date.
        FicheRoutineActivity_ page = category(sheet("Home"), "Not opened yet");
        menu(page, "Shampoo", R.string.opening);
        pickToday();
        Host.until(() -> products(backend).get(0).hasNonNull("opened_at"));
        FicheRoutineActivity_ main = sheet("Home");
        // Just after opening, with pao 6, the product is not expired.
        assertFalse(main.getRoutine().getProducts().get(0).getExpiration().isExpired());
        // After opening, the category with id -200 counts no products; after the opening is
        // cancelled it counts one again.
        assertEquals(0, main.getRoutine().getCategories().stream().filter(c -> c.getId() == -200).findFirst().get().getCount());

        FicheRoutineActivity_ mine = category(main, "My products");
        menu(mine, "Shampoo", R.string.cancelOpening);
        Host.until(() -> products(backend).get(0).get("opened_at").isNull());
        assertEquals(1, sheet("Home").getRoutine().getCategories().stream().filter(c -> c.getId() == -200).findFirst().get().getCount());
    }

    @Test
    public void throwAwayThenReactivateFromTheArchive() throws Exception {
        BathroomTest.product(bathroom("Home"), "Shampoo", null, 0);
        FicheRoutineActivity_ page = category(sheet("Home"), "My products");
        menu(page, "Shampoo", R.string.throwAway);
        pickToday();
        // Throwing away sets hidden_at, which moves the product to the "Finished" category used
        // below.
        Host.until(() -> products(backend).get(0).hasNonNull("hidden_at"));

        FicheRoutineActivity_ archive = category(sheet("Home"), "Finished");
        menu(archive, "Shampoo", R.string.reactivate);
        // Reactivating needs a confirmation; its positive button clears hidden_at.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> products(backend).get(0).get("hidden_at").isNull());
    }

    @Test
    public void aRowOpensTheProductPage() throws Exception {
        Routine routine = routine("Morning");
        RoutineProduct product = new RoutineProduct();
        ProductItem item = new ProductItem();
        // The product is added with only an id and an EAN. The name the row shows comes from the
        // backend's product 101.
        item.setId("101");
        item.setEan(new ArrayList<>(List.of("3401000000011")));
        product.setProductItem(item);
        // A null afterId is passed because the routine has no products yet.
        BathroomTest.<Routine>call(d -> new RoutineApi().addProduct(routine, product, null, null, null, d));
        FicheRoutineActivity_ sheet = sheetOf(routine);
        Host.until(() -> shows(sheet, "Hydrating Day Cream"));
        Host.row(sheet.findViewById(R.id.recyclerViewProducts), "Hydrating Day Cream").findViewById(R.id.linearLayoutClickable).performClick();
        Host.until(() -> true);
        Intent opened = shadowOf(sheet).getNextStartedActivity();
        assertEquals(ProductActivity_.class.getName(), opened.getComponent().getClassName());
        // The product page is opened with the item's first EAN as its "ean" extra.
        assertEquals("3401000000011", opened.getStringExtra("ean"));
    }
}

/*
 * Robolectric tests of suggesting a change to a product: the modify screen is opened from a
 * product sheet, a brand is picked on the brand search screen, the title is edited, and the change
 * is sent and confirmed, then the test checks what the Backend recorded and that the sheet
 * reloads. Screens are chained as Android would chain them. openModify and follow build the next
 * Activity from the Intent the previous one started for a result, and they only peek at it.
 * giveBack then takes that record and hands the child's result code and Intent back to the caller.
 * Because of this, follow must come before giveBack for the same pair of screens.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backendstub.Backend;

/** Suggesting a change to a product from its sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ProductModifyTest {

    /**
     * The tap on imageUpdateInfo makes the sheet start the modify screen for a result. The screen
     * is built from the peeked Intent, so the record stays queued for a later giveBack(sheet,
     * modify).
     */
    static ProductModifyActivity_ openModify(ProductActivity_ sheet) {
        sheet.imageUpdateInfo.performClick();
        return Robolectric.buildActivity(ProductModifyActivity_.class, shadowOf(sheet).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** "Maison Brume" found by the brand search and handed back to the modify screen. */
    static void chooseBrand(ProductModifyActivity_ modify) throws Exception {
        modify.findViewById(R.id.linearLayoutChangeBrand).performClick();
        BrandCategoryModifyActivity_ brand = follow(modify, BrandCategoryModifyActivity_.class);
        type(brand.searchView, "Maison");
        // tap waits until a visible "Maison Brume" text appears in the results, then clicks the
        // list row that holds it.
        ProductSheetTest.tap(brand.getWindow().getDecorView(), "Maison Brume");
        giveBack(modify, brand);
    }

    /** The screen the modify screen opened, given back its result as Android does. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // peekNextStartedActivityForResult leaves the record in the queue, so giveBack can still
        // consume it afterwards.
        return Robolectric.buildActivity(screen, shadowOf(from).peekNextStartedActivityForResult().intent).setup().get();
    }

    static void giveBack(Activity to, Activity from) {
        // getNextStartedActivityForResult removes the oldest pending record of `to`, so each
        // giveBack answers one start. The code and data are whatever `from` last passed to
        // setResult, as Robolectric's shadow saw them.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    static void type(SearchView search, String text) {
        // With submit false, only the query-text listeners fire. idleFor then advances the main
        // looper clock by 600 ms, which runs any work the search posted with a delay up to that.
        search.setQuery(text, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void brandAndTitleChangeIsSentAndTheSheetReloads() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("nat");
        ProductActivity_ sheet = ProductSheetTest.open("3401000000011");
        ProductModifyActivity_ modify = openModify(sheet);

        modify.findViewById(R.id.linearLayoutChangeBrand).performClick();
        BrandCategoryModifyActivity_ brand = follow(modify, BrandCategoryModifyActivity_.class);
        // "zzz" matches no brand. The no-result text is filled in asynchronously, so the test
        // waits for it before checking that the layout is visible.
        type(brand.searchView, "zzz");
        Host.until(() -> brand.getString(R.string.noResult).equals(brand.textViewNoProposal.getText().toString()));
        assertEquals(View.VISIBLE, brand.findViewById(R.id.linearLayoutNoProposal).getVisibility());
        type(brand.searchView, "sola");
        ProductSheetTest.tap(brand.getWindow().getDecorView(), "Solara");
        // The brand screen finishes itself after a row is tapped. Waiting for that ensures its
        // result is set before giveBack reads it.
        Host.until(brand::isFinishing);
        giveBack(modify, brand);
        assertEquals("Solara", modify.textViewValueBrand.getText().toString());

        modify.findViewById(R.id.linearLayoutChangeTitle).performClick();
        TitleModifyActivity_ title = follow(modify, TitleModifyActivity_.class);
        EditText name = title.findViewById(R.id.editTextProductName);
        name.requestFocus();
        // Emptying the product name is refused with a toast, and when focus leaves the field the
        // previous name "Hydrating Day Cream" comes back.
        name.setText("");
        assertEquals(title.getString(R.string.cannotRemoveProductName), ShadowToast.getTextOfLatestToast());
        name.clearFocus();
        assertEquals("Hydrating Day Cream", name.getText().toString());
        name.requestFocus();
        name.setText("Hydrating Day Cream SPF 15");
        // The title screen is closed directly. giveBack then hands over whatever result it had set
        // while the text changed.
        title.finish();
        giveBack(modify, title);

        // The send menu item shows the summary, and textViewConfirm submits it. The dialog is
        // awaited by its message, which starts with the signed-in user's name.
        shadowOf(modify).clickMenuItem(R.id.send);
        modify.textViewConfirm.performClick();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && Host.dialogMessage().startsWith("Thank you, nat"));
        // The recorded change holds the brand under "marque" and the English title under
        // "titres"/"en_GB".
        assertEquals("Solara", backend.state.productChanges.get(0).get("marque").asText());
        assertEquals("Hydrating Day Cream SPF 15", backend.state.productChanges.get(0).get("titres").get("en_GB").asText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(modify::isFinishing);
        // The modify screen ends with result code 103. The next giveBack delivers that code to the
        // sheet.
        assertEquals(103, shadowOf(modify).getResultCode());
        // Product loads are counted before the result reaches the sheet. A count above this number
        // then proves a new GET, not the first load. For example, with one load so far, the wait
        // needs a second.
        int loads = (int) backend.requests().stream().filter("GET cosmetics.example/api/product/3401000000011"::equals).count();
        giveBack(sheet, modify);
        Host.until(() -> backend.requests().stream().filter("GET cosmetics.example/api/product/3401000000011"::equals).count() > loads);
    }

    @Test
    public void backWithUnsavedChangesAsksFirst() throws Exception {
        Host.backend();
        Host.signIn("oli");
        ProductModifyActivity_ modify = openModify(ProductSheetTest.open("3401000000028"));
        chooseBrand(modify);
        // With a brand chosen but not sent, back shows the unsaved-changes dialog and leaves the
        // screen open.
        modify.onBackPressed();
        assertEquals(modify.getString(R.string.unsavedChangesMessage), Host.dialogMessage());
        assertTrue(!modify.isFinishing());
    }

    @Test
    public void sendOpensTheSummaryAgainAfterTheAppCameBackToIt() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("uma");
        ProductActivity_ sheet = ProductSheetTest.open("3401000000028");
        sheet.imageUpdateInfo.performClick();
        // The controller is kept so the test can drive the screen's lifecycle afterwards.
        org.robolectric.android.controller.ActivityController<ProductModifyActivity_> screen =
                Robolectric.buildActivity(ProductModifyActivity_.class, shadowOf(sheet).peekNextStartedActivityForResult().intent).setup();
        ProductModifyActivity_ modify = screen.get();
        chooseBrand(modify);
        shadowOf(modify).clickMenuItem(R.id.send);
        // A full stop and restart after the first send. The second send below must still show the
        // summary (linearLayoutRecap) and submit the chosen brand.
        screen.pause().stop().restart().start().resume();
        shadowOf(modify).clickMenuItem(R.id.send);
        assertEquals(View.VISIBLE, modify.linearLayoutRecap.getVisibility());
        modify.textViewConfirm.performClick();
        Host.until(() -> !backend.state.productChanges.isEmpty());
        assertEquals("Maison Brume", backend.state.productChanges.get(0).get("marque").asText());
    }

    @Test
    public void typedBrandIsSavedAfterATypoIsTakenBack() throws Exception {
        Host.backend();
        Host.signIn("rex");
        ProductModifyActivity_ modify = openModify(ProductSheetTest.open("3401000000028"));
        modify.findViewById(R.id.linearLayoutChangeBrand).performClick();
        BrandCategoryModifyActivity_ brand = follow(modify, BrandCategoryModifyActivity_.class);
        type(brand.searchView, "Zeta Labs");
        // "Zeta Labs" is not a known brand, so the no-proposal layout shows and textViewAddBrand
        // is enabled.
        Host.until(() -> brand.textViewAddBrand.isEnabled() && brand.linearLayoutNoProposal.getVisibility() == View.VISIBLE);
        // The typo is set without idling the looper, and the right name is then typed again. After
        // the delayed work settles, the add button must still be enabled for the final text, and
        // that text is the brand that gets saved.
        brand.searchView.setQuery("Zeta Labss", false);
        type(brand.searchView, "Zeta Labs");
        assertTrue(brand.textViewAddBrand.isEnabled());
        brand.textViewAddBrand.performClick();
        Host.until(brand::isFinishing);
        giveBack(modify, brand);
        assertEquals("Zeta Labs", modify.textViewValueBrand.getText().toString());
    }
}

/*
 * Robolectric tests of HFActivity_, whose ViewPager holds history on page 0 and favorites on page
 * 1. Each test resets the Backend with Host.backend(), optionally signs alice in, seeds
 * backend.state or opens ProductActivity_ to write history, then opens the screen from the home
 * menu. swipe() calls the list's ItemTouchHelper callback directly, and favoritesTab() waits for
 * the category picker before a test acts on it. Assertions read rows, dialogs and backend.state,
 * and the guest tests also read the local HFUtils store.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;

import com.lanvoza.adapter.CategoryFavoriteAdapter;
import com.lanvoza.adapter.HFAdapter;
import com.lanvoza.tools.HFUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backendstub.Backend;

/** History and favorites (HFActivity_ from the home menu). */
@RunWith(RobolectricTestRunner.class)
public class HistoryFavoritesTest {

    /** Home's "History and favorites" row, as a user taps it, then the screen it opens. */
    private static HFActivity_ openHF() throws Exception {
        // Host.menu scrolls the home menu to the row with this title, taps it and builds the
        // screen it starts.
        HFActivity_ hf = Host.menu(Host.home().get(), R.string.homeHFTitle, HFActivity_.class).get();
        // One idle pass lets the screen's first posted work run before the caller looks at it.
        Host.until(() -> true);
        return hf;
    }

    /** The product sheet, opened as search opens it: it writes the history. */
    private static void openProduct(String ean) {
        Intent sheet = new Intent(RuntimeEnvironment.getApplication(), ProductActivity_.class).putExtra("ean", ean);
        // setup() runs the product screen through create, start and resume, which is when it
        // records the history entry.
        Robolectric.buildActivity(ProductActivity_.class, sheet).setup();
    }

    /** A swipe of the row toward the start, as the list's touch helper reports it. */
    private static void swipe(RecyclerView list, int position) throws Exception {
        // ItemTouchHelper attaches itself to the list as an item decoration, so it is found there;
        // with no helper attached, nothing is swiped.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // The callback is private, so reflection reads it and onSwiped is called directly;
                // the row must already be laid out, or the holder passed is null.
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i))).onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.START);
            }
        }
        Host.until(() -> true);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A favorite category of alice (user 1) and her favorite products in it, on the stand-in. */
    private static void favorites(Backend backend, int category, String name, String... eans) {
        // userId "1" is alice, the only user these tests register.
        backend.state.favoriteCategories.add(Backend.JSON.createObjectNode().put("id", category).put("userId", "1").put("name", name));
        for (String ean : eans) {
            // Each favorite takes its EAN as id; the categories array is attached to the favorite
            // just added, the last in the list.
            backend.state.favorites.add(Backend.JSON.createObjectNode().put("id", ean).put("userId", "1").put("ean", ean).put("created_at", 1700000000L));
            backend.state.favorites.get(backend.state.favorites.size() - 1).putArray("categories").add(category);
        }
    }

    /** The favorites tab, showing its category picker. */
    private static RecyclerView favoritesTab(HFActivity_ hf) throws Exception {
        ViewPager pager = hf.findViewById(R.id.viewPagerHF);
        // Page 1 is the favorites tab; its list only shows the category picker once
        // CategoryFavoriteAdapter is set and more than one row is laid out.
        pager.setCurrentItem(1);
        RecyclerView list = pager.getChildAt(1).findViewById(R.id.recyclerViewHF);
        Host.until(() -> list.getAdapter() instanceof CategoryFavoriteAdapter && list.getChildCount() > 1);
        return list;
    }

    @Test
    public void signedInHistoryShowsOpenedProductsNewestFirstAndSwipeDeletes() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        // Two product sheets give two history entries on the backend for alice.
        openProduct("3401000000011");
        openProduct("3401000000028");
        Host.until(() -> backend.state.history.size() == 2);
        for (int i = 1; i <= 20; i++) { // older entries, sheet masks (no alternative score): more than the stand-in's page of 20
            // All older entries share one older created_at and get distinct EANs by adding i to a
            // base number.
            backend.state.history.add(Backend.JSON.createObjectNode().put("id", "h" + i).put("userId", "1").put("ean", String.valueOf(3401000001000L + i)).put("created_at", 1600000000L));
        }
        RecyclerView list = openHF().findViewById(R.id.recyclerViewHF);
        // Only the first page of 20 of the 22 entries is loaded at first.
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        // Newest first: the product opened second leads the list.
        assertEquals("Rich Night Cream", text(list.getChildAt(0), R.id.nomProduit));
        assertEquals("Avela", text(list.getChildAt(1), R.id.marqueProduit));
        assertEquals("Sheet Mask 01", text(Host.row(list, 2), R.id.nomProduit));
        list.scrollToPosition(19);
        // Scrolling to the last loaded row asks for the next page, which brings the two remaining
        // entries.
        Host.until(() -> list.getAdapter().getItemCount() == 22);
        // Scrolls back so row 0 has a holder again for the swipe.
        Host.row(list, 0);
        swipe(list, 0);
        Host.until(() -> backend.state.history.size() == 21);
        // The swipe removed the newest entry, so the product opened first is now the first stored
        // one.
        assertEquals("3401000000011", backend.state.history.get(0).get("ean").asText());
    }

    @Test
    public void guestHistoryIsResolvedThroughTheProductListAndARowOpensTheProduct() throws Exception {
        // No sign-in: the guest's history lives in the app's local HFUtils store, which the last
        // assert reads.
        Host.backend();
        openProduct("3401000000035");
        HFActivity_ hf = openHF();
        RecyclerView list = hf.findViewById(R.id.recyclerViewHF);
        Host.until(() -> list.getAdapter() != null && list.getChildCount() == 1);
        assertEquals("Gentle Shower Gel", text(list.getChildAt(0), R.id.nomProduit));
        list.getChildAt(0).performClick();
        assertEquals("3401000000035", Host.follow(hf, ProductActivity_.class).getIntent().getStringExtra("ean"));
        swipe(list, 0);
        Host.until(() -> hf.findViewById(R.id.noHF).getVisibility() == View.VISIBLE);
        assertEquals(hf.getString(R.string.noHistory), text(hf.findViewById(R.id.noHF), R.id.textViewNoHF));
        assertEquals(0, HFUtils.getInstance(hf).countHistories());
    }

    @Test
    public void disabledHistoryShowsItsMessageAndTheButtonToSettings() throws Exception {
        Host.backend();
        // commit() writes the setting synchronously, before the screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("disable_history", true).commit();
        HFActivity_ hf = openHF();
        Host.until(() -> hf.findViewById(R.id.noHF).getVisibility() == View.VISIBLE);
        assertEquals(hf.getString(R.string.noHistoryAndDisableLong), text(hf.findViewById(R.id.noHF), R.id.textViewNoHF));
        hf.findViewById(R.id.buttonHistoryDisable1).performClick();
        Host.follow(hf, ParametersActivity_.class);
    }

    @Test
    public void favoritesByCategoryRenameNeedsANameAndACategoryWithProductsStays() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        backend.state.favoriteCategories.add(Backend.JSON.createObjectNode().put("id", 1).put("userId", "1").put("name", "Summer"));
        // The same seed as favorites(), with a favorite id other than its EAN.
        backend.state.favorites.add(Backend.JSON.createObjectNode().put("id", "10").put("userId", "1").put("ean", "3401000000042").put("created_at", 1700000000L));
        backend.state.favorites.get(0).putArray("categories").add(1);
        backend.state.nextFavoriteId = 20;
        HFActivity_ hf = openHF();
        ViewPager pager = hf.findViewById(R.id.viewPagerHF);
        pager.setCurrentItem(1);
        RecyclerView list = pager.getChildAt(1).findViewById(R.id.recyclerViewHF);
        Host.until(() -> list.getAdapter() instanceof CategoryFavoriteAdapter && list.getChildCount() > 1);
        Host.row(list, "Summer").performClick();
        // The opened category shows its header row and one product row.
        Host.until(() -> list.getChildCount() == 2 && list.getChildAt(1).findViewById(R.id.nomProduit) != null);
        assertEquals("Mineral Sun Cream SPF 50", text(list.getChildAt(1), R.id.nomProduit));
        list.getChildAt(0).findViewById(R.id.imageViewMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the edit item, as a tap on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.itemEdit));
        Host.until(() -> true);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) sheet.findViewById(R.id.editTextCategory)).setText(" ");
        sheet.findViewById(R.id.buttonValid).performClick();
        assertEquals(hf.getString(R.string.categoryNameRequired), ((TextInputLayout) sheet.findViewById(R.id.categoryWrapper)).getError().toString());
        ((EditText) sheet.findViewById(R.id.editTextCategory)).setText("Holidays");
        sheet.findViewById(R.id.buttonValid).performClick();
        Host.until(() -> backend.state.favoriteCategories.get(0).get("name").asText().equals("Holidays"));
        list.getChildAt(0).findViewById(R.id.imageViewMenu).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.itemDelete));
        Host.until(() -> true);
        // A category that still holds products is not deleted; the screen only shows this message.
        assertEquals(hf.getString(R.string.cantDeleteCategoryWithProducts), Host.dialogMessage());
        assertEquals(1, backend.state.favoriteCategories.size());
    }

    /** The screen re-created (a rotation) while the rename sheet is open: the sheet, whose category is gone, closes. */
    @Test
    public void theRenameSheetClosesWhenTheScreenIsRecreated() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        favorites(backend, 1, "Summer", "3401000000042");
        HFActivity_ hf = openHF();
        RecyclerView list = favoritesTab(hf);
        Host.row(list, "Summer").performClick();
        Host.until(() -> list.getChildCount() == 2 && list.getChildAt(1).findViewById(R.id.nomProduit) != null);
        list.getChildAt(0).findViewById(R.id.imageViewMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.itemEdit));
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The activity is destroyed and created again while the sheet is showing.
        hf.recreate();
        Host.until(() -> true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A favorite swiped away leaves the stand-in; its category, empty now, is deleted once confirmed. */
    @Test
    public void aSwipedFavoriteIsDroppedAndItsEmptyCategoryDeleted() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        favorites(backend, 1, "Summer", "3401000000042");
        RecyclerView list = favoritesTab(openHF());
        Host.row(list, "Summer").performClick();
        Host.until(() -> list.getChildCount() == 2 && list.getChildAt(1).findViewById(R.id.nomProduit) != null);
        // Row 1 is the product; row 0 is the category header.
        swipe(list, 1);
        Host.until(() -> backend.state.favorites.isEmpty());
        list.getChildAt(0).findViewById(R.id.imageViewMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.itemDelete));
        Host.until(() -> true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the empty category is deleted, the list goes back to the category picker.
        Host.until(() -> backend.state.favoriteCategories.isEmpty() && list.getAdapter() instanceof CategoryFavoriteAdapter);
    }

    /** The categories checked in the filter drawer narrow the list to their products. */
    @Test
    public void theFilterDrawerShowsTheProductsOfTheCheckedCategories() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        favorites(backend, 1, "Summer", "3401000000042");
        favorites(backend, 2, "Winter", "3401000000011");
        favorites(backend, 3, "Travel", "3401000000028");
        HFActivity_ hf = openHF();
        RecyclerView list = favoritesTab(hf);
        shadowOf(hf).clickMenuItem(R.id.filter);
        RecyclerView drawer = hf.findViewById(R.id.recyclerViewFilter);
        // Waits until the drawer has laid out more than four rows, so all three category rows can
        // be found.
        Host.until(() -> drawer.getChildCount() > 4);
        Host.row(drawer, "Summer").performClick();
        Host.row(drawer, "Winter").performClick();
        Host.row(drawer, "Travel").performClick();
        // The second tap unchecks Travel, so only two categories remain.
        Host.row(drawer, "Travel").performClick(); // unchecked again
        hf.findViewById(R.id.textViewFinish).performClick();
        // The list switches to HFAdapter: a label row and the two products of the checked
        // categories.
        Host.until(() -> list.getAdapter() instanceof HFAdapter && list.getChildCount() == 3);
        // The label uses the plural string for a count of 2.
        assertEquals(hf.getResources().getQuantityString(R.plurals.xCategoriesSelected, 2, 2), text(list.getChildAt(0), R.id.textViewLabel));
        assertEquals("Mineral Sun Cream SPF 50", text(list.getChildAt(1), R.id.nomProduit));
        assertEquals("Hydrating Day Cream", text(list.getChildAt(2), R.id.nomProduit));
    }

    @Test
    public void aGuestSeesTheSignInInvitationForFavorites() throws Exception {
        // No sign-in, so the favorites tab shows the invitation and login button instead of a
        // list.
        Host.backend();
        HFActivity_ hf = openHF();
        ViewPager pager = hf.findViewById(R.id.viewPagerHF);
        pager.setCurrentItem(1);
        Host.until(() -> pager.getChildAt(1).findViewById(R.id.buttonLogin).getVisibility() == View.VISIBLE);
        assertEquals(hf.getString(R.string.noFavoritesNoConnected), text(pager.getChildAt(1), R.id.textViewNoHF));
    }
}

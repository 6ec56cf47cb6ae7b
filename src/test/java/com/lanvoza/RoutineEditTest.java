/*
 * Robolectric tests that drive a routine owner's screens by clicking views and menu items:
 * creating, editing title, filters, links and description, picking, uploading and deleting a
 * banner, publishing, deleting and sharing. Each test then checks both the screens and the state
 * map of the Backend object returned by Host.backend(), where routines are keyed by id strings
 * "1", "2" in creation order. ownSheet and created give tests a loaded routine sheet. tap and find
 * reach rows and buttons inside dialogs and bottom sheets by their visible text. Routine creation
 * and opening by share link come from RoutineBrowseTest helpers.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backendstub.Backend;

/** Routines, owner jobs: create, edit, links, description, banner, publish, delete, share. */
@RunWith(RobolectricTestRunner.class)
public class RoutineEditTest {

    /** The signed-in owner's sheet of a new routine of theirs, opened by its link. */
    static FicheRoutineActivity_ ownSheet(Backend backend, String title) throws Exception {
        // Signs in before the routine is made, so the sheet is opened by the same user named as
        // owner in the next call.
        Host.signIn("ana");
        ObjectNode routine = RoutineBrowseTest.routine(backend, "ana", title, "private");
        FicheRoutineActivity_ sheet = RoutineBrowseTest.open(routine.get("share_link").asText());
        // A matching title is the sign the sheet has loaded the routine, so callers get a sheet
        // whose views are filled.
        Host.until(() -> title.equals(((TextView) sheet.findViewById(R.id.textViewTitle)).getText().toString()));
        return sheet;
    }

    /** Taps the row or button that shows the text, in the latest dialog or bottom sheet. */
    static void tap(String text) throws InterruptedException {
        // Both parts are checked together because getLatestDialog is null before any dialog shows,
        // and find would then be called on nothing.
        Host.until(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        // The lookup is repeated because the condition above keeps no result.
        View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Host.until gets a condition that already holds.
        Host.until(() -> true);
    }

    /**
     * Depth-first, in child order: returns the first TextView whose whole text equals the given
     * text, or null when none does. Partial text never matches.
     */
    static View find(View root, String text) {
        // contentEquals compares characters, so styled or spanned text still matches its plain
        // string.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads the sheet's title view; used as the sign that a sheet shows a given routine.
     */
    static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.textViewTitle)).getText().toString();
    }

    /** The search screen's button, a title, save: the sheet that opens once the routine is created. */
    static FicheRoutineActivity_ created(SearchRoutineActivity_ search, String name) throws InterruptedException {
        // The floating button opens the add screen, which Host.follow picks up from the search
        // screen.
        search.findViewById(R.id.floatingActionButton).performClick();
        AddRoutineActivity_ add = Host.follow(search, AddRoutineActivity_.class).get();
        // The title is typed only after the loader is no longer visible.
        Host.until(() -> add.findViewById(R.id.loader).getVisibility() != View.VISIBLE);
        ((EditText) add.findViewById(R.id.editTextTitle)).setText(name);
        // Save sends the new routine; the app then opens its sheet.
        shadowOf(add).clickMenuItem(R.id.save);
        FicheRoutineActivity_ sheet = Host.follow(add, FicheRoutineActivity_.class).get();
        // Waiting on the title returns a sheet that already shows the new routine.
        Host.until(() -> name.equals(title(sheet)));
        return sheet;
    }

    /** Home "Routines", the search screen's button, a title: the stand-in keeps the routine, the list shows it, its sheet opens. */
    @Test
    public void createsARoutine() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("ana");
        SearchRoutineActivity_ search = RoutineBrowseTest.openRoutines().get();
        created(search, "Morning glow");
        // The first routine made against a fresh backend gets id "1".
        assertEquals("Morning glow", backend.state.routines.get("1").get("title").asText());
        // rowTitles ends each title with ";", so "Morning glow;" means the list holds exactly that
        // one row.
        Host.until(() -> RoutineBrowseTest.rowTitles(search.findViewById(R.id.recyclerViewRoutines)).equals("Morning glow;"));
    }

    /** From the "My routines" shortcut while it lists nothing yet: the new routine shows in that list. */
    @Test
    public void createsAFirstRoutineFromMyRoutines() throws Exception {
        Host.backend();
        Host.signIn("ana");
        SearchRoutineActivity_ search = RoutineBrowseTest.openRoutines().get();
        // Waiting for the no-result layout makes sure the list really starts empty before the
        // shortcut is used.
        Host.until(() -> search.findViewById(R.id.linearLayoutNoResult).getVisibility() == View.VISIBLE);
        search.findViewById(R.id.linearLayoutShortcutMyRoutines).performClick();
        // A hidden progress bar marks the end of the "My routines" load, so the creation below
        // starts from a finished list.
        Host.until(() -> search.findViewById(R.id.frameLayoutProgressbar).getVisibility() != View.VISIBLE);
        created(search, "Morning glow");
        Host.until(() -> RoutineBrowseTest.rowTitles(search.findViewById(R.id.recyclerViewRoutines)).equals("Morning glow;"));
    }

    /** On the sheet that opens once created: "Shared" is taken once a product is in, its Edit has the links, publishing asks the rules first. */
    @Test
    public void theNewRoutinesSheetWorksAsWhenReopened() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("ana");
        FicheRoutineActivity_ sheet = created(RoutineBrowseTest.openRoutines().get(), "Morning glow");
        // The product is added by hand through the manual entry of the product search screen.
        sheet.findViewById(R.id.buttonAddProduct).performClick();
        SearchProductRoutineActivity_ products = Host.follow(sheet, SearchProductRoutineActivity_.class).get();
        products.findViewById(R.id.textViewAddProductManual).performClick();
        EditProductRoutineActivity_ product = Host.follow(products, EditProductRoutineActivity_.class).get();
        ((EditText) product.findViewById(R.id.editTextNom)).setText("Rose soap");
        shadowOf(product).clickMenuItem(R.id.save);
        // The sheet showing the product name confirms it was saved into the routine.
        Host.until(() -> BathroomTest.shows(sheet, "Rose soap"));
        // Share on a routine that is still private brings a dialog whose Modify leads to the
        // visibility editor.
        sheet.findViewById(R.id.linearLayoutShare).performClick();
        tap(sheet.getString(R.string.modify));
        EditRoutineActivity_ visibility = Host.follow(sheet, EditRoutineActivity_.class).get();
        tap("Shared");
        // Cancelling the value dialog closes it so the Save menu of the editor can be used.
        ShadowDialog.getLatestDialog().cancel();
        Host.until(() -> true);
        shadowOf(visibility).clickMenuItem(R.id.save);
        // The save is seen as the second value of the first entry in otherFilters turning selected
        // in the backend's copy.
        Host.until(() -> backend.state.routines.get("1").get("otherFilters").get(0).get("valeurs").get(1).get("isSelected").asBoolean());
        sheet.findViewById(R.id.buttonEdit).performClick();
        tap(sheet.getString(R.string.modify));
        EditRoutineActivity_ edit = Host.follow(sheet, EditRoutineActivity_.class).get();
        // The links area is visible in the editor opened from the sheet's Edit button.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.linearLayoutMedias).getVisibility());
        // Finished without saving, to go back to the sheet.
        edit.finish();
        sheet.findViewById(R.id.buttonAddDescription).performClick();
        EditDescriptionRoutineActivity_ description = Host.follow(sheet, EditDescriptionRoutineActivity_.class).get();
        ((EditText) description.findViewById(R.id.editTextDescription)).setText("Cleanse.");
        shadowOf(description).clickMenuItem(R.id.save);
        // The empty-description placeholder is gone once the description is saved.
        Host.until(() -> sheet.findViewById(R.id.linearLayoutEmptyDescription).getVisibility() == View.GONE);
        sheet.findViewById(R.id.buttonAddBanner).performClick();
        tap(sheet.getString(R.string.searchUnsplash));
        UnsplashActivity_ pictures = Host.follow(sheet, UnsplashActivity_.class).get();
        androidx.recyclerview.widget.RecyclerView images = pictures.findViewById(R.id.recyclerViewImages);
        Host.until(() -> images.getChildCount() > 0);
        images.getChildAt(0).performClick();
        // A tap on the first picture sets a non-null banner in the backend's copy.
        Host.until(() -> !backend.state.routines.get("1").get("banner").isNull());
        sheet.findViewById(R.id.buttonPublish).performClick();
        // Publishing first asks to accept the rules; accepting sets cgu_routine to "1" on the
        // user.
        tap(sheet.getString(R.string.accept));
        Host.until(() -> "1".equals(backend.state.findUser("ana").path("cgu_routine").asText()));
    }

    /** Creation errors: a guest goes to sign-in; an empty title is refused; past the plan rule the stand-in answers 402 and premium is offered. */
    @Test
    public void creationErrors() throws Exception {
        Backend backend = Host.backend();
        // Nobody is signed in yet, so this search screen belongs to a guest.
        SearchRoutineActivity_ guest = RoutineBrowseTest.openRoutines().get();
        guest.findViewById(R.id.floatingActionButton).performClick();
        // For a guest, the floating button leads to LoginActivity instead of the add screen.
        Host.follow(guest, LoginActivity_.class);
        Host.signIn("ana");
        // Three routines already exist, so the fourth created below goes past the plan rule and
        // the backend refuses it.
        for (String title : new String[]{"One", "Two", "Three"}) RoutineBrowseTest.routine(backend, "ana", title, "private");
        SearchRoutineActivity_ search = RoutineBrowseTest.openRoutines().get();
        search.findViewById(R.id.floatingActionButton).performClick();
        AddRoutineActivity_ add = Host.follow(search, AddRoutineActivity_.class).get();
        Host.until(() -> add.findViewById(R.id.loader).getVisibility() != View.VISIBLE);
        // Saving with the title still empty.
        shadowOf(add).clickMenuItem(R.id.save);
        // The refusal shows as the error of the title field, with no call made.
        assertEquals(add.getString(R.string.routineNameObligatory), ((EditText) add.findViewById(R.id.editTextTitle)).getError().toString());
        ((EditText) add.findViewById(R.id.editTextTitle)).setText("Four");
        shadowOf(add).clickMenuItem(R.id.save);
        // The refusal dialog offers premium; its button starts PremiumActivity.
        tap(add.getString(R.string.becomePremium));
        assertEquals(PremiumActivity_.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        // Still three routines: the refused creation added none.
        assertEquals(3, backend.state.routines.size());
    }

    /** The sheet's "Modify", a new title and a filter value; the stand-in keeps both and the sheet shows the title. */
    @Test
    public void editsTitleAndFilters() throws Exception {
        Backend backend = Host.backend();
        FicheRoutineActivity_ sheet = ownSheet(backend, "Evening calm");
        sheet.findViewById(R.id.buttonEdit).performClick();
        tap(sheet.getString(R.string.modify));
        EditRoutineActivity_ edit = Host.follow(sheet, EditRoutineActivity_.class).get();
        ((EditText) edit.findViewById(R.id.editTextTitle)).setText("Evening peace");
        androidx.recyclerview.widget.RecyclerView filters = edit.findViewById(R.id.recyclerViewFilters);
        Host.until(() -> filters.getChildCount() > 0);
        // The first filter row opens a dialog of values, where "Evening" is picked.
        filters.getChildAt(0).performClick();
        tap("Evening");
        ShadowDialog.getLatestDialog().cancel();
        Host.until(() -> true);
        // Back with unsaved changes shows the confirmation dialog; its cancel keeps the editor
        // open so Save can follow.
        edit.onBackPressed();
        assertEquals(edit.getString(R.string.unsavedChangesTitle), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        tap(edit.getString(android.R.string.cancel));
        shadowOf(edit).clickMenuItem(R.id.save);
        // The editor finishes once the save succeeds.
        Host.until(edit::isFinishing);
        ObjectNode kept = backend.state.routines.get("1");
        assertEquals("Evening peace", kept.get("title").asText());
        // The chosen value is kept as the second value of the first filter being selected.
        assertTrue(kept.get("filters").get(0).get("valeurs").get(1).get("isSelected").asBoolean());
        Host.until(() -> "Evening peace".equals(title(sheet)));
    }

    /** A product in the stand-in's routine, in the shape the sheet reads (the products area adds them through the app). */
    static void addProduct(ObjectNode routine) {
        // withArray creates the products array when the routine has none; each call adds one
        // product at step 1.
        ObjectNode product = routine.withArray("products").addObject().put("id", "p1").put("step", 1);
        product.putObject("product").put("id", "101").put("nom_produit", "Gentle cleanser").put("marque_produit", "Brand")
                .putArray("ean").add("3401000000011");
    }

    /** The description screen from the sheet; the stand-in keeps the text and the sheet shows it. */
    @Test
    public void editsTheDescription() throws Exception {
        Backend backend = Host.backend();
        FicheRoutineActivity_ sheet = ownSheet(backend, "Evening calm");
        sheet.findViewById(R.id.buttonAddDescription).performClick();
        EditDescriptionRoutineActivity_ edit = Host.follow(sheet, EditDescriptionRoutineActivity_.class).get();
        ((EditText) edit.findViewById(R.id.editTextDescription)).setText("Cleanse, then moisturise.");
        shadowOf(edit).clickMenuItem(R.id.save);
        Host.until(edit::isFinishing);
        assertEquals("Cleanse, then moisturise.", backend.state.routines.get("1").get("description").asText());
        Host.until(() -> sheet.findViewById(R.id.linearLayoutEmptyDescription).getVisibility() == View.GONE);
    }

    /** Refused with the message while the routine lacks products, banner and description; then the rules, the confirmation, and the stand-in publishes it. */
    @Test
    public void publishesARoutine() throws Exception {
        Backend backend = Host.backend();
        // A routine with no products, banner or description, so the publish check fails.
        FicheRoutineActivity_ empty = ownSheet(backend, "Bare");
        empty.findViewById(R.id.buttonPublish).performClick();
        // The message lists what is missing after its fixed opening text.
        assertTrue(Host.dialogMessage().startsWith(empty.getString(R.string.pleaseCorrectFollowing)));
        // Made after the bare routine, so this one has id "2", which the check on published_at
        // relies on.
        ObjectNode routine = RoutineBrowseTest.routine(backend, "ana", "Evening calm", "private").put("description", "Cleanse.");
        // Description, banner and product are written straight into the backend's state so every
        // publish check passes.
        routine.putObject("banner").put("url", "http://127.0.0.1:1/none.png");
        addProduct(routine);
        FicheRoutineActivity_ sheet = RoutineBrowseTest.open(routine.get("share_link").asText());
        // Waiting also for the publish button, since the test clicks it next.
        Host.until(() -> "Evening calm".equals(title(sheet)) && sheet.findViewById(R.id.buttonPublish).getVisibility() == View.VISIBLE);
        sheet.findViewById(R.id.buttonPublish).performClick();
        // Rules come first; only after they are accepted does the publish confirmation follow.
        tap(sheet.getString(R.string.accept));
        Host.until(() -> "1".equals(backend.state.findUser("ana").path("cgu_routine").asText()));
        tap(sheet.getString(R.string.publish));
        Host.until(() -> backend.state.routines.get("2").get("published_at").asLong() > 0);
        // Once published, the publish button is hidden.
        Host.until(() -> sheet.findViewById(R.id.buttonPublish).getVisibility() == View.GONE);
    }

    /** Publishing error: the stand-in refuses (the description went away meanwhile); the message shows and the routine stays private. */
    @Test
    public void refusedPublicationKeepsTheVisibility() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("ana");
        // The rules are marked accepted and the user signs in again, so publishing below goes
        // straight to the confirmation.
        backend.state.findUser("ana").put("cgu_routine", "1");
        Host.signIn("ana");
        ObjectNode routine = RoutineBrowseTest.routine(backend, "ana", "Evening calm", "private").put("description", "Cleanse.");
        routine.putObject("banner").put("url", "http://127.0.0.1:1/none.png");
        addProduct(routine);
        FicheRoutineActivity_ sheet = RoutineBrowseTest.open(routine.get("share_link").asText());
        Host.until(() -> "Evening calm".equals(title(sheet)));
        // The description is removed from the backend only after the sheet has loaded its copy, so
        // the sheet's own check passes and the backend's refusal is what shows.
        routine.putNull("description");
        sheet.findViewById(R.id.buttonPublish).performClick();
        tap(sheet.getString(R.string.publish));
        Host.until(() -> "Add a description first".equals(Host.dialogMessage()));
        // The visibility filter of the routine the sheet holds is still "private".
        assertEquals("private", RoutineBrowseTest.routineOf(sheet).getFilter("visibility").getValeursFiltreSelected().get(0).getValeur());
        // asLong gives 0 when published_at is missing or null as well as when it is 0.
        assertEquals(0, routine.get("published_at").asLong());
    }

    /** Delete from the sheet's menu; the stand-in drops it and so does the search list. */
    @Test
    public void deletesARoutine() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("ana");
        RoutineBrowseTest.routine(backend, "ana", "Evening calm", "public");
        SearchRoutineActivity_ search = RoutineBrowseTest.openRoutines().get();
        androidx.recyclerview.widget.RecyclerView list = search.findViewById(R.id.recyclerViewRoutines);
        // rows counts the list's items; one row means the routine has loaded.
        Host.until(() -> RoutineBrowseTest.rows(list) == 1);
        list.getChildAt(0).performClick();
        FicheRoutineActivity_ sheet = Host.follow(search, FicheRoutineActivity_.class).get();
        Host.until(() -> "Evening calm".equals(title(sheet)));
        sheet.findViewById(R.id.buttonEdit).performClick();
        // The first tap picks Delete in the Edit menu, the second confirms in the dialog that
        // follows, whose button has the same text.
        tap(sheet.getString(R.string.delete));
        tap(sheet.getString(R.string.delete));
        Host.until(sheet::isFinishing);
        // The backend holds no routines after the delete.
        assertTrue(backend.state.routines.isEmpty());
        Host.until(() -> RoutineBrowseTest.rows(list) == 0);
    }

    /** Share sends the title and link; a private routine first offers to change its visibility. */
    @Test
    public void sharesARoutine() throws Exception {
        Backend backend = Host.backend();
        FicheRoutineActivity_ sheet = ownSheet(backend, "Evening calm");
        sheet.findViewById(R.id.linearLayoutShare).performClick();
        // A private routine first shows the visibility alert instead of sharing.
        assertEquals(sheet.getString(R.string.alertShareVisibility), Host.dialogMessage());
        tap(sheet.getString(R.string.modify));
        Intent visibility = shadowOf(sheet).getNextStartedActivity();
        // Modify opens the editor with the visibility filter named in the openFilter extra.
        assertEquals("visibility", visibility.getStringExtra("openFilter"));
        ObjectNode shared = RoutineBrowseTest.routine(backend, "ana", "Night repair", "shared");
        FicheRoutineActivity_ other = RoutineBrowseTest.open(shared.get("share_link").asText());
        Host.until(() -> "Night repair".equals(title(other)));
        other.findViewById(R.id.linearLayoutShare).performClick();
        Intent send = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, a blank line, then the share link.
        assertEquals("Night repair\n\n" + shared.get("share_link").asText(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The banner menu's picture search pages through the stand-in's images; a tap saves it on the routine; delete drops it. */
    @Test
    public void picksAndDeletesABanner() throws Exception {
        Backend backend = Host.backend();
        FicheRoutineActivity_ sheet = ownSheet(backend, "Evening calm");
        sheet.findViewById(R.id.buttonAddBanner).performClick();
        tap(sheet.getString(R.string.searchUnsplash));
        UnsplashActivity_ pictures = Host.follow(sheet, UnsplashActivity_.class).get();
        androidx.recyclerview.widget.RecyclerView images = pictures.findViewById(R.id.recyclerViewImages);
        // The first page gives at least four rows.
        Host.until(() -> RoutineBrowseTest.rows(images) >= 4);
        // Scrolling to the fourth row loads the next page, seven rows in all.
        images.scrollToPosition(3);
        Host.until(() -> RoutineBrowseTest.rows(images) == 7);
        ((androidx.appcompat.widget.SearchView) pictures.findViewById(R.id.searchView)).setQuery("evening", true);
        // Both the item count and laid-out children must be 2, so the first child is a search
        // result and not a row of the earlier list.
        Host.until(() -> RoutineBrowseTest.rows(images) == 2 && images.getChildCount() == 2);
        images.getChildAt(0).performClick();
        Host.until(pictures::isFinishing);
        // The banner is set in the backend and the sheet's copy has a picture URL from the search.
        Host.until(() -> !backend.state.routines.get("1").get("banner").isNull() && RoutineBrowseTest.routineOf(sheet).getBanner().getUrl().contains("unsplash"));
        // The picture's author name is kept on the banner.
        assertEquals("Lea Moss", backend.state.routines.get("1").get("banner").get("author").get("name").asText());
        Host.until(() -> "Lea Moss".contentEquals(((TextView) sheet.findViewById(R.id.textViewImageAuthor)).getText()));
        sheet.findViewById(R.id.imageViewBannerMenu).performClick();
        // As in delete: first the banner menu row, then the confirmation.
        tap(sheet.getString(R.string.delete));
        tap(sheet.getString(R.string.delete));
        // Without a banner the add button shows again.
        Host.until(() -> backend.state.routines.get("1").get("banner").isNull() && sheet.findViewById(R.id.buttonAddBanner).getVisibility() == View.VISIBLE);
    }

    /** A link on a platform's own domain is kept by the stand-in, another domain shows invalidURL, delete drops it. */
    @Test
    public void managesLinks() throws Exception {
        Backend backend = Host.backend();
        FicheRoutineActivity_ sheet = ownSheet(backend, "Evening calm");
        sheet.findViewById(R.id.buttonEdit).performClick();
        tap(sheet.getString(R.string.modify));
        EditRoutineActivity_ edit = Host.follow(sheet, EditRoutineActivity_.class).get();
        edit.findViewById(R.id.textViewAddMedia).performClick();
        // Picks the platform whose domain the link must use.
        tap("VideoTube");
        EditText url = ShadowDialog.getLatestDialog().findViewById(R.id.editTextUrl);
        // A link on another domain is refused on save, with the error on the URL field and nothing
        // sent.
        url.setText("https://elsewhere.example/watch");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSave).performClick();
        assertEquals(edit.getString(R.string.invalidURL), url.getError().toString());
        url.setText("https://videotube.example/watch");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSave).performClick();
        // The valid link is saved as the only media of the routine.
        Host.until(() -> backend.state.routines.get("1").get("medias").size() == 1);
        assertEquals("https://videotube.example/watch", backend.state.routines.get("1").get("medias").get(0).get("url").asText());
        androidx.recyclerview.widget.RecyclerView links = edit.findViewById(R.id.recyclerViewMedias);
        Host.until(() -> RoutineBrowseTest.rows(links) == 1 && links.getChildCount() == 1);
        // Each link row has its own delete icon, followed by a confirmation.
        links.getChildAt(0).findViewById(R.id.imageViewDelete).performClick();
        tap(edit.getString(R.string.delete));
        Host.until(() -> backend.state.routines.get("1").get("medias").size() == 0 && RoutineBrowseTest.rows(links) == 0);
    }

    /** The sheet's banner button, "choose an existing image", then the cropper's result with that picture. */
    static void bannerCropped(FicheRoutineActivity_ sheet, android.net.Uri picture) throws InterruptedException {
        sheet.findViewById(R.id.buttonAddBanner).performClick();
        tap(sheet.getString(R.string.chooseExistingImage));
        // Choosing an existing image starts the cropper for a result; receiveResult then answers
        // that request as if cropping had succeeded.
        Intent crop = shadowOf(sheet).getNextStartedActivityForResult().intent;
        // The result carries the picture as both its original and cropped URI, with no error,
        // rotation 0 and sample size 1.
        shadowOf(sheet).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(com.canhub.cropper.CropImage.CROP_IMAGE_EXTRA_RESULT,
                new com.canhub.cropper.CropImage.ActivityResult(picture, picture, null, new float[8], new android.graphics.Rect(), 0, new android.graphics.Rect(), 1)));
    }

    /** A picture of the gallery, through the cropper's result, is scaled to 1920x1080 and sent; the stand-in keeps and serves it. */
    @Test
    public void sendsOwnBannerPicture() throws Exception {
        Backend backend = Host.backend();
        FicheRoutineActivity_ sheet = ownSheet(backend, "Evening calm");
        java.io.File picture = new java.io.File(sheet.getCacheDir(), "picture.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            // 3840x2160 is twice 1920x1080 in each side, so scaling keeps the ratio and halves
            // both sides.
            android.graphics.Bitmap.createBitmap(3840, 2160, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        bannerCropped(sheet, android.net.Uri.fromFile(picture));
        // routineBanners is keyed by routine id and holds the uploaded picture; the banner field
        // must also be set.
        Host.until(() -> backend.state.routineBanners.containsKey("1") && !backend.state.routines.get("1").get("banner").isNull());
        assertEquals(1920, backend.state.routines.get("1").get("banner").get("width").asInt());
        assertEquals(1080, backend.state.routines.get("1").get("banner").get("height").asInt());
        // Once a banner exists the banner menu shows.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.imageViewBannerMenu).getVisibility());
        Host.until(() -> RoutineBrowseTest.routineOf(sheet).getBanner() != null);
    }

    /** A cropped picture gone before it is read: the error is reported to Crashlytics, and the sheet says so and goes on. */
    @Test
    public void lostBannerPictureIsReportedAndTheSheetGoesOn() throws Exception {
        Backend backend = Host.backend();
        FicheRoutineActivity_ sheet = ownSheet(backend, "Evening calm");
        // The file is never written, so reading the cropped picture fails.
        bannerCropped(sheet, android.net.Uri.fromFile(new java.io.File(sheet.getCacheDir(), "gone.png")));
        // The failure ends in the errorResizeImage toast.
        assertEquals(sheet.getString(R.string.errorResizeImage), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The sheet stays usable: the add-banner button still shows.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.buttonAddBanner).getVisibility());
    }


    /** From a product: its routines tab's "create" makes the routine, whose sheet then adds that product. */
    @Test
    public void createsARoutineFromAProduct() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("ana");
        ProductActivity_ product = ProductSheetTest.open("3401000000011");
        product.findViewById(R.id.layoutRoutines).performClick();
        // The create link shows only once the product's routines tab has opened.
        Host.until(() -> product.findViewById(R.id.textViewCreateRoutine).isShown());
        product.findViewById(R.id.textViewCreateRoutine).performClick();
        AddRoutineActivity_ add = Host.follow(product, AddRoutineActivity_.class).get();
        Host.until(() -> add.findViewById(R.id.loader).getVisibility() != View.VISIBLE);
        ((EditText) add.findViewById(R.id.editTextTitle)).setText("With my cleanser");
        shadowOf(add).clickMenuItem(R.id.save);
        FicheRoutineActivity_ sheet = Host.follow(add, FicheRoutineActivity_.class).get();
        // After creation from a product, the sheet at once starts the product editor for the new
        // routine.
        Intent adding = shadowOf(sheet).getNextStartedActivity();
        assertEquals(EditProductRoutineActivity_.class.getName(), adding.getComponent().getClassName());
        // The new routine, id "1", is passed to the editor as a serialized extra.
        assertEquals("1", ((com.lanvoza.model.Routine) adding.getSerializableExtra("routine")).getId());
        assertEquals("With my cleanser", backend.state.routines.get("1").get("title").asText());
    }
}

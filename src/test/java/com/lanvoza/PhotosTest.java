/*
 * Robolectric tests of contributing product photos: taking, cropping and sending a collection,
 * listing and deleting sent ones, pending drafts on the manager screen, refusals for missing
 * photos or mobile data, and reworking another user's ingredient zone. Each test starts from
 * Host.backend() and a signed-in user. It drives the screens by clicking views and polling with
 * Host.until, then checks backend.state or the intents the screens launched. Pictures come from
 * film, which writes a one-colour JPEG to a temp file and puts its path in the lanvoza.camera
 * system property; picture, sent and draftToSend build on it. Unsent drafts live in the
 * "photos_viewer" shared preferences, which draftToSend and addingPhotosReopensTheDraftNotYetSent
 * fill before the screens open.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.view.View;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvoza.model.Parameter;
import com.lanvoza.model.Prediction;
import com.lanvoza.model.User;
import com.lanvoza.tools.CollectionViewer;
import com.lanvoza.tools.UserUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import backendstub.Backend;

/** Contributing product photos; the camera stand-in films a picture that the test paints. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    /** Points the camera stand-in at a plain JPEG picture of the given colour. */
    static void film(Color colour) throws Exception {
        // The whole 800 by 600 area gets the one colour, so no part of the picture keeps the
        // image's default black.
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 800, 600);
        // The graphics context is released once drawing is done, before the image is encoded.
        g.dispose();
        // Each call makes a new temp file, so earlier pictures stay on disk while the property
        // names only the latest one.
        File file = File.createTempFile("photo", ".jpg");
        ImageIO.write(image, "jpg", file);
        // A system property is global to the JVM, so the next call to film, direct or through
        // picture, replaces this path.
        System.setProperty("lanvoza.camera", file.getPath());
    }

    /** A picture file of the given colour, as the camera stand-in would have taken it. */
    static File picture(Color colour) throws Exception {
        film(colour);
        // Reads back the path film has just set, so the returned file is the picture written by
        // this call.
        return new File(System.getProperty("lanvoza.camera"));
    }

    /** A collection that the user sent earlier, as the stand-in keeps it (one product and one ingredient photo). */
    static void sent(Backend backend, User user, String id) throws Exception {
        ObjectNode collection = Backend.JSON.createObjectNode().put("id", id).put("status", "pending").put("ean", "3401000000019")
                .put("nom_produit", "Hydrating Day Cream").put("marque_produit", "Avela").put("created_at", 1700000000L);
        for (String type : new String[]{"product", "composition"}) {
            // Photo ids and URLs both join the collection id and the type; for id "c1" this gives
            // "c1product" and "c1composition", the name collectionsListOpenOnePhotoAndDeleteMine
            // later waits to see fetched.
            String url = backend.base() + "/cosmetics.example/api/photos/file/" + id + type;
            collection.withArray("photos").addObject().put("id", id + type).put("type", type).put("ean", "3401000000019").put("userId", user.getId()).put("url", url);
            // Calling picture here also resets lanvoza.camera to a blue picture. Both stored files
            // are blue JPEG bytes, and
            // ingredientZoneOfAPendingCollectionEarnsCongratulationsAndIsItsPrediction keys its
            // OCR text by that colour.
            backend.state.photoFiles.put(id + type, Files.readAllBytes(picture(Color.BLUE).toPath()));
        }
        // The collection is added to the backend only once both photos are in it.
        backend.state.photoCollections.add(collection);
    }

    static Intent started(Activity from) throws InterruptedException {
        // The polling condition only peeks, so the intent stays queued while waiting;
        // getNextStartedActivity then removes it, and a second call waits for a later launch.
        Host.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void photosAreTakenCroppedAndSent() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("lea");
        // The camera permission is granted on the application before any screen asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        film(Color.ORANGE);
        ArrayList<String> eans = new ArrayList<>(List.of("3401000000019"));
        Intent fiche = new Intent(RuntimeEnvironment.getApplication(), FichePhotoActivity_.class).putExtra("ean", "3401000000019").putStringArrayListExtra("eans", eans).putExtra("openSendPhotos", true);
        ActivityController<FichePhotoActivity_> photosScreen = Robolectric.buildActivity(FichePhotoActivity_.class, fiche).setup();
        // The controller is kept so that the upload intent can be delivered to this same screen
        // later through newIntent.
        Activity photos = photosScreen.get();
        Activity camera = Host.follow(photos, CameraXActivity_.class).get();
        Host.until(() -> true);
        // The first shot is confirmed before the shutter is pressed again. The second press, with
        // no confirm, must lead to the crop screen, which gives the product then composition order
        // checked at the end.
        camera.findViewById(R.id.takePhoto).performClick();
        Host.until(() -> camera.findViewById(R.id.buttonPhotoConfirm).getVisibility() == View.VISIBLE);
        camera.findViewById(R.id.buttonPhotoConfirm).performClick();
        camera.findViewById(R.id.takePhoto).performClick();
        Activity crop = Host.follow(camera, AnalyseCreateActivity_.class).get();
        Host.until(() -> true);
        crop.findViewById(R.id.validIngredients).performClick();
        Activity firstTags = Host.follow(crop, AnalyseTagsActivity_.class).get();
        // an information photo, from the add tile of the gallery: the camera's third mode
        RecyclerView gallery = firstTags.findViewById(R.id.recyclerViewGallery);
        // Waits until the adapter exists and the holder at the last position is bound;
        // findViewHolderForAdapterPosition returns null for a position that has no bound view.
        Host.until(() -> gallery.getAdapter() != null && gallery.findViewHolderForAdapterPosition(gallery.getAdapter().getItemCount() - 1) != null);
        gallery.findViewHolderForAdapterPosition(gallery.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.imageFileOCR).performClick();
        Host.until(() -> true);
        // Searches every shown dialog for the one holding the add-information layout; get() throws
        // if none has it.
        ShadowDialog.getShownDialogs().stream().map(d -> (View) d.findViewById(R.id.linearLayoutAddPhotoInfos)).filter(v -> v != null).findFirst().get().performClick();
        Activity infoCamera = Host.follow(firstTags, CameraXActivity_.class).get();
        infoCamera.findViewById(R.id.takePhoto).performClick();
        Host.until(() -> infoCamera.findViewById(R.id.buttonPhotoConfirm).getVisibility() == View.VISIBLE);
        infoCamera.findViewById(R.id.buttonPhotoConfirm).performClick();
        Activity tags = Host.follow(infoCamera, AnalyseTagsActivity_.class).get();
        Host.until(() -> true);
        // Validating the tags raises a confirmation whose positive button is pressed next.
        tags.findViewById(R.id.validTags).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent upload = started(tags);
        // The tags screen must launch an intent carrying uploadToProcess set to true.
        assertTrue(upload.getBooleanExtra("uploadToProcess", false));
        // The upload intent goes to the photos screen still open from the start, not to a new
        // activity; the backend collection is awaited only after this.
        photosScreen.newIntent(upload);
        Host.until(() -> backend.state.photoCollections.size() == 1);
        // findValuesAsText gathers every "type" value under "photos" in order, so this checks both
        // the three photos and their order.
        assertEquals("[product, composition, info]", backend.state.photoCollections.get(0).get("photos").findValuesAsText("type").toString());
        // the draft is cleared once sent
        Host.until(() -> photos.getSharedPreferences("photos_viewer", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void collectionsListOpenOnePhotoAndDeleteMine() throws Exception {
        Backend backend = Host.backend();
        // Lea owns collection "c1", with one product and one composition photo.
        sent(backend, Host.signIn("lea"), "c1");
        Intent fiche = new Intent(RuntimeEnvironment.getApplication(), FichePhotoActivity_.class).putExtra("ean", "3401000000019")
                .putStringArrayListExtra("eans", new ArrayList<>(List.of("3401000000019")));
        Activity photos = Robolectric.buildActivity(FichePhotoActivity_.class, fiche).setup().get();
        RecyclerView list = photos.findViewById(R.id.recyclerViewListPhotos);
        // Waits for exactly one row whose holder is bound, so the row's views can be read.
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        ViewPager pager = row.findViewById(R.id.viewPager);
        // Tapping the pager's first child must launch the single-photo screen, checked just below.
        pager.getChildAt(0).performClick();
        Intent one = started(photos);
        assertEquals(MyPhotoActivity_.class.getName(), one.getComponent().getClassName());
        // The single-photo screen is built from the launched intent; the wait then looks for the
        // fetch of the composition file named by sent.
        Robolectric.buildActivity(MyPhotoActivity_.class, one).setup();
        Host.until(() -> backend.requests().contains("GET cosmetics.example/api/photos/file/c1composition"));
        row.findViewById(R.id.imageButtonMenu).performClick();
        // Delete is chosen from the row's popup menu and confirmed with the positive button of the
        // dialog that follows.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.delete, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The empty-list view must show, and the backend must hold no collection.
        Host.until(() -> photos.findViewById(R.id.noPhoto).getVisibility() == View.VISIBLE);
        assertTrue(backend.state.photoCollections.isEmpty());
    }

    @Test
    public void pendingUploadsAreListedAndSent() throws Exception {
        Backend backend = Host.backend();
        User lea = Host.signIn("lea");
        sent(backend, lea, "c1");
        Activity manager = Host.follow(draftToSend(), ManagerPhotosActivity_.class).get();
        RecyclerView list = manager.findViewById(R.id.recyclerViewManagerPhotos);
        // With lea's collection "c1" and the saved draft both in place, the list must reach two
        // items.
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        shadowOf(manager).clickMenuItem(R.id.upload);
        Host.until(() -> backend.state.photoCollections.size() == 2);
        // After the upload the backend holds two collections, with the draft's EAN expected at
        // index 0, ahead of "c1".
        assertEquals("3401000000026", backend.state.photoCollections.get(0).get("ean").asText());
        // The upload is stopped at the end; nothing is checked after this click.
        shadowOf(manager).clickMenuItem(R.id.stopUpload);
    }

    @Test
    public void pendingUploadsAreListedWhenTheListComesBeforeTheMenu() throws Exception {
        Host.backend();
        Host.signIn("lea");
        // the screen answered before it is shown, so before its options menu exists
        ActivityController<ManagerPhotosActivity_> manager = Robolectric.buildActivity(ManagerPhotosActivity_.class, started(draftToSend())).create().start().resume();
        RecyclerView list = manager.get().findViewById(R.id.recyclerViewManagerPhotos);
        // Only the draft is listed here, since this test sent no collection.
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        manager.visible();
        // The options menu is read from the toolbar found by appcompat's action_bar id.
        android.view.Menu options = ((androidx.appcompat.widget.Toolbar) manager.get().findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        // Polled because the menu is filled only after visible().
        Host.until(() -> options.findItem(R.id.upload) != null);
        assertTrue(options.findItem(R.id.upload).isVisible());
    }

    @Test
    public void uploadRefusedOnMobileDataIsOfferedAgain() throws Exception {
        Host.backend();
        Host.signIn("lea");
        Activity manager = Host.follow(draftToSend(), ManagerPhotosActivity_.class).get();
        RecyclerView list = manager.findViewById(R.id.recyclerViewManagerPhotos);
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        UserUtils settings = UserUtils.getInstance(manager);
        // The upload setting is set to "0" on the entry matching a new Parameter of that name,
        // then saved, before the upload is tried.
        settings.getParameters().get(settings.getParameters().indexOf(new Parameter("allow_mobile_data_upload"))).setValue("0");
        settings.saveUser();
        ConnectivityManager connectivity = (ConnectivityManager) manager.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes a connected mobile connection, so the upload meets the
        // mobile-data rule.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        shadowOf(manager).clickMenuItem(R.id.upload);
        // The refusal dialog must carry the mobile-data message.
        assertEquals(manager.getString(R.string.messageDialogDataMobile), Host.dialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.until(() -> true);
        android.view.Menu options = ((androidx.appcompat.widget.Toolbar) manager.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        // After the negative answer the upload item must still be visible, so it can be tried
        // again.
        assertTrue(options.findItem(R.id.upload).isVisible());
    }

    @Test
    public void addingPhotosReopensTheDraftNotYetSent() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("lea");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The same draft as draftToSend's, with a red product and a green ingredient picture,
        // saved straight to preferences without going through home.
        CollectionViewer draft = new CollectionViewer("3401000000026", "11", "cosmetic");
        draft.addPhotoProduit(picture(Color.RED));
        draft.addPhotoIngredients(picture(Color.GREEN));
        draft.savePreference(RuntimeEnvironment.getApplication().getSharedPreferences("photos_viewer", Context.MODE_PRIVATE));
        Intent fiche = new Intent(RuntimeEnvironment.getApplication(), FichePhotoActivity_.class).putExtra("ean", "3401000000026")
                .putStringArrayListExtra("eans", new ArrayList<>(List.of("3401000000026"))).putExtra("openSendPhotos", true);
        Activity photos;
        // The lock on backend.state is held until setup() has returned.
        synchronized (backend.state) {
            // the list of the product's collections answers as a phone's network would, after the screen is shown
            photos = Robolectric.buildActivity(FichePhotoActivity_.class, fiche).setup().get();
        }
        // The first launch from the photos screen must be the tags screen.
        assertEquals(AnalyseTagsActivity_.class.getName(), started(photos).getComponent().getClassName());
    }

    /** Home, once a draft of the signed-in user waits to be sent and its "photos ready to send" row is tapped. */
    static HomeActivity_ draftToSend() throws Exception {
        // The draft's EAN, 3401000000026, is the one pendingUploadsAreListedAndSent expects at the
        // head of the backend list.
        CollectionViewer draft = new CollectionViewer("3401000000026", "11", "cosmetic");
        draft.addPhotoProduit(picture(Color.RED));
        draft.addPhotoIngredients(picture(Color.GREEN));
        draft.savePreference(RuntimeEnvironment.getApplication().getSharedPreferences("photos_viewer", Context.MODE_PRIVATE));
        HomeActivity_ home = Host.home().get();
        RecyclerView menu = home.findViewById(R.id.recyclerViewHomeMenu);
        String title = home.getString(R.string.photosReadyToSend);
        int row = 0;
        while (!ScanTest.shows(rowAt(menu, row), title)) row++;
        rowAt(menu, row).performClick();
        return home;
    }

    static View rowAt(RecyclerView menu, int position) throws InterruptedException {
        // Scrolling first gets a holder bound for that position; the wait then covers the layout
        // pass.
        menu.scrollToPosition(position);
        Host.until(() -> menu.findViewHolderForAdapterPosition(position) != null);
        return menu.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void missingPhotosAndMobileDataAreRefused() throws Exception {
        Host.backend();
        Host.signIn("lea");
        // The prediction carries only an EAN, and no photo is added, so both photos are missing.
        Prediction prediction = new Prediction();
        prediction.setEan("3401000000019");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnalyseTagsActivity_.class).putExtra("fromAddPhotos", true).putExtra("prediction", prediction);
        Activity tags = Robolectric.buildActivity(AnalyseTagsActivity_.class, intent).setup().get();
        // The first validation, once confirmed, must list both missing photos, product then
        // ingredients, joined by a newline.
        tags.findViewById(R.id.validTags).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> true);
        assertEquals(tags.getString(R.string.missingProductPhoto) + "\n" + tags.getString(R.string.missingIngredientPhoto), Host.dialogMessage());
        UserUtils settings = UserUtils.getInstance(tags);
        // The mobile-data refusal is set up only after the missing-photo check, so the second
        // validation meets it.
        settings.getParameters().get(settings.getParameters().indexOf(new Parameter("allow_mobile_data_upload"))).setValue("0");
        settings.saveUser();
        ConnectivityManager connectivity = (ConnectivityManager) tags.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        tags.findViewById(R.id.validTags).performClick();
        assertEquals(tags.getString(R.string.messageDialogDataMobile), Host.dialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> true);
        // The positive answer of the mobile-data dialog must open the parameters screen.
        assertEquals(ParametersActivity_.class.getName(), started(tags).getComponent().getClassName());
    }

    @Test
    public void ingredientZoneOfAPendingCollectionEarnsCongratulationsAndIsItsPrediction() throws Exception {
        Backend backend = Host.backend();
        sent(backend, Host.signIn("lea"), "c1");
        // The key is blue's RGB with the alpha byte masked off, the colour of the photos stored by
        // sent.
        backend.state.ocrTexts.put(Color.BLUE.getRGB() & 0xffffff, "Aqua, Glycerin");
        // Max signs in after lea's collection exists, so he works on another user's pending
        // collection.
        Host.signIn("max");
        Intent fiche = new Intent(RuntimeEnvironment.getApplication(), FichePhotoActivity_.class).putExtra("ean", "3401000000019")
                .putStringArrayListExtra("eans", new ArrayList<>(List.of("3401000000019")));
        Activity photos = Robolectric.buildActivity(FichePhotoActivity_.class, fiche).setup().get();
        RecyclerView list = photos.findViewById(R.id.recyclerViewListPhotos);
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        // The row's OCR entry must open the crop screen on that collection.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linearLayoutOpenTagsOCR).performClick();
        Activity recrop = Host.follow(photos, AnalyseCreateActivity_.class).get();
        // Real time passes before the poll, for work that runs outside the test thread.
        Thread.sleep(1000);
        Host.until(() -> true);
        recrop.findViewById(R.id.validIngredients).performClick();
        Activity tags = Host.follow(recrop, AnalyseTagsActivity_.class).get();
        // The flow waits for the OCR request and then for the processing lock on the EAN to reach
        // "2" before the tags are validated.
        Host.until(() -> backend.requests().contains("POST cosmetics-app.example/api/prediction/ocr"));
        Host.until(() -> "2".equals(backend.state.traitementLocks.get("3401000000019")));
        Thread.sleep(500);
        Host.until(() -> true);
        tags.findViewById(R.id.validTags).performClick();
        // Validating moves lea's collection to "analyzing", and its stored composition zone is
        // checked next.
        Host.until(() -> "analyzing".equals(backend.state.photoCollections.get(0).get("status").asText()));
        assertEquals("Water, Glycerin", backend.state.photoCollections.get(0).get("zone").get("composition").asText());
        // The congratulations dialog is recognised by its buttonOkPremium view.
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.buttonOkPremium) != null);
        // the congratulations read max's profile again: its answer is stored before lea signs in
        Host.until(() -> backend.requests().stream().anyMatch(r -> r.startsWith("GET service.example/api/account/info/")));
        Thread.sleep(500);
        Host.until(() -> true);
        // the zone's analysis is the collection's variant: its premium owner opens it from the row's menu
        Host.grantPremium("lea");
        Host.signIn("lea");
        Activity again = Robolectric.buildActivity(FichePhotoActivity_.class, fiche).setup().get();
        RecyclerView rows = again.findViewById(R.id.recyclerViewListPhotos);
        Host.until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1 && rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageButtonMenu).performClick();
        // The row's menu must show seePrediction to the premium owner, and choosing it opens the
        // results screen.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.seePrediction).isVisible());
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.seePrediction, 0);
        Activity results = Host.follow(again, AnalyseResultsActivity_.class).get();
        // Polls until the results screen shows "20" in its score.
        Host.until(() -> "20".equals(((android.widget.TextView) results.findViewById(R.id.noteSur20)).getText().toString()));
    }

    @Test
    public void aProductThatTakesNoPhotosShowsItsMessage() throws Exception {
        Host.backend();
        Host.signIn("lea");
        ProductActivity_ sheet = ProductSheetTest.open("3401000000059");
        sheet.imagePhoto.performClick();
        Activity photos = Host.follow(sheet, FichePhotoActivity_.class).get();
        // For EAN 3401000000059 the add button must answer with the brand's message instead of
        // opening the camera.
        photos.findViewById(R.id.floatingActionButton).performClick();
        assertEquals("Maison Brume sends us the photos of its products itself.", Host.dialogMessage());
    }
}

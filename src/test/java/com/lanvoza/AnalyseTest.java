/*
 * Drives the ingredient-analysis screens under Robolectric, from typed text or a cropped photo
 * through matched tags to results, with the backend's state seeded before and inspected after.
 * `openAnalyse` reaches the list of analyses past the three introduction pages. `typed` and `read`
 * lead on to the tags screen for a given number of tags, `photo` answers the cropper with an image
 * file, and `seed` adds anna's stored analyses. Several tests clear the backend's sessions
 * mid-flow so the next request is refused, then check how each screen shows the failure and stops
 * waiting. OCR text is looked up by an image's solid colour, so each photo test picks the text it
 * gets back.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvoza.api.PredictionApi;
import com.lanvoza.model.Prediction;
import com.google.android.material.tabs.TabLayout;
import com.lanvoza.view.DrawCropView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import backendstub.Backend;

/** Analysing an ingredient list, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AnalyseTest {

    /**
     * Taken from `Host.backend()` in `setUp`, fresh for each test.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Anna is signed in, given premium, then signed in again so the stored session reflects
        // the premium grant.
        backend = Host.backend();
        Host.signIn("anna");
        Host.grantPremium("anna");
        Host.signIn("anna");
    }

    /** The analysis screen from home, past its introduction as a premium user finishes it. */
    private static AnalyseActivity_ openAnalyse() throws Exception {
        // Home is built before the re-sign-in, so that sign-in comes after whatever account info
        // home's start brought back.
        HomeActivity_ home = Host.home().get();
        // the start's account info may hand back an earlier test's session (a static kept across tests): sign in again
        Host.signIn("anna");
        // The third item (index 2) of home's menu opens the analysis screen.
        AnalyseActivity_ analyse = Host.tap(home, home.findViewById(R.id.recyclerViewHomeMenu), 2, AnalyseActivity_.class).get();
        // Three taps on `buttonNext` pass the introduction. A premium user then lands on the list,
        // where a guest would get the sign-in prompt instead.
        for (int page = 0; page < 3; page++) {
            analyse.findViewById(R.id.buttonNext).performClick();
            // The condition is already true, so the call only stands between the taps, giving the
            // screen a pass before the next click.
            Host.until(() -> true);
        }
        return analyse;
    }

    @Test
    public void theIntroductionLeadsAGuestToSignIn() throws Exception {
        // Clears the session, so the introduction ends on its sign-in prompt instead of the list.
        com.lanvoza.tools.UserUtils.getInstance(RuntimeEnvironment.getApplication()).removeUserSession();
        HomeActivity_ home = Host.home().get();
        AnalyseActivity_ analyse = Host.tap(home, home.findViewById(R.id.recyclerViewHomeMenu), 2, AnalyseActivity_.class).get();
        // Taps through without waiting between pages, then waits for the sign-in button to appear.
        for (int page = 0; page < 3; page++) analyse.findViewById(R.id.buttonNext).performClick();
        Host.until(() -> analyse.findViewById(R.id.buttonSignInUp) != null);
        assertEquals(View.VISIBLE, analyse.findViewById(R.id.textViewSignInUp).getVisibility());
        analyse.findViewById(R.id.buttonSignInUp).performClick();
        Host.follow(analyse, LoginActivity_.class);
    }

    @Test
    public void typedTextIsMatchedReviewedAndAnalysedWithItsInfos() throws Exception {
        AnalyseActivity_ analyse = openAnalyse();
        // No analyses are seeded, so the empty-list view must show before a text is added.
        Host.until(() -> analyse.findViewById(R.id.noResults).getVisibility() == View.VISIBLE);
        shadowOf(analyse).clickMenuItem(R.id.addText);
        AnalyseCreateActivity_ create = Host.follow(analyse, AnalyseCreateActivity_.class).get();

        create.findViewById(R.id.textViewOptions).performClick();
        AnalyseEditInfosActivity_ infos = Host.follow(create, AnalyseEditInfosActivity_.class).get();
        ((EditText) infos.findViewById(R.id.editTextTitle)).setText("My cream");
        // `checkboxBio` ticked here is what `fields[0].value` holds `true` for in the saved
        // analysis below.
        infos.findViewById(R.id.checkboxBio).performClick();
        photo(infos, R.id.constraintLayoutImage, PhotosTest.picture(java.awt.Color.BLUE));
        ((SearchView) infos.findViewById(R.id.searchViewCategory)).setQuery("Face", false);
        // Advances the main looper 600 ms so the category search typed just above runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        RecyclerView categories = infos.findViewById(R.id.recyclerViewResults);
        Host.until(() -> categories.getAdapter() != null && categories.getAdapter().getItemCount() > 1);
        // Picks the "Face creams" row from the category results; it comes back as `category_name`
        // on the results screen and in the saved analysis.
        Host.row(categories, "Face creams").performClick();
        shadowOf(infos).clickMenuItem(R.id.save);
        // Saving the info editor hands the title back to the create screen's prediction, which is
        // checked before going on.
        Host.until(() -> "My cream".equals(create.getPredictionSource().getTitle()));

        // an empty text sends nothing: the field takes the focus
        create.findViewById(R.id.validIngredients).performClick();
        assertTrue(create.findViewById(R.id.editTextIngredients).hasFocus());
        assertFalse(backend.requests().contains("POST cosmetics-app.example/api/prediction/match"));
        ((EditText) create.findViewById(R.id.editTextIngredients)).setText("Aqua, Glycerin, Parfum, Unknownium, Typo");
        create.findViewById(R.id.validIngredients).performClick();
        AnalyseTagsActivity_ tags = Host.follow(create, AnalyseTagsActivity_.class).get();
        RecyclerView list = tags.findViewById(R.id.recyclerViewTags);
        // The five comma-separated entries give five tags, "Unknownium" and "Typo" included.
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        // the last tag swiped away to the start
        View typo = Host.row(list, 4);
        // Starts the drag at 90% of the list's width, on the vertical middle of the fifth row.
        float x = list.getWidth() * 0.9f, y = typo.getTop() + typo.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Eight moves each take x/8 off, 20 ms apart: the eighth reaches x - x = 0. The up event
        // at 180 ms ends the swipe at the left edge.
        for (int step = 1; step <= 8; step++) list.dispatchTouchEvent(MotionEvent.obtain(0, step * 20, MotionEvent.ACTION_MOVE, x - step * x / 8, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 180, MotionEvent.ACTION_UP, 0, y, 0));
        // A second of looper time lets the swipe animation and removal finish, leaving four tags.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.until(() -> list.getAdapter().getItemCount() == 4);
        // "Unknownium" is still unmatched after "Typo" is gone, so the unmatched notice stays.
        assertEquals(View.VISIBLE, tags.findViewById(R.id.linearLayoutUnmatched).getVisibility());

        tags.findViewById(R.id.validTags).performClick();
        // With unmatched tags left, validating asks for confirmation first; the positive button
        // goes ahead to the results.
        assertEquals(tags.getString(R.string.confirmUnmatchedIngredients), Host.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AnalyseResultsActivity_ results = Host.follow(tags, AnalyseResultsActivity_.class).get();
        Host.until(() -> results.findViewById(R.id.linearLayoutContent).getVisibility() == View.VISIBLE);
        assertEquals("My cream", ((TextView) results.findViewById(R.id.textViewTitle)).getText().toString());
        // water and glycerin (danger 0) and fragrance (10): 20 - 2 x 10 / 3, approximate with an unknown one
        assertEquals(" ±13.3", ((TextView) results.findViewById(R.id.noteSur20)).getText().toString());
        assertEquals("Face creams", ((TextView) results.findViewById(R.id.textViewCategory)).getText().toString());
        assertEquals(View.VISIBLE, results.findViewById(R.id.linearLayoutBio).getVisibility());
        // the compositions: fragrance at risk, water and glycerin good
        Host.until(() -> !ProductSheetTest.shown(results.findViewById(R.id.ViewPagerNav), "Good").isEmpty());
        // The "Good" section of the results has to show "2", the two ingredients rated good.
        assertFalse(ProductSheetTest.shown(Host.row(results.findViewById(R.id.ViewPagerNav), "Good"), "2").isEmpty());
        // The first analysis saved gets id 1 in the backend's predictions.
        ObjectNode saved = backend.state.predictions.get(1);
        // the tags as the app names them, without the one swiped away
        assertEquals("Water, Glycerin, Fragrance, Unknownium", saved.path("compositions").path(0).path("composition").asText());
        assertEquals("Face creams", saved.path("category_name").asText());
        assertTrue(saved.path("fields").path(0).path("value").asBoolean());
        // the picture went with it, and the results show it: a tap opens it
        assertTrue(backend.state.predictionImages.containsKey(1));
        results.findViewById(R.id.imageView).performClick();
        Host.follow(results, MyPhotoActivity_.class);
    }

    /** An analysis of anna's kept by the stand-in, as prediction/analyse keeps one. */
    private void seed(String title) {
        // `computeIfAbsent` creates the node only for a new id. The id counter is read once for
        // the key and advanced in the next statement, so each call writes a new analysis.
        ObjectNode prediction = backend.state.predictions.computeIfAbsent(backend.state.nextPredictionId, id -> Backend.JSON.createObjectNode().put("id", id));
        // `created_at` rises by one with each seed. The list tests expect the last-seeded analysis
        // at row 0, so the latest shows first.
        prediction.put("userId", "1").put("title", title).put("score", 20).put("created_at", 1700000000L + backend.state.nextPredictionId++).put("updated_at", 1700000000L);
        // One boolean field and one composition holding Aqua rated 0, enough for the results
        // screen to show a full analysis.
        prediction.putArray("fields").addObject().put("field", "is_bio").put("value", false);
        prediction.putArray("compositions").addObject().put("composition", "Aqua").put("index", 0)
                .putArray("ingredients").addObject().put("package_name", "AQUA").put("name", "Water").put("score", 0);
    }

    @Test
    public void myAnalysesPageRefreshOpenEditAndDelete() throws Exception {
        // Eleven analyses exceed the ten that the first load shows.
        for (int i = 1; i <= 11; i++) seed("Analysis " + i);
        AnalyseActivity_ analyse = openAnalyse();
        RecyclerView list = analyse.findViewById(R.id.recyclerViewPredictions);
        SearchTest.waitForRow(list, 0, "Analysis 11");
        assertEquals(10, list.getAdapter().getItemCount());
        // Bringing row 9, the last loaded, into view makes the list load more, after which row 10
        // holds "Analysis 1".
        Host.row(list, 9);
        SearchTest.waitForRow(list, 10, "Analysis 1");
        seed("Analysis 12");
        // Pulling to refresh after a twelfth seed reloads from the top: "Analysis 12" comes first
        // and the count drops back to 10.
        Host.pull(analyse.findViewById(R.id.swipeRefreshContainer));
        SearchTest.waitForRow(list, 0, "Analysis 12");
        assertEquals(10, list.getAdapter().getItemCount());

        Host.row(list, 0).findViewById(R.id.linearLayout).performClick();
        AnalyseResultsActivity_ results = Host.follow(analyse, AnalyseResultsActivity_.class).get();
        Host.until(() -> "Analysis 12".equals(((TextView) results.findViewById(R.id.textViewTitle)).getText().toString()));
        shadowOf(results).clickMenuItem(R.id.editInfos);
        AnalyseEditInfosActivity_ infos = Host.follow(results, AnalyseEditInfosActivity_.class).get();
        ((EditText) infos.findViewById(R.id.editTextTitle)).setText("Renamed");
        shadowOf(infos).clickMenuItem(R.id.save);
        AnalyseResultsActivity_ again = Host.follow(infos, AnalyseResultsActivity_.class).get();
        assertEquals("Renamed", ((TextView) again.findViewById(R.id.textViewTitle)).getText().toString());
        // The new title is saved to analysis 12 on the backend, not only shown.
        assertEquals("Renamed", backend.state.predictions.get(12).get("title").asText());

        // the composition edited, then the analysis made again once glycerin is rated otherwise
        shadowOf(again).clickMenuItem(R.id.editCompo);
        AnalyseCreateActivity_ edit = Host.follow(again, AnalyseCreateActivity_.class).get();
        // The edit screen opens filled with the stored composition, "Aqua".
        assertEquals("Aqua", ((EditText) edit.findViewById(R.id.editTextIngredients)).getText().toString());
        ((EditText) edit.findViewById(R.id.editTextIngredients)).setText("Aqua, Glycerin");
        AnalyseTagsActivity_ tags = read(edit, 2);
        tags.findViewById(R.id.validTags).performClick();
        AnalyseResultsActivity_ edited = Host.follow(tags, AnalyseResultsActivity_.class).get();
        TextView score = edited.findViewById(R.id.noteSur20);
        // Water and Glycerin are both rated 0 at first, giving 20.
        Host.until(() -> "20".equals(score.getText().toString()));
        assertEquals("Water, Glycerin", backend.state.predictions.get(12).path("compositions").path(0).path("composition").asText());
        // Rating glycerin at danger 10 on the backend changes nothing until a refresh: 20 - 2 x 10
        // / 2 = 10.
        backend.state.ingredients.values().stream().filter(i -> i.get("nom").asText().equals("GLYCERIN")).findFirst().get().put("danger", 10);
        shadowOf(edited).clickMenuItem(R.id.refresh);
        Host.until(() -> "10".equals(score.getText().toString()));

        // The list's size is read before deletion, so the final check expects exactly one row
        // fewer.
        int shown = list.getAdapter().getItemCount();
        shadowOf(edited).clickMenuItem(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The deletion is checked on the backend first, then the list on the analysis screen is
        // expected to drop the row.
        Host.until(() -> !backend.state.predictions.containsKey(12));
        Host.until(() -> list.getAdapter().getItemCount() == shown - 1);
    }

    @Test
    public void aListThatCannotLoadStopsWaitingAndSaysSo() throws Exception {
        HomeActivity_ home = Host.home().get();
        Host.signIn("anna");
        AnalyseActivity_ analyse = Host.tap(home, home.findViewById(R.id.recyclerViewHomeMenu), 2, AnalyseActivity_.class).get();
        // Only two of the three introduction pages are passed, so the list is first requested by
        // the last tap, after the sessions are cleared.
        for (int page = 0; page < 2; page++) {
            analyse.findViewById(R.id.buttonNext).performClick();
            Host.until(() -> true);
        }
        // the session ran out meanwhile: the list is refused
        backend.state.sessions.clear();
        analyse.findViewById(R.id.buttonNext).performClick();
        // The progress bar hides even though the load failed, and a toast names the refused data.
        Host.until(() -> analyse.findViewById(R.id.frameLayoutProgressbar).getVisibility() == View.GONE);
        assertEquals(analyse.getString(R.string.dataReceivedIsIncorrect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefreshTheServerRefusesStopsWaitingAndSaysSo() throws Exception {
        seed("Analysis 1");
        AnalyseActivity_ analyse = openAnalyse();
        RecyclerView list = analyse.findViewById(R.id.recyclerViewPredictions);
        SearchTest.waitForRow(list, 0, "Analysis 1");
        Host.row(list, 0).findViewById(R.id.linearLayout).performClick();
        AnalyseResultsActivity_ results = Host.follow(analyse, AnalyseResultsActivity_.class).get();
        Host.until(() -> results.findViewById(R.id.linearLayoutContent).getVisibility() == View.VISIBLE);
        // the session ran out meanwhile: the analysis is refused
        backend.state.sessions.clear();
        shadowOf(results).clickMenuItem(R.id.refresh);
        Host.until(() -> results.findViewById(R.id.frameLayoutProgressbar).getVisibility() == View.GONE);
        // A refused refresh hides the progress bar and shows the server's message.
        assertEquals("Session expired", ShadowToast.getTextOfLatestToast());
    }

    /** A collection's analysis handed on in the intent, as the info editor hands one on, is drawn before the menu exists. */
    @Test
    public void aCollectionsAnalysisHandedOnShowsItsEstimatedRatingReadOnly() throws Exception {
        seed("Analysis 1");
        // A `collection_id` marks the analysis as a collection's, which makes the results screen
        // read-only.
        backend.state.predictions.get(1).put("collection_id", "5").put("category_name", "Face creams");
        AnalyseActivity_ analyse = openAnalyse();
        // The analysis is fetched through the app's own API call, so the intent carries the same
        // `Prediction` the app builds.
        Prediction prediction = BathroomTest.call(d -> new PredictionApi().getPrediction(1, analyse, d));
        AnalyseResultsActivity_ results = Robolectric.buildActivity(AnalyseResultsActivity_.class,
                new Intent(analyse, AnalyseResultsActivity_.class).putExtra("prediction", prediction)).setup().get();
        android.view.Menu options = ((androidx.appcompat.widget.Toolbar) results.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        // The options menu is filled after the screen is drawn, so the test waits for the delete
        // item before checking it.
        Host.until(() -> options.findItem(R.id.delete) != null);
        assertEquals(results.getString(R.string.estimatedRating), results.getSupportActionBar().getTitle());
        assertEquals(View.GONE, results.findViewById(R.id.textViewCategory).getVisibility());
        // Delete and refresh exist in the menu but are hidden for a collection's analysis.
        assertFalse(options.findItem(R.id.delete).isVisible());
        assertFalse(options.findItem(R.id.refresh).isVisible());
    }

    @Test
    public void anAnalysisDeletedFromTheListStaysWhileTheServerKeepsIt() throws Exception {
        seed("Analysis 1");
        seed("Analysis 2");
        AnalyseActivity_ analyse = openAnalyse();
        RecyclerView list = analyse.findViewById(R.id.recyclerViewPredictions);
        SearchTest.waitForRow(list, 0, "Analysis 2");
        // the session ran out meanwhile: the deletion is refused
        backend.state.sessions.clear();
        // Deleting from a list row asks for confirmation; `Host.until(() -> true)` comes between
        // the tap and the dialog button.
        Host.row(list, 0).findViewById(R.id.buttonDelete).performClick();
        Host.until(() -> true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> "Unknown composition".equals(ShadowToast.getTextOfLatestToast()));
        // A refused deletion leaves both rows in the list and both analyses on the backend.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, backend.state.predictions.size());
    }

    /** Starts the cropper from the screen's button and answers it with the picture, as the cropper hands back the user's photo. */
    private static void photo(Activity create, int button, File file) throws Exception {
        // Grants the camera permission first, so the button goes straight to starting the cropper.
        shadowOf(create.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        create.findViewById(button).performClick();
        // Takes the cropper's intent so it can be answered below.
        Intent crop = shadowOf(create).getNextStartedActivity();
        Uri picture = Uri.fromFile(file);
        // Answers with the same file as both the original and the cropped image; the crop points
        // and rectangles are left empty.
        shadowOf(create).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(picture, picture, null, new float[8], new Rect(), 0, new Rect(), 1)));
        Host.until(() -> true);
    }

    /** The tags screen that the photo mode opens once the picture is read. */
    private static AnalyseTagsActivity_ read(AnalyseCreateActivity_ create, int count) throws Exception {
        // The caller must already have put text or a picture on the create screen; `count` is the
        // number of tags to wait for.
        create.findViewById(R.id.validIngredients).performClick();
        AnalyseTagsActivity_ tags = Host.follow(create, AnalyseTagsActivity_.class).get();
        RecyclerView list = tags.findViewById(R.id.recyclerViewTags);
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return tags;
    }

    /** The tags screen of an ingredient list typed in on the analysis screen. */
    private static AnalyseTagsActivity_ typed(String ingredients) throws Exception {
        AnalyseActivity_ analyse = openAnalyse();
        shadowOf(analyse).clickMenuItem(R.id.addText);
        AnalyseCreateActivity_ create = Host.follow(analyse, AnalyseCreateActivity_.class).get();
        ((EditText) create.findViewById(R.id.editTextIngredients)).setText(ingredients);
        // Splitting on commas counts the tags to wait for: "Aqua, Shea" gives 2.
        return read(create, ingredients.split(",").length);
    }

    @Test
    public void photoCroppedSimplyIsReadAndMatched() throws Exception {
        // OCR texts are keyed by the colour's RGB with its alpha byte masked off, so a solid blue
        // picture is read as these three ingredients.
        backend.state.ocrTexts.put(java.awt.Color.BLUE.getRGB() & 0xffffff, "Aqua, Glycerin, Parfum");
        AnalyseActivity_ analyse = openAnalyse();
        shadowOf(analyse).clickMenuItem(R.id.addPhoto);
        AnalyseCreateActivity_ create = Host.follow(analyse, AnalyseCreateActivity_.class).get();
        photo(create, R.id.textViewFromGallery, PhotosTest.picture(java.awt.Color.BLUE));
        AnalyseTagsActivity_ tags = read(create, 3);
        // All three words match known ingredients, so the all-matched notice shows.
        assertEquals(View.VISIBLE, tags.findViewById(R.id.linearLayoutAllMatched).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoCroppedPreciselyToADrawnShapeIsRead() throws Exception {
        // Only green is given a text, so a crop that kept red would not be read as "Aqua, Shea".
        backend.state.ocrTexts.put(java.awt.Color.GREEN.getRGB() & 0xffffff, "Aqua, Shea");
        AnalyseActivity_ analyse = openAnalyse();
        shadowOf(analyse).clickMenuItem(R.id.addPhoto);
        AnalyseCreateActivity_ create = Host.follow(analyse, AnalyseCreateActivity_.class).get();
        // green on the left, red on the right: only the shape drawn on the left is read
        BufferedImage halves = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = halves.createGraphics();
        g.setColor(java.awt.Color.GREEN);
        // The 800 x 600 image is green over x 0–399 and red over x 400–799.
        g.fillRect(0, 0, 400, 600);
        g.setColor(java.awt.Color.RED);
        g.fillRect(400, 0, 400, 600);
        File file = File.createTempFile("halves", ".png");
        ImageIO.write(halves, "png", file);
        photo(create, R.id.textViewFromGallery, file);
        ((TabLayout) create.findViewById(R.id.tabLayoutCreate)).getTabAt(1).select();
        Host.until(() -> create.getAnalyseCreatePhotoPreciseFragment().getDrawCropView() != null);
        View precise = create.getAnalyseCreatePhotoPreciseFragment().getView();
        // the shape mode and its help sheet, with the videos of the gestures
        precise.findViewById(R.id.buttonShape).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing() && help.findViewById(R.id.videoView1) != null);
        // The help sheet opened with the shape mode must be closed before drawing on the view
        // below it.
        help.findViewById(R.id.buttonOk).performClick();
        DrawCropView draw = create.getAnalyseCreatePhotoPreciseFragment().getDrawCropView();
        float w = draw.getWidth(), h = draw.getHeight();
        // Four corners of a rectangle, each x between w/20 and w/3, below w/2, and y within w/5 of
        // the vertical middle, so the shape lies on the left half.
        float[][] stroke = {{w / 20, h / 2 - w / 5}, {w / 3, h / 2 - w / 5}, {w / 3, h / 2 + w / 5}, {w / 20, h / 2 + w / 5}};
        for (int i = 0; i < stroke.length; i++) {
            // The first point is a down, the last an up, and the ones between moves, making one
            // continuous stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            draw.dispatchTouchEvent(MotionEvent.obtain(0, i, action, stroke[i][0], stroke[i][1], 0));
        }
        create.findViewById(R.id.validCrop).performClick();
        AnalyseTagsActivity_ tags = read(create, 2);
        // "Shea" is left unmatched, so the unmatched notice shows.
        assertEquals(View.VISIBLE, tags.findViewById(R.id.linearLayoutUnmatched).getVisibility());
    }

    @Test
    public void aTagIsCorrectedFromTheSearch() throws Exception {
        AnalyseTagsActivity_ tags = typed("Aqua, Shea");
        RecyclerView list = tags.findViewById(R.id.recyclerViewTags);
        // Opens the editor for the second tag, "Shea".
        Host.row(list, 1).findViewById(R.id.linearLayout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AnalyseEditInciActivity_ edit = Host.follow(tags, AnalyseEditInciActivity_.class).get();
        RecyclerView results = edit.findViewById(R.id.recyclerViewResults);
        // the tag's suggestions, then what a search finds, half a second after the typing stops
        assertEquals(1, results.getAdapter().getItemCount());
        ((EditText) edit.findViewById(R.id.searchViewIngredients)).setText("alco");
        Thread.sleep(5); // the screen also checks the wall clock moved since the last key
        // Runs past the half-second delay, so the search for "alco" goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Host.until(() -> results.findViewHolderForAdapterPosition(0) != null
                && ((TextView) results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewName)).getText().toString().equals("Cetearyl alcohol"));
        Host.row(results, 0).findViewById(R.id.linearLayout).performClick();
        // Hands the tags screen the result the editor set, since the test answers the
        // start-for-result itself.
        shadowOf(tags).receiveResult(shadowOf(tags).getNextStartedActivityForResult().intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Host.until(() -> true);
        // The corrected tag now shows by its new name, and with no unmatched tags the all-matched
        // notice shows.
        Host.row(list, "Cetearyl alcohol");
        assertEquals(View.VISIBLE, tags.findViewById(R.id.linearLayoutAllMatched).getVisibility());
        // then kept as typed, unmatched
        Host.row(list, 1).findViewById(R.id.linearLayout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AnalyseEditInciActivity_ keep = Host.follow(tags, AnalyseEditInciActivity_.class).get();
        ((EditText) keep.findViewById(R.id.searchViewIngredients)).setText("Mango oil");
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // `textViewUseIngredient` keeps the typed text as the tag even though it matches nothing,
        // so the unmatched notice comes back.
        keep.findViewById(R.id.textViewUseIngredient).performClick();
        shadowOf(tags).receiveResult(shadowOf(tags).getNextStartedActivityForResult().intent, shadowOf(keep).getResultCode(), shadowOf(keep).getResultIntent());
        Host.until(() -> tags.findViewById(R.id.linearLayoutUnmatched).getVisibility() == View.VISIBLE);
        Host.row(list, "Mango oil");
    }

    @Test
    public void aFailedAnalysisShowsTheErrorAndLetsTheUserTryAgain() throws Exception {
        AnalyseTagsActivity_ tags = typed("Aqua, Glycerin");
        // the session ran out meanwhile: the analysis is refused
        backend.state.sessions.clear();
        tags.findViewById(R.id.validTags).performClick();
        // The validate button is disabled while the request runs; its enabling again marks the end
        // of the failed attempt.
        Host.until(() -> tags.findViewById(R.id.validTags).isEnabled());
        assertEquals(tags.getString(R.string.anErrorOccurredTryAgain), Host.dialogMessage());
        // The progress indicator is hidden once the error dialog shows.
        assertEquals(View.GONE, tags.findViewById(R.id.progressBarImage).getVisibility());
    }

    @Test
    public void aSearchClearedAndTypedAgainShowsItsResults() throws Exception {
        AnalyseTagsActivity_ tags = typed("Aqua, Shea");
        Host.row(tags.findViewById(R.id.recyclerViewTags), 1).findViewById(R.id.linearLayout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AnalyseEditInciActivity_ edit = Host.follow(tags, AnalyseEditInciActivity_.class).get();
        RecyclerView results = edit.findViewById(R.id.recyclerViewResults);
        EditText search = edit.findViewById(R.id.searchViewIngredients);
        // Searches "alco", then a single letter, then "alco" again, each past the half-second
        // delay.
        for (String typed : new String[] {"alco", "a", "alco"}) {
            search.setText(typed);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            // below two letters the list empties; the same word typed again is searched again
            Host.until(() -> typed.length() < 2 ? results.getAdapter().getItemCount() == 0 : results.findViewHolderForAdapterPosition(0) != null
                    && ((TextView) results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewName)).getText().toString().equals("Cetearyl alcohol"));
        }
        // The option to keep the typed text is still offered after the searches.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.textViewUseIngredient).getVisibility());
    }

    @Test
    public void theOcrEditorOfACollectionHoldsItsLockUntilLeft() throws Exception {
        // Lea sends a photo for the product and anna then signs in, so the photo anna opens is
        // another user's.
        PhotosTest.sent(backend, Host.signIn("lea"), "c1");
        Host.signIn("anna");
        backend.state.ocrTexts.put(java.awt.Color.BLUE.getRGB() & 0xffffff, "Aqua, Glycerin");
        // the product's photos, from its sheet
        ProductActivity_ sheet = ProductSheetTest.open("3401000000019");
        sheet.findViewById(R.id.imagePhoto).performClick();
        Activity photos = Host.follow(sheet, FichePhotoActivity_.class).get();
        RecyclerView list = photos.findViewById(R.id.recyclerViewListPhotos);
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        Host.row(list, 0).findViewById(R.id.linearLayoutOpenTagsOCR).performClick();
        AnalyseCreateActivity_ recrop = Host.follow(photos, AnalyseCreateActivity_.class).get();
        // The re-crop screen opens with the sent photo loaded; the test waits for the cropper to
        // have its image before reading.
        Host.until(() -> ((CropImageView) recrop.findViewById(R.id.cropImageView)).getWholeImageRect() != null);
        AnalyseTagsActivity_ editor = read(recrop, 2);
        // Once the tags editor is open, the backend holds a lock under the product's barcode.
        Host.until(() -> backend.state.traitementLocks.containsKey("3401000000019"));
        editor.onBackPressed();
        // Leaving the editor with back releases the lock.
        Host.until(() -> !backend.state.traitementLocks.containsKey("3401000000019"));
    }

}

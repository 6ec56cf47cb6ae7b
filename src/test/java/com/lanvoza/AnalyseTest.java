package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import backendstub.Backend;

/** Analysing an ingredient list (issue 15: J18-J21, J50), from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AnalyseTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
        Host.signIn("anna");
        Host.grantPremium("anna");
        Host.signIn("anna");
    }

    /** The analysis screen from home, past its introduction as a premium user finishes it. */
    private static AnalyseActivity_ openAnalyse() throws Exception {
        HomeActivity_ home = Host.home().get();
        // the start's account info may hand back an earlier test's session (a static kept across tests): sign in again
        Host.signIn("anna");
        AnalyseActivity_ analyse = Host.tap(home, home.findViewById(R.id.recyclerViewHomeMenu), 2, AnalyseActivity_.class).get();
        for (int page = 0; page < 3; page++) {
            analyse.findViewById(R.id.buttonNext).performClick();
            Host.until(() -> true);
        }
        return analyse;
    }

    @Test
    public void typedTextIsMatchedReviewedAndAnalysedWithItsInfos() throws Exception {
        AnalyseActivity_ analyse = openAnalyse();
        Host.until(() -> analyse.findViewById(R.id.noResults).getVisibility() == View.VISIBLE);
        shadowOf(analyse).clickMenuItem(R.id.addText);
        AnalyseCreateActivity_ create = Host.follow(analyse, AnalyseCreateActivity_.class).get();

        create.findViewById(R.id.textViewOptions).performClick();
        AnalyseEditInfosActivity_ infos = Host.follow(create, AnalyseEditInfosActivity_.class).get();
        ((EditText) infos.findViewById(R.id.editTextTitle)).setText("My cream");
        shadowOf(infos).clickMenuItem(R.id.save);
        Host.until(() -> "My cream".equals(create.getPredictionSource().getTitle()));

        // an empty text sends nothing: the field takes the focus
        create.findViewById(R.id.validIngredients).performClick();
        assertTrue(create.findViewById(R.id.editTextIngredients).hasFocus());
        assertFalse(backend.requests().contains("POST cosmetics-app.example/api/prediction/match"));
        ((EditText) create.findViewById(R.id.editTextIngredients)).setText("Aqua, Glycerin, Parfum, Unknownium");
        create.findViewById(R.id.validIngredients).performClick();
        AnalyseTagsActivity_ tags = Host.follow(create, AnalyseTagsActivity_.class).get();
        RecyclerView list = tags.findViewById(R.id.recyclerViewTags);
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        assertEquals(View.VISIBLE, tags.findViewById(R.id.linearLayoutUnmatched).getVisibility());

        tags.findViewById(R.id.validTags).performClick();
        assertEquals(tags.getString(R.string.confirmUnmatchedIngredients), Host.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AnalyseResultsActivity_ results = Host.follow(tags, AnalyseResultsActivity_.class).get();
        Host.until(() -> results.findViewById(R.id.linearLayoutContent).getVisibility() == View.VISIBLE);
        assertEquals("My cream", ((TextView) results.findViewById(R.id.textViewTitle)).getText().toString());
        // water and glycerin (danger 0) and fragrance (10): 20 - 2 x 10 / 3, approximate with an unknown one
        assertEquals(" ±13.3", ((TextView) results.findViewById(R.id.noteSur20)).getText().toString());
        ObjectNode saved = backend.state.predictions.get(1);
        // the tags as the app names them
        assertEquals("Water, Glycerin, Fragrance, Unknownium", saved.path("compositions").path(0).path("composition").asText());
    }

    /** An analysis of anna's kept by the stand-in, as prediction/analyse keeps one. */
    private void seed(String title) {
        ObjectNode prediction = backend.state.predictions.computeIfAbsent(backend.state.nextPredictionId, id -> Backend.JSON.createObjectNode().put("id", id));
        prediction.put("userId", "1").put("title", title).put("score", 20).put("created_at", 1700000000L + backend.state.nextPredictionId++).put("updated_at", 1700000000L);
        prediction.putArray("fields").addObject().put("field", "is_bio").put("value", false);
        prediction.putArray("compositions").addObject().put("composition", "Aqua").put("index", 0)
                .putArray("ingredients").addObject().put("package_name", "AQUA").put("name", "Water").put("score", 0);
    }

    @Test
    public void myAnalysesPageRefreshOpenEditAndDelete() throws Exception {
        for (int i = 1; i <= 11; i++) seed("Analysis " + i);
        AnalyseActivity_ analyse = openAnalyse();
        RecyclerView list = analyse.findViewById(R.id.recyclerViewPredictions);
        SearchTest.waitForRow(list, 0, "Analysis 11");
        assertEquals(10, list.getAdapter().getItemCount());
        Host.row(list, 9);
        SearchTest.waitForRow(list, 10, "Analysis 1");
        seed("Analysis 12");
        SwipeRefreshLayout refresh = analyse.findViewById(R.id.swipeRefreshContainer);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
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
        assertEquals("Renamed", backend.state.predictions.get(12).get("title").asText());

        int shown = list.getAdapter().getItemCount();
        shadowOf(again).clickMenuItem(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> !backend.state.predictions.containsKey(12));
        Host.until(() -> list.getAdapter().getItemCount() == shown - 1);
    }
}

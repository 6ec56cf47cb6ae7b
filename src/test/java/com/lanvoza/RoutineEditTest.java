package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backendstub.Backend;

/** Routines, owner jobs (issue 18): create, edit, links, description, banner, publish, delete, share. */
@RunWith(RobolectricTestRunner.class)
public class RoutineEditTest {

    /** Home "Routines", the search screen's button, a title: the stand-in keeps the routine and its sheet opens. */
    @Test
    public void createsARoutine() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("ana");
        SearchRoutineActivity_ search = RoutineBrowseTest.openRoutines().get();
        search.findViewById(R.id.floatingActionButton).performClick();
        AddRoutineActivity_ add = Host.follow(search, AddRoutineActivity_.class).get();
        Host.until(() -> add.findViewById(R.id.loader).getVisibility() != android.view.View.VISIBLE);
        ((EditText) add.findViewById(R.id.editTextTitle)).setText("Morning glow");
        shadowOf(add).clickMenuItem(R.id.save);
        FicheRoutineActivity_ sheet = Host.follow(add, FicheRoutineActivity_.class).get();
        assertEquals(1, backend.state.routines.size());
        ObjectNode kept = backend.state.routines.values().iterator().next();
        assertEquals("Morning glow", kept.get("title").asText());
        Host.until(() -> "Morning glow".equals(((TextView) sheet.findViewById(R.id.textViewTitle)).getText().toString()));
    }
}

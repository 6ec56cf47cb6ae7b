/*
 * Robolectric test that taps every row of the home menu and records what each starts. An explicit
 * intent is recorded by its short class name, and that screen is also built and checked not to
 * finish at once. An implicit intent is recorded as action plus data. A row that starts nothing is
 * skipped, and the recorded list is compared with the expected order.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home screen: each menu row opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void eachMenuRowOpensItsScreen() throws Exception {
        Host.backend();
        ActivityController<HomeActivity_> controller = Host.home();
        HomeActivity_ home = controller.get();
        RecyclerView menu = home.findViewById(R.id.recyclerViewHomeMenu);
        List<String> opened = new ArrayList<>();
        for (int position = 0; position < menu.getAdapter().getItemCount(); position++) {
            menu.scrollToPosition(position);
            Host.until(() -> true);
            // Each row is scrolled into place and laid out first, since its holder is null
            // otherwise.
            menu.findViewHolderForAdapterPosition(position).itemView.performClick();
            Host.until(() -> true);
            Intent intent = shadowOf(home).getNextStartedActivity();
            // A row that started nothing adds no entry.
            if (intent == null) {
                continue;
            }
            // No component means an implicit intent, such as a browser view, recorded as action
            // and URL.
            if (intent.getComponent() == null) {
                opened.add(intent.getAction() + " " + intent.getDataString());
            } else {
                opened.add(intent.getComponent().getShortClassName());
                Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                Host.until(() -> true);
                // The class name is the assert message, so a failure names the screen that closed
                // itself.
                assertFalse(intent.getComponent().getShortClassName(), screen.isFinishing());
                // Drains what the opened screen started, so it cannot be taken as the next row's
                // intent.
                while (shadowOf(screen).getNextStartedActivity() != null) {
                    // what the screen itself starts (a permission request) is not the menu's
                }
            }
            // Pausing and resuming home stands for returning to it before the next row is tapped.
            controller.pause().resume();
        }
        // Eight entries, in menu order; a change in order, or a row that starts something new,
        // fails here.
        assertEquals(Arrays.asList(".ScanZxingActivity", ".AnalyseActivity_", ".SearchActivity_", ".BathroomActivity_",
                ".SearchRoutineActivity_", ".MansonryActivity_", ".HFActivity_", Intent.ACTION_VIEW + " https://app.example/faq"), opened);
    }
}

package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.adapter.HFAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import backendstub.Backend;

/** History and favorites (HFActivity_ from the home menu), J46-J48. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFavoritesTest {

    /** Home's "History and favorites" row, as a user taps it, then the screen it opens. */
    private static HFActivity_ openHF() throws Exception {
        HomeActivity_ home = Host.home().get();
        RecyclerView menu = home.findViewById(R.id.recyclerViewHomeMenu);
        String title = home.getString(R.string.homeHFTitle);
        for (int position = 0; position < menu.getAdapter().getItemCount(); position++) {
            menu.scrollToPosition(position);
            Host.until(() -> true);
            View row = menu.findViewHolderForAdapterPosition(position).itemView;
            if (texts(row).contains(title)) {
                row.performClick();
                HFActivity_ hf = Host.follow(home, HFActivity_.class).get();
                Host.until(() -> true);
                return hf;
            }
        }
        throw new AssertionError("no history row on home");
    }

    /** The texts of a view and its children. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    @Test
    public void signedInHistoryShowsOpenedProductsNewestFirst() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        for (String ean : new String[]{"3600523614462", "3337875597197"}) {
            Intent sheet = new Intent(RuntimeEnvironment.getApplication(), ProductActivity_.class).putExtra("ean", ean);
            Robolectric.buildActivity(ProductActivity_.class, sheet).setup();
            Host.until(() -> backend.requests().contains("POST api.cosmetics-app.example/api/history") );
        }
        Host.until(() -> backend.state.history.size() == 2);
        HFActivity_ hf = openHF();
        RecyclerView list = hf.findViewById(R.id.recyclerViewHF);
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals("3337875597197", ((HFAdapter) list.getAdapter()).getHistoryFavorites().get(0).getEan());
    }
}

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
        HFActivity_ hf = Host.menu(Host.home().get(), R.string.homeHFTitle, HFActivity_.class).get();
        Host.until(() -> true);
        return hf;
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

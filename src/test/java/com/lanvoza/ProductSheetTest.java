package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backendstub.Backend;

/** The product sheet (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class ProductSheetTest {

    /** A product as a search result opens it. */
    static ProductActivity_ open(String ean) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity_.class).putExtra("ean", ean).putExtra("is_search", true);
        ProductActivity_ sheet = Robolectric.buildActivity(ProductActivity_.class, intent).setup().get();
        Host.until(() -> sheet.headerProduct.getVisibility() == View.VISIBLE || sheet.layoutNoProduit.getVisibility() == View.VISIBLE);
        return sheet;
    }

    @Test
    public void sheetShowsTheProduct() throws Exception {
        Backend backend = Host.backend();
        ProductActivity_ sheet = open("3401000000011");
        assertEquals("Avela", sheet.marqueProduit.getText().toString());
        assertEquals("Hydrating Day Cream", sheet.nomProduit.getText().toString());
        assertEquals("14.5", sheet.noteSur20.getText().toString());
    }
}

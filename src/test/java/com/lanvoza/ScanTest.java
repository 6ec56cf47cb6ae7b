package com.lanvoza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import backendstub.Backend;

/** Scanning a barcode (issue 13, J1): the camera stand-in films a code that the test draws. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /** Points the camera stand-in at a picture of the code. */
    static void film(String contents, BarcodeFormat format) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, 400, format == BarcodeFormat.EAN_13 || format == BarcodeFormat.EAN_8 ? 200 : 400);
        BufferedImage image = new BufferedImage(matrix.getWidth() + 40, matrix.getHeight() + 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                image.setRGB(x, y, x >= 20 && y >= 20 && x < matrix.getWidth() + 20 && y < matrix.getHeight() + 20 && matrix.get(x - 20, y - 20) ? 0 : 0xffffff);
        File file = File.createTempFile("frame", ".png");
        ImageIO.write(image, "png", file);
        System.setProperty("lanvoza.camera", file.getPath());
    }

    static ScanZxingActivity openScanner() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<HomeActivity_> home = Host.home();
        RecyclerView menu = home.get().findViewById(R.id.recyclerViewHomeMenu);
        Host.until(() -> menu.findViewHolderForAdapterPosition(1) != null);
        menu.findViewHolderForAdapterPosition(1).itemView.performClick();
        return Host.follow(home.get(), ScanZxingActivity.class).get();
    }

    @Test
    public void scannedCodeIsLookedUp() throws Exception {
        Backend backend = Host.backend();
        film("3601234567894", BarcodeFormat.EAN_13);
        openScanner();
        Host.until(() -> backend.requests().stream().anyMatch(r -> r.contains("product/mini/3601234567894")));
        assertTrue(true);
    }
}

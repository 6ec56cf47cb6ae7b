/*
 * Robolectric tests of the barcode scanner screens. film draws a code with ZXing into a PNG and
 * sets the system property lanvoza.camera to its path, which is how the scanner is given its
 * frames. Tests open the scanner from the home menu, or from routine product search, and check the
 * bottom sheet's views, the intents it starts, backend requests and stored state. nextScan lets
 * one read finish before the next code is filmed. One test points lanvoza.backend at a closed port
 * and restores it in a finally block.
 */
package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.lanvoza.model.Routine;
import com.lanvoza.model.RoutineProduct;
import com.lanvoza.tools.HFUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import backendstub.Backend;

/** Scanning a barcode: the camera stand-in films a code that the test draws with ZXing. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /** Points the camera stand-in at a picture of the code. */
    static void film(String contents, BarcodeFormat format) throws Exception {
        // EAN_13 and EAN_8 get a 300x150 matrix and all other formats a square 300x300 one.
        boolean linear = format == BarcodeFormat.EAN_13 || format == BarcodeFormat.EAN_8;
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, 300, linear ? 150 : 300);
        // Adds a 20-pixel white margin on each side; a 300x150 matrix gives a 340x190 image.
        BufferedImage image = new BufferedImage(matrix.getWidth() + 40, matrix.getHeight() + 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                image.setRGB(x, y, x >= 20 && y >= 20 && x < matrix.getWidth() + 20 && y < matrix.getHeight() + 20 && matrix.get(x - 20, y - 20) ? 0 : 0xffffff);
        File file = File.createTempFile("frame", ".png");
        ImageIO.write(image, "png", file);
        // The property is the only link between this method and the scanner, so the newest call
        // replaces the picture being filmed.
        System.setProperty("lanvoza.camera", file.getPath());
    }

    /** Home, then the scan row, as a user taps it; the camera allowed unless denied. */
    static Activity openScanner(boolean allowed, Class<? extends Activity> expected) throws Exception {
        // When not allowed, no permission is granted, so the scanner goes down its no-permission
        // path.
        if (allowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<HomeActivity_> home = Host.home();
        RecyclerView menu = home.get().findViewById(R.id.recyclerViewHomeMenu);
        // Waits for menu position 1, the scan row, to be laid out before tapping it.
        Host.until(() -> menu.findViewHolderForAdapterPosition(1) != null);
        menu.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The expected class differs between tests: ScanZxingActivity normally, and ScanActivity_
        // for the premium account.
        return Host.follow(home.get(), expected).get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next code before the camera, once the frames of the last one have passed and the scanner's pause after a read is over. */
    static void nextScan(String contents, BarcodeFormat format) throws Exception {
        film(contents, format);
        // The real sleep gives wall-clock time to the frames of the new picture. idleFor then
        // advances the main looper's clock by 1600 ms.
        Thread.sleep(300);
        Host.until(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    static boolean shows(View view, String text) {
        // Depth-first search that matches only shown TextViews, which include buttons, whose text
        // contains the given text as a substring.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    static Intent started(Activity from) throws InterruptedException {
        // Waits for an intent to be queued and then removes it from the queue, so successive calls
        // return successive intents in order.
        Host.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void guestScanShowsMiniSheetAndOpensProduct() throws Exception {
        Backend backend = Host.backend();
        film("3401000000026", BarcodeFormat.EAN_13);
        Activity scanner = openScanner(true, ScanZxingActivity.class);
        Host.until(() -> text(scanner, R.id.nomProduit).equals("Rich Night Cream"));
        assertEquals("Avela", text(scanner, R.id.marqueProduit));
        // The score text must start with a space followed by a plus-minus sign.
        assertTrue(text(scanner, R.id.noteSur20).startsWith(" \u00B1"));
        assertEquals("0", text(scanner, R.id.buttonComment));
        // The scan is recorded locally as the newest history entry.
        assertEquals("3401000000026", HFUtils.getInstance(scanner).getHistories().get(0).getEan());
        assertTrue(backend.requests().contains("POST cosmetics.example/api/stats/view/product"));
        scanner.findViewById(R.id.layoutComment).performClick();
        Intent comments = started(scanner);
        assertEquals(ProductActivity_.class.getName(), comments.getComponent().getClassName());
        // Tapping the comment count opens the product page with open_comment set.
        assertTrue(comments.getBooleanExtra("open_comment", false));
        scanner.findViewById(R.id.bottomSheetBanner).performClick();
        Intent product = started(scanner);
        assertEquals("3401000000026", product.getStringExtra("ean"));
        // The banner opens the product page with the scanned EAN and isEanFiable set to true.
        assertTrue(product.getBooleanExtra("isEanFiable", false));
        // an unknown product asks a guest to sign in before adding photos
        nextScan("3601234567894", BarcodeFormat.EAN_13);
        Host.until(() -> text(scanner, R.id.nomProduit).equals(scanner.getString(R.string.helpUs)));
        // For a guest and an unknown code, the banner button asks the user to log in, and tapping
        // the banner starts LoginActivity.
        assertEquals(scanner.getString(R.string.loginTitle), text(scanner, R.id.buttonOpen));
        scanner.findViewById(R.id.bottomSheetBanner).performClick();
        assertEquals(LoginActivity_.class.getName(), started(scanner).getComponent().getClassName());
    }

    @Test
    public void codesAreReadAsThirteenDigits() throws Exception {
        Backend backend = Host.backend();
        // Points the camera at a file name the test never writes, so the scanner opens before any
        // code is filmed.
        System.setProperty("lanvoza.camera", "nothing.png");
        openScanner(true, ScanZxingActivity.class);
        // Each row holds the content, the format name and the expected 13-digit code, or null when
        // no lookup should follow. For example, EAN_8 "96385074" gains five leading zeros to
        // become "0000096385074".
        String[][] codes = {{"https://id.example/01/03401000000011", "QR_CODE", "3401000000011"}, {"0103401000000035", "DATA_MATRIX", "3401000000035"},
                {"96385074", "EAN_8", "0000096385074"}, {"https://id.example/other/1", "QR_CODE", null}};
        for (String[] code : codes) {
            film(code[0], BarcodeFormat.valueOf(code[1]));
            // time goes by as the camera films: 3 s, past the scanner's pause after a read, and on until the code's product is asked for
            for (int i = 0; i < 30 || code[2] != null && i < 600 && !backend.requests().toString().contains("product/mini/" + code[2]); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        // The lookups, in first-request order with duplicates removed, must be exactly these
        // three, so the last QR code adds none.
        assertEquals(List.of("3401000000011", "3401000000035", "0000096385074"), backend.requests().stream()
                .filter(r -> r.contains("product/mini/")).map(r -> r.substring(r.lastIndexOf('/') + 1)).distinct().collect(Collectors.toList()));
    }

    @Test
    public void signedInScanFollowsTheMiniSheetSetting() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("mia");
        film("3401000000019", BarcodeFormat.EAN_13);
        Activity scanner = openScanner(true, ScanZxingActivity.class);
        // the account's default opens the product at once
        Intent product = started(scanner);
        assertEquals(ProductActivity_.class.getName(), product.getComponent().getClassName());
        assertFalse(backend.requests().stream().anyMatch(r -> r.contains("product/mini")));
        scanner.findViewById(R.id.imageButtonMiniFiche).performClick();
        // Tapping the mini-sheet button stores "0" for scan_goto_product_description in the user's
        // settings. The next scan therefore shows the mini sheet.
        Host.until(() -> backend.state.findUser("mia").toString().contains("{\"name\":\"scan_goto_product_description\",\"type\":\"switch\",\"value\":\"0\"}"));
        nextScan("3401000000019", BarcodeFormat.EAN_13);
        Host.until(() -> text(scanner, R.id.nomProduit).equals("Hydrating Day Cream"));
        assertEquals("3401000000019", backend.state.history.get(0).get("ean").asText());
        // For a signed-in user the add-photos layout is shown, and it opens the photo screen with
        // openSendPhotos set.
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.layoutAddPhotos).getVisibility());
        scanner.findViewById(R.id.layoutAddPhotos).performClick();
        Intent photos = started(scanner);
        assertEquals(FichePhotoActivity_.class.getName(), photos.getComponent().getClassName());
        assertTrue(photos.getBooleanExtra("openSendPhotos", false));
    }

    @Test
    public void routineModeHandsTheProductToTheRoutineEditor() throws Exception {
        Host.backend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Routine routine = new Routine();
        routine.setId("7");
        routine.setType("routine");
        // Search is opened in add mode for routine "7", so a scan result goes back to the routine
        // editor instead of a product page.
        Intent search = new Intent(RuntimeEnvironment.getApplication(), SearchProductRoutineActivity_.class).putExtra("routine", routine).putExtra("mode", EditProductRoutineActivity.MODE_ADD);
        Activity searchScreen = Robolectric.buildActivity(SearchProductRoutineActivity_.class, search).setup().get();
        film("3401000000033", BarcodeFormat.EAN_13);
        searchScreen.findViewById(R.id.imageViewScanner).performClick();
        Activity scanner = Host.follow(searchScreen, ScanZxingActivity.class).get();
        // A known code starts the edit screen straight away, carrying the backend's product as its
        // routineProduct.
        Intent edit = started(scanner);
        assertEquals(EditProductRoutineActivity_.class.getName(), edit.getComponent().getClassName());
        assertEquals("Gentle Shower Gel", ((RoutineProduct) edit.getSerializableExtra("routineProduct")).getProductItem().getNom_produit());
        nextScan("3601234567894", BarcodeFormat.EAN_13);
        Host.until(() -> text(scanner, R.id.buttonOpen).equals(scanner.getString(R.string.addProductManual)));
        scanner.findViewById(R.id.bottomSheetBanner).performClick();
        RoutineProduct manual = (RoutineProduct) started(scanner).getSerializableExtra("routineProduct");
        // For an unknown code, the banner hands the edit screen a RoutineProduct whose first EAN
        // is the scanned code.
        assertEquals("3601234567894", manual.getProductItem().getEan().get(0));
    }

    @Test
    public void premiumScannerShowsItsLicenceError() throws Exception {
        Host.backend();
        Host.signIn("zoe");
        Host.grantPremium("zoe");
        Host.signIn("zoe");
        // The premium account gets ScanActivity_, whose window must show the "Scanning is
        // disabled" text somewhere in its view tree.
        Activity scanner = openScanner(true, ScanActivity_.class);
        Host.until(() -> shows(scanner.getWindow().getDecorView(), "Scanning is disabled"));
    }

    @Test
    public void deniedCameraShowsTheSettingsButton() throws Exception {
        Host.backend();
        Activity scanner = openScanner(false, ScanZxingActivity.class);
        // The denial is delivered by calling the permission callback directly, since no permission
        // was granted.
        scanner.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.layoutNoPermission).getVisibility());
        scanner.findViewById(R.id.openAppSettings).performClick();
        // The settings button opens the app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(scanner).getAction());
    }

    @Test
    public void lookupErrorShowsItsToastAndHidesTheSheet() throws Exception {
        Backend backend = Host.backend();
        int closed;
        // Binding port 0 yields a free port, which is closed again when the try block ends.
        // Requests to it then fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The scanner is opened before the backend address is changed, so only the lookup after
        // this point uses the closed port.
        System.setProperty("lanvoza.camera", "nothing.png");
        Activity scanner = openScanner(true, ScanZxingActivity.class);
        System.setProperty("lanvoza.backend", "http://127.0.0.1:" + closed);
        try {
            film("3401000000019", BarcodeFormat.EAN_13);
            Host.until(() -> scanner.getString(R.string.internetConnectionProblem).equals(ShadowToast.getTextOfLatestToast()));
            // After the failure, the bottom sheet is hidden, not left showing an earlier result.
            assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(scanner.findViewById(R.id.bottomSheetBanner)).getState());
        } finally {
            // System properties are shared by the whole process, so the backend address is
            // restored even if an assertion fails.
            System.setProperty("lanvoza.backend", backend.base());
        }
    }

    @Test
    public void anUnknownProductScannedAfterOneWithAnAlternativeNoteShowsNoNote() throws Exception {
        Host.backend();
        film("3401000000026", BarcodeFormat.EAN_13);
        Activity scanner = openScanner(true, ScanZxingActivity.class);
        Host.until(() -> text(scanner, R.id.nomProduit).equals("Rich Night Cream"));
        // The first product shows the alternative score layout.
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.linearLayoutBackNoteSur20Alt).getVisibility());
        nextScan("3601234567894", BarcodeFormat.EAN_13);
        Host.until(() -> text(scanner, R.id.nomProduit).equals(scanner.getString(R.string.helpUs)));
        // The unknown product that follows hides the alternative score layout instead of keeping
        // the earlier product's.
        assertEquals(View.GONE, scanner.findViewById(R.id.linearLayoutBackNoteSur20Alt).getVisibility());
    }
}

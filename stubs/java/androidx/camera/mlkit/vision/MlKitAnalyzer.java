// Stand-in for androidx.camera:camera-mlkit-vision, which is not served: an image analyser that
// reads each camera frame for its detectors and hands their results to a consumer on the given
// executor. ML Kit's barcode models do not load here, so a BarcodeScanner's work is handed on to
// ZXing core (served): it decodes the frame's bitmap, and each code becomes an ML Kit Barcode.
package androidx.camera.mlkit.vision;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.core.util.Consumer;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.interfaces.Detector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Reads each frame as a bitmap, closes the frame, and posts one Result on the executor; only the
 * BarcodeScanner detectors are served, by ZXing decoding the bitmap. updateTransform ignores its
 * matrix, so no coordinates are mapped to the target coordinate system, unlike CameraX.
 */
public class MlKitAnalyzer implements ImageAnalysis.Analyzer {

    private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<>(BarcodeFormat.class);

    static {
        FORMATS.put(BarcodeFormat.EAN_13, Barcode.FORMAT_EAN_13);
        FORMATS.put(BarcodeFormat.EAN_8, Barcode.FORMAT_EAN_8);
        FORMATS.put(BarcodeFormat.UPC_A, Barcode.FORMAT_UPC_A);
        FORMATS.put(BarcodeFormat.UPC_E, Barcode.FORMAT_UPC_E);
        FORMATS.put(BarcodeFormat.QR_CODE, Barcode.FORMAT_QR_CODE);
        FORMATS.put(BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_DATA_MATRIX);
        FORMATS.put(BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_128);
    }

    private final List<Detector<?>> detectors;
    private final int targetCoordinateSystem;
    private final Executor executor;
    private final Consumer<Result> consumer;

    public MlKitAnalyzer(@NonNull List<Detector<?>> detectors, int targetCoordinateSystem, @NonNull Executor executor, @NonNull Consumer<Result> consumer) {
        this.detectors = new ArrayList<>(detectors);
        this.targetCoordinateSystem = targetCoordinateSystem;
        this.executor = executor;
        this.consumer = consumer;
    }

    @Override
    public int getTargetCoordinateSystem() {
        return targetCoordinateSystem;
    }

    @Override
    public void updateTransform(@Nullable Matrix matrix) {
    }

    @Override
    public void analyze(@NonNull ImageProxy imageProxy) {
        Map<Detector<?>, Object> values = new HashMap<>();
        Bitmap bitmap = imageProxy.toBitmap();
        imageProxy.close();
        for (Detector<?> detector : detectors)
            if (detector instanceof BarcodeScanner)
                values.put(detector, decode(bitmap));
        executor.execute(() -> consumer.accept(new Result(values)));
    }

    /** The codes ZXing reads in the frame (none, or one), as ML Kit barcodes. */
    private static List<Barcode> decode(Bitmap bitmap) {
        List<Barcode> barcodes = new ArrayList<>();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, new ArrayList<>(FORMATS.keySet()));
        hints.put(DecodeHintType.TRY_HARDER, true);
        try {
            com.google.zxing.Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))), hints);
            barcodes.add(new Barcode(new Read(read)));
        } catch (Exception none) {
            // no code in this frame
        }
        return barcodes;
    }

    /** One ZXing read in the shape ML Kit's Barcode takes it. */
    private static final class Read implements BarcodeSource {
        private final com.google.zxing.Result read;

        Read(com.google.zxing.Result read) {
            this.read = read;
        }

        @Override public int getFormat() { return FORMATS.getOrDefault(read.getBarcodeFormat(), Barcode.FORMAT_UNKNOWN); }
        /**
         * Every QR code is reported as TYPE_TEXT and every other format as TYPE_PRODUCT, while ML
         * Kit parses the content into types such as URL or Wi-Fi.
         */
        @Override public int getValueType() { return read.getBarcodeFormat() == BarcodeFormat.QR_CODE ? Barcode.TYPE_TEXT : Barcode.TYPE_PRODUCT; }
        @Override public Rect getBoundingBox() { return null; }
        @Override public Barcode.CalendarEvent getCalendarEvent() { return null; }
        @Override public Barcode.ContactInfo getContactInfo() { return null; }
        @Override public Barcode.DriverLicense getDriverLicense() { return null; }
        @Override public Barcode.Email getEmail() { return null; }
        @Override public Barcode.GeoPoint getGeoPoint() { return null; }
        @Override public Barcode.Phone getPhone() { return null; }
        @Override public Barcode.Sms getSms() { return null; }
        @Override public Barcode.UrlBookmark getUrl() { return null; }
        @Override public Barcode.WiFi getWifi() { return null; }
        @Override public String getDisplayValue() { return read.getText(); }
        @Override public String getRawValue() { return read.getText(); }
        @Override public byte[] getRawBytes() { return read.getRawBytes(); }
        @Override public Point[] getCornerPoints() { return null; }
    }

    public static final class Result {
        private final Map<Detector<?>, Object> values;

        Result(Map<Detector<?>, Object> values) {
            this.values = values;
        }

        /** The detector's result for the frame, or null when it failed. */
        @SuppressWarnings("unchecked")
        @Nullable
        public <T> T getValue(@NonNull Detector<T> detector) {
            return (T) values.get(detector);
        }
    }
}

// Stand-in for the Scandit Data Capture SDK, which is not served: the barcode capture mode of a context.
// With the context's licence refused (always, here) no frame reaches it, so no barcode is ever
// reported; listeners are told when they start and stop observing.
package com.scandit.datacapture.barcode.capture;

import com.scandit.datacapture.barcode.feedback.BarcodeCaptureFeedback;
import com.scandit.datacapture.core.capture.DataCaptureContext;
import com.scandit.datacapture.core.capture.DataCaptureMode;
import com.scandit.datacapture.core.source.CameraSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Joins the context's modes on creation and keeps each listener once; nothing in this stub ever
 * calls onBarcodeScanned or onSessionUpdated, unlike Scandit, which reports barcodes from camera
 * frames.
 */
public class BarcodeCapture implements DataCaptureMode {

    private final BarcodeCaptureSettings settings;
    private final BarcodeCaptureFeedback feedback = new BarcodeCaptureFeedback();
    private final List<BarcodeCaptureListener> listeners = new CopyOnWriteArrayList<>();
    private DataCaptureContext context;
    private boolean enabled = true;

    private BarcodeCapture(DataCaptureContext context, BarcodeCaptureSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    public static BarcodeCapture forDataCaptureContext(DataCaptureContext context, BarcodeCaptureSettings settings) {
        BarcodeCapture barcodeCapture = new BarcodeCapture(context, settings);
        if (context != null)
            context.addMode(barcodeCapture);
        return barcodeCapture;
    }

    public static CameraSettings createRecommendedCameraSettings() {
        return new CameraSettings();
    }

    public BarcodeCaptureFeedback getFeedback() {
        return feedback;
    }

    /**
     * The flag is stored but read nowhere here, so disabling changes nothing, unlike Scandit,
     * where it stops processing.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void addListener(BarcodeCaptureListener listener) {
        if (listeners.contains(listener))
            return;
        listeners.add(listener);
        if (context != null)
            listener.onObservationStarted(this);
    }

    public void removeListener(BarcodeCaptureListener listener) {
        if (listeners.remove(listener) && context != null)
            listener.onObservationStopped(this);
    }

    @Override
    public void onRemovedFromContext(DataCaptureContext dataCaptureContext) {
        if (context == dataCaptureContext) {
            for (BarcodeCaptureListener listener : listeners)
                listener.onObservationStopped(this);
            context = null;
        }
    }
}

// Stand-in for the Scandit Data Capture SDK, which is not served: draws a capture's viewfinder on
// a view.
package com.scandit.datacapture.barcode.ui.overlay;

import android.graphics.Canvas;

import com.scandit.datacapture.barcode.capture.BarcodeCapture;
import com.scandit.datacapture.core.ui.DataCaptureView;
import com.scandit.datacapture.core.ui.overlay.DataCaptureOverlay;
import com.scandit.datacapture.core.ui.viewfinder.RectangularViewfinder;

/**
 * Registers itself on the view and draws only the viewfinder rectangle; the capture passed in is
 * not kept.
 */
public class BarcodeCaptureOverlay implements DataCaptureOverlay {

    private final DataCaptureView view;
    private RectangularViewfinder viewfinder;

    private BarcodeCaptureOverlay(BarcodeCapture barcodeCapture, DataCaptureView view) {
        this.view = view;
    }

    public static BarcodeCaptureOverlay newInstance(BarcodeCapture barcodeCapture, DataCaptureView view) {
        BarcodeCaptureOverlay overlay = new BarcodeCaptureOverlay(barcodeCapture, view);
        if (view != null)
            view.addOverlay(overlay);
        return overlay;
    }

    public void setViewfinder(RectangularViewfinder viewfinder) {
        this.viewfinder = viewfinder;
        if (view != null)
            view.invalidate();
    }

    @Override
    public void drawOn(Canvas canvas, int width, int height) {
        if (viewfinder != null)
            viewfinder.draw(canvas, width, height);
    }
}

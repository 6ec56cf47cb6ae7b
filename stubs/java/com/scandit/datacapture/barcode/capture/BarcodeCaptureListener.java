// Stand-in for the Scandit Data Capture SDK, which is not served: told about a barcode capture.
package com.scandit.datacapture.barcode.capture;

import com.scandit.datacapture.core.data.FrameData;

public interface BarcodeCaptureListener {

    void onBarcodeScanned(BarcodeCapture barcodeCapture, BarcodeCaptureSession session, FrameData frameData);

    void onSessionUpdated(BarcodeCapture barcodeCapture, BarcodeCaptureSession session, FrameData frameData);

    void onObservationStarted(BarcodeCapture barcodeCapture);

    void onObservationStopped(BarcodeCapture barcodeCapture);
}

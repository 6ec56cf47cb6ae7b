// Stand-in for the Scandit Data Capture SDK, which is not served: the barcodes of one processed frame.
package com.scandit.datacapture.barcode.capture;

import com.scandit.datacapture.barcode.data.Barcode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BarcodeCaptureSession {

    private final List<Barcode> newlyRecognizedBarcodes;

    public BarcodeCaptureSession(List<Barcode> newlyRecognizedBarcodes) {
        this.newlyRecognizedBarcodes = Collections.unmodifiableList(new ArrayList<>(newlyRecognizedBarcodes));
    }

    public List<Barcode> getNewlyRecognizedBarcodes() {
        return newlyRecognizedBarcodes;
    }
}

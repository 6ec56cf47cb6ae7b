// Stand-in for the Scandit Data Capture SDK, which is not served: the barcode types.
package com.scandit.datacapture.barcode.data;

public enum Symbology {
    EAN13_UPCA,
    EAN8,
    QR,
    DATA_MATRIX
}

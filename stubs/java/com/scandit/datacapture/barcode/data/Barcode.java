// Stand-in for the Scandit Data Capture SDK, which is not served: one recognised barcode.
package com.scandit.datacapture.barcode.data;

public class Barcode {

    private final Symbology symbology;
    private final String data;

    public Barcode(Symbology symbology, String data) {
        this.symbology = symbology;
        this.data = data;
    }

    public Symbology getSymbology() {
        return symbology;
    }

    public String getData() {
        return data;
    }
}

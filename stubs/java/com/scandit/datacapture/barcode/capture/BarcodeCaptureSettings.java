// Stand-in for the Scandit Data Capture SDK, which is not served: which symbologies a capture looks for
// (none at first).
package com.scandit.datacapture.barcode.capture;

import com.scandit.datacapture.barcode.data.Symbology;

import java.util.EnumSet;

public class BarcodeCaptureSettings {

    final EnumSet<Symbology> enabled = EnumSet.noneOf(Symbology.class);

    public void enableSymbology(Symbology symbology, boolean enable) {
        if (enable)
            enabled.add(symbology);
        else
            enabled.remove(symbology);
    }
}

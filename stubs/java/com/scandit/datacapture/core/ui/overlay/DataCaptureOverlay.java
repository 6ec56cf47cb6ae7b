// Stand-in for the Scandit Data Capture SDK, which is not served: something drawn over a DataCaptureView.
package com.scandit.datacapture.core.ui.overlay;

import android.graphics.Canvas;

public interface DataCaptureOverlay {

    void drawOn(Canvas canvas, int width, int height);
}

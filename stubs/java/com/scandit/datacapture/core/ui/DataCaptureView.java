// Stand-in for the Scandit Data Capture SDK, which is not served: the view of a capture context. It shows
// the context's licence error (no key validates here, so it always does) over its overlays.
package com.scandit.datacapture.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.scandit.datacapture.core.capture.DataCaptureContext;
import com.scandit.datacapture.core.ui.overlay.DataCaptureOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills its parent with black, shows an unlicensed context's error as a centred banner, and draws
 * overlays beneath its child views.
 */
public class DataCaptureView extends FrameLayout {

    private final List<DataCaptureOverlay> overlays = new ArrayList<>();

    private DataCaptureView(Context context, DataCaptureContext dataCaptureContext) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!dataCaptureContext.isLicensed()) {
            TextView error = new TextView(context);
            error.setText(dataCaptureContext.getLicenseError());
            error.setTextColor(Color.WHITE);
            error.setBackgroundColor(0xCCB00020);
            error.setGravity(Gravity.CENTER);
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            error.setPadding(padding, padding, padding, padding);
            addView(error, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    public static DataCaptureView newInstance(Context context, DataCaptureContext dataCaptureContext) {
        // Records the application context that Feedback.emit needs, so feedback stays silent until
        // a view exists.
        DataCaptureContext.useApplicationContext(context);
        return new DataCaptureView(context, dataCaptureContext);
    }

    public void addOverlay(DataCaptureOverlay overlay) {
        if (!overlays.contains(overlay))
            overlays.add(overlay);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (DataCaptureOverlay overlay : overlays)
            overlay.drawOn(canvas, getWidth(), getHeight());
        super.dispatchDraw(canvas);
    }
}

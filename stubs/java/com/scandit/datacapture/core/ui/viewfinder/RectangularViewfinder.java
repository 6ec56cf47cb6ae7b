// Stand-in for the Scandit Data Capture SDK, which is not served: a rectangle showing where to hold the code.
package com.scandit.datacapture.core.ui.viewfinder;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class RectangularViewfinder {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RectangularViewfinder() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4f);
    }

    /** A rectangle of 80% of the width and 30% of the height, in the middle. */
    public void draw(Canvas canvas, int width, int height) {
        float w = width * 0.8f, h = height * 0.3f;
        RectF rect = new RectF((width - w) / 2f, (height - h) / 2f, (width + w) / 2f, (height + h) / 2f);
        canvas.drawRoundRect(rect, 16f, 16f, paint);
    }
}

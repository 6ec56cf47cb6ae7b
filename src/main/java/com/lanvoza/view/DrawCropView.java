/*
 * Keeps a fit matrix from picture to view and its inverse, both recomputed on a new picture or a
 * size change. Touches pass through the inverse into picture coordinates, where strokes are built
 * and stored. Drawing goes back through the fit matrix, with stroke widths divided by the
 * on-screen scale (the parent's zoom included) so lines keep a constant thickness.
 * getActualVisibleBitmap reads the parent's zoom and position to cut out what is seen. Adding or
 * undoing a shape calls notifyShapesChanged, which finds the analysis activity through the context
 * chain and switches its buttons.
 */
package com.lanvoza.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lanvoza.AnalyseCreateActivity;
import com.lanvoza.AnalyseCreatePhotoFragment;
import com.lanvoza.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows a picture fitted in the view and lets the user outline the parts to keep with a finger.
 * Type 1 (scale) leaves the touches to the parent, which moves and zooms the picture; type 2
 * (shape) draws: each stroke is closed into a shape when the finger is lifted. crop() cuts the
 * picture to the shapes, the rest painted white, and hands the result to the OnCropListener.
 * Shapes are kept in picture coordinates, so they follow the picture whatever the zoom.
 */
public class DrawCropView extends View {

    public static final int TYPE_SCALE = 1;
    public static final int TYPE_SHAPE = 2;

    private static final float STROKE_DP = 3f;
    private static final float MAGNIFIER_RADIUS_DP = 56f;
    private static final float MAGNIFIER_ZOOM = 2f;
    /**
     * Minimum width and height, in picture pixels, of a closed stroke's bounds for it to be kept.
     */
    private static final float MIN_SHAPE_SIZE = 10f;

    public interface OnCropListener {
        void onCrop(Bitmap bitmap);
    }

    private Bitmap bitmap;
    private BitmapShader magnifierShader;
    /**
     * Maps picture pixels to view pixels; identity while there is no picture or the view has no
     * size yet.
     */
    private final Matrix drawMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    private final Matrix shaderMatrix = new Matrix();

    private final ArrayList<Path> shapes = new ArrayList<>();
    /**
     * Stroke under the finger, or null; it is added to shapes only when the finger lifts.
     */
    private Path currentPath;

    private int type = TYPE_SCALE;
    private boolean magnifierEnabled = true;
    private boolean touching = false;
    /**
     * Last finger position in view coordinates, read when placing and filling the magnifier.
     */
    private float touchX, touchY;

    private OnCropListener onCropListener;
    private File fileOCR;

    private final float density;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint magnifierPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint magnifierBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawCropView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        int color = ContextCompat.getColor(context, R.color.rose);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(color);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);
        // An alpha of 60 out of 255 makes the fill translucent so the picture shows through a kept
        // shape.
        fillPaint.setAlpha(60);

        magnifierBorderPaint.setStyle(Paint.Style.STROKE);
        magnifierBorderPaint.setStrokeWidth(2 * density);
        magnifierBorderPaint.setColor(Color.WHITE);
    }

    /**
     * Shows this picture; shapes drawn on the previous one are dropped.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // CLAMP extends the edge pixels past the picture, so the magnifier near an edge shows them
        // stretched rather than a repeat of the picture.
        magnifierShader = bitmap != null ? new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) : null;
        magnifierPaint.setShader(magnifierShader);
        // init also refits the matrix, which the new picture's size requires.
        init();
    }

    /**
     * Drops every shape and fits the picture in the view again.
     */
    public void init() {
        shapes.clear();
        currentPath = null;
        touching = false;
        updateMatrix();
        invalidate();
    }

    public void setType(int type) {
        this.type = type;
        if (type != TYPE_SHAPE) {
            // Leaving shape mode drops a stroke under way without keeping it.
            endStroke();
        }
    }

    public void setMagnifierEnabled(boolean magnifierEnabled) {
        this.magnifierEnabled = magnifierEnabled;
    }

    public void setOnCropListener(OnCropListener onCropListener) {
        this.onCropListener = onCropListener;
    }

    /**
     * The file the visible picture was last saved to.
     */
    public void setFileOCR(File fileOCR) {
        this.fileOCR = fileOCR;
    }

    /**
     * Removes the last shape drawn.
     */
    public void undo() {
        if (!shapes.isEmpty()) {
            shapes.remove(shapes.size() - 1);
            notifyShapesChanged();
            invalidate();
        }
    }

    /**
     * Cuts the picture to the bounds of the shapes, keeping only what they enclose. Nothing
     * happens without a shape.
     */
    public void crop() {
        if (bitmap == null || shapes.isEmpty()) {
            return;
        }
        Path union = new Path();
        for (Path shape : shapes) {
            // The union counts overlapping shapes once and gives one region for both the clip and
            // its bounds.
            union.op(shape, Path.Op.UNION);
        }
        RectF bounds = new RectF();
        union.computeBounds(bounds, true);
        Rect area = bitmapArea(bounds);
        if (area == null) {
            return;
        }

        // Example: union bounds from 10.4 to 120.7 across give an area from 10 to 121, so a result
        // 111 pixels wide.
        Bitmap result = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        // Moving the origin to the area's corner lets the clip and the picture be drawn in picture
        // coordinates.
        canvas.translate(-area.left, -area.top);
        // Pixels outside the union keep the white painted above.
        canvas.clipPath(union);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);

        shapes.clear();
        invalidate();
        if (onCropListener != null) {
            onCropListener.onCrop(result);
        }
    }

    /**
     * The part of the picture left on screen by the zoom and move of the parent view.
     */
    public Bitmap getActualVisibleBitmap() {
        if (bitmap == null) {
            return null;
        }
        RectF visible = new RectF(0, 0, getWidth(), getHeight());
        // The parent is taken as the view that is zoomed and moved, and its parent as the frame it
        // is seen through.
        if (getParent() instanceof View && ((View) getParent()).getParent() instanceof View) {
            View zoomView = (View) getParent();
            View container = (View) zoomView.getParent();
            // The container's own bounds, shifted by the zoom view's position into the zoom view's
            // frame before its scale and translation.
            RectF containerRect = new RectF(-zoomView.getLeft(), -zoomView.getTop(), container.getWidth() - zoomView.getLeft(), container.getHeight() - zoomView.getTop());
            Matrix inverse = new Matrix();
            if (zoomView.getMatrix().invert(inverse)) {
                // Undoing the zoom view's transformation gives the part of it that the container
                // shows; the offset below then moves this into this view's coordinates.
                inverse.mapRect(containerRect);
            }
            containerRect.offset(-getLeft(), -getTop());
            // With no overlap the whole picture is returned.
            if (!visible.intersect(containerRect)) {
                return bitmap;
            }
        }
        RectF inBitmap = new RectF(visible);
        // Maps the visible view rectangle back into picture pixels.
        inverseMatrix.mapRect(inBitmap);
        Rect area = bitmapArea(inBitmap);
        if (area == null) {
            return bitmap;
        }
        // An area covering the whole picture returns it as is, without a new bitmap.
        if (area.width() == bitmap.getWidth() && area.height() == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
    }

    /**
     * The whole pixels of the picture that rect (in picture coordinates) covers, or null for none.
     */
    private Rect bitmapArea(RectF rect) {
        // Floor and ceil take in partly covered pixels: 2.3 to 7.6 becomes 2 to 8.
        Rect area = new Rect((int) Math.floor(rect.left), (int) Math.floor(rect.top), (int) Math.ceil(rect.right), (int) Math.ceil(rect.bottom));
        // Null when the rect misses the picture or is left with no width or height.
        if (!area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || area.isEmpty()) {
            return null;
        }
        return area;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        drawMatrix.reset();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            // Example: a 1080×1920 view and a 2000×1000 picture give scale min(0.54, 1.92) = 0.54,
            // so a 1080×540 image with dx 0 and dy (1920 − 540) / 2 = 690.
            float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            float dx = (getWidth() - bitmap.getWidth() * scale) / 2f;
            float dy = (getHeight() - bitmap.getHeight() * scale) / 2f;
            drawMatrix.setScale(scale, scale);
            drawMatrix.postTranslate(dx, dy);
        }
        drawMatrix.invert(inverseMatrix);
    }

    /**
     * Screen pixels per picture pixel, counting the zoom of the parent view.
     */
    private float screenScale() {
        float[] values = new float[9];
        drawMatrix.getValues(values);
        // MSCALE_X holds the fit scale, equal on both axes since only a uniform scale and a
        // translation are set.
        float scale = values[Matrix.MSCALE_X];
        if (getParent() instanceof View) {
            scale *= Math.abs(((View) getParent()).getScaleX());
        }
        // Falls back to 1 so the stroke width division never divides by zero.
        return scale > 0f ? scale : 1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, drawMatrix, bitmapPaint);

        canvas.save();
        canvas.concat(drawMatrix);
        // Example: density 3, fit 0.54 and parent zoom 2 give 9 / 1.08 ≈ 8.33 picture pixels,
        // about 9 screen pixels, which is 3 dp.
        strokePaint.setStrokeWidth(STROKE_DP * density / screenScale());
        for (Path shape : shapes) {
            // Fill before outline, so the outline stays on top.
            canvas.drawPath(shape, fillPaint);
            canvas.drawPath(shape, strokePaint);
        }
        if (currentPath != null) {
            // The stroke under way is outlined only; it has no fill until it is closed and kept.
            canvas.drawPath(currentPath, strokePaint);
        }
        canvas.restore();

        if (magnifierEnabled && touching && magnifierShader != null) {
            drawMagnifier(canvas);
        }
    }

    /**
     * A zoomed circle of the area under the finger, in the top corner away from it.
     */
    private void drawMagnifier(Canvas canvas) {
        float radius = MAGNIFIER_RADIUS_DP * density;
        float margin = 8 * density;
        // A finger in the left half puts the circle at the top right, otherwise at the top left.
        float cx = touchX < getWidth() / 2f ? getWidth() - radius - margin : radius + margin;
        float cy = radius + margin;

        shaderMatrix.set(drawMatrix);
        shaderMatrix.postScale(MAGNIFIER_ZOOM, MAGNIFIER_ZOOM, touchX, touchY);
        // Picture to view, zoomed twice around the finger, then shifted so the point under the
        // finger lands at the circle's centre.
        shaderMatrix.postTranslate(cx - touchX, cy - touchY);
        magnifierShader.setLocalMatrix(shaderMatrix);
        canvas.drawCircle(cx, cy, radius, magnifierPaint);

        if (currentPath != null) {
            canvas.save();
            Path clip = new Path();
            clip.addCircle(cx, cy, radius, Path.Direction.CW);
            canvas.clipPath(clip);
            // Drawing through the same matrix puts the stroke where it lies in the zoomed picture.
            canvas.concat(shaderMatrix);
            float stroke = strokePaint.getStrokeWidth();
            // Halving the width undoes the double zoom, so the line looks as thick as outside the
            // circle.
            strokePaint.setStrokeWidth(stroke / MAGNIFIER_ZOOM);
            canvas.drawPath(currentPath, strokePaint);
            strokePaint.setStrokeWidth(stroke);
            canvas.restore();
        }
        canvas.drawCircle(cx, cy, radius, magnifierBorderPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In scale mode, or with no picture, returning false leaves the gesture to the parent.
        if (type != TYPE_SHAPE || bitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (getParent() != null) {
                    // Stops the parent from taking the stroke as a move or zoom.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                float[] point = toBitmap(event.getX(), event.getY());
                currentPath = new Path();
                currentPath.moveTo(point[0], point[1]);
                touching = true;
                touchX = event.getX();
                touchY = event.getY();
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    // Points batched into one event are added too, so a fast stroke keeps its
                    // curve.
                    for (int h = 0; h < event.getHistorySize(); h++) {
                        float[] point = toBitmap(event.getHistoricalX(h), event.getHistoricalY(h));
                        currentPath.lineTo(point[0], point[1]);
                    }
                    float[] point = toBitmap(event.getX(), event.getY());
                    currentPath.lineTo(point[0], point[1]);
                    touchX = event.getX();
                    touchY = event.getY();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (currentPath != null) {
                    float[] point = toBitmap(event.getX(), event.getY());
                    currentPath.lineTo(point[0], point[1]);
                    // Closing joins the last point to the first, turning the stroke into a shape.
                    currentPath.close();
                    RectF bounds = new RectF();
                    currentPath.computeBounds(bounds, true);
                    // A tap or a line encloses nothing and is not kept.
                    if (bounds.width() >= MIN_SHAPE_SIZE && bounds.height() >= MIN_SHAPE_SIZE) {
                        shapes.add(currentPath);
                        notifyShapesChanged();
                    }
                }
                endStroke();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endStroke();
                return true;
        }
        // Other actions, such as a second finger, are consumed without effect.
        return true;
    }

    private void endStroke() {
        currentPath = null;
        touching = false;
        invalidate();
    }

    /**
     * View coordinates to picture coordinates, kept inside the picture.
     */
    private float[] toBitmap(float x, float y) {
        float[] point = {x, y};
        inverseMatrix.mapPoints(point);
        // Clamping pins strokes that leave the picture to its edge, so shapes stay inside it.
        point[0] = Math.max(0f, Math.min(bitmap.getWidth(), point[0]));
        point[1] = Math.max(0f, Math.min(bitmap.getHeight(), point[1]));
        return point;
    }

    /**
     * On the analysis screen, the crop and undo buttons show while there is a shape to crop, and
     * the next button otherwise.
     */
    private void notifyShapesChanged() {
        Context context = getContext();
        // Unwraps layers of ContextWrapper until the analysis activity or the end of the chain is
        // reached.
        while (context instanceof ContextWrapper && !(context instanceof AnalyseCreateActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof AnalyseCreateActivity)) {
            // Outside the analysis activity, shape changes update nothing.
            return;
        }
        AnalyseCreateActivity activity = (AnalyseCreateActivity) context;
        AnalyseCreatePhotoFragment fragment = activity.getAnalyseCreatePhotoPreciseFragment();
        if (shapes.isEmpty()) {
            activity.hideButtonCrop();
            activity.showButtonNext();
            if (fragment != null) fragment.setUndoVisibility(false);
        } else {
            activity.showButtonCrop();
            activity.hideButtonNext();
            activity.displayReinitButton();
            if (fragment != null) fragment.setUndoVisibility(true);
        }
    }
}

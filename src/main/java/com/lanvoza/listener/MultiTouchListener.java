package com.lanvoza.listener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.lanvoza.AnalyseCreateActivity;

/**
 * Moves a view with one finger, and scales and rotates it with two, around the point between the
 * fingers. Positions are taken in the parent's coordinates, so the view's own transform does not
 * make the gesture jump.
 */
public class MultiTouchListener implements View.OnTouchListener {

    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 10f;

    private float prevX, prevY;
    private float prevMidX, prevMidY, prevSpan, prevAngle;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                storeOneFinger(view, event, 0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    storeTwoFingers(view, event, -1);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    scaleRotate(view, event);
                } else {
                    float[] point = toParent(view, event.getX(0), event.getY(0));
                    view.setTranslationX(view.getTranslationX() + point[0] - prevX);
                    view.setTranslationY(view.getTranslationY() + point[1] - prevY);
                    prevX = point[0];
                    prevY = point[1];
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // The gesture goes on with the fingers that stay down.
                int upIndex = event.getActionIndex();
                if (event.getPointerCount() > 2) {
                    storeTwoFingers(view, event, upIndex);
                } else {
                    storeOneFinger(view, event, upIndex == 0 ? 1 : 0);
                }
                notifyScaleEnd(view);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                notifyScaleEnd(view);
                break;
        }
        return true;
    }

    /**
     * Back to the original position, size and angle.
     */
    public void resetAll(View view) {
        resetScale(view);
        view.setRotation(0f);
    }

    /**
     * Back to the original position and size; the angle is kept.
     */
    public void resetScale(View view) {
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    private void scaleRotate(View view, MotionEvent event) {
        float[] fingers = twoFingers(view, event, 0, 1);
        float midX = fingers[0];
        float midY = fingers[1];
        float span = fingers[2];
        float angle = fingers[3];

        // The view point under the previous middle of the fingers must end up under the new one.
        float[] anchor = toLocal(view, prevMidX, prevMidY);

        if (prevSpan > 0f && span > 0f) {
            float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, view.getScaleX() * span / prevSpan));
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
        view.setRotation(view.getRotation() + angle - prevAngle);

        float[] moved = toParent(view, anchor[0], anchor[1]);
        view.setTranslationX(view.getTranslationX() + midX - moved[0]);
        view.setTranslationY(view.getTranslationY() + midY - moved[1]);

        prevMidX = midX;
        prevMidY = midY;
        prevSpan = span;
        prevAngle = angle;
    }

    /**
     * Stores the first two pointers other than skipIndex as the reference of a two-finger gesture.
     */
    private void storeTwoFingers(View view, MotionEvent event, int skipIndex) {
        int first = -1;
        int second = -1;
        for (int i = 0; i < event.getPointerCount() && second == -1; i++) {
            if (i == skipIndex) continue;
            if (first == -1) first = i;
            else second = i;
        }
        float[] fingers = twoFingers(view, event, first, second);
        prevMidX = fingers[0];
        prevMidY = fingers[1];
        prevSpan = fingers[2];
        prevAngle = fingers[3];
    }

    /**
     * Middle (x, y), distance and angle in degrees of two pointers, in the parent's coordinates.
     */
    private float[] twoFingers(View view, MotionEvent event, int first, int second) {
        float[] p0 = toParent(view, event.getX(first), event.getY(first));
        float[] p1 = toParent(view, event.getX(second), event.getY(second));
        return new float[]{
                (p0[0] + p1[0]) / 2f,
                (p0[1] + p1[1]) / 2f,
                (float) Math.hypot(p1[0] - p0[0], p1[1] - p0[1]),
                (float) Math.toDegrees(Math.atan2(p1[1] - p0[1], p1[0] - p0[0]))
        };
    }

    private void storeOneFinger(View view, MotionEvent event, int index) {
        float[] point = toParent(view, event.getX(index), event.getY(index));
        prevX = point[0];
        prevY = point[1];
    }

    private float[] toParent(View view, float x, float y) {
        float[] point = {x, y};
        view.getMatrix().mapPoints(point);
        point[0] += view.getLeft();
        point[1] += view.getTop();
        return point;
    }

    private float[] toLocal(View view, float x, float y) {
        float[] point = {x - view.getLeft(), y - view.getTop()};
        Matrix inverse = new Matrix();
        if (view.getMatrix().invert(inverse)) {
            inverse.mapPoints(point);
        }
        return point;
    }

    /**
     * The crop screen redraws its shapes for the new size once a gesture ends.
     */
    private void notifyScaleEnd(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper && !(context instanceof AnalyseCreateActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof AnalyseCreateActivity) {
            ((AnalyseCreateActivity) context).photoOCRScaleEnd();
        }
    }
}

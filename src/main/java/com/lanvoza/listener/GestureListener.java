package com.lanvoza.listener;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Logs each gesture and consumes it; no other action is taken.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener{
    /**
     * Tag is built from the runtime class, so subclasses log under their own name.
     */
    private final String LOGTAG = "IB-"+getClass().getSimpleName();

    /** onDown
     * Manage Down Gesture.
     * @param motionEvent The motion event.
     * @return The action.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        Log.v(LOGTAG, "onDown: ");

        // Returning true from onDown is required for GestureDetector to deliver the later tap,
        // scroll and fling callbacks.
        return true;
    }

    /** onSingleTapConfirmed
     * Manage Single Tap Confirmed.
     * @param motionEvent The motion event.
     * @return The action.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        Log.v(LOGTAG, "onSingleTapConfirmed: ");

        return true;
    }

    /** onLongPress
     * Manage Long Press.
     * @param motionEvent The motion event.
     */
    @Override
    public void onLongPress(MotionEvent motionEvent) {
        Log.v(LOGTAG, "onLongPress: ");
    }

    /** onDoubleTap
     * Manage Double Tap.
     * @param motionEvent The motion event.
     * @return The action.
     */
    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        Log.v(LOGTAG, "onDoubleTap: ");

        return true;
    }

    /** onScroll
     * Manage Scroll Tap.
     * @param e1 The first motion event.
     * @param e2 The second motion event.
     * @param distanceX The distance X.
     * @param distanceY the distance Y.
     * @return The action.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Log.v(LOGTAG, "onScroll: ");

        // true reports the scroll as consumed to whoever forwards events to the detector.
        return true;
    }

    /** onFling
     * Manage Fling event.
     * @param e1 The first motion event.
     * @param e2 The second motion event.
     * @param velocityX The velocity X.
     * @param velocityY the velocity Y.
     * @return The action.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.v(LOGTAG, "onFling: ");

        return true;
    }
}

/*
 * Extends the linear layout manager in two ways. Errors thrown during layout are printed instead
 * of propagating. Smooth scrolls go through an inner scroller that moves the target item to the
 * top edge at a fixed speed scaled by screen density.
 */
package com.lanvoza.tools;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class IBLinearLayoutManager extends LinearLayoutManager {

    public IBLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * Any exception from the normal layout pass is printed and dropped, so the app does not crash
     * during that pass.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        final RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(
                recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class TopSnappedSmoothScroller extends LinearSmoothScroller {
        /**
         * Dividing by densityDpi gives milliseconds per pixel. At 480 dpi that is 16/480 ≈ 0.033
         * ms, so a 1000 px scroll takes about 33 ms.
         */
        private final float MILLISECONDS_PER_INCH = 16f;

        public TopSnappedSmoothScroller(Context context) {
            super(context);
        }

        /**
         * Asks the enclosing manager for the scroll direction toward the target.
         */
        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return IBLinearLayoutManager.this
                    .computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
        }

        /**
         * Aligns the target item's top with the top of the list.
         */
        @Override
        protected int getVerticalSnapPreference() {
            return SNAP_TO_START;
        }
    }
}

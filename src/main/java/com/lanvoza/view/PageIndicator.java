/*
 * Mirrors a ViewPager through three listeners: a page change moves the highlight, while a data
 * change or an adapter swap calls refresh, which rereads the page count and current item. A new
 * count asks for a new layout because the measured width depends on it. onDraw then centres the
 * row of dots in the padded area.
 */
package com.lanvoza.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanvoza.R;

/**
 * Row of dots, one per page of a ViewPager, the current page's dot highlighted. Nothing is drawn
 * for a single page.
 */
public class PageIndicator extends View {

    private ViewPager viewPager;
    private PagerAdapter adapter;
    private int pageCount = 0;
    private int currentPage = 0;

    /**
     * Dot radius and the space between two dots, 3 dp and 6 dp in pixels.
     */
    private final float radius;
    private final float gap;
    private final Paint paintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            invalidate();
        }
    };

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }
    };

    private final ViewPager.OnAdapterChangeListener onAdapterChangeListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(@NonNull ViewPager pager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            // Moves the data observer from the old adapter to the new one and refreshes.
            watchAdapter(newAdapter);
        }
    };

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        gap = 6 * density;
        paintSelected.setStyle(Paint.Style.FILL);
        paintSelected.setColor(ContextCompat.getColor(context, R.color.rose));
        paintUnselected.setStyle(Paint.Style.FILL);
        paintUnselected.setColor(ContextCompat.getColor(context, R.color.greyBD));
    }

    /**
     * Follows this pager's page changes and its adapter's item count. A previous pager is let go.
     */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(onPageChangeListener);
            this.viewPager.removeOnAdapterChangeListener(onAdapterChangeListener);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(onPageChangeListener);
        viewPager.addOnAdapterChangeListener(onAdapterChangeListener);
        watchAdapter(viewPager.getAdapter());
    }

    private void watchAdapter(PagerAdapter newAdapter) {
        // Unregistering first keeps a replaced adapter from still refreshing this view.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataSetObserver);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        refresh();
    }

    private void refresh() {
        int count = adapter != null ? adapter.getCount() : 0;
        // The current item is reread along with the count, not only on page selection.
        currentPage = viewPager != null ? viewPager.getCurrentItem() : 0;
        // Only a new count changes the size, so only then is layout requested; a redraw is always
        // asked for.
        if (count != pageCount) {
            pageCount = count;
            requestLayout();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 4 pages at density 2 give radius 6 and gap 12, so 4 × 12 + 3 × 12 = 84 pixels
        // plus padding; max(0, …) keeps zero pages at zero width.
        int width = getPaddingLeft() + getPaddingRight() + Math.round(pageCount * 2 * radius + Math.max(0, pageCount - 1) * gap);
        int height = getPaddingTop() + getPaddingBottom() + Math.round(2 * radius);
        // resolveSize lets the parent's measure spec cap or override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A single page still reserves one dot's width from onMeasure but draws nothing.
        if (pageCount <= 1) {
            return;
        }
        float contentWidth = pageCount * 2 * radius + (pageCount - 1) * gap;
        // Centre of the first dot: left padding, half the spare width, then one radius.
        float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2f + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < pageCount; i++) {
            // Successive centres are one diameter plus one gap apart.
            float cx = startX + i * (2 * radius + gap);
            canvas.drawCircle(cx, cy, radius, i == currentPage ? paintSelected : paintUnselected);
        }
    }
}

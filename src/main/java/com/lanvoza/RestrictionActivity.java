/*
 * Hosts three restriction pages, RestrictionFamilleFragment_, RestrictionNaturalExtractFragment_
 * and RestrictionIngredientFragment_, in a LockableViewPager with a TabLayout. onCreate builds the
 * fragment list and adapter before any views exist. init is called by RestrictionActivity_ once
 * the views are bound, and it attaches the adapter, keeps every page alive off-screen and links
 * the tabs. The selected tab is kept across recreation in the saved-state bundle. The valid menu
 * item closes the screen, and updateCount refreshes the adapter on the UI thread.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanvoza.adapter.RestrictionNavPagerAdapter;
import com.lanvoza.delegate.RestrictionDelegate;
import com.lanvoza.view.LockableViewPager;

import java.util.List;
import java.util.Vector;

public class RestrictionActivity extends MasterActivity implements RestrictionDelegate {
    private static final String POSITION = "POSITION";

    /**
     * List order is tab order, indices 0 to 2.
     */
    private List<Fragment> fragments = new Vector<>();

    LockableViewPager viewPagerRestriction;

    TabLayout tabLayoutRestriction;

    private RestrictionNavPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate, which RestrictionActivity_ runs before setting the layout, so the
        // adapter exists when init binds it.
        fragments.add(new RestrictionFamilleFragment_());
        fragments.add(new RestrictionNaturalExtractFragment_());
        fragments.add(new RestrictionIngredientFragment_());
        adapter = new RestrictionNavPagerAdapter(getSupportFragmentManager(), fragments, this);
    }

    void init() {
        viewPagerRestriction.setAdapter(adapter);
        // A limit equal to the page count, here 3, keeps every page's fragment alive while
        // swiping.
        viewPagerRestriction.setOffscreenPageLimit(fragments.size());

        viewPagerRestriction.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int i) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        tabLayoutRestriction.setupWithViewPager(viewPagerRestriction);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_restriction, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the valid item is handled here; any other item, including the return button, goes
        // to the parent.
        if (item.getItemId() != R.id.valid) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the selected tab position
        outState.putInt(POSITION, tabLayoutRestriction.getSelectedTabPosition());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to tab 0 when POSITION is absent from the bundle.
        viewPagerRestriction.setCurrentItem(savedInstanceState.getInt(POSITION));
    }

    @Override
    protected void onStart() {
        super.onStart();
        getSupportActionBar().setTitle(getResources().getString(R.string.myRestriction));
    }

    @Override
    public void updateCount(int restrictionIngredientCount) {
        runOnUiThread(() -> {
            // Posted to the UI thread because the adapter and tabs are views' data and must be
            // changed there.
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    protected boolean showReturnButton() {
        return true;
    }
}

/*
 * Shows two HFFragment_ pages, a general one of type 0 and a favorites one of type 1, in a pager
 * that cannot be swiped, with tabs to switch between them. HFUtils remembers the active tab across
 * pages and reopens it in init, and the pager listener keeps it current. The filter menu item is
 * visible only on the favorites page when categories exist, and it opens a side drawer holding an
 * HFFilterFragment. As the HFDelegate, the activity receives category lists, edit requests and
 * filter choices, and forwards them to the favorites fragment or to an edit bottom sheet. onCreate
 * must build the adapter and hfUtils before init attaches them to the pager.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanvoza.adapter.HFNavPagerAdapter;
import com.lanvoza.delegate.HFDelegate;
import com.lanvoza.model.FavoritesCategory;
import com.lanvoza.tools.HFUtils;
import com.lanvoza.tools.Tools;
import com.lanvoza.view.LockableViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class HFActivity extends MasterActivity implements HFDelegate, HFFilterFragment.OnFragmentInteractionListener {
    /**
     * Bundle key for the selected tab across state save and restore.
     */
    private static String POSITION  = "POSITION";
    LockableViewPager viewPagerHF;

    TabLayout tabLayoutHF;

    DrawerLayout drawerLayoutMansonry;

    LinearLayout bottomSheetCategoryFavorite;

    private MenuItem menuFilter;

    private HFFilterFragment hfFilterFragment;

    /**
     * List order is the page order: index 0 is the general page and index 1 the favorites page.
     * Several checks compare the page index to 1.
     */
    private List<HFFragment_> fragments = new Vector<>();

    /**
     * Written by prepareFilter and read by setMenuFilterVisibility.
     */
    private Boolean hasCategories = false;

    private HFNavPagerAdapter adapter;

    private HFFragment_ favoritesFragment;

    private FavoritesCategory editFavoritesCategory;

    private EditFavoriteCategoryBottomSheetFragment_ editFavoriteCategoryBottomSheetFragment;

    private HFUtils hfUtils;

    private boolean fromRoutine = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mansonry, menu);
        // setMenuFilterVisibility does nothing while menuFilter is null. Calling it once the item
        // exists applies any hasCategories state set before the menu was built.
        this.menuFilter = menu.findItem(R.id.filter);
        setMenuFilterVisibility();
        return true;
    }

    @Override
    protected boolean showReturnButton() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false when the extra is absent, and is passed to both fragments.
        fromRoutine = getIntent().getBooleanExtra("fromRoutine", false);

        // adapter
        HFFragment_ hfFragment = new HFFragment_();
        hfFragment.setType(0);
        hfFragment.setFromRoutine(fromRoutine);
        fragments.add(hfFragment);

        favoritesFragment = new HFFragment_();
        favoritesFragment.setType(1);
        favoritesFragment.setFromRoutine(fromRoutine);
        fragments.add(favoritesFragment);

        adapter = new HFNavPagerAdapter(getSupportFragmentManager(),
                fragments,
                this);
        hfUtils = HFUtils.getInstance(this);
    }

    void init() {
        viewPagerHF.setAdapter(adapter);
        // With swiping off, pages change only through the tabs or setCurrentItem.
        viewPagerHF.setSwipeable(false);
        viewPagerHF.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }
            @Override
            public void onPageSelected(int i) {
                // Every index other than 0 is recorded as tab 1.
                if(i == 0) hfUtils.setOngletActif(0);
                else hfUtils.setOngletActif(1);
                setMenuFilterVisibility();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // The listener is added first, so moving to a stored non-zero tab also records the tab and
        // refreshes the menu.
        viewPagerHF.setCurrentItem(hfUtils.getOngletActif(), true);

        // Initialize the TabLayout
        tabLayoutHF.setupWithViewPager(viewPagerHF);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(getSupportActionBar() != null) getSupportActionBar().setTitle("");
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if(item.getItemId() == R.id.filter) {
            // The filter item acts only on the favorites tab. Otherwise the event falls through to
            // the superclass.
            if(hfUtils.getOngletActif() == 1) {
                drawerLayoutMansonry.openDrawer(Gravity.END);
                Tools.hideSoftKeyboard(this, viewPagerHF);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void prepareFilter(ArrayList<FavoritesCategory> favoritesCategories) {
        // A null or empty list clears hasCategories and hides the filter item. For example, 3
        // categories set it true.
        if(favoritesCategories != null && favoritesCategories.size() != 0) hasCategories = true;
        else hasCategories = false;
        setMenuFilterVisibility();
        // With no categories, no new filter fragment is created.
        if(!hasCategories) return;
        hfFilterFragment = new HFFilterFragment(favoritesCategories);
        // commitAllowingStateLoss avoids an exception if this runs after state has been saved, at
        // the cost of possibly losing the change.
        getSupportFragmentManager().beginTransaction().replace(R.id.navigationViewFilterMansonry, hfFilterFragment).commitAllowingStateLoss();
    }

    @Override
    public void prepareEdit(FavoritesCategory favoritesCategory) {
        // Kept so that favoriteCategoryEdited updates this same category.
        editFavoritesCategory = favoritesCategory;
        runOnUiThread(() -> {
            // The sheet is created on the UI thread and kept in a field for the later fail and
            // close callbacks.
            editFavoriteCategoryBottomSheetFragment = new EditFavoriteCategoryBottomSheetFragment_();
            editFavoriteCategoryBottomSheetFragment.setFavoritesCategory(favoritesCategory);
            editFavoriteCategoryBottomSheetFragment.show(getSupportFragmentManager(), editFavoriteCategoryBottomSheetFragment.getTag());
        });
    }

    @Override
    public void favoriteCategoryEdited(FavoritesCategory category, String name) {
        favoritesFragment.updateCategory(editFavoritesCategory, name);
    }

    @Override
    public void favoriteCategoryEditFail() {
        runOnUiThread(() -> {
            // Relies on prepareEdit having created the sheet first. Otherwise the field is null.
            editFavoriteCategoryBottomSheetFragment.validButtonSetEnabled(true);
        });
    }

    @Override
    public void closeEditFavoriteCategoryBottomSheet() {
        runOnUiThread(() -> {
            editFavoriteCategoryBottomSheetFragment.close();
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tab index under POSITION so onRestoreInstanceState can move the pager back to
        // it.
        outState.putInt(POSITION, tabLayoutHF.getSelectedTabPosition());
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        viewPagerHF.setCurrentItem(savedInstanceState.getInt(POSITION));
    }

    @Override
    public void filter(ArrayList<FavoritesCategory> filteredCategories) {
        // The selection goes to the favorites fragment, and closing the drawer is posted to the UI
        // thread.
        favoritesFragment.filter(filteredCategories);
        runOnUiThread(() -> {
            drawerLayoutMansonry.closeDrawers();
        });
    }

    @Override
    public void reinit() {
        // Instead of a selection, reinit sends an empty list to the same fragment method.
        favoritesFragment.filter(new ArrayList<>());
        runOnUiThread(() -> {
            drawerLayoutMansonry.closeDrawers();
        });
    }

    /**
     * The item is shown only when the pager is on page 1 and hasCategories is true. For example,
     * page 1 without categories hides it. The check runs on the UI thread because it is reached
     * from delegate callbacks and the pager listener.
     */
    public void setMenuFilterVisibility() {
        if(menuFilter != null) {
            runOnUiThread(() -> {
                MenuItem menuItem = menuFilter;
                if (viewPagerHF.getCurrentItem() == 1) {
                    if (this.hasCategories) menuItem.setVisible(true);
                    else menuItem.setVisible(false);
                } else {
                    menuItem.setVisible(false);
                }
            });
        }
    }

}

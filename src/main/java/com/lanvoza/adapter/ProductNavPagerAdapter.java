package com.lanvoza.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import java.util.List;

/**
 * Pages of the product sheet (and of an analysis result), switched by its bottom buttons, given
 * as a list through addList.
 */
public class ProductNavPagerAdapter extends FragmentListPagerAdapter {

    public ProductNavPagerAdapter(@NonNull FragmentManager fm, @NonNull Lifecycle lifecycle) {
        super(fm, lifecycle);
    }

    /**
     * The context is not needed by a ViewPager2 page list, whose pages have no titles.
     */
    public void addList(List<Fragment> fragments, Context context) {
        for (Fragment fragment : fragments) {
            addFragment(fragment);
        }
    }
}

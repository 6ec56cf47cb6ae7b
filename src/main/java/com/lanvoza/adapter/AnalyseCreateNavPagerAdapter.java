/*
 * Serves pager pages straight from a caller-supplied list of fragments, one page per element, in
 * list order. Titles come from string resources for the first two pages, and any later page gets
 * an empty title.
 */
package com.lanvoza.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lanvoza.R;

import java.util.List;

public class AnalyseCreateNavPagerAdapter extends FragmentPagerAdapter {
    private List fragments;
    private Context context;

    public AnalyseCreateNavPagerAdapter(FragmentManager fm, List fragments, Context context) {
        super(fm);
        this.fragments = fragments;
        this.context = context;
    }
    @Override
    public Fragment getItem(int position) {
        // Elements are cast to Fragment, so the raw list must hold only fragments.
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return context.getResources().getString(R.string.cropSimple);
        } else if (position == 1) {
            return context.getResources().getString(R.string.cropComplex);
        }

        return "";
    }
}

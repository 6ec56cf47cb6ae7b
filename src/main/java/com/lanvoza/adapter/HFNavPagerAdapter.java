/*
 * Serves a fixed list of fragments to a ViewPager as tabbed pages, casting each element of the
 * untyped list to Fragment on request. Titles come from string resources: position 0 is history, 1
 * is favorites, and any other page gets an empty title.
 */
package com.lanvoza.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lanvoza.R;

import java.util.List;

public class HFNavPagerAdapter extends FragmentPagerAdapter {
    private List fragments;
    private Context context;

    public HFNavPagerAdapter(FragmentManager fm, List fragments, Context context) {
        super(fm);
        this.fragments = fragments;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return context.getResources().getString(R.string.history);
        } else if (position == 1) {
            return context.getResources().getString(R.string.favorites);
        }
        return "";
    }

}

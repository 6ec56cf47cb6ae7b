/*
 * Pages a fixed list of fragments, titling the first two tabs with the products and topics
 * strings.
 */
package com.lanvoza.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lanvoza.R;

import java.util.List;

public class FollowedNavPagerAdapter extends FragmentPagerAdapter {
    /**
     * Raw list whose entries are cast to Fragment in getItem; its size is the page count.
     */
    private List fragments;
    private Context context;

    public FollowedNavPagerAdapter(FragmentManager fm, List fragments, Context context) {
        super(fm);
        this.fragments = fragments;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        if (position == 0) return context.getResources().getString(R.string.products);
        else if (position == 1) return context.getResources().getString(R.string.topics);
        // Any page after the second gets an empty title.
        return "";
    }

}

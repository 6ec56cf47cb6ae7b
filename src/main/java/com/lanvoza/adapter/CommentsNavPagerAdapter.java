/*
 * Feeds a caller-supplied list of fragments to a ViewPager through FragmentPagerAdapter, casting
 * each entry to Fragment, with fixed titles for the first two tabs.
 */
package com.lanvoza.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lanvoza.R;

import java.util.List;

public class CommentsNavPagerAdapter extends FragmentPagerAdapter {
    /**
     * Raw list; every element must be a Fragment or getItem fails on the cast.
     */
    private List fragments;
    private Context context;

    public CommentsNavPagerAdapter(FragmentManager fragmentManager, List fragments, Context context) {
        super(fragmentManager);
        this.fragments = fragments;
        this.context=context;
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
        if(position==0){
            return context.getResources().getString(R.string.myProductComment);
        }else if(position==1){
            return context.getResources().getString(R.string.myFollowUser);
        }
        // Positions past the second get an empty title, so a third fragment would show an untitled
        // tab.
        return "";
    }
}

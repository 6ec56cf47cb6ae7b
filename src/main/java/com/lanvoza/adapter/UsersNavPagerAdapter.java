/*
 * Gives a ViewPager a list of fragments supplied by the caller. The first two pages are titled
 * with the followings and blocked strings, and any later page gets an empty title.
 */
package com.lanvoza.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lanvoza.R;

import java.util.List;

public class UsersNavPagerAdapter extends FragmentPagerAdapter {

    private List fragments;
    private Context context;

    public UsersNavPagerAdapter(FragmentManager fm, List fragments, Context context) {
        super(fm);
        this.fragments = fragments;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Every element of the raw list must be a Fragment, otherwise this cast throws
        // ClassCastException.
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        if(position == 0){
            return context.getResources().getString(R.string.followings);
        }
        else if(position == 1){
            return context.getResources().getString(R.string.blocked);
        }

        return "";
    }

}

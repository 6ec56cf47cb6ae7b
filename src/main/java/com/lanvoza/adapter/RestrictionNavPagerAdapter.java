/*
 * Supplies a fixed list of fragments to a pager and titles each tab from the current user's
 * restriction lists. getItem and getCount read straight from the list passed in. getPageTitle
 * looks the user up through UserUtils on every call, so titles reflect the stored restrictions
 * each time the pager asks for them again.
 */
package com.lanvoza.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lanvoza.R;
import com.lanvoza.model.User;
import com.lanvoza.tools.UserUtils;

import java.util.ArrayList;
import java.util.List;

public class RestrictionNavPagerAdapter extends FragmentPagerAdapter {

    private List fragments;
    private Context context;

    public RestrictionNavPagerAdapter(@NonNull FragmentManager fm, List fragments, Context context) {
        super(fm);
        this.fragments = fragments;
        this.context = context;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return (Fragment) this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        String page_title = "";
        int count_restriction = 0;

        User user = UserUtils.getInstance(this.context).getUser();

        // Positions 0, 1 and 2 map to the restriction keys FAMILLE, NATURAL_EXTRACT and
        // INGREDIENT, and any other position yields an empty title. Each value found is cast to
        // ArrayList to count its entries.
        if (position == 0){
            if (user.getRestrictions()!=null && user.getRestrictions().get("FAMILLE")!=null){
                count_restriction = ((ArrayList) user.getRestrictions().get("FAMILLE")).size();
            }
            page_title = context.getResources().getString(R.string.familiesRestrictions);
        }else if(position == 1){
            if (user.getRestrictions()!=null && user.getRestrictions().get("NATURAL_EXTRACT")!=null){
                count_restriction = ((ArrayList) user.getRestrictions().get("NATURAL_EXTRACT")).size();
            }
            page_title = context.getResources().getString(R.string.plants);
        }else if(position == 2){
            if (user.getRestrictions()!=null && user.getRestrictions().get("INGREDIENT")!=null){
                count_restriction = ((ArrayList) user.getRestrictions().get("INGREDIENT")).size();
            }
            page_title = context.getResources().getString(R.string.ingredients);
        }

        // A count of zero leaves the bare label. For example, 3 stored ingredients give the
        // ingredients label followed by " (3)".
        if (count_restriction > 0){
            page_title = page_title+" ("+count_restriction+")";
        }

        return page_title;
    }
}

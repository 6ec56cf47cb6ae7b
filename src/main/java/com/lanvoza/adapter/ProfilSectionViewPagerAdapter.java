package com.lanvoza.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

/**
 * Tabs of the profile screen, in the order they are added.
 */
public class ProfilSectionViewPagerAdapter extends FragmentListPagerAdapter {

    public ProfilSectionViewPagerAdapter(@NonNull FragmentManager fm, @NonNull Lifecycle lifecycle) {
        super(fm, lifecycle);
    }
}

package com.lanvoza.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

/**
 * Pages of the analysis presentation, in the order they are added.
 */
public class AnalyseViewPagerAdapter extends FragmentListPagerAdapter {

    public AnalyseViewPagerAdapter(@NonNull FragmentManager fm, @NonNull Lifecycle lifecycle) {
        super(fm, lifecycle);
    }
}

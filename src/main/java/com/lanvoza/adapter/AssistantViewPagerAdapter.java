package com.lanvoza.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

/**
 * Pages of the photo assistant, in the order they are added.
 */
public class AssistantViewPagerAdapter extends FragmentListPagerAdapter {

    public AssistantViewPagerAdapter(@NonNull FragmentManager fm, @NonNull Lifecycle lifecycle) {
        super(fm, lifecycle);
    }
}

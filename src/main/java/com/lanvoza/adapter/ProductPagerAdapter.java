package com.lanvoza.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

/**
 * Pager over a fixed list of fragments. addList must be called with a non-null list before the
 * pager queries the adapter, or getItemCount throws.
 */
public class ProductPagerAdapter extends FragmentStateAdapter {

    /** List of fragments */
    private List fragments;

    /**
     * Constructor for ProductPagerAdapter.
     *
     * @param fm FragmentManager to use.
     * @param lifecycle Lifecycle to use.
     */
    public ProductPagerAdapter(@NonNull FragmentManager fm, @NonNull Lifecycle lifecycle) {
        super(fm, lifecycle);
    }

    /**
     * Initialize the Fragments list
     *
     * @param o list of fragments.
     */
    public void addList(List o) {
        // Keeps the caller's list itself, not a copy. Every element must be a Fragment.
        fragments = o;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}

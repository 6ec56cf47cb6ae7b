package com.lanvoza.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.lanvoza.CommentFragment_;
import com.lanvoza.CompositionsFragment_;
import com.lanvoza.PrixFragment_;
import com.lanvoza.RoutinesFragment_;
import com.lanvoza.SimilarsFragment_;
import com.lanvoza.model.ProductDetail;
import com.lanvoza.tools.SearchBuilder;

import java.util.List;
import java.util.Vector;

/**
 * Pages of the product sheet, switched by its bottom buttons. Either built from the product, with
 * one page per button in the order of the POSITION_* constants, or given a list through addList.
 */
public class ProductNavPagerAdapter extends FragmentStateAdapter {

    public static final int POSITION_COMPOSITIONS = 0;
    public static final int POSITION_PRIX = 1;
    public static final int POSITION_SIMILARS = 2;
    public static final int POSITION_COMMENTS = 3;
    public static final int POSITION_ROUTINES = 4;

    /** List of fragments */
    private List<Fragment> fragments = new Vector<>();

    public ProductNavPagerAdapter(@NonNull FragmentManager fm, @NonNull Lifecycle lifecycle) {
        super(fm, lifecycle);
    }

    /**
     * The host must implement ProductDelegate (the compositions and comment pages cast it) and be
     * a ProductActivity for the routines page. The pages only get what they read from the product:
     * the product itself, or its first ean for prices and routines.
     */
    public ProductNavPagerAdapter(@NonNull FragmentActivity activity, @NonNull ProductDetail product) {
        super(activity);

        String ean = (product.getEans() != null && product.getEans().size() > 0) ? product.getEans().get(0) : null;

        List<Fragment> pages = new Vector<>();

        CompositionsFragment_ compositionsFragment = new CompositionsFragment_();
        compositionsFragment.setProduct(product);
        pages.add(compositionsFragment);

        PrixFragment_ prixFragment = new PrixFragment_();
        prixFragment.setEan(ean);
        pages.add(prixFragment);

        SimilarsFragment_ similarsFragment = new SimilarsFragment_();
        similarsFragment.setProduct(product);
        pages.add(similarsFragment);

        CommentFragment_ commentFragment = new CommentFragment_();
        commentFragment.setProduct(product);
        pages.add(commentFragment);

        RoutinesFragment_ routinesFragment = new RoutinesFragment_();
        routinesFragment.setEan(ean);
        routinesFragment.setSearchBuilder(new SearchBuilder());
        pages.add(routinesFragment);

        addList(pages, activity);
    }

    /**
     * Keeps the caller's list itself, not a copy. The context is not needed by a ViewPager2 page
     * list, whose pages have no titles.
     */
    public void addList(List<Fragment> fragments, Context context) {
        this.fragments = fragments;
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}

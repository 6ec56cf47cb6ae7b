/*
 * Shows the user's follows in two swipeable tabs. onCreate builds the two fragments and the pager
 * adapter, and init, run once the pager and tab views are bound, attaches the adapter and links
 * the tabs to the pager.
 */
package com.lanvoza;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.lanvoza.adapter.FollowedNavPagerAdapter;
import com.lanvoza.tools.UserUtils;
import com.lanvoza.view.LockableViewPager;

import java.util.List;
import java.util.Vector;

public class FollowedActivity extends MasterActivity {

    private static final String LOGTAG = "IB-FollowedActivity";
    /**
     * Tab fragments in display order. The same list is handed to the adapter.
     */
    private List<Fragment> fragments = new Vector<Fragment>();
    private FollowedNavPagerAdapter adapter;


    // references to UI elements
    TabLayout tabLayoutFollowed;
    LockableViewPager viewPagerFollowed;

    /**
     * This needs adapter to already exist. The subclass's binding calls it only after
     * super.onCreate has built the adapter.
     */
    void init() {
        viewPagerFollowed.setAdapter(adapter);
        viewPagerFollowed.setOffscreenPageLimit(2); // 2 fragments chargés en permanence
        tabLayoutFollowed.setupWithViewPager(viewPagerFollowed);
    }

    @Override
    protected boolean showReturnButton() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // set the title
        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle(getResources().getString(R.string.myFollows));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get user
        UserUtils.getInstance(this).getUser();

        // load data
        fragments.add(SubscriptionCommentFragment_.newInstance());
        fragments.add(SubscriptionTopicFragment_.newInstance());
        // Built here and attached later in init. Creating it after the fragments are added means
        // it starts with both tabs.
        adapter = new FollowedNavPagerAdapter(getSupportFragmentManager(), fragments, this);
    }
}

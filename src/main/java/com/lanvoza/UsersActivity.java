/*
 * Screen with two tabs, followed and blocked users, each shown by a UserFragment. onCreate creates
 * both fragments and the pager adapter. init runs after the views are bound and attaches that
 * adapter to the pager and the pager to the tab bar. onStart sets the action bar title.
 */
package com.lanvoza;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.lanvoza.adapter.UsersNavPagerAdapter;
import com.lanvoza.tools.UserUtils;
import com.lanvoza.view.LockableViewPager;

import java.util.List;
import java.util.Vector;

public class UsersActivity extends MasterActivity {
    private final String ONGLET_SUIVIS = "SUIVIS";
    private final String ONGLET_BLOQUES = "BLOQUES";
    TabLayout tabLayoutUsers;
    LockableViewPager viewPagerUsers;
    private List<Fragment> fragments = new Vector<Fragment>();
    private UsersNavPagerAdapter adapter;

    @Override
    protected boolean showReturnButton() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserUtils.getInstance(this).getUser();

        // The order here sets the tab order: followed users first, blocked users second.
        fragments.add(UserFragment.newInstance(ONGLET_SUIVIS));
        fragments.add(UserFragment.newInstance(ONGLET_BLOQUES));

        adapter = new UsersNavPagerAdapter(getSupportFragmentManager(), fragments, UsersActivity.this);
    }

    //Après création de la vue, création des onglets avec passage des fragments
    void init() {
        viewPagerUsers.setAdapter(adapter);
        // With the limit equal to the number of tabs, both fragments stay alive when the user
        // switches tabs instead of being destroyed and reloaded.
        viewPagerUsers.setOffscreenPageLimit(fragments.size());
        tabLayoutUsers.setupWithViewPager(viewPagerUsers);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(this.getResources().getString(R.string.myUsers));
        }
    }
}

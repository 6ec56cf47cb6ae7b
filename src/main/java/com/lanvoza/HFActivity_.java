/*
 * Extends HFActivity so that its views are bound and its setup runs once a layout is set. onCreate
 * swaps in this activity's own notifier, registers the activity as a listener on it, then restores
 * the previous notifier before setting the layout. Each setContentView override notifies that
 * notifier, which calls onViewChanged to look up the four views by id and then run init(). The
 * class also keeps a per-class bean map and offers static intent builders for starting this
 * activity from a context or a fragment.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.lanvoza.view.LockableViewPager;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HFActivity_
    extends HFActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes the registration done in initialize land on this activity's notifier;
        // restoring the previous one afterwards leaves any outer notifier as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This runs after the notifier is restored, so the notification it fires reaches
        // onViewChanged and the fields are bound before init() runs.
        setContentView(R.layout.activity_history_favorites);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void initialize(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);

    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static HFActivity_ .IntentBuilder_ intent(Context context) {
        return new HFActivity_ .IntentBuilder_(context);
    }

    public static HFActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new HFActivity_ .IntentBuilder_(fragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast; returns null when no bean was stored for that class.
        return((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields are assigned before init() so that init can use them.
        tabLayoutHF = ((TabLayout) hasViews.internalFindViewById(R.id.tabLayoutHF));
        viewPagerHF = ((LockableViewPager) hasViews.internalFindViewById(R.id.viewPagerHF));
        drawerLayoutMansonry = ((DrawerLayout) hasViews.internalFindViewById(R.id.drawerLayoutMansonry));
        bottomSheetCategoryFavorite = ((LinearLayout) hasViews.internalFindViewById(R.id.bottomSheetCategoryFavorite));
        // Every setContentView variant notifies, so setting content again repeats the lookups and
        // runs init() again.
        init();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<HFActivity_ .IntentBuilder_>
    {

        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, HFActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment should be attached, so that getActivity() returns the context the
            // intent is built with.
            super(fragment.getActivity(), HFActivity_.class);
            fragment_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // With a fragment, the result goes back to that fragment; with an Activity context,
            // ActivityCompat starts it with lastOptions; with any other context, a plain start is
            // used and requestCode is ignored.
            if (fragment_!= null) {
                fragment_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}

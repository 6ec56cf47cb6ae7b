/*
 * Binds RestrictionActivity to the activity_restriction layout. onCreate makes its own notifier
 * current, registers itself, and runs the parent onCreate, which builds the fragments and adapter.
 * It then restores the previous notifier and sets the layout. Each setContentView override fires
 * onViewChanged, which stores the tab layout and pager in the parent's fields and calls init to
 * connect them. The static intent methods and IntentBuilder_ launch this subclass, and
 * startForResult chooses between fragment, activity and plain context.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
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

public final class RestrictionActivity_
    extends RestrictionActivity
    implements HasViews, OnViewChangedListener, BeanHolder
{

    /**
     * Made current only while super.onCreate runs so init_ attaches this activity to it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Class-keyed bean store for getBean and putBean; one entry per class, with later puts
     * replacing earlier ones.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // The parent onCreate must finish before setContentView, because init uses the adapter it
        // creates.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_restriction);
    }

    @Override
    public <T extends android.view.View> T internalFindViewById(int id) {
        // The caller's target type decides the cast; a mismatch throws ClassCastException.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(android.view.View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(android.view.View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static RestrictionActivity_ .IntentBuilder_ intent(Context context) {
        return new RestrictionActivity_ .IntentBuilder_(context);
    }

    public static RestrictionActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new RestrictionActivity_ .IntentBuilder_(fragment);
    }

    @Override
    public<T > T getBean(Class<T> beanClass) {
        // Returns null for a class that was never stored.
        return (T) beans_.get(beanClass);
    }

    @Override
    public<T > void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        tabLayoutRestriction = ((TabLayout) hasViews.internalFindViewById(R.id.tabLayoutRestriction));
        viewPagerRestriction = ((LockableViewPager) hasViews.internalFindViewById(R.id.viewPagerRestriction));
        // init uses both views without null checks, so both ids must exist in the layout. It also
        // runs on every setContentView call, and each run attaches the adapter and adds another
        // page listener.
        init();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<RestrictionActivity_ .IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, RestrictionActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment must be attached, since its activity becomes the builder's context.
            super(fragment.getActivity(), RestrictionActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment receives the result directly; an Activity context starts for a result
            // with any stored options, and a plain Context starts the screen without a result.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    Activity activity = ((Activity) context);
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}

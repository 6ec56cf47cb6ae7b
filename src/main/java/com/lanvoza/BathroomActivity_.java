/*
 * Runs BathroomActivity and fills its view fields from the layout before init() touches them.
 * onCreate installs this activity's OnViewChangedNotifier, registers itself with it, runs the
 * parent's onCreate, restores the previous notifier and sets the layout. Setting the layout
 * notifies onViewChanged, which looks up each view by id and then calls init(). A class-keyed bean
 * map and an intent builder for starting this screen complete it.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BathroomActivity_
    extends BathroomActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{


    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is installed before init_ so the static registration attaches this activity
        // to its own notifier, and restored afterwards so the current notifier is left as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the parent's onCreate has registered the receivers, and its
        // notification starts init() with every view present.
        setContentView(R.layout.activity_bathroom);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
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
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static BathroomActivity_ .IntentBuilder_ intent(Context context) {
        return new BathroomActivity_ .IntentBuilder_(context);
    }

    public static BathroomActivity_ .IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new BathroomActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public <T>
    T getBean(Class<T> beanClass) {
        // The cast is unchecked; a class with no stored bean returns null, as HashMap.get does.
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T>
    void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Every field is looked up before init() runs, since init() uses them at once.
        frameLayoutProgressbar = ((FrameLayout) hasViews.internalFindViewById(R.id.frameLayoutProgressbar));
        swipeRefreshLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipeRefreshLayout));
        recyclerViewBathrooms = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewBathrooms));
        scrollView = ((ScrollView) hasViews.internalFindViewById(R.id.scrollView));
        linearLayoutStart = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutStart));
        textViewUnlimited = ((TextView) hasViews.internalFindViewById(R.id.textViewUnlimited));
        buttonStart = ((Button) hasViews.internalFindViewById(R.id.buttonStart));
        floatingActionButton = ((ExtendedFloatingActionButton) hasViews.internalFindViewById(R.id.floatingActionButton));
        init();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<BathroomActivity_ .IntentBuilder_>
    {

        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, BathroomActivity_ .class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), BathroomActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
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

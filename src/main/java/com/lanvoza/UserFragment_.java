/*
 * Subclass of UserFragment that binds its views through AndroidAnnotations' view-change notifier
 * and then runs init. onCreate makes this fragment a listener on its own notifier. onCreateView
 * inflates fragment_user unless the superclass returns a view, and onViewCreated fires the
 * notifier so that onViewChanged looks up the views and calls init. onDestroyView clears those
 * view fields, so callbacks that arrive later see null and return early.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserFragment_
    extends UserFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier so that init_ registers on it, then restores the
        // previous one so that other components keep their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Null before onCreateView and after onDestroyView, so any lookup made then returns null.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_user, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these fields is what the null checks in apiResult and showMessage rely on after
        // the view is gone.
        contentView_ = null;
        recyclerViewUser = null;
        swipeContainerUser = null;
        noUser = null;
        textViewNoUser = null;
        progressBarUser = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public<T> T getBean(Class<T> key) {
        return (T) beans_.get(key);
    }

    @Override
    public<T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerViewUser = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewUser));
        swipeContainerUser = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipeContainerUser));
        noUser = ((LinearLayout) hasViews.internalFindViewById(R.id.noUser));
        textViewNoUser = ((TextView) hasViews.internalFindViewById(R.id.textViewNoUser));
        progressBarUser = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarUser));
        // Runs every time a view is created, including when the fragment's view is rebuilt, so
        // each new view gets a fresh request and adapter.
        init();
    }

    /**
     * Builds a UserFragment_ with its arguments.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, UserFragment>
    {


        @Override
        public UserFragment build() {
            // Only the arguments are set here, so the caller must put "typeOnglet" into them for
            // getTypeOnglet to find a tab type.
            UserFragment_ fragment_ = new UserFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

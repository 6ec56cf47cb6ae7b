/*
 * Binds ProfilRoutinesFragment's four view fields through the AndroidAnnotations view-notifier
 * API. onCreate registers this fragment as a listener on its own notifier, and onCreateView
 * inflates R.layout.routines_profil when the parent returns no view. onViewCreated fires the
 * notifier, which calls onViewChanged to look each view up by id. onDestroyView nulls the view and
 * the fields, and builder() creates instances that carry arguments.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProfilRoutinesFragment_ extends ProfilRoutinesFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener adds to whichever notifier is current, so init_ must run
        // after this swap and before the previous notifier is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View>
    T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view, so every lookup yields
        // null.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view_ = super.onCreateView(inflater, container, savedInstanceState);
        contentView_ = view_;
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.routines_profil, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing loader here is what makes the parent's API callbacks return early once the view
        // is gone.
        contentView_ = null;
        linearLayoutNoResult = null;
        loader = null;
        linearLayoutResult = null;
        recyclerViewRoutines = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so the view is in place; onViewChanged then searches contentView_,
        // which onCreateView already set.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T>
    T getBean(Class<T> clazz) {
        // Returns null for a class never passed to putBean.
        return ((T) beans_.get(clazz));
    }

    @Override
    public <T>
    void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        linearLayoutNoResult = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutNoResult));
        loader = ((LinearLayout) hasViews.internalFindViewById(R.id.loader));
        linearLayoutResult = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutResult));
        recyclerViewRoutines = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewRoutines));
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ProfilRoutinesFragment>
    {


        @Override
        public ProfilRoutinesFragment build() {
            ProfilRoutinesFragment_ fragment_ = new ProfilRoutinesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

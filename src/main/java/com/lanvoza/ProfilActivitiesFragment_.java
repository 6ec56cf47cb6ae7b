/*
 * Binds ProfilActivitiesFragment's four views through the androidannotations view notifier.
 * onCreate briefly installs this fragment's own notifier while init_ registers the fragment on it.
 * onCreateView inflates the activities_profil layout, onViewCreated fires the notifier, and
 * onViewChanged looks up the no-result panel, loader, result panel and RecyclerView. Binding
 * starts no request; the list loads only when showFragment is called.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProfilActivitiesFragment_
    extends ProfilActivitiesFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Per-instance map; getBean returns null for a class that was never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    public ProfilActivitiesFragment_() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap limits the registration in init_ to this fragment's notifier; the previous one
        // is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Yields null while no view exists, so lookups then leave the fields null.
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With the no-argument constructor the base Fragment returns null here, so the layout
        // below is inflated.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        contentView_ = view;
        if (view == null) {
            view = inflater.inflate(R.layout.activities_profil, container, false);
            contentView_ = view;
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // apiResult and apiError test loader for null, so clearing it here makes late responses be
        // dropped.
        contentView_ = null;
        linearLayoutNoResult = null;
        loader = null;
        linearLayoutResult = null;
        recyclerViewActivities = null;
    }

    public static ProfilActivitiesFragment_.FragmentBuilder_ builder() {
        return new ProfilActivitiesFragment_.FragmentBuilder_();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T> T getBean(Class<T> key) {
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        linearLayoutNoResult = hasViews.internalFindViewById(R.id.linearLayoutNoResult);
        loader = hasViews.internalFindViewById(R.id.loader);
        linearLayoutResult = hasViews.internalFindViewById(R.id.linearLayoutResult);
        // Only binds views; the first request waits for showFragment, which the host must call
        // after setUser.
        recyclerViewActivities = hasViews.internalFindViewById(R.id.recyclerViewActivities);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after super so the whole hierarchy exists for the lookups.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ProfilActivitiesFragment_.FragmentBuilder_, ProfilActivitiesFragment>
    {


        @Override
        public ProfilActivitiesFragment build() {
            ProfilActivitiesFragment_ fragment_ = new ProfilActivitiesFragment_();
            // Passes the builder's collected Bundle to the new instance as its arguments.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}

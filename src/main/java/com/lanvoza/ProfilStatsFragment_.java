/*
 * Binds the five counter text views of ProfilStatsFragment and fills them as soon as they are
 * found. The notifier registered in onCreate fires from onViewCreated. onViewChanged then looks up
 * each view in R.layout.stat_profil and calls init(), so the user must be set before the
 * fragment's view is created. onDestroyView nulls the view and all five fields, and builder()
 * creates instances carrying arguments.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProfilStatsFragment_ extends ProfilStatsFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener registration in init_ goes to whichever notifier is current, so this
        // fragment's own notifier is swapped in around it and the previous one restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View>
    T internalFindViewById(int id) {
        // No view exists before onCreateView or after onDestroyView, so lookups then yield null.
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
            // Inflated without attaching; the fragment manager adds the view to container.
            contentView_ = inflater.inflate(R.layout.stat_profil, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        textViewCountPhotos = null;
        textViewCountContributions = null;
        textViewCountFollowers = null;
        textViewCountSubscriptions = null;
        textViewCountComments = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notifier call comes after super.onViewCreated, when contentView_ already holds the
        // inflated layout.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T>
    T getBean(Class<T> clazz) {
        return ((T) beans_.get(clazz));
    }

    @Override
    public <T>
    void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        textViewCountPhotos = ((TextView) hasViews.internalFindViewById(R.id.textViewCountPhotos));
        textViewCountContributions = ((TextView) hasViews.internalFindViewById(R.id.textViewCountContributions));
        textViewCountFollowers = ((TextView) hasViews.internalFindViewById(R.id.textViewCountFollowers));
        textViewCountSubscriptions = ((TextView) hasViews.internalFindViewById(R.id.textViewCountSubscriptions));
        textViewCountComments = ((TextView) hasViews.internalFindViewById(R.id.textViewCountComments));
        // init runs only after all five fields are assigned, since it writes to each of them.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ProfilStatsFragment>
    {


        @Override
        public ProfilStatsFragment build() {
            ProfilStatsFragment_ fragment_ = new ProfilStatsFragment_();
            // args is the Bundle built up by the FragmentBuilder base class.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

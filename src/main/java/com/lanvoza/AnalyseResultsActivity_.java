/*
 * Subclass that wires AnalyseResultsActivity to the AndroidAnnotations runtime. During onCreate it
 * registers itself on its own notifier, then sets the activity_analyse_results layout. Every
 * setContentView call fires that notifier, so onViewChanged assigns the parent's view fields. It
 * also keeps a per-instance bean map and provides an intent builder to start the activity from a
 * Context or a Fragment.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AnalyseResultsActivity_ extends AnalyseResultsActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this instance's own during init_ and super.onCreate,
        // so listeners registered there attach to this activity; the previous notifier is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate, so the view fields are still null while the
        // parent's onCreate runs.
        setContentView(R.layout.activity_analyse_results);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a view of the wrong type fails with ClassCastException at the assignment
        // in onViewChanged.
        return (T) findViewById(id);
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

    public static AnalyseResultsActivity_.IntentBuilder_ intent(Context context) {
        return new AnalyseResultsActivity_.IntentBuilder_(context);
    }

    public static AnalyseResultsActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new AnalyseResultsActivity_.IntentBuilder_(fragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Returns null for a class that putBean never stored.
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id absent from the current layout leaves its field null.
        frameLayoutProgressbar = hasViews.internalFindViewById(R.id.frameLayoutProgressbar);
        linearLayoutContent = hasViews.internalFindViewById(R.id.linearLayoutContent);
        imageView = hasViews.internalFindViewById(R.id.imageView);
        textViewTitle = hasViews.internalFindViewById(R.id.textViewTitle);
        textViewCategory = hasViews.internalFindViewById(R.id.textViewCategory);
        linearLayoutNoteSur20 = hasViews.internalFindViewById(R.id.linearLayoutNoteSur20);
        noteSur20 = hasViews.internalFindViewById(R.id.noteSur20);
        linearLayoutBio = hasViews.internalFindViewById(R.id.linearLayoutBio);
        imageViewWarning = hasViews.internalFindViewById(R.id.imageViewWarning);
        imageViewDate = hasViews.internalFindViewById(R.id.imageViewDate);
        textViewDateUpdated = hasViews.internalFindViewById(R.id.textViewDateUpdated);
        linearLayoutNonNote = hasViews.internalFindViewById(R.id.linearLayoutNonNote);
        viewPagerNav = hasViews.internalFindViewById(R.id.ViewPagerNav);
    }


    public static class IntentBuilder_ extends ActivityIntentBuilder<AnalyseResultsActivity_.IntentBuilder_> {

        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, AnalyseResultsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity serves as the context; fragment_ is kept so results go back
            // to the fragment.
            super(fragment.getActivity(), AnalyseResultsActivity_.class);
            fragment_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment starts the activity itself. A non-Activity context can only call
            // startActivity, which ignores requestCode and delivers no result.
            if (fragment_ != null) {
                fragment_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}

/*
 * Completes MansonryActivity with AndroidAnnotations wiring. onCreate makes this instance's
 * view-change notifier the current one and then sets the masonry layout. Every setContentView
 * overload fires that notifier, so onViewChanged looks up the views, attaches three click handlers
 * and then calls init(). The static intent() factories return an IntentBuilder_ that launches this
 * class from a Context or a Fragment, and beans_ is a per-instance store keyed by class that
 * serves the BeanHolder contract.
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

public final class MansonryActivity_ extends MansonryActivity implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Per-activity notifier. The listeners registered while it is the current notifier are the
     * ones called after each content change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this notifier the static current one and returns the old one, so
        // init_ and anything that registers during super.onCreate attach here. Restoring the old
        // notifier afterwards stops later registrations from landing on this activity.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after super.onCreate, so the view fields are still null inside
        // MansonryActivity.onCreate and are first filled by the onViewChanged call this triggers.
        setContentView(R.layout.activity_mansonry);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Rebinds the views after every layout change, so a second setContentView runs
        // onViewChanged, and therefore init(), again.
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

    private void init_(Bundle savedInstanceState) {
        // Registers with whatever notifier is current, which onCreate has just set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null when the id is absent from the current layout. layoutCompo is
        // held only in a local because it needs nothing but a click handler.
        searchView = hasViews.internalFindViewById(R.id.searchView);
        horizontalScrollViewShortcuts = hasViews.internalFindViewById(R.id.horizontalScrollViewShortcuts);
        linearLayoutShortcuts = hasViews.internalFindViewById(R.id.linearLayoutShortcuts);
        recyclerViewPhotos = hasViews.internalFindViewById(R.id.recyclerViewPhotos);
        swipeContainerPhotos = hasViews.internalFindViewById(R.id.swipeContainerPhotos);
        textViewNoPhoto = hasViews.internalFindViewById(R.id.textViewNoPhoto);
        progressBarComment = hasViews.internalFindViewById(R.id.progressBarComment);
        floatingActionButton = hasViews.internalFindViewById(R.id.floatingActionButton);
        drawerLayoutMansonry = hasViews.internalFindViewById(R.id.drawerLayoutMansonry);
        lineartLayoutForm = hasViews.internalFindViewById(R.id.lineartLayoutForm);
        checkboxExactSearch = hasViews.internalFindViewById(R.id.checkboxExactSearch);
        spinnerSort = hasViews.internalFindViewById(R.id.spinnerSort);
        linearLayoutSuggestion = hasViews.internalFindViewById(R.id.linearLayoutSuggestion);
        textViewSuggestion = hasViews.internalFindViewById(R.id.textViewSuggestion);
        View view_layoutCompo = hasViews.internalFindViewById(R.id.layoutCompo);

        // The null checks let a layout that lacks one of these ids still load; that view simply
        // gets no handler.
        if (floatingActionButton != null) {
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MansonryActivity_.this.addTopic();
                }
            });
        }
        if (view_layoutCompo != null) {
            view_layoutCompo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MansonryActivity_.this.search();
                }
            });
        }
        if (textViewSuggestion != null) {
            textViewSuggestion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MansonryActivity_.this.suggestion();
                }
            });
        }
        // Runs last, so init() sees every field above already resolved.
        init();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The element type is inferred from the call site, so the assignments above need no cast,
        // and a wrong type surfaces as a ClassCastException at the assignment.
        return findViewById(id);
    }

    public static MansonryActivity_.IntentBuilder_ intent(Context context) {
        return new MansonryActivity_.IntentBuilder_(context);
    }

    public static MansonryActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new MansonryActivity_.IntentBuilder_(fragment);
    }

    /**
     * Builds intents that target this activity. The Fragment constructor records the fragment so
     * that results are routed back to it.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<MansonryActivity_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MansonryActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as the context, so the fragment must be attached
            // when the builder is made.
            super(fragment.getActivity(), MansonryActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The fragment comes first so its onActivityResult receives the result. Otherwise an
            // Activity context starts for result with any options set on the builder, while a
            // plain Context can only start the activity, so requestCode is dropped and no result
            // returns.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent,
                    requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }
    }

    /**
     * Class-keyed store behind BeanHolder holding one object per class; a second putBean for the
     * same class replaces the first.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        // Returns null when nothing was put for the class. The cast is unchecked, but putBean's
        // signature keeps each stored value matching its key.
        return ((T) beans_ .get(beanClass));
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_ .put(beanClass, bean);
    }

}

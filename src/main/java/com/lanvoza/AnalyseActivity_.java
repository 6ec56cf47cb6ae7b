/*
 * Subclass of AnalyseActivity that fills in its @ViewById fields and keeps a map of beans keyed by
 * class. onCreate installs this instance's OnViewChangedNotifier while init_ registers this
 * activity as listener, runs the parent onCreate, restores the previous notifier and then sets the
 * layout. Every setContentView overload notifies the listener, and onViewChanged looks up each
 * bound view by id. IntentBuilder_ starts this class from a Context or a Fragment.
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
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AnalyseActivity_
    extends AnalyseActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped so that registration in init_ lands on this instance's notifier.
        // It is restored after the parent onCreate.
        OnViewChangedNotifier previousRegisteredOnViewChangedNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousRegisteredOnViewChangedNotifier);
        // The layout is set only after the parent onCreate, so the bound view fields are still
        // null inside AnalyseActivity.onCreate. They are filled before onStart reads them.
        setContentView(R.layout.activity_analyse);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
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

    public static AnalyseActivity_ .IntentBuilder_ intent(Context context) {
        return new AnalyseActivity_ .IntentBuilder_(context);
    }

    public static AnalyseActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new AnalyseActivity_ .IntentBuilder_(fragment);
    }

    /**
     * Returns null for a class that was never put. The cast is unchecked.
     */
    @Override
    public <T> T getBean(Class<T> clazz) {
        return((T) beans_.get(clazz));
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each bound field is looked up by id in the current content view. An id missing from the
        // layout leaves that field null.
        frameLayoutProgressbar = hasViews.internalFindViewById(R.id.frameLayoutProgressbar);
        linearLayoutResume = hasViews.internalFindViewById(R.id.linearLayoutResume);
        linearLayoutList = hasViews.internalFindViewById(R.id.linearLayoutList);
        noResults = hasViews.internalFindViewById(R.id.noResults);
        buttonNext = hasViews.internalFindViewById(R.id.buttonNext);
        swipeRefreshContainer = hasViews.internalFindViewById(R.id.swipeRefreshContainer);
        recyclerViewPredictions = hasViews.internalFindViewById(R.id.recyclerViewPredictions);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<AnalyseActivity_ .IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AnalyseActivity_.class);
        }

        /**
         * Uses the fragment's activity as the context and keeps the fragment so that a
         * result-returning start goes through it.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), AnalyseActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order: the fragment if one was given, then the activity with the request code
            // and any options, and otherwise a plain startActivity that returns no result.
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

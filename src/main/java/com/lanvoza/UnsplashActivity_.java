/*
 * An UnsplashActivity subclass that binds the screen's five view fields and offers intent builders
 * to start it. onCreate keeps its own notifier current while registering itself and running the
 * parent onCreate, which reads the routine extra. It then restores the old notifier and sets the
 * layout. Each setContentView overload fires the notifier, whose onViewChanged binds the fields
 * and calls init(), which starts the first search.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UnsplashActivity_
    extends UnsplashActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Notifier fired by each setContentView overload so the fields are rebound against the layout
     * just set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Class-keyed store for getBean and putBean. A second put for the same class replaces the
     * first.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate reads the routine extra while this notifier is current. The layout
        // is set afterward, so init() and its first search run only once views are bound and
        // routine is set.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_unsplash);
    }

    @Override
    public<T extends View > T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Each overload calls the parent first and then notifies, which reruns onViewChanged and
     * therefore init().
     */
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

    public static UnsplashActivity_.IntentBuilder_ intent(Context context) {
        return new UnsplashActivity_.IntentBuilder_(context);
    }

    public static UnsplashActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new UnsplashActivity_.IntentBuilder_(fragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public<T> T getBean(Class<T> beanClass) {
        // Returns null when nothing was stored for the class; the cast is unchecked.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * Assigns the five fields from the current layout, then calls init(), which configures
     * searchView at once.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        searchView = ((SearchView) hasViews.internalFindViewById(R.id.searchView));
        loader = ((FrameLayout) hasViews.internalFindViewById(R.id.frameLayoutProgressbar));
        linearLayoutResult = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutResult));
        recyclerViewImages = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewImages));
        linearLayoutNoResult = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutNoResult));
        init();
    }

    /**
     * Builds the intent that targets UnsplashActivity_; a Fragment source uses its host activity
     * as the context.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<UnsplashActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, UnsplashActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), UnsplashActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment receives the result directly, and an Activity context launches for a
            // result with the stored options. Any other Context starts the screen plainly,
            // ignoring requestCode.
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

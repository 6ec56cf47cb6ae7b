/*
 * Binds the layout for the offline settings screen and supplies the container views the parent
 * class reads. onCreate installs its own view-change notifier for the init_ and super.onCreate
 * calls, then sets the layout, which triggers onViewChanged to assign the six container fields. It
 * also keeps a bean map keyed by class and provides an intent builder that can start the screen
 * from a context or a support fragment.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public final class ParametersOfflineActivity_
    extends ParametersOfflineActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object> ();
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers this activity with the notifier installed here; the previous notifier is
        // restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after super.onCreate, whose code reads no views, and the view-change notification
        // fills the fields before the parent's onStart uses them.
        setContentView(R.layout.activity_parameters_offline);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies, so the container fields are reassigned whenever
        // the content view changes.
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

    public static ParametersOfflineActivity_ .IntentBuilder_ intent(Context context) {
        return new ParametersOfflineActivity_ .IntentBuilder_(context);
    }

    public static ParametersOfflineActivity_ .IntentBuilder_ intent(Fragment supportFragment) {
        return new ParametersOfflineActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T>
    T getBean(Class<T> beanClass) {
        // Returns null when no bean has been stored for that class.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T>
    void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The parent's onStart uses these fields without null checks, so a missing id in the
        // layout would fail there.
        progressBarStorage = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarStorage));
        progressBarStorageLoading = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarStorageLoading));
        textViewStorage = ((TextView) hasViews.internalFindViewById(R.id.textViewStorage));
        includeProducts = ((LinearLayout) hasViews.internalFindViewById(R.id.includeProducts));
        includePhotos = ((LinearLayout) hasViews.internalFindViewById(R.id.includePhotos));
        linearLayoutStorage = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutStorage));
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ParametersOfflineActivity_ .IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ParametersOfflineActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity is the context, and the fragment is kept so that
            // startForResult goes through it.
            super(fragment.getActivity(), ParametersOfflineActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                // A context that is not an Activity can't receive a result, so it falls back to a
                // plain start and ignores requestCode.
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

/*
 * Adds AndroidAnnotations wiring to MyPhotoActivity. onCreate registers this instance's notifier,
 * runs the parent's onCreate and then sets the photo layout. Each setContentView overload fires
 * the notifier, so onViewChanged binds imageViewMyPhoto. IntentBuilder_ starts the activity from a
 * Context or a Fragment, and beans_ backs the BeanHolder lookups.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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

public final class MyPhotoActivity_
    extends MyPhotoActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers with the notifier made current here. Restoring the previous notifier
        // after super.onCreate limits registrations to this window.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Comes after super.onCreate, so imageViewMyPhoto is null during MyPhotoActivity.onCreate
        // but is bound before onStart loads the photo into it.
        setContentView(R.layout.activity_my_photo);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every layout change rebinds the image view through onViewChanged.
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
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Null if the layout has no such id; the explicit cast fails if the view is not an
        // ImageView.
        imageViewMyPhoto = ((ImageView) hasViews.internalFindViewById(R.id.imageViewMyPhoto));
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Delegates to the activity's own lookup, with the return type inferred by the caller.
        return findViewById(id);
    }

    public static MyPhotoActivity_.IntentBuilder_ intent(Context context) {
        return new MyPhotoActivity_.IntentBuilder_(context);
    }

    public static MyPhotoActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new MyPhotoActivity_.IntentBuilder_(fragment);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MyPhotoActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Requires an attached fragment, since its host activity becomes the context.
            super(fragment.getActivity(), MyPhotoActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Sends the result to the fragment when there is one. Otherwise an Activity context
            // gets startActivityForResult with any builder options, and any other Context just
            // starts the activity, losing requestCode and the result.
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
            // The returned starter wraps the same context used to launch.
            return new PostActivityStarter(context);
        }

    }

    /**
     * One entry per class: putBean overwrites, and getBean returns null for a class never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_ .get(beanClass));
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_ .put(beanClass, bean);
    }

}

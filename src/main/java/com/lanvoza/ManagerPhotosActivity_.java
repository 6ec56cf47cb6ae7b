/*
 * Binds the photo manager's view fields after its layout is set and gives it an intent builder.
 * onCreate makes a per-instance OnViewChangedNotifier current while this activity registers with
 * it, restores the previous notifier, then sets activity_manager_photos. Each setContentView
 * overload notifies the listener, so onViewChanged fills recyclerViewManagerPhotos,
 * swipeContainerManagerPhotos, noPhoto and linearLayoutLoading. The parent's onCreate therefore
 * runs before these fields exist, and its onResume runs after. getBean and putBean keep beans in a
 * map keyed by class.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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

public final class ManagerPhotosActivity_
    extends ManagerPhotosActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here binds the fields before onResume, where the parent's init reads
        // them.
        setContentView(R.layout.activity_manager_photos);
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

    public static ManagerPhotosActivity_ .IntentBuilder_ intent(Context context) {
        return new ManagerPhotosActivity_ .IntentBuilder_(context);
    }

    public static ManagerPhotosActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new ManagerPhotosActivity_ .IntentBuilder_(fragment);
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast; it returns null for a class that was never put.
        return ((T) beans_.get(beanClass));
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null if the layout lacks the id; no click handlers are wired for
        // this screen.
        recyclerViewManagerPhotos = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewManagerPhotos));
        swipeContainerManagerPhotos = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipeContainerManagerPhotos));
        noPhoto = ((LinearLayout) hasViews.internalFindViewById(R.id.noPhoto));
        linearLayoutLoading = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutLoading));
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ManagerPhotosActivity_ .IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ManagerPhotosActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment is kept so that startForResult returns the result to it.
            super(fragment.getActivity(), ManagerPhotosActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment receives the result, and an Activity context goes through ActivityCompat.
            // Any other context cannot receive a result, so it starts the activity with the
            // options only and requestCode goes unused.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (context instanceof Activity) {
                    Activity activity = ((Activity) context);
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent, lastOptions);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}

/*
 * Adds view binding and intent launching to NotificationCenterActivity. During onCreate it makes
 * its own OnViewChangedNotifier the current one, so that init_ registers this activity as a
 * listener on it; the previous notifier is put back afterwards. Each setContentView override then
 * fires that notifier, which calls onViewChanged to look up the list, swipe container, empty-state
 * layout, progress bar and text view by id. IntentBuilder_ builds the launch intent and starts it
 * from a fragment, an activity or a plain context.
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

/**
 * Represents Notifications Center Activity
 *
 */
public final class NotificationCenterActivity_
    extends NotificationCenterActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Private notifier used by every setContentView override; it holds the listener registered in
     * init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Objects keyed by their class for getBean and putBean.
     */
    private final Map<Class<?> , Object> beans_ = (new HashMap<Class<?> , Object>());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must come before init_, because registration goes to whichever notifier is
        // current; restoring it after super.onCreate keeps later activities from registering on
        // this one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        
        
        // Setting the layout here is what assigns the view fields through onViewChanged, so they
        // stay null until this line has run.
        setContentView(R.layout.activity_notification_center);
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

    public static NotificationCenterActivity_ .IntentBuilder_ intent(Context context) {
        return new NotificationCenterActivity_ .IntentBuilder_(context);
    }

    public static NotificationCenterActivity_ .IntentBuilder_ intent(Fragment supportFragment) {
        return new NotificationCenterActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public<T> T getBean(Class<T> clazz) {
        // Returns null when nothing was stored for the class; the unchecked cast holds only
        // because putBean stores a value of the matching type.
        return ((T) beans_.get(clazz));
    }

    @Override
    @SuppressWarnings("unchecked")
    public<T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null if the id is absent from the layout, and the cast throws if the
        // id belongs to a different view type; noNotification is bound to the linearLayoutFront
        // id.
        recyclerViewNC = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewNC) );
        swipeContainerNC = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipeContainerNC) );
        noNotification = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutFront) );
        progressBarNC = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarNC) );
        textViewNoNC = ((TextView) hasViews.internalFindViewById(R.id.textViewNoNC) );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<NotificationCenterActivity_ .IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, NotificationCenterActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity serves as the context, and the fragment itself is kept so
            // startForResult can route the result back to it.
            super(fragment.getActivity(), NotificationCenterActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Order matters: a fragment gets the result in its own callback, an activity gets it
            // with any options set on the builder, and a plain context can only start the screen
            // with no request code or result.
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

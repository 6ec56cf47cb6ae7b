/*
 * Subclass of TitleModifyActivity that sets its layout, binds its view fields and offers
 * IntentBuilder_ for starting it. onCreate registers this activity with its own
 * OnViewChangedNotifier, runs the superclass onCreate, restores the previous notifier, and only
 * then calls setContentView, so the superclass reads its extras before any views exist. Each
 * setContentView overload fires the notifier, and onViewChanged then looks up the five views by
 * id. They are bound by the end of onCreate, before onStart, where TitleModifyActivity first uses
 * them.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.emoji.widget.EmojiAppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.jsibbold.zoomage.ZoomageView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TitleModifyActivity_
    extends TitleModifyActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the previous notifier is restored; the listener stays registered with
        // onViewChangedNotifier_, so the notify from setContentView still reaches onViewChanged.
        setContentView(R.layout.activity_title_modify);
    }

    /**
     * Delegates to the activity's own findViewById, which returns null before a content view is
     * set.
     */
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after super has installed the layout, so the lookups in onViewChanged can
        // succeed.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view,ViewGroup.LayoutParams params) {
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

    public static TitleModifyActivity_.IntentBuilder_ intent(Context context) {
        return new TitleModifyActivity_.IntentBuilder_(context);
    }

    public static TitleModifyActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new TitleModifyActivity_.IntentBuilder_(supportFragment);
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * Only binds fields and does not call init(); setup happens in TitleModifyActivity.onStart.
     */
    public void onViewChanged(HasViews hasViews) {
        imageProduit = ((ZoomageView) hasViews.internalFindViewById(R.id.imageProduit));
        progressBarImage = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarImage));
        editTextProductName = ((EmojiAppCompatEditText) hasViews.internalFindViewById(R.id.editTextProductName));
        textInputLayoutProductName = ((TextInputLayout) hasViews.internalFindViewById(R.id.textInputLayoutProductName));
        recyclerViewOtherTitle = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewOtherTitle));
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<TitleModifyActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TitleModifyActivity_.class);
        }

        /**
         * Uses the fragment's host activity as the context and keeps the fragment so that
         * startForResult can start from it and the result reaches the fragment.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), TitleModifyActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if ((context instanceof Activity)) {
                    Activity activity = ((Activity) context);
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}

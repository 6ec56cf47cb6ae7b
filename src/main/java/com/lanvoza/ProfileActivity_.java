/*
 * Subclass of ProfileActivity that binds the @ViewById fields and calls init once a layout is set,
 * and offers an intent builder for starting the screen. onCreate installs this activity's
 * notifier, registers the activity as a listener, runs the superclass onCreate, restores the
 * previous notifier and then sets the layout. Each setContentView overload notifies the listener,
 * which runs onViewChanged: it looks up each view by id into the parent's fields and then calls
 * init, so the profile request starts only after the views exist. Beans are kept in a map keyed by
 * class.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProfileActivity_ extends ProfileActivity
        implements HasViews, OnViewChangedListener, BeanHolder {
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap sends the registration made in init_ to this activity's notifier, and the
        // earlier notifier is restored once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after super.onCreate; the setContentView override below triggers view
        // binding and init.
        setContentView(R.layout.activity_profile);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every layout change rebinds the views and runs init again, which issues another profile
        // request.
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

    /**
     * Beans are keyed by exact class: a second put for the same class replaces the first, and
     * getBean returns null for a class never put.
     */
    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        this.beans_.put(beanClass, bean);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The fields are assigned here before init runs, because init and the later callbacks read
        // them.
        bioWrapper = (TextInputLayout) hasViews.internalFindViewById(R.id.bioWrapper);
        editTextBio = (EditText) hasViews.internalFindViewById(R.id.editTextBio);
        spinnerSexe = (Spinner) hasViews.internalFindViewById(R.id.spinnerSexe);
        instagramWrapper = (TextInputLayout) hasViews.internalFindViewById(R.id.instagramWrapper);
        editTextInstagram = (EditText) hasViews.internalFindViewById(R.id.editTextInstagram);
        facebookWrapper = (TextInputLayout) hasViews.internalFindViewById(R.id.facebookWrapper);
        editTextFacebook = (EditText) hasViews.internalFindViewById(R.id.editTextFacebook);
        twitterWrapper = (TextInputLayout) hasViews.internalFindViewById(R.id.twitterWrapper);
        editTextTwitter = (EditText) hasViews.internalFindViewById(R.id.editTextTwitter);
        websiteWrapper = (TextInputLayout) hasViews.internalFindViewById(R.id.websiteWrapper);
        editTextWebsite = (EditText) hasViews.internalFindViewById(R.id.editTextWebsite);
        nestedScrollViewProfile = (NestedScrollView) hasViews.internalFindViewById(R.id.nestedScrollViewProfile);
        linearProgressBarProfile = (LinearLayout) hasViews.internalFindViewById(R.id.linearProgressBarProfile);
        progressBarProfile = (ProgressBar) hasViews.internalFindViewById(R.id.progressBarProfile);
        textViewErrorProfile = (TextView) hasViews.internalFindViewById(R.id.textViewErrorProfile);
        init();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Builds the intent for ProfileActivity_; the fragment form keeps the fragment so that a
     * result returns to it.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
        private Fragment fragment;

        public IntentBuilder_(Context context) {
            super(context, ProfileActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ProfileActivity_.class);
            this.fragment = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A result goes to the fragment when one was given. Otherwise an Activity context
            // starts for a result with lastOptions, and any other context starts the screen
            // plainly, so no result comes back.
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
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

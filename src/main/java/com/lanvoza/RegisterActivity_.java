/*
 * Binds RegisterActivity to the activity_register layout through the AndroidAnnotations
 * view-notification API. onCreate makes its own OnViewChangedNotifier current while super.onCreate
 * runs, then restores the previous notifier and sets the layout. Every setContentView override
 * then calls onViewChanged, which looks up the widgets, stores them in the parent's fields and
 * attaches click handlers for the terms link, the help row and the register button. Because this
 * happens inside onCreate, the fields are set before RegisterActivity.onStart reads them. The
 * static intent methods and IntentBuilder_ build launch intents aimed at this subclass.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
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

public final class RegisterActivity_
    extends RegisterActivity
    implements HasViews, OnViewChangedListener, BeanHolder
{

    /**
     * Made current while super.onCreate runs, so the static register call in init_ attaches this
     * activity to this notifier and not to an outer one.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Per-instance store behind getBean and putBean, keyed by class; it holds one bean per class,
     * and a later putBean replaces the earlier one.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: swap in this notifier, register, run the parent onCreate, then put the
        // old notifier back so later registrations go elsewhere.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the old notifier is restored, yet onViewChanged still fires,
        // because the setContentView overrides call onViewChangedNotifier_ directly.
        setContentView(R.layout.activity_register);
    }

    @Override
    public <T extends android.view.View> T internalFindViewById(int id) {
        // Unchecked cast: the caller chooses T, so a view of another type fails with
        // ClassCastException where the result is assigned.
        return ((T) findViewById(id));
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
    public void setContentView(android.view.View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(android.view.View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static RegisterActivity_ .IntentBuilder_ intent(Context context) {
        return new RegisterActivity_ .IntentBuilder_(context);
    }

    public static RegisterActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new RegisterActivity_ .IntentBuilder_(fragment);
    }

    @Override
    public<T > T getBean(Class<T> beanClass) {
        // Returns null when no bean of that class was stored.
        return (T) beans_.get(beanClass);
    }

    @Override
    public<T > void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup gives null for an id absent from the current layout, and that field then stays
        // null; each listener below is attached only if its view exists.
        usernameWrapper = ((TextInputLayout) hasViews.internalFindViewById(R.id.usernameWrapper));
        editTextUsername = ((EditText) hasViews.internalFindViewById(R.id.editTextUsername));
        emailWrapper = ((TextInputLayout) hasViews.internalFindViewById(R.id.emailWrapper));
        editTextEmail = ((EditText) hasViews.internalFindViewById(R.id.editTextEmail));
        passwordWrapper = ((TextInputLayout) hasViews.internalFindViewById(R.id.passwordWrapper));
        editTextPassword = ((EditText) hasViews.internalFindViewById(R.id.editTextPassword));
        checkboxAcceptUGC = ((CheckBox) hasViews.internalFindViewById(R.id.checkboxAcceptUGC));
        textViewLinkCGU = ((TextView) hasViews.internalFindViewById(R.id.textViewLinkCGU));
        buttonRegister = ((Button) hasViews.internalFindViewById(R.id.buttonRegister));
        questionMark = ((ImageView) hasViews.internalFindViewById(R.id.questionMark));
        // The help row stays local because it is needed only to attach the help click handler.
        View view_linearLayoutHelp = hasViews.internalFindViewById(R.id.linearLayoutHelp);
        if (textViewLinkCGU!= null) {
            textViewLinkCGU.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RegisterActivity_.this.cguClick();
                }
            });
        }
        if (view_linearLayoutHelp!= null) {
            view_linearLayoutHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RegisterActivity_.this.helpClick();
                }
            });
        }
        // Tapping Register runs the same validation path as the Done key on the password field.
        if (buttonRegister!= null) {
            buttonRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RegisterActivity_.this.signinBtClick();
                }
            });
        }
    }

    /**
     * Builds an Intent for RegisterActivity_ from either a Context or a Fragment; when built from
     * a Fragment, the result is delivered to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<RegisterActivity_ .IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, RegisterActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // fragment.getActivity() is used as the context, so the fragment must be attached to
            // an activity when the builder is made.
            super(fragment.getActivity(), RegisterActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The fragment takes priority so its onActivityResult gets the reply; otherwise an
            // Activity context starts for a result with any stored options, and any other Context
            // starts without a result, so requestCode is dropped.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    Activity activity = ((Activity) context);
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            // The returned starter wraps the same context for calls made after the launch.
            return new PostActivityStarter(context);
        }

    }

}

/*
 * Binds the views and click handler of the first password-reset screen and supplies an intent
 * builder for starting that screen. In onCreate it makes its own OnViewChangedNotifier the current
 * one while the superclass runs, so registering itself in init_ attaches it to that notifier. It
 * then restores the previous notifier and sets the step-1 layout. Every setContentView overload
 * fires the notifier, which calls onViewChanged to look up the fields by id and attach
 * signinBtClick to the button. A class-keyed map backs the bean lookups.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

public final class ForgotPasswordStep1Activity_
    extends ForgotPasswordStep1Activity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Because registration in init_ goes to whichever notifier is current, the swap binds this
        // activity to its own notifier. Restoring the previous one after super.onCreate leaves the
        // outer notifier as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This call runs the override below, so the view fields are assigned here, when this
        // layout is set, and not earlier.
        setContentView(R.layout.activity_forgot_password_step1);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the layout is attached lets the lookups find the views. All three
        // overloads do the same, so any way of setting content re-binds the fields.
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

    public static ForgotPasswordStep1Activity_.IntentBuilder_ intent(Context context) {
        return new ForgotPasswordStep1Activity_.IntentBuilder_(context);
    }

    public static ForgotPasswordStep1Activity_.IntentBuilder_ intent(Fragment fragment) {
        return new ForgotPasswordStep1Activity_.IntentBuilder_(fragment);
    }

    @Override
    public<T >T getBean(Class<T> beanClass) {
        // Unchecked cast. HashMap.get returns null when nothing was stored for the class.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        // A second bean for the same class replaces the first.
        beans_.put(beanClass, bean);
    }

    @Override
    public< T extends View >T internalFindViewById(int id) {
        // findViewById gives null for an id missing from the layout. A view of another type fails
        // only at the caller's cast.
        return ((T)findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field becomes null if the current layout lacks its id.
        emailWrapper = ((TextInputLayout) hasViews.internalFindViewById(R.id.emailWrapper));
        editTextEmail = ((EditText) hasViews.internalFindViewById(R.id.editTextEmail));
        buttonConnexion = ((Button) hasViews.internalFindViewById(R.id.buttonConnexion));
        stepXofY = ((TextView) hasViews.internalFindViewById(R.id.stepXofY));
        // Without this check, a layout lacking the button would throw here instead of simply
        // having no click handler.
        if (buttonConnexion!= null) {
            buttonConnexion.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ForgotPasswordStep1Activity_.this.signinBtClick();
                }

            }
            );
        }
    }

    /**
     * Builds intents aimed at this activity. The fragment form keeps the fragment so a result can
     * be routed back to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ForgotPasswordStep1Activity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ForgotPasswordStep1Activity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity serves as the context, so the fragment should be attached
            // when this runs.
            super(fragment.getActivity(), ForgotPasswordStep1Activity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // There are three routes: a fragment receives the result itself, an Activity context
            // uses ActivityCompat with the saved options, and any other context starts the
            // activity plainly, dropping requestCode because it cannot receive a result.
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

/*
 * Subclass of LoginActivityEmail that binds its view fields and click handlers and supplies intent
 * builders, following the AndroidAnnotations view-binding pattern. onCreate swaps in its own
 * OnViewChangedNotifier while init_ registers this activity as a listener, then sets the layout;
 * each setContentView override notifies that listener, and onViewChanged looks up the views and
 * wires the register, sign-in and lost-password clicks to the parent's methods. The parent's view
 * fields are therefore filled only once setContentView has run at the end of onCreate, before
 * onStart uses them.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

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

public final class LoginActivityEmail_ extends LoginActivityEmail implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bean storage keyed by class; getBean returns null for a class never put.
     */
    private final Map<Class<?>, Object> beans_ = (new HashMap<>());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers with whichever notifier is current, so this instance's notifier must be
        // swapped in first and the previous one restored only afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the notifier is restored; the override below notifies this instance's own
        // notifier directly, so binding still happens.
        setContentView(R.layout.activity_login_email);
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
        // Each content change rebinds the fields through onViewChanged.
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

    public static LoginActivityEmail_.IntentBuilder_ intent(Context context) {
        return new LoginActivityEmail_.IntentBuilder_(context);
    }

    public static LoginActivityEmail_.IntentBuilder_ intent(Fragment fragment) {
        return new LoginActivityEmail_.IntentBuilder_(fragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> clazz) {
        return (T)beans_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    /**
     * Each view is looked up by ID and a listener is attached only when the view exists, so a
     * layout lacking one of them leaves that action unbound instead of failing.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        editTextUsernameOrEmail = (EditText) hasViews.internalFindViewById(R.id.editTextUsernameOrEmail);
        password = (EditText) hasViews.internalFindViewById(R.id.password);
        usernameOrEmailWrapper = (TextInputLayout) hasViews.internalFindViewById(R.id.usernameOrEmailWrapper);
        passwordWrapper = (TextInputLayout) hasViews.internalFindViewById(R.id.passwordWrapper);
        buttonConnexion = (Button) hasViews.internalFindViewById(R.id.buttonConnexion);
        View view_textViewRegister = hasViews.internalFindViewById(R.id.textViewRegister);
        View view_textViewPasswordLost = hasViews.internalFindViewById(R.id.textViewPasswordLost);
        if (view_textViewRegister != null) {
            view_textViewRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginActivityEmail_.this.registerBtClick();
                }
            });
        }
        if (buttonConnexion != null) {
            buttonConnexion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginActivityEmail_.this.signinBtClick();
                }
            });
        }
        if (view_textViewPasswordLost != null) {
            view_textViewPasswordLost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginActivityEmail_.this.passwordLostBtClick();
                }
            });
        }
    }

    /**
     * Builds an intent for LoginActivityEmail_ from a Context or a support Fragment.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<LoginActivityEmail_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, LoginActivityEmail_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), LoginActivityEmail_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment starts the activity itself so the result returns to that fragment; a
            // context that is not an Activity cannot receive results, so it falls back to a plain
            // start and the request code is unused.
            if (fragmentSupport_ != null) {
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

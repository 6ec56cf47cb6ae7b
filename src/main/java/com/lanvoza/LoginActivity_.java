/*
 * Extends the login screen so that its view fields and click handlers are bound automatically once
 * its layout is set, and supplies an intent builder for launching it. During onCreate a
 * per-instance OnViewChangedNotifier is made the current one, so this activity registers itself as
 * its listener. Each setContentView overload then notifies it, and onViewChanged looks up the
 * views and wires the buttons to the parent's sign-in, cancel and sign-up methods. The nested
 * builder starts the activity from a context or a fragment and decides where a result is returned.
 * A map keyed by class holds beans for getBean and putBean.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.SignInButton;
import com.google.android.material.textfield.TextInputLayout;
import com.huawei.hms.support.hwid.ui.HuaweiIdAuthButton;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginActivity_
    extends LoginActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier that fires onViewChanged; a listener joins it only while it is the
     * current notifier during onCreate.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans stored per class: getBean returns null for a class never put, and putting the same
     * class again replaces the earlier bean.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this instance's notifier current first means the registration in init_, and any
        // made in super.onCreate, attaches to it; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after super.onCreate, so the parent's onCreate runs before the view
        // fields are bound; the overridden setContentView below triggers the binding.
        setContentView(R.layout.activity_login);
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
        // Notifying after the real layout change lets findViewById see the new views.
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
     * Entry points for launching this screen; the fragment form sends the result back to that
     * fragment.
     */
    public static LoginActivity_ .IntentBuilder_ intent(Context context) {
        return new LoginActivity_ .IntentBuilder_(context);
    }

    public static LoginActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new LoginActivity_ .IntentBuilder_(fragment);
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null if the layout lacks that id; the casts assume the declared
        // widget types.
        buttonSignInUp = ((Button) hasViews.internalFindViewById(R.id.buttonSignInUp));
        buttonSignInGoogle = ((SignInButton) hasViews.internalFindViewById(R.id.buttonSignInGoogle));
        buttonSignInHuawei = ((HuaweiIdAuthButton) hasViews.internalFindViewById(R.id.buttonSignInHuawei));
        signInOrTextView = ((TextView) hasViews.internalFindViewById(R.id.signInOrTextView));
        linearLayoutloading = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutloading));
        bottomSheetLogin = ((LinearLayout) hasViews.internalFindViewById(R.id.bottomSheetLogin));
        usernameWrapper = ((TextInputLayout) hasViews.internalFindViewById(R.id.usernameWrapper));
        usernameOrEmailWrapper = ((TextInputLayout) hasViews.internalFindViewById(R.id.usernameOrEmailWrapper));
        passwordWrapper = ((TextInputLayout) hasViews.internalFindViewById(R.id.passwordWrapper));
        buttonAssociateSignup = ((Button) hasViews.internalFindViewById(R.id.buttonAssociateSignup));
        textViewTitle = ((TextView) hasViews.internalFindViewById(R.id.textViewTitle));
        editTextUsernameOrEmail = ((EditText) hasViews.internalFindViewById(R.id.editTextUsernameOrEmail));
        editTextPassword = ((EditText) hasViews.internalFindViewById(R.id.editTextPassword));
        editTextUsername = ((EditText) hasViews.internalFindViewById(R.id.editTextUsername));
        // The cancel view is needed only for its click handler, so it stays a local variable
        // rather than a field.
        View view_textViewCancel = hasViews.internalFindViewById(R.id.textViewCancel);
        // Handlers are attached only to views that were found, so a layout missing one of these
        // ids does not crash here.
        if (buttonSignInGoogle!= null) {
            buttonSignInGoogle.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    signInGoogle();
                }

            }
            );
        }
        if (buttonSignInHuawei!= null) {
            buttonSignInHuawei.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    signInHuawei();
                }

            }
            );
        }
        if (view_textViewCancel!= null) {
            view_textViewCancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Qualified with the outer class because plain this inside the anonymous
                    // listener would be the listener itself.
                    LoginActivity_ .this.cancelBottomSheet();
                }

            }
            );
        }
        if (buttonAssociateSignup!= null) {
            buttonAssociateSignup.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    LoginActivity_ .this.clickAssociateSignup();
                }

            }
            );
        }
        if (buttonSignInUp!= null) {
            buttonSignInUp.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    LoginActivity_ .this.clickSignInUp();
                }

            }
            );
        }
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<LoginActivity_ .IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, LoginActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity serves as the context; the fragment is kept so that
            // results can go back to it.
            super(fragment.getActivity(), LoginActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment launch delivers the result to the fragment, and an Activity context goes
            // through ActivityCompat with the stored options. Any other context cannot receive a
            // result, so it starts the activity plainly and requestCode goes unused.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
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

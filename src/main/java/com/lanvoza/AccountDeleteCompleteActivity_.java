/*
 * Subclass that binds the annotated views of AccountDeleteCompleteActivity, connects the login
 * button to validBtClick and supplies an intent builder for starting the screen. onCreate makes
 * this activity's notifier current, registers the activity with it in init_, runs the parent
 * onCreate, restores the earlier notifier and only then sets the layout. Each setContentView
 * overload calls notifyViewChanged, which runs onViewChanged to look up the views by id and attach
 * the click listener. Because the layout is set after the parent onCreate, the view fields are
 * still null there and are filled before onStart uses them. A class-keyed map serves getBean and
 * putBean.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public final class AccountDeleteCompleteActivity_ extends AccountDeleteCompleteActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ =
            new OnViewChangedNotifier();

    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration in init_ goes to whichever notifier is current, so this activity's
        // notifier is installed first and the earlier one is put back once the parent onCreate
        // returns.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The view fields become non-null only through this call, which is why the parent touches
        // them in onStart rather than in onCreate.
        setContentView(R.layout.activity_account_delete_complete);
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
        // Notifying after every overload rebinds the fields whenever the content view is replaced.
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

    public static AccountDeleteCompleteActivity_.IntentBuilder_ intent(Context context) {
        return new AccountDeleteCompleteActivity_.IntentBuilder_(context);
    }

    public static AccountDeleteCompleteActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new AccountDeleteCompleteActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        // The cast is unchecked, and a class with no stored bean gives null.
        return (T) beans_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A view id missing from the current layout leaves its field null.
        textViewCancelPremium = (TextView) hasViews.internalFindViewById(R.id.textViewCancelPremium);
        textViewCancelPremiumLinks = (TextView) hasViews.internalFindViewById(R.id.textViewCancelPremiumLinks);
        buttonLogin = (Button) hasViews.internalFindViewById(R.id.buttonLogin);
        // Without a buttonLogin in the layout, no click listener is attached.
        if (buttonLogin != null) {
            buttonLogin.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    AccountDeleteCompleteActivity_.this.validBtClick();
                }
            });
        }
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<AccountDeleteCompleteActivity_.IntentBuilder_> {

        private Fragment fragment;

        public IntentBuilder_(Context context) {
            super(context, AccountDeleteCompleteActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity serves as the context, and the fragment is kept so that
            // a result goes back to the fragment itself.
            super(fragment.getActivity(), AccountDeleteCompleteActivity_.class);
            this.fragment = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The fragment is tried first, then an Activity context (which also passes
            // lastOptions); a plain context can only call startActivity, so requestCode is dropped
            // and no result comes back.
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent);
            }
            return new PostActivityStarter(context);
        }
    }
}

/*
 * Binds RegisterDoneActivity to the activity_register_done layout. During onCreate it makes its
 * own notifier current so init_ registers this activity, runs the parent onCreate, restores the
 * old notifier and sets the layout. Each setContentView override fires onViewChanged, which fills
 * textViewEmail and routes the OK button to okBtClick, so the email view exists before onStart
 * writes to it. The intent builders start this subclass from a Context or a Fragment.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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

public final class RegisterDoneActivity_
    extends RegisterDoneActivity
    implements HasViews, OnViewChangedListener, BeanHolder
{

    /**
     * Kept current only during super.onCreate so that init_ registers this activity with it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Class-keyed store for getBean and putBean; a second putBean for the same class overwrites
     * the first.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the parent onCreate, and the overrides below then trigger the
        // view lookup.
        setContentView(R.layout.activity_register_done);
    }

    @Override
    public <T extends android.view.View> T internalFindViewById(int id) {
        // The caller's target type decides the cast, and a mismatch throws ClassCastException.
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

    public static RegisterDoneActivity_ .IntentBuilder_ intent(Context context) {
        return new RegisterDoneActivity_ .IntentBuilder_(context);
    }

    public static RegisterDoneActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new RegisterDoneActivity_ .IntentBuilder_(fragment);
    }

    @Override
    public<T > T getBean(Class<T> beanClass) {
        // Returns null when nothing was stored for that class.
        return (T) beans_.get(beanClass);
    }

    @Override
    public<T > void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The email view must be found here, because onStart calls setText on it.
        textViewEmail = ((TextView) hasViews.internalFindViewById(R.id.textViewEmail));
        // The OK button stays local because only its click handler needs it.
        View view_buttonOk = hasViews.internalFindViewById(R.id.buttonOk);
        if (view_buttonOk!= null) {
            view_buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RegisterDoneActivity_.this.okBtClick();
                }
            });
        }
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<RegisterDoneActivity_ .IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, RegisterDoneActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity serves as the context, so the fragment must already be
            // attached.
            super(fragment.getActivity(), RegisterDoneActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The fragment gets the result if there is one; otherwise an Activity starts for a
            // result, and a plain Context starts the screen without one.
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
            return new PostActivityStarter(context);
        }

    }

}

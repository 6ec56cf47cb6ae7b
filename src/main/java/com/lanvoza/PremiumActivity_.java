/*
 * Subclass of PremiumActivity that inflates the activity_premium layout and wires its views to the
 * parent's fields and click methods. onCreate makes this instance's notifier current, registers
 * the instance on it, runs the parent's onCreate and restores the earlier notifier; setContentView
 * then fires onViewChanged, which binds three fields and attaches four click listeners. Unlike a
 * binder that ends with an init() call, onViewChanged here ends after the listeners.
 * IntentBuilder_ launches this class from a Context or a support Fragment.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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

public final class PremiumActivity_ extends PremiumActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must come before init_, or the registration would attach to another notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs even when the parent's onCreate has already called finish() on non-GMS devices, so
        // the layout is still inflated and bound.
        setContentView(R.layout.activity_premium);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Returns null for ids missing from the current content view, which the null checks in
        // onViewChanged rely on.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies after the parent installs the content, binding the fields again
        // for the new views.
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public<T> T getBean(Class<T> clazz) {
        // Correct only when the bean was stored with putBean under the same class key.
        return ((T) beans_.get(clazz));
    }

    @Override
    public<T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Cast to Button to match the parent's field type, although the id is named like a
        // TextView.
        textViewAction = ((Button) hasViews.internalFindViewById(R.id.textViewAction));
        textViewLogin = ((TextView) hasViews.internalFindViewById(R.id.textViewLogin));
        buttonLogin = ((Button) hasViews.internalFindViewById(R.id.buttonLogin));
        // The terms and privacy views are needed only for their click handlers, so they are kept
        // in locals.
        View view_textViewCGU = hasViews.internalFindViewById(R.id.textViewCGU);
        View view_textViewPrivacy = hasViews.internalFindViewById(R.id.textViewPrivacy);
        if (buttonLogin!= null) {
            buttonLogin.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    PremiumActivity_.this.clickLogin();
                }

            }
            );
        }
        if (view_textViewCGU!= null) {
            view_textViewCGU.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    PremiumActivity_.this.clickCGU();
                }

            }
            );
        }
        if (view_textViewPrivacy!= null) {
            view_textViewPrivacy.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    PremiumActivity_.this.clickPrivacy();
                }

            }
            );
        }
        // Any tap reaches clickAction, which itself ignores taps while actionActive is false.
        if (textViewAction!= null) {
            textViewAction.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    PremiumActivity_.this.clickAction();
                }

            }
            );
        }
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<PremiumActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PremiumActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PremiumActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment receives the result itself; a non-Activity context falls back to
            // startActivity, which drops requestCode.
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

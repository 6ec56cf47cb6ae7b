/*
 * Subclass of PremiumStatusActivity that uses AndroidAnnotations helpers to bind the layout's
 * views and click handlers and to build launch intents. In onCreate it registers itself on its own
 * OnViewChangedNotifier before the parent's onCreate runs. It then sets the content view, and each
 * setContentView overload fires notifyViewChanged, which calls onViewChanged to look up the views.
 * Because binding happens after the parent's onCreate, the parent must not touch views there;
 * onStart runs later and finds them assigned. IntentBuilder_ starts this class from a Context or a
 * Fragment.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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

public final class PremiumStatusActivity_ extends PremiumStatusActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Per-instance notifier; listeners registered while it is the current notifier are called by
     * notifyViewChanged on this field.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this instance's notifier current and returns the previous one, so
        // init_'s registration lands here and the old notifier can be restored below.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        // Set after the parent's onCreate, so the plan is parsed before views are bound; the
        // layout is still set even when the parent has called finish().
        setContentView(R.layout.activity_premium_status);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when the id is not in the current layout.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every setContentView overload re-notifies, so replacing the content rebinds all view
        // fields and listeners.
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

    public static PremiumStatusActivity_.IntentBuilder_ intent(Context context) {
        return new PremiumStatusActivity_.IntentBuilder_(context);
    }

    public static PremiumStatusActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new PremiumStatusActivity_.IntentBuilder_(fragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast. It returns null for a class never stored, and a value stored under the
        // wrong key fails only at the caller's use.
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These casts throw ClassCastException if the layout declares a different view type for an
        // id.
        textViewTitle = (TextView) hasViews.internalFindViewById(R.id.textViewTitle);
        textViewPrice = (TextView) hasViews.internalFindViewById(R.id.textViewPrice);
        buttonStatus = (Button) hasViews.internalFindViewById(R.id.buttonStatus);
        textViewInformationLabel = (TextView) hasViews.internalFindViewById(R.id.textViewInformationLabel);
        // Bound as a Button despite the field's name, matching the field's declared type.
        textViewAction = (Button) hasViews.internalFindViewById(R.id.textViewAction);
        linearLayoutHelp = (LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutHelp);
        // The null checks skip listener wiring for views the layout lacks, instead of throwing.
        if (textViewAction != null) {
            textViewAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PremiumStatusActivity_.this.clickAction();
                }
            });
        }
        if (linearLayoutHelp != null) {
            linearLayoutHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PremiumStatusActivity_.this.clickHelp();
                }
            });
        }
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<PremiumStatusActivity_.IntentBuilder_> {
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PremiumStatusActivity_.class);
        }

        /**
         * The fragment's activity supplies the Context, and the fragment is kept so that
         * startForResult routes the result back to the fragment.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PremiumStatusActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment gets the result first. Otherwise an Activity context uses ActivityCompat
            // with any lastOptions, and any other context starts without a request code, so no
            // result comes back.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat
                            .startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }
    }

}

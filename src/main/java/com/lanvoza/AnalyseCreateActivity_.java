/*
 * Extends AnalyseCreateActivity to bind its layout's views to the inherited fields and attach
 * click handlers, using AndroidAnnotations' OnViewChangedNotifier. onCreate registers this object
 * on its own notifier, runs the parent onCreate, then sets the layout. The setContentView
 * overrides fire the notifier, so onViewChanged looks up each view, wires the clicks and finally
 * calls init(). A static IntentBuilder_ starts the activity from a Context or a support Fragment,
 * and a map keyed by class holds beans.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.lanvoza.view.LockableViewPager;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AnalyseCreateActivity_
    extends AnalyseCreateActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in so that the registration in init_ attaches this activity to
        // its own notifier. The previous notifier is restored once super.onCreate has run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState) ;
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after super.onCreate, so the view fields are still unbound during the
        // parent's onCreate. They are bound only when this call triggers onViewChanged.
        setContentView(R.layout.activity_analyse_create);
    }

    /**
     * Gives HasViews access to findViewById so that onViewChanged can look up views through the
     * interface.
     */
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies listeners. Any content change therefore rebinds
        // the fields, reattaches the handlers and calls init() again.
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

    public <T> T getBean(Class<T> beanClass) {
        // Returns null when no bean was stored under this class. The cast is unchecked.
        return ((T) beans_.get(beanClass));
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        tabLayoutCreate = ((TabLayout) hasViews.internalFindViewById(R.id.tabLayoutCreate));
        viewPagerCreate = ((LockableViewPager) hasViews.internalFindViewById(R.id.viewPagerCreate));
        linearLayoutOptions = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutOptions));
        checkboxBio = ((Switch) hasViews.internalFindViewById(R.id.checkboxBio));
        textViewOptions = ((TextView) hasViews.internalFindViewById(R.id.textViewOptions));
        emptyAction = ((Button) hasViews.internalFindViewById(R.id.emptyAction));
        progressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarImage));
        stepXofY = ((TextView) hasViews.internalFindViewById(R.id.stepXofY));
        validIngredients = ((Button) hasViews.internalFindViewById(R.id.validIngredients));
        validCrop = ((Button) hasViews.internalFindViewById(R.id.validCrop));
        // Each handler is attached only if its view exists in the layout. A view that is missing
        // leaves its field null and gets no listener.
        if (textViewOptions!= null) {
            textViewOptions.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AnalyseCreateActivity_.this.openOptions();
                }
            });
        }
        if (validIngredients!= null) {
            validIngredients.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AnalyseCreateActivity_.this.validIngredients();
                }
            });
        }
        if (validCrop!= null) {
            validCrop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AnalyseCreateActivity_.this.validCrop();
                }
            });
        }
        if (emptyAction!= null) {
            emptyAction.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AnalyseCreateActivity_.this.emptyClick();
                }
            });
        }
        // init() runs last, after every field is bound and every listener is attached.
        init();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        /**
         * Set only by the fragment constructor. When present, startForResult goes through the
         * fragment so that the result is delivered to it.
         */
        private Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, AnalyseCreateActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity serves as the builder's context.
            super(fragment.getActivity(), AnalyseCreateActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                // Without a fragment, an Activity context starts for a result and passes the last
                // options. Any other context falls back to a plain startActivity, where
                // requestCode is not used and no result comes back.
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

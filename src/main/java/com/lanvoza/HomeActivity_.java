/*
 * Extends HomeActivity to bind its widgets and click handlers, and supplies an intent builder for
 * launching it. onCreate registers this activity with its own OnViewChangedNotifier, runs the
 * superclass onCreate, then sets activity_home_v2 as the content. Every setContentView overload
 * fires the notifier. The notifier calls onViewChanged, which looks up the widgets, wires the
 * settings and account clicks and calls init(). IntentBuilder_ starts the activity from either a
 * Context or a support Fragment; when a fragment is given, result requests go through it.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HomeActivity_
    extends HomeActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener is registered while this instance's notifier is current, so later
        // notifications reach onViewChanged; the earlier notifier is restored right after
        // super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Content is set after super.onCreate, so widget fields are null while
        // HomeActivity.onCreate runs; if the superclass calls setContentView itself, onViewChanged
        // runs there and again here.
        setContentView(R.layout.activity_home_v2);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // No cached root is kept as the fragments do; the window lookup returns null for an id
        // missing from the current content.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies after super, so any later content change rebinds the fields,
        // re-adds the listeners and calls init() again.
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

    public static HomeActivity_.IntentBuilder_ intent(Context context) {
        return new HomeActivity_.IntentBuilder_(context);
    }

    public static HomeActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new HomeActivity_.IntentBuilder_(fragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is found by id and cast to its widget type; an id absent from the layout
        // leaves that field null.
        imageButtonSettings = ((ImageButton) hasViews.internalFindViewById(R.id.imageButtonSettings));
        imageButtonAccount = ((ImageButton) hasViews.internalFindViewById(R.id.imageButtonAccount));
        textViewAppNameBold = ((TextView) hasViews.internalFindViewById(R.id.textViewAppNameBold));
        textViewAppName = ((TextView) hasViews.internalFindViewById(R.id.textViewAppName));
        linearLayoutAccount = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutAccount));
        textViewUsername = ((TextView) hasViews.internalFindViewById(R.id.textViewUsername));
        constraintLayoutAvatar = ((ConstraintLayout) hasViews.internalFindViewById(R.id.constraintLayoutAvatar));
        linearLayoutAvatar = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutAvatar));
        tAvatar = ((TextView) hasViews.internalFindViewById(R.id.textViewAvatar));
        iAvatar = ((ImageView) hasViews.internalFindViewById(R.id.imageViewAvatar));
        iDefaultAvatar = ((ImageView) hasViews.internalFindViewById(R.id.imageViewDefaultAvatar));
        recyclerViewHomeMenu = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewHomeMenu));
        viewPageBandeau = ((ViewPager) hasViews.internalFindViewById(R.id.viewPageBandeau));
        tabLayoutBandeau = ((TabLayout) hasViews.internalFindViewById(R.id.tabLayoutBandeau));
        linearLayoutBandeau = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutBandeau));
        imageViewBackground = ((ImageView) hasViews.internalFindViewById(R.id.imageViewBackground));
        textViewCountNotif = ((TextView) hasViews.internalFindViewById(R.id.textViewCountNotif));
        textViewTitle = ((TextView) hasViews.internalFindViewById(R.id.textViewTitle));
        // Listeners are attached only to widgets that were found, so a missing view just loses its
        // click handler.
        if (imageButtonSettings!= null) {
            imageButtonSettings.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    HomeActivity_.this.settingBtClick();
                }

            }
            );
        }
        // The account row and the account image button both call accountBtClick, so tapping either
        // has the same effect.
        if (linearLayoutAccount!= null) {
            linearLayoutAccount.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    HomeActivity_.this.accountBtClick();
                }

            }
            );
        }
        if (imageButtonAccount!= null) {
            imageButtonAccount.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    HomeActivity_.this.accountBtClick();
                }

            }
            );
        }
        // Called after all bindings, so init can rely on the fields and listeners set above.
        init();
    }

    /**
     * Builds an Intent aimed at HomeActivity_; the Fragment variant keeps the fragment so a result
     * goes back to it instead of to its activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<HomeActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, HomeActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity is the Context; if the fragment is not attached, getActivity
            // returns null and the base builder gets no context.
            super(fragment.getActivity(), HomeActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starting through the fragment delivers onActivityResult with requestCode to that
            // fragment.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A plain Context cannot receive a result, so requestCode and lastOptions are
                    // ignored and a normal start is made.
                    context.startActivity(intent);
                }
            }
            // Wraps the same context so the caller can chain follow-up steps after the launch.
            return new PostActivityStarter(context);
        }

    }

}

/*
 * Extends HomeBandeauFragment to inflate fragment_bandeau and fill the banner's view fields from
 * it. onCreate registers the fragment with its own OnViewChangedNotifier; onViewCreated fires it.
 * That triggers onViewChanged, which finds the five widgets, binds the action button to
 * clickAction and calls init(). The setBandeau call must therefore come before the view is created
 * for anything to be drawn. onDestroyView nulls the root and the widgets.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HomeBandeauFragment_
    extends HomeBandeauFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration must happen while this notifier is current; the earlier one is restored
        // after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // With no root, lookups return null, so a late notification leaves every widget field
        // null.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A superclass view wins; fragment_bandeau is inflated, without attaching to container,
        // only when super returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_bandeau, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the fields matches the null checks in HomeBandeauFragment that guard a logo
        // load finishing after the view is gone.
        this.contentView_ = null;
        this.imageViewLogo = null;
        this.imageViewIcon = null;
        this.textViewTitle = null;
        this.textViewAction = null;
        this.linearLayoutBanner = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens after super.onViewCreated, so the fields are still null inside the
        // superclass method.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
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
        imageViewLogo = ((ImageView) hasViews.internalFindViewById(R.id.imageViewLogo));
        imageViewIcon = ((ImageView) hasViews.internalFindViewById(R.id.imageViewIcon));
        textViewTitle = ((TextView) hasViews.internalFindViewById(R.id.textViewTitle));
        textViewAction = ((MaterialButton) hasViews.internalFindViewById(R.id.textViewAction));
        linearLayoutBanner = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutBanner));
        // linearLayoutBanner gets no listener here; only init adds one to it, for the offlineAlert
        // action.
        if (textViewAction!= null) {
            textViewAction.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    HomeBandeauFragment_.this.clickAction();
                }

            }
            );
        }
        // init runs after binding, so its setText and visibility calls hit real views.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, HomeBandeauFragment>
    {


        @Override
        public HomeBandeauFragment build() {
            // The builder's args Bundle becomes the fragment's arguments; the banner data itself
            // still comes through setBandeau.
            HomeBandeauFragment_ fragment_ = new HomeBandeauFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

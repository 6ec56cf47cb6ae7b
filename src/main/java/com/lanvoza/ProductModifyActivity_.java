/*
 * Concrete activity that binds ProductModifyActivity's views and click handlers and offers an
 * intent builder for launching it. onCreate registers this object with a view-change notifier
 * around the parent's onCreate, then sets the layout. Each setContentView override fires that
 * notifier, which calls onViewChanged to look up every view field and attach the brand, category
 * and title handlers. Because the layout is set only after the parent's onCreate returns, those
 * fields are still null during it and first usable in onStart.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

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

public final class ProductModifyActivity_ extends ProductModifyActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this instance's notifier makes the static registration in init_ attach this
        // object to it. The previous notifier is restored before the layout is set.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_product_modify);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the type the caller expects must match the view with that id, or a
        // ClassCastException arises where the result is assigned.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies after the layout is in place, so the view fields
        // are rebound whichever variant is used.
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

    public static ProductModifyActivity_.IntentBuilder_ intent(Context context) {
        return new ProductModifyActivity_.IntentBuilder_(context);
    }

    public static ProductModifyActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ProductModifyActivity_.IntentBuilder_(fragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> clazz) {
        // Returns null for any class never stored through putBean.
        return (T) beans_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup yields null when the layout lacks that id, so click handlers are attached only
        // to views that were found.
        textViewTitle = hasViews.internalFindViewById(R.id.textViewTitle);
        textViewOtherLanguage = hasViews.internalFindViewById(R.id.textViewOtherLanguage);
        textViewValueBrand = hasViews.internalFindViewById(R.id.textViewValeurBrand);
        textViewValueCategory = hasViews.internalFindViewById(R.id.textViewValeurCategory);
        imageProduit = hasViews.internalFindViewById(R.id.imageProduit);
        progressBarImage = hasViews.internalFindViewById(R.id.progressBarImage);
        linearLayoutChangeCategory = hasViews.internalFindViewById(R.id.linearLayoutChangeCategory);
        viewSeparatorCategory = hasViews.internalFindViewById(R.id.viewSeparatorCategory);
        linearLayoutRecap = hasViews.internalFindViewById(R.id.linearLayoutRecap);
        linearLayoutForm = hasViews.internalFindViewById(R.id.linearLayoutForm);
        recyclerRecap = hasViews.internalFindViewById(R.id.recyclerRecap);
        textViewConfirm = hasViews.internalFindViewById(R.id.textViewConfirm);
        View view_linearLayoutChangeBrand = hasViews.internalFindViewById(R.id.linearLayoutChangeBrand);
        View view_linearLayoutChangeTitle = hasViews.internalFindViewById(R.id.linearLayoutChangeTitle);
        if (view_linearLayoutChangeBrand != null) {
            view_linearLayoutChangeBrand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductModifyActivity_.this.changeBrand();
                }

            });
        }
        // The category row is kept as a field because repaint also shows and hides it; the brand
        // and title rows are only needed here as locals.
        if (linearLayoutChangeCategory != null) {
            linearLayoutChangeCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductModifyActivity_.this.changeCategory();
                }

            });
        }
        if (view_linearLayoutChangeTitle != null) {
            view_linearLayoutChangeTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductModifyActivity_.this.changeTitle();
                }

            });
        }
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<ProductModifyActivity_.IntentBuilder_> {

        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, ProductModifyActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ProductModifyActivity_.class);
            fragment_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment launch delivers the result to the fragment, and an activity context goes
            // through ActivityCompat with any stored options. Any other context starts the
            // activity plainly, ignoring requestCode, since no result can come back to it.
            if (fragment_ != null) {
                fragment_.startActivityForResult(intent, requestCode);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent);
            }
            return new PostActivityStarter(context);
        }

    }

}

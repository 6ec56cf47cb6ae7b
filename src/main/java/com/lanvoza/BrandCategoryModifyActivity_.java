/*
 * Subclass that gives BrandCategoryModifyActivity its layout, view fields and click handlers
 * through the AndroidAnnotations runtime, and offers intent builders to start it. onCreate
 * registers this activity with its own notifier, runs the parent onCreate, and then sets the
 * layout. Each setContentView override fires onViewChanged, which looks up the views and attaches
 * the add and delete handlers. The view fields are therefore filled before onStart reads them.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BrandCategoryModifyActivity_
    extends BrandCategoryModifyActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in so init_ registers this activity with it, and the previous
        // one is restored after the parent onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the parent onCreate, which touches no views; this triggers the binding in
        // onViewChanged.
        setContentView(R.layout.activity_brand_modify);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Each setContentView variant notifies the listener, so the view fields are looked up again
     * whenever the content changes.
     */
    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams lp) {
        super.setContentView(view, lp);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Builds an intent for this subclass, which is the class that does the view binding.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    /**
     * Returns null for a class never stored with putBean.
     */
    @Override
    @SuppressWarnings("unchecked")
    public<T>T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T>void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * Fields whose ids are missing from the layout end up null; the click handlers are only
     * attached to views that were found.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        frameLayoutProgressbar = (FrameLayout) hasViews.internalFindViewById(R.id.frameLayoutProgressbar);
        searchView = (SearchView) hasViews.internalFindViewById(R.id.searchView);
        recyclerView = (RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewSearch);
        linearLayoutNoProposal = (LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutNoProposal);
        textViewAddBrand = (TextView) hasViews.internalFindViewById(R.id.textViewAddBrand);
        textViewNoProposal = (TextView) hasViews.internalFindViewById(R.id.textViewNoProposal);
        textViewDeleteBrand = (TextView) hasViews.internalFindViewById(R.id.textViewDeleteBrand);
        if (textViewDeleteBrand!= null) {
            textViewDeleteBrand.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    BrandCategoryModifyActivity_.this.deleteBrand();
                }

            });
        }
        if (textViewAddBrand!= null) {
            textViewAddBrand.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    BrandCategoryModifyActivity_.this.addBrand();
                }

            });
        }
    }

    /**
     * Starts the activity from a context or a support fragment; with a fragment, results are
     * delivered to that fragment.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, BrandCategoryModifyActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), BrandCategoryModifyActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            }  else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent, lastOptions);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}

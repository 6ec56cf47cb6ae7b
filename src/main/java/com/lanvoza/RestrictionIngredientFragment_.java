/*
 * Connects the ingredient restriction fragment to the fragment_restriction_ingredient layout
 * through the AndroidAnnotations view API. The fragment registers on its own notifier during
 * onCreate. After onViewCreated, the notifier calls onViewChanged, which finds the search box,
 * progress frame, list and empty message and only then calls init. onDestroyView releases the view
 * and those four fields, and builder returns instances of this class with the builder's arguments
 * set.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RestrictionIngredientFragment_ extends RestrictionIngredientFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restoring the previous current notifier after registration means only this fragment's
        // notifier receives the listener that init_ adds.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups return null while no view exists.
        return (contentView_ == null) ? null :(T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only when the parent returned no view. attachToRoot is false because the
        // fragment manager attaches the returned view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_restriction_ingredient, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // The fields stay null until the next onViewChanged binds them from a new view.
        searchViewRestriction = null;
        frameLayoutProgressbar = null;
        recyclerView = null;
        noRestriction = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds the fields and runs init each time a view is created.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static RestrictionIngredientFragment_ .FragmentBuilder_ builder() {
        return new RestrictionIngredientFragment_ .FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClazz) {
        return ((T) beans_.get(beanClazz));
    }

    public <T> void putBean(Class<T> beanClazz, T bean) {
        beans_.put(beanClazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        searchViewRestriction = ((SearchView) hasViews.internalFindViewById(R.id.searchViewRestriction));
        frameLayoutProgressbar = ((FrameLayout) hasViews.internalFindViewById(R.id.frameLayoutProgressbar));
        // The field recyclerView is bound to the id recyclerViewRestriction.
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewRestriction));
        noRestriction = ((LinearLayout) hasViews.internalFindViewById(R.id.noRestriction));
        // init needs the bound recyclerView and noRestriction, so it runs after the lookups.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<RestrictionIngredientFragment_ .FragmentBuilder_, RestrictionIngredientFragment>
    {


        @Override
        public RestrictionIngredientFragment build() {
            RestrictionIngredientFragment_ fragment_ = new RestrictionIngredientFragment_();
            // Handed back under the base type, but with the view binding in place.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

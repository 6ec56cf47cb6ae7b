/*
 * Concrete subclass that wires the fragment to its layout. It inflates the view, then, once the
 * view exists, binds the two view fields and two click handlers and calls init. onCreate registers
 * this instance with its own view-change notifier, and onViewCreated fires that notifier, which
 * leads to onViewChanged. Instances come from builder(); filtre and from are not arguments, so
 * callers still set them through the setters.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SearchFilterSelectFragment_
        extends SearchFilterSelectFragment
        implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is swapped in only while init_ runs, so the registration lands
        // on it. The previous notifier is put back after super.onCreate.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    @SuppressWarnings({
            "unchecked",
            "TypeParameterUnusedInFormals"
    })
    public<T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView; onViewChanged tolerates that
        // through its null checks.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to inflating the layout when the superclass supplies no view; attachToRoot
        // false leaves attaching to the fragment manager.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_search_filter_select, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view references lets the retained instance outlive its destroyed view
        // without holding on to it. They are bound again in the next onViewChanged.
        contentView_ = null;
        recyclerSearchFilter = null;
        textViewChamp = null;

    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Leads to onViewChanged, so binding and init happen after every view creation, including
        // the recreation after a rotation.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public<T> T getBean(Class<T> cls) {
        // Unchecked cast; returns null for a class that was never put.
        return ((T) beans_.get(cls));
    }

    @Override
    public<T> void putBean(Class<T> cls, T t) {
        beans_.put(cls, t);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The fields are bound before init() runs at the end, because init uses them.
        recyclerSearchFilter = hasViews.internalFindViewById(R.id.recyclerSearchFilter);
        textViewChamp = hasViews.internalFindViewById(R.id.textViewChamp);
        View view_imageViewBack = hasViews.internalFindViewById(R.id.imageViewBack);
        View view_textViewFinish = hasViews.internalFindViewById(R.id.textViewFinish);
        if (view_imageViewBack!= null) {
            view_imageViewBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btClickBack();
                }
            });
        }
        if (view_textViewFinish!= null) {
            view_textViewFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btClickFinish();
                }
            });
        }
        init();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, SearchFilterSelectFragment>
    {


        @Override
        public SearchFilterSelectFragment build() {
            SearchFilterSelectFragment_ fragment_ = new SearchFilterSelectFragment_();
            // Only the builder's args are carried; filtre and from still need the setters.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}

/*
 * Subclass of RestrictionNaturalExtractFragment that is the one instantiated, through builder().
 * It binds the four @ViewById fields and calls init() once the view exists. onCreate registers
 * this instance with its own OnViewChangedNotifier. onCreateView inflates the layout, and
 * onViewCreated fires the notifier. The notifier reaches onViewChanged, which looks up the views
 * and runs init(). All of this happens before onStart, which relies on searchViewRestriction being
 * bound. onDestroyView clears every binding again.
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

public final class RestrictionNaturalExtractFragment_
    extends RestrictionNaturalExtractFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped so the registration in init_ lands on this instance's
        // notifier, then the previous one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // contentView_ is null before onCreateView and after onDestroyView, so lookups then return
        // null.
        View view = contentView_;
        if (view == null) {
            return null;
        } else {
            return ((T) view.findViewById(id));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fragment's own onCreateView normally yields null here, so the fragment layout is
        // inflated. attachToRoot is false because the fragment manager adds the view to the
        // container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(com.lanvoza.R.layout.fragment_restriction_natural_extract, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All view references are cleared so the fragment does not hold a destroyed view
        // hierarchy. onViewChanged binds them again on the next view creation.
        contentView_ = null;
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
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static RestrictionNaturalExtractFragment_ .FragmentBuilder_ builder() {
        return new RestrictionNaturalExtractFragment_ .FragmentBuilder_();
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public<T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        searchViewRestriction = ((SearchView) hasViews.internalFindViewById(com.lanvoza.R.id.searchViewRestriction));
        frameLayoutProgressbar = ((FrameLayout) hasViews.internalFindViewById(com.lanvoza.R.id.frameLayoutProgressbar));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(com.lanvoza.R.id.recyclerViewRestriction));
        noRestriction = ((LinearLayout) hasViews.internalFindViewById(com.lanvoza.R.id.noRestriction));
        // init() runs only after all four fields are bound, because it uses recyclerView and the
        // other views immediately.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<RestrictionNaturalExtractFragment_ .FragmentBuilder_, RestrictionNaturalExtractFragment>
    {


        @Override
        public RestrictionNaturalExtractFragment build() {
            // The builder returns this subclass so the view binding above takes effect, and passes
            // along the arguments collected by FragmentBuilder.
            RestrictionNaturalExtractFragment_ fragment_ = new RestrictionNaturalExtractFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

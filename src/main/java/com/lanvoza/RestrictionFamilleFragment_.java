/*
 * Wires the family restriction fragment to its layout through the AndroidAnnotations view API.
 * onCreate registers this fragment on its own notifier, and onCreateView inflates
 * fragment_restriction_famille. onViewCreated fires the notifier, so onViewChanged looks up the
 * four views and then calls init. onDestroyView drops the view and those fields, so each new view
 * is looked up and initialised again. builder produces instances of this class carrying the
 * builder's arguments.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RestrictionFamilleFragment_ extends RestrictionFamilleFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Holds this fragment's listener; it is swapped in as the current notifier only during
     * onCreate.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener attaches to whichever notifier is current, so init_ must
        // run between the two replaceNotifier calls. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        return (contentView_ == null) ? null :(T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the parent's onCreateView takes precedence. The layout is inflated with
        // attachToRoot false because the fragment manager adds the returned view to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_restriction_famille, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        recyclerViewFamilleRestriction = null;
        noFamille = null;
        textViewNoFamille = null;
        progressBarFamille = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, so init runs only after the fields are bound.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static RestrictionFamilleFragment_ .FragmentBuilder_ builder() {
        return new RestrictionFamilleFragment_ .FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClazz) {
        // Returns null for a class that was never put.
        return ((T) beans_.get(beanClazz));
    }

    public <T> void putBean(Class<T> beanClazz, T bean) {
        beans_.put(beanClazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerViewFamilleRestriction = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewFamilleRestriction));
        noFamille = ((LinearLayout) hasViews.internalFindViewById(R.id.noFamille));
        textViewNoFamille = ((TextView) hasViews.internalFindViewById(R.id.textViewNoFamille));
        progressBarFamille = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarFamille));
        // init comes last because it, and the requests it starts, use the fields just bound.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<RestrictionFamilleFragment_ .FragmentBuilder_, RestrictionFamilleFragment>
    {


        @Override
        public RestrictionFamilleFragment build() {
            // Callers typed against the base class still get this subclass, which carries the view
            // binding.
            RestrictionFamilleFragment_ fragment_ = new RestrictionFamilleFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

/*
 * Subclass of ProfilTopicsFragment that supplies the topics_profil layout when the parent returns
 * no view, binds the four layout fields once a view exists, and offers a builder that attaches an
 * arguments Bundle. During onCreate it installs its own OnViewChangedNotifier, so init_ registers
 * this fragment on that notifier. onViewCreated then fires the notifier, which calls onViewChanged
 * to look the views up through internalFindViewById. onDestroyView clears the cached root and the
 * bound fields, and they stay null until the next view is created.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProfilTopicsFragment_ extends ProfilTopicsFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped only around init_ and super.onCreate, so registration
        // lands on this instance's notifier; the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Like {@link android.app.Activity#findViewById(int)} but scoped to this fragment.
     *
     * @param id the resource id of the view to find
     * @return the view of the specified resource id
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups go through the cached root, so this yields null before onCreateView and after
        // onDestroyView.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent takes precedence. The layout is inflated only when the
        // parent returns null, with attachToRoot false because the fragment manager attaches the
        // view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.topics_profil, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the root and every bound view means nothing from a destroyed view hierarchy is
        // kept between views.
        contentView_ = null;
        this.linearLayoutNoResult = null;
        this.loader = null;
        this.linearLayoutResult = null;
        this.recyclerViewTopics = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ProfilTopicsFragment_.FragmentBuilder_ builder() {
        return new ProfilTopicsFragment_.FragmentBuilder_();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> clazz) {
        // Yields null for any class that was never passed to putBean.
        return ((T) beans_.get(clazz));
    }

    @Override
    public <T> void putBean(Class<T> clazz, T t) {
        beans_.put(clazz, t);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field gets whatever the root holds for that id, or null if the id is absent from
        // the layout.
        linearLayoutNoResult = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutNoResult));
        loader = ((LinearLayout) hasViews.internalFindViewById(R.id.loader));
        linearLayoutResult = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutResult));
        recyclerViewTopics = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewTopics));
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ProfilTopicsFragment_.FragmentBuilder_, ProfilTopicsFragment>
    {


        @Override
        public ProfilTopicsFragment build() {
            // Instantiates the subclass rather than the parent, so the lifecycle overrides above
            // are the ones that run.
            ProfilTopicsFragment_ fragment_ = new ProfilTopicsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

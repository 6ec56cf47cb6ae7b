/*
 * Subclass of PrixFragment that uses AndroidAnnotations helpers to inflate the price layout, bind
 * its views and start loading. onCreate registers this instance on its own OnViewChangedNotifier.
 * onCreateView inflates fragment_prix, and onViewCreated fires the notifier, whose onViewChanged
 * call binds every view field and then calls init. onDestroyView clears the root and all view
 * fields, so a retained instance holds no views between view creations. FragmentBuilder_ creates
 * this subclass with any builder arguments.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public final class PrixFragment_
        extends PrixFragment
        implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();
    /**
     * Root view, non-null only between onCreateView and onDestroyView; outside that window
     * internalFindViewById returns null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current so init_ registers on it, then restores the
        // previous notifier after the parent's onCreate.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment returns null here because PrixFragment passes no layout id to its
        // constructor, so the fallback inflation below runs.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.fragment_prix, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these lets apiResult's getView check and the null-returning lookup keep later
        // callbacks away from destroyed views.
        contentView_ = null;
        imageViewProduct = null;
        textViewProduct = null;
        recyclerViewPrix = null;
        linearLayoutGroupe = null;
        linearLayoutTarif = null;
        imageButtonCancel = null;
        linearProgressBarGroupe = null;
        progressBarGroupe = null;
        textViewNoPrix = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens after super.onViewCreated, when contentView_ is already set, so the
        // lookups find views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        imageViewProduct = (ImageView) hasViews.internalFindViewById(R.id.imageViewProduct);
        textViewProduct = (TextView) hasViews.internalFindViewById(R.id.textViewProduct);
        recyclerViewPrix = (RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewPrix);
        linearLayoutGroupe = (LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutGroupe);
        linearLayoutTarif = (LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutTarif);
        imageButtonCancel = (ImageView) hasViews.internalFindViewById(R.id.imageButtonCancel);
        linearProgressBarGroupe = (LinearLayout) hasViews.internalFindViewById(R.id.linearProgressBarGroupe);
        progressBarGroupe = (ProgressBar) hasViews.internalFindViewById(R.id.progressBarGroupe);
        textViewNoPrix = (TextView) hasViews.internalFindViewById(R.id.textViewNoPrix);
        // Runs after every binding, so each new view, including one recreated for a retained
        // instance, sends a fresh price request when ean is set.
        init();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<PrixFragment_.FragmentBuilder_, PrixFragment> {

        @Override
        public PrixFragment build() {
            // The builder passes only its argument bundle; ean is not read from arguments, so
            // setEan must still be called on the built fragment.
            PrixFragment_ fragment_ = new PrixFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}

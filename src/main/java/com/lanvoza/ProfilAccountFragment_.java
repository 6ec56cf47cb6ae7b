/*
 * Binds ProfilAccountFragment's views through the androidannotations view notifier and then starts
 * its menu setup. onCreate briefly installs this fragment's own OnViewChangedNotifier so init_ can
 * register the fragment as its listener. onCreateView inflates the account_profil layout,
 * onViewCreated fires the notifier, and onViewChanged looks up the loader, result panel and
 * RecyclerView before calling init. onDestroyView nulls the view references again.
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

public final class ProfilAccountFragment_
    extends ProfilAccountFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Per-instance map; getBean returns null for a class that was never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    public ProfilAccountFragment_() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in the fragment's notifier, registering, and restoring the previous one after
        // super.onCreate keeps the registration on this fragment's notifier only.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Yields null before onCreateView and after onDestroyView, so lookups made then leave the
        // fields null.
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment returns null here when no layout id was passed to its constructor, as
        // with super(), so the layout below is inflated.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        contentView_ = view;
        if (view == null) {
            view = inflater.inflate(R.layout.account_profil, container, false);
            contentView_ = view;
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the fields after teardown drops the old hierarchy; the base class sees null
        // until the next bind.
        contentView_ = null;
        loader = null;
        linearLayoutResult = null;
        recyclerViewAccountMenu = null;
    }

    public static ProfilAccountFragment_.FragmentBuilder_ builder() {
        return new ProfilAccountFragment_.FragmentBuilder_();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T> T getBean(Class<T> key) {
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        loader = hasViews.internalFindViewById(R.id.loader);
        linearLayoutResult = hasViews.internalFindViewById(R.id.linearLayoutResult);
        recyclerViewAccountMenu = hasViews.internalFindViewById(R.id.recyclerViewAccountMenu);
        // Runs once per created view, so a recreated view gets fresh references and a rebuilt
        // menu.
        init();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after super so the whole hierarchy exists when the views are looked up.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ProfilAccountFragment_.FragmentBuilder_, ProfilAccountFragment>
    {


        @Override
        public ProfilAccountFragment build() {
            ProfilAccountFragment_ fragment_ = new ProfilAccountFragment_();
            // Passes the Bundle collected by the builder to the new instance as its arguments.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}

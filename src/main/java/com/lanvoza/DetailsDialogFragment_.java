/*
 * Ties DetailsDialogFragment to its layout. It inflates fragment_details_dialog when the parent
 * returns no view. After the view is created, it looks up recyclerViewDetails and calls init.
 * onCreate briefly installs this instance's notifier so that init_ registers the listener on it,
 * then restores the previous one. onDestroyView clears the content view and the list field so the
 * retained instance drops the old hierarchy. builder() returns a builder whose build() creates
 * this subclass with the collected arguments.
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

public final class DetailsDialogFragment_
        extends DetailsDialogFragment
        implements BeanHolder, HasViews, OnViewChangedListener {

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps the process-wide current notifier only around init_ and super.onCreate, so the
        // registration goes to this instance's notifier.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        return (T)((contentView_ == null) ? null : contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Uses the parent's view if present; otherwise it inflates the layout without attaching it
        // to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState );
        if ( contentView_ == null ) {
            contentView_ = inflater.inflate(R.layout.fragment_details_dialog, container, false);
        }

        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        this.recyclerViewDetails = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Leads to onViewChanged, which binds the list and runs init after each view creation.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static DetailsDialogFragment_.FragmentBuilder_ builder() {
        return new DetailsDialogFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> clazz) {
        // Returns null for any class never stored through putBean.
        return (T) beans_.get(clazz);
    }

    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The field is assigned before init reads it to set up the adapter.
        recyclerViewDetails = hasViews.internalFindViewById(R.id.recyclerViewDetails);
        init();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<DetailsDialogFragment_.FragmentBuilder_, DetailsDialogFragment> {


        @Override
        public DetailsDialogFragment build() {
            DetailsDialogFragment_ fragment_ = new DetailsDialogFragment_();
            // Returns this subclass so the view binding and init above apply to fragments made
            // through the builder.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}

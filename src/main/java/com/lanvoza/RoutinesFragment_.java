/*
 * Subclass of RoutinesFragment that inflates the routines_inline layout, binds its five view
 * fields by id, and then calls init. onCreate registers this object with its own
 * OnViewChangedNotifier. onViewCreated fires that notifier, which leads to onViewChanged binding
 * the views and calling init. onDestroyView clears the references again, and the static builder
 * creates instances that carry fragment arguments.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RoutinesFragment_
    extends RoutinesFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this instance's notifier so that the listener
        // registration in init_ attaches to this object. It is restored after super.onCreate, so
        // init_ must stay between the two swaps.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_
        );
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView, and any field bound then
        // becomes null too.
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // When the parent supplies no view, the layout is inflated without attaching it to the
            // container, because the fragment manager adds it itself.
            contentView_ = inflater.inflate(R.layout.routines_inline, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped together with the view; the next onViewCreated binds them
        // again.
        contentView_ = null;
        linearLayoutNoResult = null;
        loader = null;
        linearLayoutResult = null;
        textViewCreateRoutine = null;
        recyclerViewRoutines = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying after super.onViewCreated ensures contentView_ is set, so every lookup in
        // onViewChanged can find its view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static RoutinesFragment_.FragmentBuilder_ builder() {
        return new RoutinesFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> clazz) {
        // The cast is unchecked, and a class with no stored bean returns null.
        return ((T) beans_.get(clazz));
    }

    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        linearLayoutNoResult = hasViews.internalFindViewById(R.id.linearLayoutNoResult);
        loader = hasViews.internalFindViewById(R.id.loader);
        linearLayoutResult = hasViews.internalFindViewById(R.id.linearLayoutResult);
        textViewCreateRoutine = hasViews.internalFindViewById(R.id.textViewCreateRoutine);
        recyclerViewRoutines = hasViews.internalFindViewById(R.id.recyclerViewRoutines);
        // init runs last so that it sees every view field already assigned.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<RoutinesFragment_.FragmentBuilder_, RoutinesFragment>
    {


        @Override
        public RoutinesFragment build() {
            RoutinesFragment_ fragment_ = new RoutinesFragment_();
            // args holds whatever was put on the builder and becomes the fragment's arguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }
}

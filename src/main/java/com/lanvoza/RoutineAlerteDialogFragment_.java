/*
 * Subclass of RoutineAlerteDialogFragment that builder() creates so the @ViewById fields get
 * bound. onCreate temporarily installs this instance's OnViewChangedNotifier and registers the
 * instance with it. onCreateView inflates the dialog layout when the parent supplies no view.
 * onViewCreated first runs the parent's override, which adds the layout listener, and then
 * notifies. The notification reaches onViewChanged, which finds the four views by id and calls
 * init(). onDestroyView clears contentView_ and the bindings, and a later view creation binds them
 * again.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RoutineAlerteDialogFragment_
    extends RoutineAlerteDialogFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap routes the registration made in init_ to this instance's notifier. Restoring
        // the previous notifier afterwards leaves any outer registration untouched.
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
        // Before onCreateView or after onDestroyView there is no view, so every lookup returns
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
        // The default onCreateView returns no view here, so the dialog layout is inflated without
        // attaching it to container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(com.lanvoza.R.layout.fragment_routine_alerte_dialog, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        textViewTitle = null;
        textViewReasons = null;
        imageViewClose = null;
        // recyclerValues is bound and cleared like the other views, although the shown dialog code
        // never uses it.
        recyclerValues = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The parent's onViewCreated runs first and adds the layout listener. The notification
        // then binds the views and calls init(), which sets the texts.
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static RoutineAlerteDialogFragment_ .FragmentBuilder_ builder() {
        return new RoutineAlerteDialogFragment_ .FragmentBuilder_();
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public<T> T getBean(Class<T> beanClass) {
        // Beans are stored by class, and an unknown class yields null.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        textViewTitle = ((TextView) hasViews.internalFindViewById(com.lanvoza.R.id.textViewTitle));
        textViewReasons = ((TextView) hasViews.internalFindViewById(com.lanvoza.R.id.textViewReasons));
        imageViewClose = ((ImageView) hasViews.internalFindViewById(com.lanvoza.R.id.imageViewClose));
        recyclerValues = ((RecyclerView) hasViews.internalFindViewById(com.lanvoza.R.id.recyclerValues));
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<RoutineAlerteDialogFragment_ .FragmentBuilder_, RoutineAlerteDialogFragment>
    {


        @Override
        public RoutineAlerteDialogFragment build() {
            // Arguments collected by the builder are attached to the new instance, and the
            // subclass is returned so view binding happens.
            RoutineAlerteDialogFragment_ fragment_ = new RoutineAlerteDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

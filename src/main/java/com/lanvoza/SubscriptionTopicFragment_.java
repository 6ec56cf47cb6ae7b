/*
 * Subclass of SubscriptionTopicFragment that inflates fragment_subscription_topic, binds the list,
 * refresh, empty-state and progress views by id, and then calls init() to start loading. During
 * onCreate it registers with its own notifier, swapped in and then restored. It keeps the root
 * view from onCreateView and fires the notifier from onViewCreated. onDestroyView nulls the root
 * and every bound view field.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SubscriptionTopicFragment_
    extends SubscriptionTopicFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap must surround init_ so that the registration lands on this instance's
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null when no view exists, before onCreateView or after onDestroyView.
     */
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return ((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass takes priority; otherwise the topic layout is inflated
        // without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_subscription_topic, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling these lets the superclass's null checks detect a view that is gone when a late
        // API result arrives.
        contentView_ = null;
        recyclerViewProductComment = null;
        swipeContainerProductComment = null;
        noProductComment = null;
        textViewNoProductComment = null;
        progressBarProductComment = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after contentView_ exists, so the lookups find the views; it repeats on each view
        // recreation and therefore reloads the first page.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SubscriptionTopicFragment_.FragmentBuilder_ builder() {
        return new SubscriptionTopicFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * Binds the five view fields before init() so the first result can be drawn into them.
     */
    public void onViewChanged(HasViews hasViews) {
        recyclerViewProductComment = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewProductComment));
        swipeContainerProductComment = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipeContainerProductComment));
        noProductComment = ((LinearLayout) hasViews.internalFindViewById(R.id.noProductComment));
        textViewNoProductComment = ((TextView) hasViews.internalFindViewById(R.id.textViewNoProductComment));
        progressBarProductComment = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarProductComment));
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SubscriptionTopicFragment_.FragmentBuilder_, SubscriptionTopicFragment>
    {


        @Override
        public SubscriptionTopicFragment build() {
            SubscriptionTopicFragment_ fragment_ = new SubscriptionTopicFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

/*
 * Subclass of SubscriptionCommentFragment that inflates its layout, binds its view fields and
 * wires the delete-subscription click. During onCreate it installs its own OnViewChangedNotifier
 * as the current one, so init_ can register this fragment as a listener, and then restores the
 * previous notifier. onCreateView keeps the root view in contentView_, and onViewCreated fires the
 * notifier. onViewChanged then looks up each view by id through internalFindViewById and finally
 * calls init(). onDestroyView clears the root and the six view fields bound in onViewChanged.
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

public final class SubscriptionCommentFragment_
    extends SubscriptionCommentFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must surround init_ so that registerOnViewChangedListener attaches to this
        // instance's notifier; restoring it afterwards leaves any outer notifier as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null before onCreateView and after onDestroyView, because contentView_ is null then;
     * the cast to T is unchecked, so a mismatched type only fails where the caller uses the
     * result.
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
        // A view returned by the superclass wins; fragment_subscription_comment is inflated only
        // when super returns null, with attachToRoot false because the fragment manager attaches
        // the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_subscription_comment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        recyclerViewProductComment = null;
        swipeContainerProductComment = null;
        noProductComment = null;
        textViewNoProductComment = null;
        progressBarProductComment = null;
        linearLayoutDeleteSubscription = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after contentView_ is set, so the lookups in onViewChanged can succeed; it fires on
        // every view creation, so init() runs again whenever the view is rebuilt.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SubscriptionCommentFragment_.FragmentBuilder_ builder() {
        return new SubscriptionCommentFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * A lookup yields null when the id is not in the layout; only the delete row is null-checked
     * before a listener is attached to it.
     */
    public void onViewChanged(HasViews hasViews) {
        recyclerViewProductComment = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewProductComment));
        swipeContainerProductComment = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipeContainerProductComment));
        noProductComment = ((LinearLayout) hasViews.internalFindViewById(R.id.noProductComment));
        textViewNoProductComment = ((TextView) hasViews.internalFindViewById(R.id.textViewNoProductComment));
        progressBarProductComment = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarProductComment));
        linearLayoutDeleteSubscription = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutDeleteSubscription));
        if (linearLayoutDeleteSubscription!= null) {
            linearLayoutDeleteSubscription.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    SubscriptionCommentFragment_.this.clickDeleteSubcription();
                }

            });
        }
        // init() is called last so the superclass sees every view field already bound.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SubscriptionCommentFragment_.FragmentBuilder_, SubscriptionCommentFragment>
    {


        @Override
        public SubscriptionCommentFragment build() {
            SubscriptionCommentFragment_ fragment_ = new SubscriptionCommentFragment_();
            // args is the builder's bundle, so arguments set on the builder reach the fragment
            // through setArguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

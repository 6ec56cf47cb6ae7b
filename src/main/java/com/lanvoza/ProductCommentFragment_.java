/*
 * Subclass of ProductCommentFragment that inflates fragment_product_comment, binds its five views,
 * and then calls init. onCreate registers it with its own OnViewChangedNotifier. onViewCreated
 * fires that notifier, which makes onViewChanged look the views up in contentView_. onDestroyView
 * clears the view and the bound fields, and FragmentBuilder_ creates instances with arguments.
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

public final class ProductCommentFragment_
        extends ProductCommentFragment
        implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public static ProductCommentFragment_.FragmentBuilder_ builder() {
        return new ProductCommentFragment_.FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier around init_ sends the registration to
        // onViewChangedNotifier_; the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // The parent's view is used if it returns one; otherwise the layout is inflated without
        // being attached to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_product_comment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these lets the next onCreateView bind a fresh view, and makes
        // internalFindViewById return null in between.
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
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Beans are keyed by class, and getBean returns null for a class never put.
     */
    private Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> type) {
        return (T) beans_.get(type);
    }

    public <T> void putBean(Class<T> type, T bean) {
        beans_.put(type, bean);
    }

    /**
     * Returns null before onCreateView and after onDestroyView; the cast to T is unchecked.
     */
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerViewProductComment = hasViews.internalFindViewById(R.id.recyclerViewProductComment);
        swipeContainerProductComment = hasViews.internalFindViewById(R.id.swipeContainerProductComment);
        noProductComment = hasViews.internalFindViewById(R.id.noProductComment);
        textViewNoProductComment = hasViews.internalFindViewById(R.id.textViewNoProductComment);
        progressBarProductComment = hasViews.internalFindViewById(R.id.progressBarProductComment);
        // Called only after all five fields are assigned, because the first-load path in the
        // parent uses them.
        init();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<ProductCommentFragment_.FragmentBuilder_, ProductCommentFragment>
    {

        @Override
        public ProductCommentFragment build() {
            ProductCommentFragment_ fragment_ = new ProductCommentFragment_();
            // Arguments collected by the builder are set on the new instance before it is
            // returned.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}

/*
 * Connects SimilarsFragment to the fragment_similars layout. onCreate registers this fragment on
 * its own notifier during super.onCreate. onCreateView inflates the layout when the parent returns
 * no view. onViewCreated notifies, which binds the RecyclerView and calls init. onDestroyView
 * clears the stored view and field, and builder() creates instances with the builder's arguments.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SimilarsFragment_
    extends SimilarsFragment
    implements HasViews, OnViewChangedListener, BeanHolder
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * The current root view; lookups search only here and yield null while it is null.
     */
    private View contentView_;
    private final Map<Class<?> , Object> beans_ = new HashMap<>();

    public static SimilarsFragment_ .FragmentBuilder_ builder() {
        return new SimilarsFragment_ .FragmentBuilder_();
    }

    @Override
    public <T_> T_ getBean(Class<T_> beanClass) {
        return ((T_) beans_ .get(beanClass));
    }

    @Override
    public <T_> void putBean(Class<T_> beanClass, T_ bean) {
        beans_ .put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Bound before init, which sets the adapter on this RecyclerView.
        recyclerViewSimilars = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewSimilars));
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is current while super.onCreate runs so the registration lands
        // in it; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        registerListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void registerListener(Bundle bundle) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates only when the parent returned null; attachToRoot is false because the fragment
        // manager attaches the view.
        boolean retain_ = (contentView_ == null);
        if (retain_) {
            contentView_ = inflater.inflate(R.layout.fragment_similars, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after contentView_ is stored, so onViewChanged can find recyclerViewSimilars and
        // init can fill it.
        onViewChangedNotifier_ .notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view and field on destroy means a later init call before a new view exists
        // would meet a null RecyclerView.
        contentView_ = null;
        recyclerViewSimilars = null;
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Null when there is no current view, otherwise a lookup inside it cast to the caller's
        // type.
        return (contentView_ == null)?null:((T) contentView_ .findViewById(id));
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SimilarsFragment_ .FragmentBuilder_, SimilarsFragment>
    {


        @Override
        public SimilarsFragment build() {
            SimilarsFragment_ fragment_ = new SimilarsFragment_();
            // Builder arguments are set on the new fragment before it is returned.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

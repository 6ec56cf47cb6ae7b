/*
 * Subclass that carries out, for SearchFilterFragment, the view binding its AndroidAnnotations
 * annotations declare. onCreate registers this instance as the view-changed listener, onCreateView
 * inflates the annotated layout, and onViewCreated fires the notifier, which binds the list,
 * attaches the finish and reset handlers, then calls init.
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

public final class SearchFilterFragment_
    extends SearchFilterFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier, so registering in init_ reaches only this fragment.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and super.onCreate, then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public static SearchFilterFragment_.FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no view exists, before onCreateView or after onDestroyView.
        return ((contentView_ == null)?null:((T)contentView_.findViewById(id)));
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        return ((T) beans_ .get(clazz));
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_ .put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs from onViewCreated, so recyclerSearchFilter is set before init uses it.
        recyclerSearchFilter = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerSearchFilter));
        View view_textViewFinish1 = hasViews.internalFindViewById(R.id.textViewFinish1);
        View view_textViewReinit = hasViews.internalFindViewById(R.id.textViewReinit);
        // Handlers are attached only when the layout contains each view.
        if (view_textViewFinish1!= null) {
            view_textViewFinish1 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SearchFilterFragment_ .this.btClickFinish();
                }

            }
            );
        }
        if (view_textViewReinit!= null) {
            view_textViewReinit .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SearchFilterFragment_ .this.btClickReinit();
                }

            }
            );
        }
        // init runs after the list and both click handlers are bound.
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating the annotated layout when the parent class supplies no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_search_filter, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clears the view references so the destroyed views can be released.
        recyclerSearchFilter = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SearchFilterFragment_.FragmentBuilder_, SearchFilterFragment>
    {


        @Override
        public SearchFilterFragment build() {
            // Arguments collected by the builder are attached before the fragment is returned.
            SearchFilterFragment_ fragment_ = new SearchFilterFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

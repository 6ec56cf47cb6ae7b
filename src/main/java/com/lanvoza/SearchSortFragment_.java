/*
 * Connects SearchSortFragment to the fragment_search_sort layout. onCreate registers this fragment
 * on its own notifier while super.onCreate runs. onCreateView inflates the layout unless the
 * parent already returned a view. onViewCreated notifies, which runs onViewChanged to find the
 * RecyclerView, hook the back and finish clicks, and call init. onDestroyView drops the stored
 * view so lookups return null until a new view exists, and builder() creates instances carrying
 * the builder's arguments.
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

public final class SearchSortFragment_
    extends SearchSortFragment
    implements HasViews, OnViewChangedListener, BeanHolder
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * The view returned by onCreateView; internalFindViewById searches only inside it.
     */
    private View contentView_;
    private final Map<Class<?> , Object> beans_ = new HashMap<>();

    public static SearchSortFragment_ .FragmentBuilder_ builder() {
        return new SearchSortFragment_ .FragmentBuilder_();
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
        // Assigned before init, which sets the adapter and layout manager on this RecyclerView.
        recyclerSearchFilter = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerSearchFilter));
        {
            View view = hasViews.internalFindViewById(R.id.imageViewBack);
            // When the layout has no view with this id the click binding is skipped instead of
            // throwing; the finish binding below follows the same rule.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        btClickBack();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.textViewFinish);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        btClickFinish();
                    }

                }
                );
            }
        }
        // Runs last so the RecyclerView field is already bound.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Same notifier swap as an activity: registration goes into this fragment's notifier, and
        // the previous one is restored after super.onCreate.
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
        // A non-null view from the parent is used as is; only a null one leads to inflating, with
        // attachToRoot false because the fragment manager adds the view itself.
        boolean retain_ = (contentView_ == null);
        if (retain_) {
            contentView_ = inflater.inflate(R.layout.fragment_search_sort, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifies after super, once contentView_ is set, so the lookups in onViewChanged find the
        // views.
        onViewChangedNotifier_ .notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared with the view so nothing keeps the destroyed view; lookups return null until
        // onCreateView runs again.
        contentView_ = null;
        recyclerSearchFilter = null;
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Returns null whenever there is no current view, so callers must handle a missing view.
        return (contentView_ == null)?null:((T) contentView_ .findViewById(id));
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SearchSortFragment_ .FragmentBuilder_, SearchSortFragment>
    {


        @Override
        public SearchSortFragment build() {
            SearchSortFragment_ fragment_ = new SearchSortFragment_();
            // The arguments collected by the builder become the fragment's arguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

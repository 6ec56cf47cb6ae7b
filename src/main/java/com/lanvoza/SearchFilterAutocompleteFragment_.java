/*
 * Subclass that carries out, for SearchFilterAutocompleteFragment, the view binding its
 * AndroidAnnotations annotations declare. onCreate registers this instance as the view-changed
 * listener, onCreateView inflates the annotated layout, and onViewCreated fires the notifier,
 * which binds the view fields and click handlers and then calls init. onDestroyView clears the
 * root view and every bound field.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SearchFilterAutocompleteFragment_
    extends SearchFilterAutocompleteFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier, so registering in init_ reaches only this fragment's listener.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Bean map required by BeanHolder; nothing in this class adds to it.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and super.onCreate, then the previous one
        // is put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public static SearchFilterAutocompleteFragment_.FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null once the view is destroyed, so binding before onCreateView or after
        // onDestroyView yields null fields.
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
        // Runs from onViewCreated, so the fields are filled before init reads them.
        recyclerIngredientFilter = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerIngredientFilter));
        linearLayoutLimitPremium = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutLimitPremium));
        labelIncludedExcludedIngredients = ((TextView) hasViews.internalFindViewById(R.id.labelIncludedExcludedIngredients));
        linkBecomePremium = ((TextView) hasViews.internalFindViewById(R.id.linkBecomePremium));
        searchViewIngredients = ((SearchView) hasViews.internalFindViewById(R.id.searchViewIngredients));
        frameLayoutProgressbar = ((FrameLayout) hasViews.internalFindViewById(R.id.frameLayoutProgressbar));
        textViewChamp = ((TextView) hasViews.internalFindViewById(R.id.textViewChamp));
        View view_imageViewBack = hasViews.internalFindViewById(R.id.imageViewBack);
        View view_textViewFinish = hasViews.internalFindViewById(R.id.textViewFinish);
        // Handlers are attached only when the layout contains the view.
        if (view_imageViewBack!= null) {
            view_imageViewBack.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SearchFilterAutocompleteFragment_ .this.btClickBack();
                }

            }
            );
        }
        if (view_textViewFinish!= null) {
            view_textViewFinish.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SearchFilterAutocompleteFragment_ .this.btClickFinish();
                }

            }
            );
        }
        // init runs last, after every field and click handler is bound.
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to inflating the annotated layout when the parent class supplies no view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_search_filter_autocomplete, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references lets the destroyed views be released while the retained
        // fragment lives on.
        contentView_ = null;
        recyclerIngredientFilter = null;
        linearLayoutLimitPremium = null;
        labelIncludedExcludedIngredients = null;
        linkBecomePremium = null;
        searchViewIngredients = null;
        frameLayoutProgressbar = null;
        textViewChamp = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged through the notifier registered in onCreate.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SearchFilterAutocompleteFragment_.FragmentBuilder_, SearchFilterAutocompleteFragment>
    {


        @Override
        public SearchFilterAutocompleteFragment build() {
            // Arguments collected by the builder are attached before the fragment is returned.
            SearchFilterAutocompleteFragment_ fragment_ = new SearchFilterAutocompleteFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

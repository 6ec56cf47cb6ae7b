/*
 * Ties CompositionsFragment to its layout. It inflates fragment_compositions when the parent
 * supplies no view. Once the view exists, it looks up every view field, attaches the arrow and
 * action click handlers, and then calls init. During onCreate it installs its own
 * OnViewChangedNotifier so the listener registration in init_ lands on this instance;
 * onViewCreated then fires that notifier. onDestroyView nulls the content view and every view
 * field so the retained instance drops the destroyed hierarchy.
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

public final class CompositionsFragment_
        extends CompositionsFragment
        implements BeanHolder, HasViews, OnViewChangedListener {

    private View contentView_;
    /**
     * Per-instance notifier; it receives this fragment's listener registration and is fired in
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The current notifier is process-wide static state. It is swapped only around init_ and
        // super.onCreate, then restored, so other components keep their own notifier.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, because contentView_ is unset
        // at those times.
        return (T)((contentView_ == null) ? null : contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Uses the parent's view if it returns one; otherwise it inflates the layout without
        // attaching it, since the fragment manager adds the view to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState );
        if ( contentView_ == null ) {
            contentView_ = inflater.inflate(R.layout.fragment_compositions, container, false);
        }

        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // After this, backMultiComposition and the other view users see null fields until the next
        // onViewChanged.
        this.viewPagerProduct = null;
        this.tabLayoutProduct = null;
        this.viewNoteBack = null;
        this.viewNoteBackAlt = null;
        this.textViewTitle = null;
        this.linearLayoutTitle = null;
        this.imageViewPrev = null;
        this.imageViewNext = null;
        this.layoutNoProduit = null;
        this.textViewPhrase = null;
        this.buttonAction = null;
        this.recyclerViewMultiComposition = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Leads to onViewChanged on this instance, so view lookup and init run after every view
        // creation, including recreation of a retained instance.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static CompositionsFragment_.FragmentBuilder_ builder() {
        return new CompositionsFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> clazz) {
        return (T) beans_.get(clazz);
    }

    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        viewPagerProduct = hasViews.internalFindViewById(R.id.viewPagerProduct);
        tabLayoutProduct = hasViews.internalFindViewById(R.id.tabLayoutProduct);
        viewNoteBack = hasViews.internalFindViewById(R.id.viewNoteBack);
        viewNoteBackAlt = hasViews.internalFindViewById(R.id.viewNoteBackAlt);
        textViewTitle = hasViews.internalFindViewById(R.id.textViewTitle);
        linearLayoutTitle = hasViews.internalFindViewById(R.id.linearLayoutTitle);
        imageViewPrev = hasViews.internalFindViewById(R.id.imageViewPrev);
        imageViewNext = hasViews.internalFindViewById(R.id.imageViewNext);
        layoutNoProduit = hasViews.internalFindViewById(R.id.layoutNoProduit);
        textViewPhrase = hasViews.internalFindViewById(R.id.textViewPhrase);
        buttonAction = hasViews.internalFindViewById(R.id.textviewAction);
        recyclerViewMultiComposition = hasViews.internalFindViewById(R.id.recyclerViewMultiComposition);
        // Each listener is attached only if the layout contains that view.
        if (imageViewNext != null) {
            imageViewNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CompositionsFragment_.this.clickNext();
                }
            });
        }
        if (imageViewPrev != null) {
            imageViewPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CompositionsFragment_.this.clickPrev();
                }
            });
        }
        if (buttonAction != null) {
            buttonAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CompositionsFragment_.this.actionBtClick(view);
                }
            });
        }
        // Runs last so that init sees every view field already assigned.
        init();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<CompositionsFragment_.FragmentBuilder_, CompositionsFragment> {


        @Override
        public CompositionsFragment build() {
            CompositionsFragment_ fragment_ = new CompositionsFragment_();
            // Builds this subclass, not the base class, so the view binding above applies, and
            // hands it the arguments collected by the builder.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}

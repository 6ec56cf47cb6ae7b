/*
 * Gives CommentFragment its view and binds it. onCreate registers this fragment on its own
 * notifier, onCreateView supplies the content view, and onViewCreated notifies, so onViewChanged
 * fills the four view fields and calls init(). onDestroyView drops those fields, and the next view
 * creation binds them and runs init() again.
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

/**
 * Inflates fragment_comment, binds the comment list views of CommentFragment, then runs its
 * init(), which loads the first page for the routine or product set beforehand.
 */
public final class CommentFragment_
        extends CommentFragment
        implements BeanHolder, HasViews, OnViewChangedListener {

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Looks only inside the content view, so it gives null before onCreateView and after
        // onDestroyView.
        return (T)((contentView_ == null) ? null : contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view returned by the parent takes precedence, and fragment_comment is inflated only
        // when the parent returns null. attachToRoot is false because the fragment system adds the
        // view to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState );
        if ( contentView_ == null ) {
            contentView_ = inflater.inflate(R.layout.fragment_comment, container, false);
        }

        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a fragment kept alive while its view is gone holds no destroyed views.
        // The fields stay null until the next onViewCreated rebinds them.
        contentView_ = null;
        this.recyclerViewComments = null;
        this.noComment = null;
        this.progressBarComment = null;
        this.textViewNoComment = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifies after super, so the parent's own onViewCreated runs before binding and init().
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static CommentFragment_.FragmentBuilder_ builder() {
        return new CommentFragment_.FragmentBuilder_();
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
        recyclerViewComments = hasViews.internalFindViewById(R.id.recyclerViewComments);
        noComment = hasViews.internalFindViewById(R.id.noComment);
        progressBarComment = hasViews.internalFindViewById(R.id.progressBarComment);
        textViewNoComment = hasViews.internalFindViewById(R.id.textViewNoComment);
        // Called last, so init() sees every bound view.
        init();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<CommentFragment_.FragmentBuilder_, CommentFragment> {


        @Override
        public CommentFragment build() {
            // Builds the subclass rather than CommentFragment, so the view binding above takes
            // place; the builder's args become the fragment's arguments.
            CommentFragment_ fragment_ = new CommentFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}

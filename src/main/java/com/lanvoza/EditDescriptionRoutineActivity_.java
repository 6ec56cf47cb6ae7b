/*
 * Subclass of EditDescriptionRoutineActivity that uses AndroidAnnotations to bind views and call
 * init. onCreate registers this instance with its own notifier, runs the parent onCreate, then
 * sets the layout. Every setContentView variant fires the notifier, so onViewChanged binds the six
 * view fields and calls init. Because the layout is set after super.onCreate, routine and
 * userUtils are already assigned when init runs. IntentBuilder_ starts the screen from a Context
 * or a Fragment.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EditDescriptionRoutineActivity_
    extends EditDescriptionRoutineActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Holds this instance's listeners; init_ registers this activity here while it is the current
     * notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Class-keyed store behind getBean and putBean; it stays empty until putBean is called.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier the current one so the registration in init_ lands in it;
        // the previous notifier is put back once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set last. This triggers onViewChanged and init after the parent has read
        // the routine extra.
        setContentView(R.layout.activity_edit_description_routine);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The notifier fires after super so that findViewById already sees the new view tree.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static EditDescriptionRoutineActivity_ .IntentBuilder_ intent(Context context) {
        return new EditDescriptionRoutineActivity_ .IntentBuilder_(context);
    }

    public static EditDescriptionRoutineActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new EditDescriptionRoutineActivity_ .IntentBuilder_(fragment);
    }

    @Override
    public<T >T getBean(Class<T> beanClass) {
        // Unchecked cast; returns null for a class that was never put.
        return (T) beans_.get(beanClass);
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Lookups go through internalFindViewById, that is the activity's findViewById. An id
        // missing from the layout leaves the field null.
        textView = hasViews.internalFindViewById(R.id.textView);
        linearLayoutLinksClickable = hasViews.internalFindViewById(R.id.linearLayoutLinksClickable);
        imageViewLinksClickableChecked = hasViews.internalFindViewById(R.id.imageViewLinksClickableChecked);
        textViewLinksClickable = hasViews.internalFindViewById(R.id.textViewLinksClickable);
        imageViewLinksClickableHelp = hasViews.internalFindViewById(R.id.imageViewLinksClickableHelp);
        editTextDescription = hasViews.internalFindViewById(R.id.editTextDescription);
        // init runs after all six fields are assigned, because it uses textView,
        // linearLayoutLinksClickable and editTextDescription.
        init();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<EditDescriptionRoutineActivity_ .IntentBuilder_>
    {

        /**
         * Null when the builder was made from a Context; it decides which start path is taken
         * below.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, EditDescriptionRoutineActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EditDescriptionRoutineActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                // Starting through the fragment sends the result to that fragment's
                // onActivityResult rather than its activity's.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A Context that is not an Activity cannot get a result, so the request code
                    // is dropped and a plain start is used.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}

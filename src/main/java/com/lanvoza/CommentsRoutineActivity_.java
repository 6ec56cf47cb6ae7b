/*
 * Binds the routine comments screen of CommentsRoutineActivity through the AndroidAnnotations view
 * API. onCreate makes this activity a listener of its own notifier and then sets
 * activity_comments, which notifies it. onViewChanged then assigns the view fields, wires the
 * cancel, expand and send clicks and ends with init(). Any later setContentView repeats the whole
 * binding, init() included. The intent builders target this subclass and send a result to a
 * fragment or an activity.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that binds the activity_comments views and the send box clicks, then calls init().
 * Intents must target this class, not CommentsRoutineActivity, or the view fields stay null.
 */
public final class CommentsRoutineActivity_ extends CommentsRoutineActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ =
            new OnViewChangedNotifier();
    /**
     * Beans keyed by class: getBean gives null for a class never put, and putBean replaces an
     * earlier bean of the same class.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers with the current notifier, hence the swap around it. Restoring the
        // previous notifier afterwards does not undo the registration, which lives on
        // onViewChangedNotifier_.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // The parent reads the routine, the deep link and the extras here, before any view exists.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the parent's onCreate and after the notifier is restored; the notify still
        // reaches this activity through onViewChangedNotifier_.
        setContentView(R.layout.activity_comments);
    }

    /**
     * @see android.app.Activity#findViewById(int)
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public <T extends View> T internalFindViewById(int id) {
        // Gives null for ids absent from activity_comments, and before any content view exists.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies right after the content is set, so the fields are bound and init() has run
        // before the caller's next line.
        onViewChangedNotifier_.notifyViewChanged((HasViews) this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged((HasViews) this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // The View overloads rebind in the same way, wiring the click listeners again on whatever
        // views the new content holds.
        onViewChangedNotifier_.notifyViewChanged((HasViews) this);
    }

    public static CommentsRoutineActivity_.IntentBuilder_ intent(Context context) {
        return new CommentsRoutineActivity_.IntentBuilder_(context);
    }

    public static CommentsRoutineActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new CommentsRoutineActivity_.IntentBuilder_(fragment);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A view of another type at one of these ids throws ClassCastException at its cast; a
        // missing id just leaves the field null.
        imageViewBack = ((ImageView) hasViews.internalFindViewById(R.id.imageViewBack));
        textViewSeeRoutine = ((TextView) hasViews.internalFindViewById(R.id.textViewSeeRoutine));
        textViewTitle = ((TextView) hasViews.internalFindViewById(R.id.textViewTitle));
        textViewDescription = ((TextView) hasViews.internalFindViewById(R.id.textViewDescription));
        recyclerViewComments = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewComments));
        commentsSwipeRefreshLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.commentsSwipeRefreshLayout));
        textViewReplyTo = ((TextView) hasViews.internalFindViewById(R.id.textViewReplyTo));
        editTextComment = ((EditText) hasViews.internalFindViewById(R.id.editTextComment));
        progressBarSend = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarSend));
        linearLayoutConnectToComment = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutConnectToComment));
        imageViewSend = ((ImageView) hasViews.internalFindViewById(R.id.imageViewSend));
        linearLayoutVisibilityComments = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutVisibilityComments));
        frameLayoutProgressbar = ((FrameLayout) hasViews.internalFindViewById(R.id.frameLayoutProgressbar));
        linearLayoutSendBox = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutSendBox));
        linearLayoutReplyTo = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutReplyTo));
        linearLayoutExpand = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutExpand));
        linearLayoutEditBox = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutEditBox));
        imageViewSubscribe = ((ImageView) hasViews.internalFindViewById(R.id.imageViewSubscribe));
        // Assigned without a cast, because the generic return type takes the type of the separator
        // field.
        separator = hasViews.internalFindViewById(R.id.separator);
        linearLayoutBanned = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutBanned));
        textViewBanned = ((TextView) hasViews.internalFindViewById(R.id.textViewBanned));
        buttonReasons = ((MaterialButton) hasViews.internalFindViewById(R.id.buttonReasons));
        linearLayoutReasons = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutReasons));
        imageViewReplyTo = ((ImageView) hasViews.internalFindViewById(R.id.imageViewReplyTo));
        imageViewExpand = ((ImageView) hasViews.internalFindViewById(R.id.imageViewExpand));
        textViewExpand = ((TextView) hasViews.internalFindViewById(R.id.textViewExpand));
        imageViewSad = ((ImageView) hasViews.internalFindViewById(R.id.imageViewSad));
        {
            // The cancel view is looked up only to attach its listener. It is kept in no field,
            // and nothing happens if it is absent.
            View view = hasViews.internalFindViewById(R.id.linearLayoutCancel);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommentsRoutineActivity_.this.cancelToClick();
                    }
                });
            }
        }
        // Listeners are attached only to views that exist, so a layout without one of these ids
        // skips it.
        if (linearLayoutExpand != null) {
            // Only the expand view, the send icon and the cancel view get click listeners here;
            // this class leaves every other bound view without one.
            linearLayoutExpand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommentsRoutineActivity_.this.expandSendbox();
                }
            });
        }
        if (imageViewSend != null) {
            imageViewSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommentsRoutineActivity_.this.sendCommentBtClick();
                }
            });
        }
        // Runs after all fields are assigned and listeners set, because init() uses them.
        init();
    }

    /**
     * Builds the intent for this class; extras put on it are what the parent's onCreate reads.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<CommentsRoutineActivity_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CommentsRoutineActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity is the context, and the fragment is kept to receive the
            // result.
            super(fragment.getActivity(), CommentsRoutineActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The result goes to the fragment's onActivityResult when the builder was made from a
            // fragment. Otherwise it goes to an Activity context, with the builder's options.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A context that is not an Activity can receive no result, so the screen
                    // starts plainly and requestCode goes unused.
                    context.startActivity(intent);
                }
            }
            // Lets the caller chain a step after the launch.
            return new PostActivityStarter(context);
        }

    }

}

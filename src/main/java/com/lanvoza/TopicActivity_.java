/*
 * A TopicActivity subclass that binds its layout views and click handlers, and offers intent
 * builders to launch the screen. onCreate installs its own notifier and registers itself as a
 * listener. It then runs the parent onCreate, restores the previous notifier and sets the layout.
 * Each setContentView overload fires the notifier, which calls onViewChanged. That method looks up
 * every inherited view field by id, attaches click listeners that call the parent's handlers, and
 * ends by calling init(). A class-keyed map backs getBean and putBean.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TopicActivity_
    extends TopicActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this activity. Every setContentView overload fires it, so onViewChanged
     * runs against the layout just set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Instance store behind getBean and putBean, holding one entry per Class key. A second put for
     * the same class replaces the first.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier stays current through init_ and the parent's onCreate, so
        // registration in init_ lands on it. Afterward the previously current notifier is
        // restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after the parent's onCreate returns, so the bound view fields are
        // still null while TopicActivity.onCreate runs. This call triggers onViewChanged and
        // therefore init().
        setContentView(R.layout.activity_topic_ativity);
    }

    @Override
    public<T extends View > T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Registers this activity on the notifier current at call time, which onCreate has just set to
     * onViewChangedNotifier_.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * The parent is called first so the new views exist before listeners look them up. The other
     * two overloads follow the same order.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    /**
     * Entry points for starting this screen from a Context or from a Fragment. The fragment form
     * also routes a result back to that fragment.
     */
    public static TopicActivity_.IntentBuilder_ intent(Context context) {
        return new TopicActivity_.IntentBuilder_(context);
    }

    public static TopicActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new TopicActivity_.IntentBuilder_(fragment);
    }

    /**
     * Returns null when nothing was stored for the class. The cast is unchecked, relying on
     * putBean having stored a value of that type.
     */
    @Override
    @SuppressWarnings("unchecked")
    public<T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * Assigns each inherited view field from the current layout. Then it attaches click handlers
     * and finally calls init(). Any id missing from the layout leaves its field null.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        topicSwipeRefreshLayout =
            ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.topicSwipeRefreshLayout));
        imageProduit = ((ImageView) hasViews.internalFindViewById(R.id.imageProduit));
        nomProduit = ((TextView) hasViews.internalFindViewById(R.id.nomProduit));
        progressBarImage = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarImage));
        date = ((TextView) hasViews.internalFindViewById(R.id.textViewDate));
        imageViewSubsribe = ((ImageView) hasViews.internalFindViewById(R.id.imageViewSubsribe));
        progressBarComment = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarComment));
        recyclerViewComments =
            ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewComments));
        noComment = ((LinearLayout) hasViews.internalFindViewById(R.id.noComment));
        textViewNoComment = ((TextView) hasViews.internalFindViewById(R.id.textViewNoComment));
        editTextComment = ((EditText) hasViews.internalFindViewById(R.id.editTextComment));
        imageViewSend = ((ImageView) hasViews.internalFindViewById(R.id.imageViewSend));
        progressBarSend = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarSend));
        linearLayoutReplyTo =
            ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutReplyTo));
        textViewReplyTo = ((TextView) hasViews.internalFindViewById(R.id.textViewReplyTo));
        imageViewExpand = ((ImageView) hasViews.internalFindViewById(R.id.imageViewExpand));
        textViewExpand = ((TextView) hasViews.internalFindViewById(R.id.textViewExpand));
        appbar = ((AppBarLayout) hasViews.internalFindViewById(R.id.appbar));
        linearLayoutSendBox =
            ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutSendBox));
        linearLayoutConnectToComment =
            ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutConnectToComment));
        linearLayoutBanned = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutBanned));
        textViewBanned = ((TextView) hasViews.internalFindViewById(R.id.textViewBanned));
        linearLayoutEditBox =
            ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutEditBox));
        textViewTranslationTitle =
            ((TextView) hasViews.internalFindViewById(R.id.textViewTranslationTitle));
        linearLayoutTradAuto =
            ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutTradAuto));
        linearLayoutMessage = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutMessage));
        headerProduct = ((LinearLayout) hasViews.internalFindViewById(R.id.headerProduct));
        textViewPhrase = ((TextView) hasViews.internalFindViewById(R.id.textViewPhrase));
        linearLayoutThemes = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutThemes));
        textViewSolved = ((TextView) hasViews.internalFindViewById(R.id.textViewSolved));
        linearLayoutPrivate = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutPrivate));
        linearLayoutLocked = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutLocked));
        // These two views are needed only for their click handlers, so they are kept in locals
        // instead of fields.
        View view_imageViewReplyTo = hasViews.internalFindViewById(R.id.imageViewReplyTo);
        View view_linearLayoutExpand = hasViews.internalFindViewById(R.id.linearLayoutExpand);
        // Each listener is attached only when its view exists in the layout, so a layout lacking
        // one of these ids is tolerated.
        if (view_imageViewReplyTo!= null) {
            view_imageViewReplyTo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    cancelToClick();
                }
            });
        }
        if (view_linearLayoutExpand!= null) {
            view_linearLayoutExpand.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    expandSendbox();
                }
            });
        }
        if (imageViewSubsribe!= null) {
            imageViewSubsribe.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    subscribeTouch();
                }
            });
        }
        if (imageViewSend!= null) {
            imageViewSend.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    sendCommentBtClick();
                }
            });
        }
        if (linearLayoutConnectToComment!= null) {
            linearLayoutConnectToComment.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    connectButtonToComment();
                }
            });
        }
        // init() runs last, after every field is bound and every listener attached. A later
        // setContentView call rebinds the fields, attaches the listeners again and reruns init().
        init();
    }

    /**
     * Builds the intent that targets TopicActivity_; startForResult decides how to launch it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<TopicActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TopicActivity_.class);
        }

        /**
         * Uses the fragment's host activity as the context and keeps the fragment so results go to
         * it. getActivity() must be non-null here, so the fragment needs to be attached.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), TopicActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // There are three cases. A fragment launches the activity and receives the result. An
            // Activity context launches it for a result, passing the stored options. Any other
            // Context just starts it, so requestCode is ignored and no result comes back.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}

/*
 * Binds the views of the search-routine screen into the fields of SearchRoutineActivity and then
 * runs its init, using the AndroidAnnotations view notifier. onCreate makes this instance's
 * notifier the current one and registers itself on it. It then runs the parent onCreate, restores
 * the previous notifier and sets the layout. Each setContentView override then notifies, which
 * calls onViewChanged to look up every view and call init. A class-keyed bean map and
 * IntentBuilder_, which starts the screen from a Context or a support Fragment, complete the
 * class.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SearchRoutineActivity_
    extends SearchRoutineActivity
    implements HasViews, OnViewChangedListener, BeanHolder
{

    /**
     * Holds this activity as its listener once onCreate has registered it; notifyViewChanged on it
     * is what triggers onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Per-instance beans keyed by class: one bean per class, and a later putBean for the same
     * class replaces the earlier one.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<>();

    public static SearchRoutineActivity_ .IntentBuilder_ intent(Context context) {
        return new SearchRoutineActivity_ .IntentBuilder_(context);
    }

    public static SearchRoutineActivity_ .IntentBuilder_ intent(Fragment supportFragment) {
        return new SearchRoutineActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public <T_> T_ getBean(Class<T_> beanClass) {
        // Unchecked cast of the stored object; returns null when nothing was stored for that
        // class.
        return ((T_) beans_ .get(beanClass));
    }

    @Override
    public <T_> void putBean(Class<T_> beanClass, T_ bean) {
        beans_ .put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup searches the current content view; an id absent from the layout leaves its
        // field null rather than failing here.
        drawerLayoutSearch = ((DrawerLayout) hasViews.internalFindViewById(R.id.drawerLayoutSearch));
        coordinatorLayout = ((CoordinatorLayout) hasViews.internalFindViewById(R.id.coordinatorLayout));
        horizontalScrollViewShortcuts = ((HorizontalScrollView) hasViews.internalFindViewById(R.id.horizontalScrollViewShortcuts));
        linearLayoutShortcutAll = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutShortcutAll));
        linearLayoutShortcutMyRoutines = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutShortcutMyRoutines));
        linearLayoutShortcutFavorites = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutShortcutFavorites));
        searchView = ((SearchView) hasViews.internalFindViewById(R.id.searchView));
        loader = ((FrameLayout) hasViews.internalFindViewById(R.id.frameLayoutProgressbar));
        swipeRefreshLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipeRefreshLayout));
        recyclerViewRoutines = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewRoutines));
        linearLayoutResult = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutResult));
        linearLayoutNoResult = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutNoResult));
        floatingActionButton = ((ExtendedFloatingActionButton) hasViews.internalFindViewById(R.id.floatingActionButton));
        // Called only after every field above is assigned, so init can rely on them.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener must be registered while onViewChangedNotifier_ is the current notifier so
        // it lands in this instance's notifier. The previous notifier is put back after
        // super.onCreate so other components keep their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        registerListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after the notifier is restored; the setContentView override then
        // fires onViewChanged, which binds the fields and runs init.
        setContentView(R.layout.activity_search_routine);
    }

    private void registerListener(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies after the parent has set the view, so lookups in onViewChanged find the new
        // views; the two other variants below do the same.
        onViewChangedNotifier_ .notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_ .notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_ .notifyViewChanged(this);
    }

    @SuppressWarnings({
        "hiding",
        "unchecked"
    })
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast to the caller's type; a mismatched type surfaces as a ClassCastException
        // where the result is assigned.
        return ((T) findViewById(id));
    }

    /**
     * Builds an intent aimed at SearchRoutineActivity_; the fragment constructor keeps the
     * fragment so a result can be delivered to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<SearchRoutineActivity_ .IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SearchRoutineActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as the context, so the fragment has to be attached
            // when the builder is made.
            super(fragment.getActivity(), SearchRoutineActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The fragment goes first so onActivityResult reaches it. An Activity context starts
            // for a result with the request code and options. A plain Context cannot receive a
            // result, so it starts without the request code or options.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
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

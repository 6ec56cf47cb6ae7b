/*
 * Subclass of SearchActivity that sets the activity_search layout, binds ten view fields by id,
 * and attaches click listeners to four of those views. The listeners forward to
 * searchGeneralClick, modifyFilter, toggleRestriction and clickActionButtonPrincipal. onCreate
 * registers this object with its own OnViewChangedNotifier, and each setContentView overload fires
 * it, so onViewChanged runs once the layout is in place. The static intent methods return a
 * builder that starts the activity from a Context or from a Fragment and routes any result back to
 * that caller.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SearchActivity_
    extends SearchActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped so that init_ registers this object with this instance's
        // notifier, and the previous one is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_
        );
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after super.onCreate, so SearchActivity.onCreate runs before any view
        // field is bound.
        setContentView(R.layout.activity_search);
    }

    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: a mismatched view type fails where the result is assigned, and a
        // missing id returns null.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies after the content is set, so every setContentView call binds the
        // views and attaches the click listeners again.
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

    public static SearchActivity_ .IntentBuilder_ intent(Context context) {
        return new SearchActivity_ .IntentBuilder_(context);
    }

    public static SearchActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new SearchActivity_ .IntentBuilder_(fragment);
    }

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> clazz) {
        return ((T) beans_.get(clazz));
    }

    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The recyclerView field is bound from the recyclerViewSearch id, not from an id of the
        // same name.
        recyclerView = hasViews.internalFindViewById(R.id.recyclerViewSearch);
        frameLayoutProgressbar = hasViews.internalFindViewById(R.id.frameLayoutProgressbar);
        searchView = hasViews.internalFindViewById(R.id.searchView);
        linearLayoutFront = hasViews.internalFindViewById(R.id.linearLayoutFront);
        textViewNoSearch = hasViews.internalFindViewById(R.id.textViewNoSearch);
        textViewSearchGeneral = hasViews.internalFindViewById(R.id.textViewSearchGeneral);
        textViewSearchFilter = hasViews.internalFindViewById(R.id.textViewSearchFilter);
        textViewSearchRestriction = hasViews.internalFindViewById(R.id.textViewSearchRestriction);
        drawerLayoutSearch = hasViews.internalFindViewById(R.id.drawerLayoutSearch);
        floatingActionButtonPrincipal = hasViews.internalFindViewById(R.id.floatingActionButtonPrincipal);
        {
            // Each click block looks the view up again and attaches a listener only if the layout
            // has that id. A missing id leaves the view without a click handler and raises no
            // error.
            View view = hasViews.internalFindViewById(R.id.textViewSearchGeneral);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        searchGeneralClick();
                    }

                }
                );
            }
        }
        {
            // A tap on the filter text forwards to modifyFilter.
            View view = hasViews.internalFindViewById(R.id.textViewSearchFilter);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        modifyFilter();
                    }

                }
                );
            }
        }
        {
            // A tap on the restriction text forwards to toggleRestriction.
            View view = hasViews.internalFindViewById(R.id.textViewSearchRestriction);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        toggleRestriction();
                    }

                }
                );
            }
        }
        {
            // A tap on the main floating action button forwards to clickActionButtonPrincipal.
            View view = hasViews.internalFindViewById(R.id.floatingActionButtonPrincipal);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        clickActionButtonPrincipal();
                    }

                }
                );
            }
        }
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<SearchActivity_ .IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SearchActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's Activity serves as the context, and the fragment is kept so that
            // startForResult can return the result to it.
            super(fragment.getActivity(), SearchActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // From a fragment the result returns to that fragment. From an Activity context,
            // ActivityCompat applies lastOptions. Any other context uses a plain startActivity,
            // where requestCode is ignored and no result is delivered.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            // The returned starter wraps the same context that was used to start the activity.
            return new PostActivityStarter(context);
        }

    }
}

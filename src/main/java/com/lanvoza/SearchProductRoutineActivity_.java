/*
 * Adds view binding, a bean map and a launch helper on top of SearchProductRoutineActivity. During
 * onCreate, this instance's notifier is swapped in so that init_ registers the activity as its
 * view-change listener, and the previous notifier is put back afterwards. Every setContentView
 * overload then fires the notifier, which calls onViewChanged to look up twelve views by id and
 * store them in the inherited fields. IntentBuilder_ starts the activity from a Context or a
 * support Fragment, and sends results to the fragment when one was given.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SearchProductRoutineActivity_
    extends SearchProductRoutineActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current, so it can be restored once the
        // superclass has finished creating. The static registration in init_ goes to whichever
        // notifier is current at that moment, which here is this instance's own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate returns, so the view fields are still null
        // while the superclass onCreate runs. Setting it fires onViewChanged through the instance
        // field, not through the restored static notifier.
        setContentView(R.layout.activity_search_product_routine);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lets onViewChanged resolve ids against this activity's content view.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public <T> T getBean(Class<T> key) {
        // Unchecked cast. It returns null when nothing was stored under key, and a later putBean
        // with the same key replaces the earlier value.
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null when the id is absent from the current layout, so a missing view
        // leaves its field null instead of failing here.
        searchView = hasViews.internalFindViewById(R.id.searchView);
        imageViewScanner = hasViews.internalFindViewById(R.id.imageViewScanner);
        frameLayoutProgressbar = hasViews.internalFindViewById(R.id.frameLayoutProgressbar);
        linearLayoutFront = hasViews.internalFindViewById(R.id.linearLayoutFront);
        linearLayoutNoSearch = hasViews.internalFindViewById(R.id.linearLayoutNoSearch);
        linearLayoutSearchAddProduct = hasViews.internalFindViewById(R.id.linearLayoutSearchAddProduct);
        buttonSearchProduct = hasViews.internalFindViewById(R.id.buttonSearchProduct);
        buttonScanProduct = hasViews.internalFindViewById(R.id.buttonScanProduct);
        buttonOpenFavorites = hasViews.internalFindViewById(R.id.buttonOpenFavorites);
        recyclerViewSearch = hasViews.internalFindViewById(R.id.recyclerViewSearch);
        linearLayoutAddProductManual = hasViews.internalFindViewById(R.id.linearLayoutAddProductManual);
        textViewAddProductManual = hasViews.internalFindViewById(R.id.textViewAddProductManual);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SearchProductRoutineActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity serves as the Context that the intent is built with.
            super(fragment.getActivity(), SearchProductRoutineActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // With a fragment, the result is delivered to that fragment rather than to its host
            // activity.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    Activity activity = ((Activity) context);
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    // A non-Activity context cannot receive a result, so the request code is
                    // dropped and the activity is simply started.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}

/*
 * Subclass of FicheProfilActivity that binds its views and builds intents for it, using
 * AndroidAnnotations' notifier, bean holder and intent builder APIs. onCreate registers this
 * activity with its own OnViewChangedNotifier, runs the parent onCreate, then sets the
 * activity_fiche_profil layout. Each setContentView override fires the notifier, whose
 * onViewChanged callback looks up every view field and then calls init. The static intent methods
 * return an IntentBuilder_ aimed at this subclass.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FicheProfilActivity_ extends FicheProfilActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ =
            new OnViewChangedNotifier();
    /**
     * Holds one bean per class. putBean replaces any earlier entry for the same class, and getBean
     * returns null for a class never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this instance's one only while init_ and the parent
        // onCreate run. This makes the registration in init_ land on onViewChangedNotifier_; the
        // previous notifier is then restored.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the parent onCreate, so the view fields are still null while that method runs.
        // Binding and init happen here.
        setContentView(R.layout.activity_fiche_profil);

    }

    /**
     * @see android.app.Activity#findViewById(int)
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked. A wrong type fails with ClassCastException where the result is
        // assigned.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies, so the fields are rebound whatever form of
        // content is set.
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
        onViewChangedNotifier_.notifyViewChanged((HasViews) this);
    }

    public static FicheProfilActivity_.IntentBuilder_ intent(Context context) {
        return new FicheProfilActivity_.IntentBuilder_(context);
    }

    public static FicheProfilActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new FicheProfilActivity_.IntentBuilder_(fragment);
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
        // An id missing from the layout leaves its field null.
        includeAvatar = ((ConstraintLayout) hasViews.internalFindViewById(R.id.includeAvatar));
        textViewAvatar = ((TextView) hasViews.internalFindViewById(R.id.textViewAvatar));
        imageViewAvatar = ((ImageView) hasViews.internalFindViewById(R.id.imageViewAvatar));
        imageViewDefaultAvatar = ((ImageView) hasViews.internalFindViewById(R.id.imageViewDefaultAvatar));
        linearLayoutAvatar = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutAvatar));
        linearLayoutBadges = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutBadges));
        textViewUsername = ((TextView) hasViews.internalFindViewById(R.id.textViewUsername));
        textViewBio = ((TextView) hasViews.internalFindViewById(R.id.textViewBio));
        textViewMemberSince = ((TextView) hasViews.internalFindViewById(R.id.textViewMemberSince));
        horizontalScrollViewMedias = ((HorizontalScrollView) hasViews.internalFindViewById(R.id.horizontalScrollViewMedias));
        linearLayoutMedias = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutMedias));
        horizontalScrollView = ((HorizontalScrollView) hasViews.internalFindViewById(R.id.horizontalScrollView));
        linearLayoutFollow = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutFollow));
        buttonFollow = ((Button) hasViews.internalFindViewById(R.id.buttonFollow));
        linearLayoutBlock = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutBlock));
        buttonBlock = ((Button) hasViews.internalFindViewById(R.id.buttonBlock));
        linearLayoutReport = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutReport));
        buttonReport = ((Button) hasViews.internalFindViewById(R.id.buttonReport));
        tabLayout = ((TabLayout) hasViews.internalFindViewById(R.id.tabLayout));
        viewPager = ((ViewPager2) hasViews.internalFindViewById(R.id.viewPager));
        // init runs only after every field is assigned, since refreshAvatar and the username line
        // use them.
        init();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<FicheProfilActivity_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, FicheProfilActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity serves as the context. The fragment is kept so a result
            // request is routed back to it.
            super(fragment.getActivity(), FicheProfilActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Prefers the fragment, then an Activity context with the stored options.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A context that is not an Activity cannot receive a result, so the activity
                    // is started plainly and requestCode is dropped.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}

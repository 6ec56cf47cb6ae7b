package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

/**
 * Subclass that copies the intent extras into the parent's @Extra fields, binds the
 * activity_composant views and then calls init(). Intents must target this class.
 */
public final class ComposantActivity_ extends ComposantActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    public static final String ID_COMPOSANT_EXTRA = "id_composant";
    public static final String DANGER_EXTRA = "danger";
    public static final String BRAND_ORIGINES_EXTRA = "brandOrigines";
    public static final String BRAND_DESCRIPTION_EXTRA = "brandDescription";
    public static final String BRAND_FILE_EXTRA = "brandFile";

    private final OnViewChangedNotifier onViewChangedNotifier_ =
            new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes listeners registered during init_ attach to this activity's notifier. The previous
        // notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Views are bound during this call through onViewChanged, which then runs init() with the
        // extras already injected.
        setContentView(R.layout.activity_composant);
    }

    /**
     * @see android.app.Activity#findViewById(int)
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Only extras present in the intent are copied; an absent one leaves its field unchanged.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(ID_COMPOSANT_EXTRA)) {
                idComposant = extras_.getInt(ID_COMPOSANT_EXTRA);
            }
            if (extras_.containsKey(DANGER_EXTRA)) {
                danger = extras_.getInt(DANGER_EXTRA);
            }
            if (extras_.containsKey(BRAND_ORIGINES_EXTRA)) {
                brandOrigines = extras_.getStringArrayList(BRAND_ORIGINES_EXTRA);
            }
            if (extras_.containsKey(BRAND_DESCRIPTION_EXTRA)) {
                brandDescription = extras_.getString(BRAND_DESCRIPTION_EXTRA);
            }
            if (extras_.containsKey(BRAND_FILE_EXTRA)) {
                brandFile = extras_.getString(BRAND_FILE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each content change rebinds every view field and calls init() again.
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

    public static ComposantActivity_.IntentBuilder_ intent(Context context) {
        return new ComposantActivity_.IntentBuilder_(context);
    }

    public static ComposantActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ComposantActivity_.IntentBuilder_(fragment);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public <T> T getBean(Class<T> beanClass) {
        // Returns null for a class that was never stored.
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id that is missing from the layout leaves its field null.
        linearLayoutHeader = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutHeader));
        imageViewComposant = ((ImageView) hasViews.internalFindViewById(R.id.imageViewComposant));
        imageViewFleur = ((ImageView) hasViews.internalFindViewById(R.id.imageViewFleur));
        recyclerViewComposant = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewComposant));
        frameLayoutProgressbar = ((FrameLayout) hasViews.internalFindViewById(R.id.frameLayoutProgressbar));
        // Runs after all fields are assigned, because init() uses them.
        init();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<ComposantActivity_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ComposantActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Starts from the fragment's host activity, which must be attached at this point.
            super(fragment.getActivity(), ComposantActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
                // Starting from the fragment sends the result back to that fragment.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // From a non-activity context the request code is dropped, and no result is
                    // delivered.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}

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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that sets the activity_edit_profil layout, binds the views that EditProfilActivity
 * declares with @BindView, wires its two @OnClick handlers and then calls init(). ButterKnife is
 * never bound there, so this class is what fills the fields: launch it, not its parent.
 */
public final class EditProfilActivity_ extends EditProfilActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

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
        // The parent loads the stored user here. init() reads it, so it must run before the layout
        // is set below.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Views are bound during this call through onViewChanged, which then runs init().
        setContentView(R.layout.activity_edit_profil);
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
        OnViewChangedNotifier.registerOnViewChangedListener(this);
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

    public static EditProfilActivity_.IntentBuilder_ intent(Context context) {
        return new EditProfilActivity_.IntentBuilder_(context);
    }

    public static EditProfilActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new EditProfilActivity_.IntentBuilder_(fragment);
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
        nestedScrollViewProfile = ((NestedScrollView) hasViews.internalFindViewById(R.id.nestedScrollViewProfile));
        lAvatar = ((LinearLayout) hasViews.internalFindViewById(R.id.lAvatar));
        iAvatar = ((ImageView) hasViews.internalFindViewById(R.id.iAvatar));
        iDefaultAvatar = ((ImageView) hasViews.internalFindViewById(R.id.iDefaultAvatar));
        deleteAvatar = ((ImageView) hasViews.internalFindViewById(R.id.deleteAvatar));
        tAvatar = ((TextView) hasViews.internalFindViewById(R.id.tAvatar));
        editTextBio = ((EditText) hasViews.internalFindViewById(R.id.editTextBio));
        bioWrapper = ((TextInputLayout) hasViews.internalFindViewById(R.id.bioWrapper));
        linearProgressBarProfile = ((LinearLayout) hasViews.internalFindViewById(R.id.linearProgressBarProfile));
        progressBarProfile = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarProfile));
        textViewErrorProfile = ((TextView) hasViews.internalFindViewById(R.id.textViewErrorProfile));
        cAvatar = ((ConstraintLayout) hasViews.internalFindViewById(R.id.cAvatar));
        recyclerViewMedias = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewMedias));
        linearLayoutMedias = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutMedias));
        textViewMediaExemple = ((TextView) hasViews.internalFindViewById(R.id.textViewMediaExemple));
        linearLayoutAddMedia = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutAddMedia));
        textViewAddMedia = ((TextView) hasViews.internalFindViewById(R.id.textViewAddMedia));
        // Listeners are attached only to views that exist.
        if (deleteAvatar != null) {
            deleteAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditProfilActivity_.this.deleteAvatar();
                }
            });
        }
        if (cAvatar != null) {
            cAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditProfilActivity_.this.clickAddAvatar();
                }
            });
        }
        // Runs after all fields are assigned, because init() uses them.
        init();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<EditProfilActivity_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, EditProfilActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Starts from the fragment's host activity, which must be attached at this point.
            super(fragment.getActivity(), EditProfilActivity_.class);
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

/*
 * Binds the camera screen of CameraXActivity through the AndroidAnnotations view API. onCreate
 * registers this activity on its own notifier and then sets activity_camerax, which notifies that
 * notifier. onViewChanged then assigns the 28 view fields and attaches four click listeners that
 * call the parent's photo, flash, cancel and help methods. Binding ends there, with no init step
 * after it. The static intent methods return builders that target this subclass and route a result
 * to a fragment or an activity.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.canhub.cropper.CropImageView;
import com.google.android.material.tabs.TabLayout;
import com.jsibbold.zoomage.ZoomageView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that sets the activity_camerax layout, binds its views and wires the shutter, flash,
 * cancel and help OK buttons. Intents must target this class, or the view fields stay null.
 */
public final class CameraXActivity_ extends CameraXActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * init_ adds this activity to this notifier, which each setContentView override notifies.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ =
            new OnViewChangedNotifier();
    /**
     * Beans keyed by class for BeanHolder; a class never put reads as null.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers with whichever notifier is current, so this one is made current first.
        // The previous one is restored after the parent's onCreate, and the registration stays
        // with onViewChangedNotifier_.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // The parent reads the mode and prediction extras and asks for the camera provider here.
        // The provider callback runs later on the main thread, once the views below are bound.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // CameraXActivity names no layout, so the one written for it is set here; the views are
        // bound during this call through onViewChanged.
        setContentView(R.layout.activity_camerax);
    }

    /**
     * @see android.app.Activity#findViewById(int)
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public <T extends View> T internalFindViewById(int id) {
        // Null for an id missing from the layout that is set, or when no content view is set yet.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Uses the static current notifier, which onCreate has just set to onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each content change rebinds every view field.
        onViewChangedNotifier_.notifyViewChanged((HasViews) this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        // The View overloads rebind in the same way, so the click listeners are attached again to
        // the views found in the new content.
        onViewChangedNotifier_.notifyViewChanged((HasViews) this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged((HasViews) this);
    }

    public static CameraXActivity_.IntentBuilder_ intent(Context context) {
        return new CameraXActivity_.IntentBuilder_(context);
    }

    public static CameraXActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new CameraXActivity_.IntentBuilder_(fragment);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    /**
     * A second bean of the same class replaces the first.
     */
    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // PreviewView, CropImageView, ZoomageView, TabLayout and ViewPager2 come from libraries. A
        // layout view of another type at any of these ids throws ClassCastException at its cast,
        // while a missing id only leaves the field null.
        previewView = ((PreviewView) hasViews.internalFindViewById(R.id.previewView));
        takePhoto = ((ImageButton) hasViews.internalFindViewById(R.id.takePhoto));
        progressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBar));
        progressBarApercu = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarApercu));
        constraintLayoutApercu = ((ConstraintLayout) hasViews.internalFindViewById(R.id.constraintLayoutApercu));
        constraintLayoutHeader = ((ConstraintLayout) hasViews.internalFindViewById(R.id.constraintLayoutHeader));
        constraintLayoutButtons = ((ConstraintLayout) hasViews.internalFindViewById(R.id.constraintLayoutButtons));
        buttonPhotoConfirm = ((ImageButton) hasViews.internalFindViewById(R.id.buttonPhotoConfirm));
        buttonPhotoCancel = ((ImageButton) hasViews.internalFindViewById(R.id.buttonPhotoCancel));
        buttonFlash = ((ImageButton) hasViews.internalFindViewById(R.id.buttonFlash));
        iconTopMode = ((ImageView) hasViews.internalFindViewById(R.id.iconTopMode));
        textTopMode = ((TextView) hasViews.internalFindViewById(R.id.textTopMode));
        imageApercu = ((ImageView) hasViews.internalFindViewById(R.id.imageApercu));
        iconPopin = ((ImageView) hasViews.internalFindViewById(R.id.iconPopin));
        linearLayoutHelpProduit = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutHelpProduit));
        linearLayoutHelpIngredients = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutHelpIngredients));
        linearLayoutHelpInfos = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutHelpInfos));
        textPopinTitle = ((TextView) hasViews.internalFindViewById(R.id.textPopinTitle));
        linearLayoutPopin = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutPopin));
        linearLayoutTools = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutTools));
        cropImageView = ((CropImageView) hasViews.internalFindViewById(R.id.cropImageView));
        checkboxAlerte = ((CheckBox) hasViews.internalFindViewById(R.id.checkboxAlerte));
        linearLayoutCheckbox = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutCheckbox));
        buttonPopinOk = ((TextView) hasViews.internalFindViewById(R.id.buttonPopinOk));
        tabLayout = ((TabLayout) hasViews.internalFindViewById(R.id.tabLayout));
        viewPager = ((ViewPager2) hasViews.internalFindViewById(R.id.viewPager));
        imageViewDrawableZoom = ((ZoomageView) hasViews.internalFindViewById(R.id.imageViewDrawableZoom));
        relativeLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.relativeLayout));
        // Listeners are attached only to views that exist. The flash and cancel handlers act on
        // buttonFlash and on the preview overlay, so they are wired to those buttons.
        if (takePhoto != null) {
            takePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CameraXActivity_.this.takePhoto();
                }
            });
        }
        if (buttonFlash != null) {
            buttonFlash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the flash handler receives the clicked view, which is buttonFlash
                    // itself; the other handlers take no argument.
                    CameraXActivity_.this.switchFlash(view);
                }
            });
        }
        if (buttonPhotoCancel != null) {
            buttonPhotoCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CameraXActivity_.this.cancelPhoto();
                }
            });
        }
        if (buttonPopinOk != null) {
            buttonPopinOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pages through the ingredient assistant first, then closes the help.
                    CameraXActivity_.this.hidePopin();
                }
            });
        }
    }

    /**
     * Builds the launch intent for this class; extras put on it reach the parent's onCreate
     * through getIntent.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<CameraXActivity_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CameraXActivity_.class);
        }

        /**
         * Takes the fragment's activity as the context and keeps the fragment, so startForResult
         * can deliver the result to it.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), CameraXActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The fragment route is taken whenever a fragment was given. Without one, only an
            // Activity context can receive a result, and the launch carries the builder's last
            // options.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // Any other context starts the camera with no result, and requestCode is
                    // dropped.
                    context.startActivity(intent);
                }
            }
            // Returned so the caller can chain a step after the launch.
            return new PostActivityStarter(context);
        }

    }

}

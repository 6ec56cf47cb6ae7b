/*
 * Subclass of ScanActivity that sets the activity_scan layout, binds 22 view fields by id, and
 * then calls init. onCreate registers this object with its own OnViewChangedNotifier. Each
 * setContentView overload then fires that notifier, which leads to onViewChanged doing the
 * binding. The static intent methods return a builder that starts the activity from a Context or
 * from a Fragment.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public final class ScanActivity_
    extends ScanActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped so that init_ registers this object with this instance's
        // notifier, and the previous one is restored once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_
        );
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate, so the view fields are still unassigned
        // while ScanActivity.onCreate runs. This call fires onViewChanged and, through it, init.
        setContentView(R.layout.activity_scan);
    }

    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: a view whose type does not match the target field fails at the
        // assignment site, and a missing id yields null.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // All three overloads notify after the content is set, so every setContentView call binds
        // the views and runs init again.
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

    public static ScanActivity_ .IntentBuilder_ intent(Context context) {
        return new ScanActivity_ .IntentBuilder_(context);
    }

    public static ScanActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new ScanActivity_ .IntentBuilder_(fragment);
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
        layoutScan = hasViews.internalFindViewById(R.id.layoutScan);
        layoutNoPermission = hasViews.internalFindViewById(R.id.layoutNoPermission);
        openAppSettings = hasViews.internalFindViewById(R.id.openAppSettings);
        bottomSheetBanner = hasViews.internalFindViewById(R.id.bottomSheetBanner);
        imageViewClose = hasViews.internalFindViewById(R.id.imageViewClose);
        imageProduit = hasViews.internalFindViewById(R.id.imageProduit);
        marqueProduit = hasViews.internalFindViewById(R.id.marqueProduit);
        nomProduit = hasViews.internalFindViewById(R.id.nomProduit);
        linearLayoutNoteSur20 = hasViews.internalFindViewById(R.id.linearLayoutNoteSur20);
        linearLayoutBackNoteSur20 = hasViews.internalFindViewById(R.id.linearLayoutBackNoteSur20);
        noteSur20 = hasViews.internalFindViewById(R.id.noteSur20);
        linearLayoutUnrated = hasViews.internalFindViewById(R.id.linearLayoutUnrated);
        layoutOpen = hasViews.internalFindViewById(R.id.layoutOpen);
        buttonOpen = hasViews.internalFindViewById(R.id.buttonOpen);
        layoutAddPhotos = hasViews.internalFindViewById(R.id.layoutAddPhotos);
        imageAddPhotos = hasViews.internalFindViewById(R.id.imageAddPhotos);
        layoutComment = hasViews.internalFindViewById(R.id.layoutComment);
        buttonComment = hasViews.internalFindViewById(R.id.buttonComment);
        imageComment = hasViews.internalFindViewById(R.id.imageComment);
        // The field names differ from the layout ids here. imageButtonFlash, imageButtonMiniFiche
        // and imageButtonOffline go to the three switch buttons.
        switchFlashlightButton = hasViews.internalFindViewById(R.id.imageButtonFlash);
        switchMiniFicheButton = hasViews.internalFindViewById(R.id.imageButtonMiniFiche);
        switchOfflineButton = hasViews.internalFindViewById(R.id.imageButtonOffline);
        // init runs only after all 22 fields have been assigned.
        init();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ScanActivity_ .IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ScanActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's Activity serves as the context, and the fragment is kept so that a
            // result is delivered to the fragment.
            super(fragment.getActivity(), ScanActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // From a fragment the result returns to that fragment. From an Activity context,
            // ActivityCompat applies lastOptions. Any other context falls back to a plain start,
            // where requestCode is ignored and no result comes back.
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

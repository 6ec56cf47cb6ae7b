/*
 * Subclass of EditProductRoutineActivity that uses AndroidAnnotations to bind its views and start
 * its setup. onCreate runs the parent onCreate under this instance's notifier, then sets
 * activity_edit_product_routine. Each setContentView variant fires the notifier, so onViewChanged
 * assigns the parent's view fields and calls its init. IntentBuilder_ launches the screen from a
 * Context or a Fragment, and passes the stored launch options on every start path.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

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

public final class EditProductRoutineActivity_
    extends EditProductRoutineActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Listener list for this instance, filled by the registration in init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backing map for getBean and putBean; a lookup of an absent class returns null.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes registerOnViewChangedListener in init_ target this notifier instead of
        // whichever one was current.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The earlier notifier is restored right after the parent onCreate, before any view is
        // bound.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after super.onCreate, so whatever the parent sets up in onCreate is
        // ready when onViewChanged runs init.
        setContentView(R.layout.activity_edit_product_routine);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView form notifies after super, so a layout swap rebinds every field and
        // runs init again.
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

    public static EditProductRoutineActivity_ .IntentBuilder_ intent(Context context) {
        return new EditProductRoutineActivity_ .IntentBuilder_(context);
    }

    public static EditProductRoutineActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new EditProductRoutineActivity_ .IntentBuilder_(fragment);
    }

    @Override
    public<T >T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups search the activity's whole content view; an id not in the layout gives null.
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Field and id names differ here: progressBar is bound to the frameLayoutProgressbar view.
        progressBar = hasViews.internalFindViewById(R.id.frameLayoutProgressbar);
        linearLayoutUnknowProduct = hasViews.internalFindViewById(R.id.linearLayoutUnknowProduct);
        imageProduitUnknow = hasViews.internalFindViewById(R.id.imageProduitUnknow);
        textViewAddImage = hasViews.internalFindViewById(R.id.textViewAddImage);
        editTextMarque = hasViews.internalFindViewById(R.id.editTextMarque);
        editTextNom = hasViews.internalFindViewById(R.id.editTextNom);
        linearLayoutProduct = hasViews.internalFindViewById(R.id.linearLayoutProduct);
        imageProduit = hasViews.internalFindViewById(R.id.imageProduit);
        marqueProduit = hasViews.internalFindViewById(R.id.marqueProduit);
        nomProduit = hasViews.internalFindViewById(R.id.nomProduit);
        linearLayoutNoteSur20 = hasViews.internalFindViewById(R.id.linearLayoutNoteSur20);
        noteSur20 = hasViews.internalFindViewById(R.id.noteSur20);
        linearLayoutUnrated = hasViews.internalFindViewById(R.id.linearLayoutUnrated);
        linearLayoutLinksClickable = hasViews.internalFindViewById(R.id.linearLayoutLinksClickable);
        imageViewLinksClickableChecked = hasViews.internalFindViewById(R.id.imageViewLinksClickableChecked);
        textViewLinksClickable = hasViews.internalFindViewById(R.id.textViewLinksClickable);
        imageViewLinksClickableHelp = hasViews.internalFindViewById(R.id.imageViewLinksClickableHelp);
        // The links-clickable row and description editor are bound under the same ids as on the
        // description screen.
        editTextDescription = hasViews.internalFindViewById(R.id.editTextDescription);
        linearLayoutPeriodicity = hasViews.internalFindViewById(R.id.linearLayoutPeriodicity);
        recyclerViewPeriodicity = hasViews.internalFindViewById(R.id.recyclerViewPeriodicity);
        textViewFoisPar = hasViews.internalFindViewById(R.id.textViewFoisPar);
        editTextPeriodicityDays = hasViews.internalFindViewById(R.id.editTextPeriodicityDays);
        // Widgets such as the periodicity spinner and recycler views are only assigned here. Any
        // adapters or listeners come from init.
        spinnerPeriodicity = hasViews.internalFindViewById(R.id.spinnerPeriodicity);
        linearLayoutRecurrence = hasViews.internalFindViewById(R.id.linearLayoutRecurrence);
        linearLayoutDays = hasViews.internalFindViewById(R.id.linearLayoutDays);
        recyclerViewDays = hasViews.internalFindViewById(R.id.recyclerViewDays);
        linearLayoutBathroom = hasViews.internalFindViewById(R.id.linearLayoutBathroom);
        linearLayoutCategories = hasViews.internalFindViewById(R.id.linearLayoutCategories);
        buttonAddCategory = hasViews.internalFindViewById(R.id.buttonAddCategory);
        recyclerViewCategories = hasViews.internalFindViewById(R.id.recyclerViewCategories);
        imageViewPAOHelp = hasViews.internalFindViewById(R.id.imageViewPAOHelp);
        linearLayoutPAOValue = hasViews.internalFindViewById(R.id.linearLayoutPAOValue);
        editTextPAO = hasViews.internalFindViewById(R.id.editTextPAO);
        textViewPreviewPAO = hasViews.internalFindViewById(R.id.textViewPreviewPAO);
        linearLayoutDDM = hasViews.internalFindViewById(R.id.linearLayoutDDM);
        linearLayoutDDMValue = hasViews.internalFindViewById(R.id.linearLayoutDDMValue);
        imageViewDDMHelp = hasViews.internalFindViewById(R.id.imageViewDDMHelp);
        editTextDatepicker = hasViews.internalFindViewById(R.id.editTextDatepicker);
        imageViewResetDDM = hasViews.internalFindViewById(R.id.imageViewResetDDM);
        linearLayoutPrice = hasViews.internalFindViewById(R.id.linearLayoutPrice);
        editTextPrice = hasViews.internalFindViewById(R.id.editTextPrice);
        spinnerCurrency = hasViews.internalFindViewById(R.id.spinnerCurrency);
        // init is called only after all the fields above are assigned, so it can use any of them.
        init();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<EditProductRoutineActivity_ .IntentBuilder_>
    {

        /**
         * Null unless the Fragment constructor was used; it chooses the start path below.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, EditProductRoutineActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EditProductRoutineActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                // A fragment start delivers the result to that fragment and passes lastOptions
                // too.
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (context instanceof Activity) {
                    // From an Activity, ActivityCompat starts for a result with the stored
                    // options.
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A non-Activity Context cannot get a result, so requestCode is ignored and
                    // the activity is started with the options alone.
                    context.startActivity(intent, lastOptions);
                }
            }
            // The returned PostActivityStarter wraps the same context the builder used.
            return new PostActivityStarter(context);
        }

    }

}

/*
 * Subclass of ProfileDialogFragment that binds its view fields, wires the close button and starts
 * the sheet's setup. onCreate installs this instance's OnViewChangedNotifier while init_ registers
 * the fragment on it. onCreateView keeps the parent's view or falls back to inflating
 * fragment_profile_dialog. onViewCreated then fires the notifier, and onViewChanged looks up every
 * field through internalFindViewById and finally calls init, so the sheet is populated only after
 * all views are bound. onDestroyView nulls the root and every bound field.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProfileDialogFragment_ extends ProfileDialogFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is replaced only around init_ and super.onCreate and is restored
        // afterwards, so the registration targets this instance alone.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Like {@link android.app.Activity#findViewById(int)} but scoped to this fragment.
     *
     * @param id the resource id of the view to find
     * @return the view of the specified resource id
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups go through the cached root, so this yields null before onCreateView and after
        // onDestroyView.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only when the parent supplies no view, with attachToRoot false
        // because the fragment manager attaches the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_profile_dialog, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root and all bound views keeps no references to a destroyed view hierarchy;
        // they are filled again on the next onViewChanged.
        contentView_ = null;
        this.lAvatar = null;
        this.tAvatar = null;
        this.iAvatar = null;
        this.iDefaultAvatar = null;
        this.textViewUsername = null;
        this.textViewFollow = null;
        this.textViewBlock = null;
        this.textViewReport = null;
        this.textViewBio = null;
        this.imageViewFacebook = null;
        this.imageViewInstagram = null;
        this.imageViewTwitter = null;
        this.imageViewWebsite = null;
        this.textViewCountPhotos = null;
        this.textViewCountContributions = null;
        this.textViewCountFollowers = null;
        this.textViewCountSubscriptions = null;
        this.textViewCountComments = null;
        this.linearLayoutPseudo = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ProfileDialogFragment_.FragmentBuilder_ builder() {
        return new ProfileDialogFragment_.FragmentBuilder_();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> clazz) {
        // Yields null for any class never stored through putBean.
        return ((T) beans_.get(clazz));
    }

    @Override
    public <T> void putBean(Class<T> clazz, T t) {
        beans_.put(clazz, t);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field receives whatever the root holds for its id, or null when the layout lacks
        // that id.
        lAvatar = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutAvatar));
        tAvatar = ((TextView) hasViews.internalFindViewById(R.id.textViewAvatar));
        iAvatar = ((ImageView) hasViews.internalFindViewById(R.id.imageViewAvatar));
        iDefaultAvatar = ((ImageView) hasViews.internalFindViewById(R.id.imageViewDefaultAvatar));
        textViewUsername = ((TextView) hasViews.internalFindViewById(R.id.textViewUsername));
        textViewFollow = ((TextView) hasViews.internalFindViewById(R.id.textViewFollow));
        textViewBlock = ((TextView) hasViews.internalFindViewById(R.id.textViewBlock));
        textViewReport = ((TextView) hasViews.internalFindViewById(R.id.textViewReport));
        textViewBio = ((TextView) hasViews.internalFindViewById(R.id.textViewBio));
        imageViewFacebook = ((ImageView) hasViews.internalFindViewById(R.id.imageViewFacebook));
        imageViewInstagram = ((ImageView) hasViews.internalFindViewById(R.id.imageViewInstagram));
        imageViewTwitter = ((ImageView) hasViews.internalFindViewById(R.id.imageViewTwitter));
        imageViewWebsite = ((ImageView) hasViews.internalFindViewById(R.id.imageViewWebsite));
        textViewCountPhotos = ((TextView) hasViews.internalFindViewById(R.id.textViewCountPhotos));
        textViewCountContributions = ((TextView) hasViews.internalFindViewById(R.id.textViewCountContributions));
        textViewCountFollowers = ((TextView) hasViews.internalFindViewById(R.id.textViewCountFollowers));
        textViewCountSubscriptions = ((TextView) hasViews.internalFindViewById(R.id.textViewCountSubscriptions));
        textViewCountComments = ((TextView) hasViews.internalFindViewById(R.id.textViewCountComments));
        linearLayoutPseudo = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutPseudo));
        {
            // The close button is optional: a listener that forwards to closeDialog is attached
            // only if the layout contains imageViewClose.
            View view = hasViews.internalFindViewById(R.id.imageViewClose);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ProfileDialogFragment_.this.closeDialog();
                    }

                }
                );
            }
        }
        // Called last, so init can rely on every field above already being assigned.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ProfileDialogFragment_.FragmentBuilder_, ProfileDialogFragment>
    {


        @Override
        public ProfileDialogFragment build() {
            // Creates the subclass so that the binding and init steps above take place; args
            // carries whatever the builder collected.
            ProfileDialogFragment_ fragment_ = new ProfileDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

/*
 * A subclass of AnalyseTagsActivity that finds its views and attaches its click handler through
 * the AndroidAnnotations notifier. onCreate makes this activity's notifier current, registers the
 * activity as listener in init_, and restores the previous notifier after super.onCreate. Every
 * setContentView overload then fires the notifier, which calls onViewChanged to fill the parent's
 * view fields by id and attach the validTags handler. The nested IntentBuilder_ starts this
 * activity from a Context or from a support Fragment, and a class-keyed map serves as the bean
 * store.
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

public final class AnalyseTagsActivity_ extends AnalyseTagsActivity implements BeanHolder, HasViews, OnViewChangedListener {
  /**
   * Owned by this instance; only listeners registered while it is the current notifier hear its
   * notifications.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  /**
   * One bean per class; putting a second bean for the same class replaces the first.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // init_ runs while this notifier is current, so the registration reaches it. The previous
    // notifier comes back after super.onCreate so later registrations elsewhere are unaffected.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Only this call fills the view fields, so code in the parent's onCreate, which runs earlier,
    // sees them all as null.
    setContentView(R.layout.activity_analyse_tags);
  }

  /**
   * Lets onViewChanged look views up through the activity's own findViewById.
   */
  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  /**
   * Each overload notifies after the superclass call, so the views already exist when
   * onViewChanged looks them up.
   */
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

  /**
   * Builds an Intent for this activity, launched from any Context.
   */
  public static IntentBuilder_ intent(Context context) {
    return new IntentBuilder_(context);
  }

  public static IntentBuilder_ intent(Fragment supportFragment) {
    return new IntentBuilder_(supportFragment);
  }

  public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, AnalyseTagsActivity_.class);
    }

    /**
     * Uses the fragment's activity as the Context and keeps the fragment, so a result returns to
     * the fragment rather than to its activity.
     */
    public IntentBuilder_(Fragment supportFragment) {
      super(supportFragment.getActivity(), AnalyseTagsActivity_.class);
      fragmentSupport_ = supportFragment;
    }

    /**
     * With a fragment, the fragment starts for result. With an Activity context, ActivityCompat
     * starts it with the last options set. Any other Context gets a plain startActivity, which
     * delivers no result.
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (fragmentSupport_ != null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (context instanceof Activity) {
          ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
        } else {
          context.startActivity(intent);
        }
      }
      return new PostActivityStarter(context);
    }
  }

  /**
   * Unchecked cast; returns null when no bean was put for the class.
   */
  @Override
  public <T> T getBean(Class<T> clazz) {
    return (T)beans_.get(clazz);
  }

  @Override
  public <T> void putBean(Class<T> clazz, T bean) {
    beans_.put(clazz, bean);
  }

  /**
   * An id missing from the current layout leaves its field null; only validTags is null-checked
   * before use.
   */
  @Override
  public void onViewChanged(HasViews hasViews) {
    linearLayoutListPhotos = hasViews.internalFindViewById(R.id.linearLayoutListPhotos);
    linearLayoutProduit = hasViews.internalFindViewById(R.id.linearLayoutProduit);
    linearLayoutPhotoProduit = hasViews.internalFindViewById(R.id.linearLayoutPhotoProduit);
    constraintLayoutPhotoProduit = hasViews.internalFindViewById(R.id.constraintLayoutPhotoProduit);
    imageFileProduit = hasViews.internalFindViewById(R.id.imageFileProduit);
    textViewIngredients = hasViews.internalFindViewById(R.id.textViewIngredients);
    recyclerViewGallery = hasViews.internalFindViewById(R.id.recyclerViewGallery);
    filePhotoZoom = hasViews.internalFindViewById(R.id.filePhotoZoom);
    fileOCRZoom = hasViews.internalFindViewById(R.id.fileOCRZoom);
    constraintLayoutApercu = hasViews.internalFindViewById(R.id.constraintLayoutApercu);
    linearLayoutRetakePhoto = hasViews.internalFindViewById(R.id.linearLayoutRetakePhoto);
    linearLayoutRemovePhoto = hasViews.internalFindViewById(R.id.linearLayoutRemovePhoto);
    recyclerViewTags = hasViews.internalFindViewById(R.id.recyclerViewTags);
    linearLayoutZoneInfo = hasViews.internalFindViewById(R.id.linearLayoutZoneInfo);
    linearLayoutAllMatched = hasViews.internalFindViewById(R.id.linearLayoutAllMatched);
    linearLayoutUnmatched = hasViews.internalFindViewById(R.id.linearLayoutUnmatched);
    linearLayoutAllIgnored = hasViews.internalFindViewById(R.id.linearLayoutAllIgnored);
    textViewCountUnmatched = hasViews.internalFindViewById(R.id.textViewCountUnmatched);
    imageViewMenu = hasViews.internalFindViewById(R.id.imageViewMenu);
    progressBarOCR = hasViews.internalFindViewById(R.id.progressBarOCR);
    stepXofY = hasViews.internalFindViewById(R.id.stepXofY);
    // The field progressBar is bound to the view id progressBarImage, not to a matching name.
    progressBar = hasViews.internalFindViewById(R.id.progressBarImage);
    validTags = hasViews.internalFindViewById(R.id.validTags);
    if (validTags != null) {
      validTags.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          validTags();
        }
      });
    }
  }
}

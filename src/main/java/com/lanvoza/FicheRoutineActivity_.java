/*
 * Shows the routine detail screen by adding view binding and launching to FicheRoutineActivity.
 * onCreate swaps in this instance's notifier so init_ can register the activity as its listener,
 * runs the parent onCreate, puts the old notifier back, and then inflates activity_fiche_routine.
 * That inflation goes through the overridden setContentView, which fires the notifier. The
 * notifier calls onViewChanged, which fills the inherited view fields by id and then calls init().
 * A class-keyed bean map and the nested IntentBuilder_ round out the class.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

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

public final class FicheRoutineActivity_ extends FicheRoutineActivity
    implements BeanHolder, HasViews, OnViewChangedListener {

  /**
   * Per-instance notifier. Each setContentView overload fires it, so onViewChanged runs after
   * every content change.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  /**
   * Backing store for getBean and putBean. It is keyed by class, so it holds at most one object
   * per class.
   */
  private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The previous notifier is captured so it can be restored once super.onCreate returns.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // The registration in init_ is static and lands on whichever notifier is current. The swap on
    // the line above makes that onViewChangedNotifier_.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    // Restoring here keeps this activity's registration out of other notifiers. Because
    // setContentView comes only after this, the inherited view fields are still unset while the
    // parent onCreate runs.
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    setContentView(R.layout.activity_fiche_routine);
  }

  @SuppressWarnings({
    "unchecked"
  })
  public <T extends View> T internalFindViewById(int id) {
    // The cast is unchecked. A view of the wrong type only throws ClassCastException where the
    // result is stored in a typed field, and an id that is not in the layout yields null.
    return (T) findViewById(id);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Firing the notifier here re-runs onViewChanged, so any later content change looks up every
    // field again and calls init() once more.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static FicheRoutineActivity_.IntentBuilder_ intent(Context context) {
    return new FicheRoutineActivity_.IntentBuilder_(context);
  }

  public static FicheRoutineActivity_.IntentBuilder_ intent(Fragment supportFragment) {
    return new FicheRoutineActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public <T> T getBean(Class<T> beanClass) {
    // Yields null for a class that was never put.
    return (T) beans_.get(beanClass);
  }

  @Override
  public <T> void putBean(Class<T> beanClass, T bean) {
    // Putting a second object for the same class replaces the first.
    beans_.put(beanClass, bean);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // The fields are assigned with no null checks, so an id that is not in the current layout
    // leaves its field null.
    loader = hasViews.internalFindViewById(R.id.loader);
    swipeRefreshLayout = hasViews.internalFindViewById(R.id.swipeRefreshLayout);
    constraintLayoutHeaderCollapsed = hasViews.internalFindViewById(R.id.constraintLayoutHeaderCollapsed);
    imageViewHeaderCollapsed = hasViews.internalFindViewById(R.id.imageViewHeaderCollapsed);
    textViewTitleCollapsed = hasViews.internalFindViewById(R.id.textViewTitleCollapsed);
    buttonEditCategory = hasViews.internalFindViewById(R.id.buttonEditCategory);
    constraintLayoutHeader = hasViews.internalFindViewById(R.id.constraintLayoutHeader);
    nestedScrollView = hasViews.internalFindViewById(R.id.nestedScrollView);
    imageViewBack = hasViews.internalFindViewById(R.id.imageViewBack);
    imageViewFavori = hasViews.internalFindViewById(R.id.imageViewFavori);
    imageViewHeader = hasViews.internalFindViewById(R.id.imageViewHeader);
    imageViewBannerMenu = hasViews.internalFindViewById(R.id.imageViewBannerMenu);
    buttonAddBanner = hasViews.internalFindViewById(R.id.buttonAddBanner);
    textViewTitle = hasViews.internalFindViewById(R.id.textViewTitle);
    buttonPublish = hasViews.internalFindViewById(R.id.buttonPublish);
    linearLayoutRowStats = hasViews.internalFindViewById(R.id.linearLayoutRowStats);
    linearLayoutUser = hasViews.internalFindViewById(R.id.linearLayoutUser);
    textViewAvatar = hasViews.internalFindViewById(R.id.textViewAvatar);
    imageViewAvatar = hasViews.internalFindViewById(R.id.imageViewAvatar);
    imageViewDefaultAvatar = hasViews.internalFindViewById(R.id.imageViewDefaultAvatar);
    linearLayoutAvatar = hasViews.internalFindViewById(R.id.linearLayoutAvatar);
    textViewUsername = hasViews.internalFindViewById(R.id.textViewUsername);
    linearLayoutDate = hasViews.internalFindViewById(R.id.linearLayoutDate);
    textViewDate = hasViews.internalFindViewById(R.id.textViewDate);
    horizontalScrollViewHashtags = hasViews.internalFindViewById(R.id.horizontalScrollViewHashtags);
    linearLayoutHashtags = hasViews.internalFindViewById(R.id.linearLayoutHashtags);
    linearLayoutInvites = hasViews.internalFindViewById(R.id.linearLayoutInvites);
    linearLayoutVisibility = hasViews.internalFindViewById(R.id.linearLayoutVisibility);
    imageViewVisibility = hasViews.internalFindViewById(R.id.imageViewVisibility);
    linearLayoutRefused = hasViews.internalFindViewById(R.id.linearLayoutRefused);
    textViewRefused = hasViews.internalFindViewById(R.id.textViewRefused);
    textViewClickRefusedReasons = hasViews.internalFindViewById(R.id.textViewClickRefusedReasons);
    expandableTextView = hasViews.internalFindViewById(R.id.expandableTextView);
    linearLayoutEmptyDescription = hasViews.internalFindViewById(R.id.linearLayoutEmptyDescription);
    buttonAddDescription = hasViews.internalFindViewById(R.id.buttonAddDescription);
    horizontalScrollViewButtons = hasViews.internalFindViewById(R.id.horizontalScrollViewButtons);
    linearLayoutEdit = hasViews.internalFindViewById(R.id.linearLayoutEdit);
    linearLayoutPlusMoins = hasViews.internalFindViewById(R.id.linearLayoutPlusMoins);
    linearLayoutMedias = hasViews.internalFindViewById(R.id.linearLayoutMedias);
    buttonEdit = hasViews.internalFindViewById(R.id.buttonEdit);
    imageViewPlus = hasViews.internalFindViewById(R.id.imageViewPlus);
    textViewLike = hasViews.internalFindViewById(R.id.textViewLike);
    imageViewMoins = hasViews.internalFindViewById(R.id.imageViewMoins);
    linearLayoutCountComments = hasViews.internalFindViewById(R.id.linearLayoutCountComments);
    linearLayoutTitleComments = hasViews.internalFindViewById(R.id.linearLayoutTitleComments);
    textViewCountComments = hasViews.internalFindViewById(R.id.textViewCountComments);
    linearLayoutShare = hasViews.internalFindViewById(R.id.linearLayoutShare);
    linearLayoutInvite = hasViews.internalFindViewById(R.id.linearLayoutInvite);
    linearLayoutTranslate = hasViews.internalFindViewById(R.id.linearLayoutTranslate);
    textViewTranslate = hasViews.internalFindViewById(R.id.textViewTranslate);
    linearLayoutImageCredits = hasViews.internalFindViewById(R.id.linearLayoutImageCredits);
    textViewImageAuthor = hasViews.internalFindViewById(R.id.textViewImageAuthor);
    textViewImageSource = hasViews.internalFindViewById(R.id.textViewImageSource);
    textViewCountVues = hasViews.internalFindViewById(R.id.textViewCountVues);
    textViewCountProduits = hasViews.internalFindViewById(R.id.textViewCountProduits);
    linearLayoutNoProduct = hasViews.internalFindViewById(R.id.linearLayoutNoProduct);
    imageViewProducts = hasViews.internalFindViewById(R.id.imageViewProducts);
    buttonAddProduct = hasViews.internalFindViewById(R.id.buttonAddProduct);
    textViewNoProduct = hasViews.internalFindViewById(R.id.textViewNoProduct);
    linearLayoutProducts = hasViews.internalFindViewById(R.id.linearLayoutProducts);
    linearLayoutPremium = hasViews.internalFindViewById(R.id.linearLayoutPremium);
    imageViewPremium = hasViews.internalFindViewById(R.id.imageViewPremium);
    textViewPremiumInvite = hasViews.internalFindViewById(R.id.textViewPremiumInvite);
    textViewPremium = hasViews.internalFindViewById(R.id.textViewPremium);
    textViewBecomePremium = hasViews.internalFindViewById(R.id.textViewBecomePremium);
    recyclerViewProducts = hasViews.internalFindViewById(R.id.recyclerViewProducts);
    linearLayoutComments = hasViews.internalFindViewById(R.id.linearLayoutComments);
    textViewCountComments2 = hasViews.internalFindViewById(R.id.textViewCountComments2);
    recyclerViewComments = hasViews.internalFindViewById(R.id.recyclerViewComments);
    linearLayoutSimilar = hasViews.internalFindViewById(R.id.linearLayoutSimilar);
    recyclerViewSimilar = hasViews.internalFindViewById(R.id.recyclerViewSimilar);
    linearLayoutSameAuthor = hasViews.internalFindViewById(R.id.linearLayoutSameAuthor);
    recyclerViewSameAuthor = hasViews.internalFindViewById(R.id.recyclerViewSameAuthor);
    constraintLayoutAddProduct = hasViews.internalFindViewById(R.id.constraintLayoutAddProduct);
    floatingAddProduct = hasViews.internalFindViewById(R.id.floatingAddProduct);
    // Runs only after every field above has been assigned, so init() may use any of them.
    init();
  }

  /**
   * Fluent builder that starts this activity. Its Fragment constructor keeps the fragment so that
   * results are routed back to it.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<FicheRoutineActivity_.IntentBuilder_> {

    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, FicheRoutineActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // The fragment's host activity becomes the context used to build the intent.
      super(fragment.getActivity(), FicheRoutineActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Launching from the fragment delivers the result to that fragment rather than to its host
      // activity.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (context instanceof Activity) {
          Activity activity = ((Activity) context);
          // An activity context starts for result and passes along any launch options set on the
          // builder.
          ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
        } else {
          // Any other context cannot receive a result, so requestCode is dropped and a plain start
          // is used.
          context.startActivity(intent);
        }
      }
      return new PostActivityStarter(context);
    }

  }

}

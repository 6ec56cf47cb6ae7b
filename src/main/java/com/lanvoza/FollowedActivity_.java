/*
 * Adds view binding and launching to FollowedActivity. onCreate registers with a temporarily
 * swapped notifier, lets the parent build its fragments and adapter, and then inflates
 * activity_followed. The overridden setContentView fires the notifier, which makes onViewChanged
 * bind the tab layout and pager and call init(). The bean map and IntentBuilder_ behave as in the
 * other activity wrappers.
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

public final class FollowedActivity_ extends FollowedActivity
    implements BeanHolder, HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swapping in this instance's notifier makes the static registration inside init_ attach to
    // onViewChangedNotifier_.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    // Put back before inflation, so the registration does not leak to other notifiers.
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Inflating after super.onCreate guarantees the parent's adapter exists when onViewChanged
    // calls init(), which sets it on the pager.
    setContentView(R.layout.activity_followed);
  }

  @SuppressWarnings({
    "unchecked"
  })
  public <T extends View> T internalFindViewById(int id) {
    return (T) findViewById(id);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Each overload fires the notifier, so replacing the content rebinds both fields and runs
    // init() again.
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

  public static FollowedActivity_.IntentBuilder_ intent(Context context) {
    return new FollowedActivity_.IntentBuilder_(context);
  }

  public static FollowedActivity_.IntentBuilder_ intent(Fragment supportFragment) {
    return new FollowedActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public <T> T getBean(Class<T> beanClass) {
    return (T) beans_.get(beanClass);
  }

  @Override
  public <T> void putBean(Class<T> beanClass, T bean) {
    beans_.put(beanClass, bean);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // No null checks here: if either id is missing from the layout, init() fails when it
    // dereferences that field.
    tabLayoutFollowed = hasViews.internalFindViewById(R.id.tabLayoutFollowed);
    viewPagerFollowed = hasViews.internalFindViewById(R.id.viewPagerFollowed);
    // Called only after both fields are assigned, since init() wires the pager to the tab layout.
    init();
  }

  public static class IntentBuilder_
      extends ActivityIntentBuilder<FollowedActivity_.IntentBuilder_> {

    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, FollowedActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), FollowedActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (fragmentSupport_!= null) {
        // Results from a fragment launch go to that fragment.
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (context instanceof Activity) {
          Activity activity = ((Activity) context);
          ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
        } else {
          // A non-activity context cannot get a result back, so requestCode is ignored.
          context.startActivity(intent);
        }
      }
      return new PostActivityStarter(context);
    }

  }

}

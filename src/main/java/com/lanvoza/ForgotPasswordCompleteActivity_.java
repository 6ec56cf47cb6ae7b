/*
 * Adds view binding and launching to ForgotPasswordCompleteActivity. onCreate registers with a
 * temporarily swapped notifier, runs the parent onCreate, and then inflates
 * activity_forgot_password_complete. That inflation triggers onViewChanged, which finds the login
 * button and routes its clicks to validBtClick. Unlike the other wrappers, binding calls no
 * init(). The bean map and IntentBuilder_ work as in the sibling classes.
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

public final class ForgotPasswordCompleteActivity_ extends ForgotPasswordCompleteActivity
    implements BeanHolder, HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The swap lets init_'s static registration target this instance's notifier. The returned one
    // is kept for restoring.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    // Restored before inflation, so only this activity's notifier triggers the binding below.
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    setContentView(R.layout.activity_forgot_password_complete);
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
    // Because every overload notifies, replacing the content looks up buttonLogin again and
    // attaches a new click listener.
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

  public static ForgotPasswordCompleteActivity_.IntentBuilder_ intent(Context context) {
    return new ForgotPasswordCompleteActivity_.IntentBuilder_(context);
  }

  public static ForgotPasswordCompleteActivity_.IntentBuilder_ intent(Fragment supportFragment) {
    return new ForgotPasswordCompleteActivity_.IntentBuilder_(supportFragment);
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
    buttonLogin = hasViews.internalFindViewById(R.id.buttonLogin);
    // The null check means a layout without this id just leaves the field null and attaches no
    // listener, so nothing fails during binding.
    if (buttonLogin != null) {
      buttonLogin.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Every tap goes to validBtClick, which disables the button before redirecting, so later
          // taps are ignored.
          validBtClick();
        }
      });
    }
  }

  public static class IntentBuilder_
      extends ActivityIntentBuilder<ForgotPasswordCompleteActivity_.IntentBuilder_> {

    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, ForgotPasswordCompleteActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), ForgotPasswordCompleteActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // A fragment launch sends the result to the fragment itself.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (context instanceof Activity) {
          Activity activity = ((Activity) context);
          ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
        } else {
          // With neither a fragment nor an activity, there is no caller to return a result to, so
          // a plain start is used.
          context.startActivity(intent);
        }
      }
      return new PostActivityStarter(context);
    }

  }

}

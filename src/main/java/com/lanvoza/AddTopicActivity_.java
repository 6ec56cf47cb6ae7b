/*
 * Adds view binding, click wiring, a class-keyed bean store and an intent builder on top of
 * AddTopicActivity. In onCreate this object registers itself as listener on its own notifier, runs
 * the parent's onCreate and then sets the topic layout. Each setContentView override then notifies
 * that notifier, which calls onViewChanged to look up the view fields and attach click handlers.
 * The nested builder starts the activity and sends its result back to a fragment or an activity.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.emoji.widget.EmojiAppCompatEditText;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AddTopicActivity_ extends AddTopicActivity
    implements BeanHolder, HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Making onViewChangedNotifier_ current before init_ means the listener registration lands on
    // this instance's notifier; the earlier notifier is put back afterwards so other objects keep
    // theirs.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // The layout is set only after super.onCreate returns, so the view fields are still null while
    // the parent's onCreate runs.
    setContentView(R.layout.activity_add_topic);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Backs the HasViews lookups made in onViewChanged.
    return findViewById(id);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Notifying after the parent has inflated the layout ensures the views exist when
    // onViewChanged searches for them.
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

  public static AddTopicActivity_.IntentBuilder_ intent(Context context) {
    return new AddTopicActivity_.IntentBuilder_(context);
  }

  public static AddTopicActivity_.IntentBuilder_ intent(Fragment supportFragment) {
    return new AddTopicActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getBean(Class<T> beanClass) {
    // Returns null when nothing was put for that exact class; each class key holds one bean, and a
    // later putBean replaces it.
    return (T) beans_.get(beanClass);
  }

  @Override
  public <T> void putBean(Class<T> beanClass, T bean) {
    beans_.put(beanClass, bean);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // A lookup yields null when the id is absent from the current layout, which is why each
    // listener below is attached only after a null check.
    imageViewTopic = hasViews.internalFindViewById(R.id.imageViewImageTopic);
    linearLayoutImageTopic = hasViews.internalFindViewById(R.id.linearLayoutImageTopic);
    editTextTopicTitle = hasViews.internalFindViewById(R.id.editTextTopicTitle);
    editTextTopicMessage = hasViews.internalFindViewById(R.id.editTextTopicMessage);
    constraintLayoutImageTopic = hasViews.internalFindViewById(R.id.constraintLayoutImageTopic);
    linearLayoutSpinner = hasViews.internalFindViewById(R.id.linearLayoutSpinner);
    imageTopicSep = hasViews.internalFindViewById(R.id.viewImageTopicSep);
    spinnerTheme = hasViews.internalFindViewById(R.id.spinnerTheme);
    View imageViewImageTopicDel = hasViews.internalFindViewById(R.id.imageViewImageTopicDel);
    // The container and the image itself both lead to clickAddImageTopic, so a tap on either
    // starts the same action.
    if (linearLayoutImageTopic != null) {
      linearLayoutImageTopic.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          AddTopicActivity_.this.clickAddImageTopic();
        }
      });
    }
    if (imageViewTopic != null) {
      imageViewTopic.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          AddTopicActivity_.this.clickAddImageTopic();
        }
      });
    }
    if (imageViewImageTopicDel != null) {
      imageViewImageTopicDel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          AddTopicActivity_.this.delImageTopic();
        }
      });
    }
  }

  /**
   * Fluent builder for the launch intent that remembers a fragment so a started-for-result
   * activity reports back to it.
   */
  public static class IntentBuilder_ extends ActivityIntentBuilder<AddTopicActivity_.IntentBuilder_> {

    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, AddTopicActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // The context comes from the fragment's activity, so the fragment must already be attached.
      super(fragment.getActivity(), AddTopicActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Fragment first, then an Activity context with any stored options, else a plain start where
      // requestCode is ignored and no result comes back.
      if (fragmentSupport_ != null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (context instanceof Activity) {
          ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
        } else {
          context.startActivity(intent);
        }
      }
      return new PostActivityStarter(context);
    }

  }

}

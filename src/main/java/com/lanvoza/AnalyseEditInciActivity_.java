/*
 * Subclass of the ingredient-correction activity that sets its layout and binds its widget fields.
 * onCreate makes its own notifier current while init_ registers the activity and super.onCreate
 * runs, then restores the previous notifier and calls setContentView. Every setContentView variant
 * fires the notifier, whose onViewChanged looks the fields up. The fields are therefore bound
 * after the parent's onCreate and before onStart, which is where the parent first uses them.
 * IntentBuilder_ starts the screen from a context or from a fragment.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AnalyseEditInciActivity_ extends AnalyseEditInciActivity implements HasViews, OnViewChangedListener, BeanHolder {

   private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
   private final Map<Class<?> , Object> beans_ = new HashMap <Class<?>, Object>();

   @Override
   public void onCreate(Bundle savedInstanceState) {
      final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
      init_(savedInstanceState);
      super.onCreate(savedInstanceState);
      OnViewChangedNotifier .replaceNotifier(previousNotifier);
      // The layout is set only after super.onCreate, so the parent's onCreate must not touch the
      // bound views.
      setContentView(R.layout.activity_analyse_edit_inci);
   }

   @Override
   public <T extends View> T internalFindViewById(int id) {
      // Looks the id up in the window's content view and returns null when it is absent.
      return (T) findViewById(id);
   }

   private void init_(Bundle savedInstanceState) {
      OnViewChangedNotifier.registerOnViewChangedListener(this);
   }

   @Override
   public void setContentView(int layoutResID) {
      super.setContentView(layoutResID);
      // Firing after super.setContentView means the lookups see the views just installed.
      onViewChangedNotifier_ .notifyViewChanged(this);
   }

   @Override
   public void setContentView(View view, ViewGroup.LayoutParams params) {
      super.setContentView(view, params);
      onViewChangedNotifier_ .notifyViewChanged(this);
   }

   @Override
   public void setContentView(View view) {
      super.setContentView(view);
      onViewChangedNotifier_ .notifyViewChanged(this);
   }

   public static AnalyseEditInciActivity_.IntentBuilder_ intent(Context context) {
      return new AnalyseEditInciActivity_.IntentBuilder_(context);
   }

   public static AnalyseEditInciActivity_.IntentBuilder_ intent(Fragment fragment) {
      return new AnalyseEditInciActivity_.IntentBuilder_(fragment);
   }

   @SuppressWarnings("unchecked")
   public <T> T getBean(Class<T> clazz) {
      return (T) beans_.get(clazz);
   }

   @SuppressWarnings("unchecked")
   public <T> void putBean(Class<T> clazz, T bean) {
      beans_.put(clazz, bean);
   }

   @Override
   public void onViewChanged(HasViews hasViews) {
      // Runs after each setContentView, so the fields always point into the latest content view.
      searchViewIngredients = (EditText) hasViews.internalFindViewById(R.id.searchViewIngredients);
      imageViewReset = (ImageView) hasViews.internalFindViewById(R.id.imageViewReset);
      frameLayoutProgressbar = (FrameLayout) hasViews.internalFindViewById(R.id.frameLayoutProgressbar);
      textViewNoProposal = (TextView) hasViews.internalFindViewById(R.id.textViewNoProposal);
      textViewUseIngredient = (TextView) hasViews.internalFindViewById(R.id.textViewUseIngredient);
      recyclerViewResults = (RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewResults);
   }

   public static class IntentBuilder_ extends ActivityIntentBuilder<AnalyseEditInciActivity_.IntentBuilder_> {

      private Fragment fragmentSupport_;

      public IntentBuilder_(Context context) {
         super(context, AnalyseEditInciActivity_.class);
      }

      public IntentBuilder_(Fragment fragment) {
         // The fragment's activity becomes the Intent's context, so the fragment must be attached
         // when the builder is made.
         super(fragment.getActivity(), AnalyseEditInciActivity_.class);
         fragmentSupport_ = fragment;
      }

      @Override
      public PostActivityStarter startForResult(int requestCode) {
         if (fragmentSupport_ != null) {
            // Starting through the fragment routes the result to the fragment's onActivityResult
            // rather than the activity's.
            fragmentSupport_.startActivityForResult(intent, requestCode);
         } else {
            if (context instanceof Activity) {
               // lastOptions carries any launch options set on the builder.
               ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
               // A context that is not an activity cannot receive a result, so the request code
               // and options are dropped and the activity is simply started.
               context.startActivity(intent);
            }
         }
         return new PostActivityStarter(context);
      }
   }
}

/*
 * Subclass of the text fragment that inflates fragment_analyse_create_text when the parent
 * supplies no view and binds editTextIngredients once the view is created. In onCreate it makes
 * its own notifier the current one so that init_ registers the fragment, then restores the
 * previous one. onViewCreated fires that notifier, which calls onViewChanged to look up the field.
 * onDestroyView clears the field again, so the parent's accessors work only while the view exists.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AnalyseCreateTextFragment_ extends AnalyseCreateTextFragment implements HasViews, OnViewChangedListener, BeanHolder {

   private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
   private View contentView_;
   private final Map<Class<?> , Object> beans_ = new HashMap <Class<?>, Object>();

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Swapping in the instance notifier only around init_ and super.onCreate keeps the
      // registration scoped to this fragment.
      final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
      init_(savedInstanceState);
      super.onCreate(savedInstanceState);
      OnViewChangedNotifier .replaceNotifier(previousNotifier);
   }

   @Override
   public <T extends View> T internalFindViewById(int id) {
      // Returns null when no view is present, which would leave editTextIngredients null after
      // onViewChanged.
      return (contentView_ == null)?null:((T) contentView_ .findViewById(id));
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      contentView_  = super .onCreateView(inflater, container, savedInstanceState);
      // The layout is inflated without attaching it, because the fragment manager adds the
      // returned view to container.
      if (contentView_ == null) {contentView_  = inflater .inflate(R.layout.fragment_analyse_create_text, container, false);
      }
      return contentView_;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      contentView_  = null;
      // Clearing the field releases the destroyed EditText; it is rebound on the next
      // onViewCreated.
      editTextIngredients  = null;
   }

   private void init_(Bundle savedInstanceState) {
      OnViewChangedNotifier.registerOnViewChangedListener(this);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      onViewChangedNotifier_ .notifyViewChanged(this);
   }

   public static FragmentBuilder_ builder() {
      return new FragmentBuilder_();
   }

   @SuppressWarnings("unchecked")
   public <T> T getBean(Class<T> clazz) {
      // Returns null for a class that was never put.
      return (T) beans_.get(clazz);
   }

   @SuppressWarnings("unchecked")
   public <T> void putBean(Class<T> clazz, T bean) {
      beans_.put(clazz, bean);
   }

   @Override
   public void onViewChanged(HasViews hasViews) {
      editTextIngredients = (EditText) hasViews.internalFindViewById(R.id.editTextIngredients);
   }

   public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, AnalyseCreateTextFragment> {

      @Override
      public AnalyseCreateTextFragment build() {
         AnalyseCreateTextFragment_ fragment_ = new AnalyseCreateTextFragment_();
         // The builder's accumulated arguments are attached before the instance is handed out.
         fragment_.setArguments(args);
         return fragment_;
      }
   }
}

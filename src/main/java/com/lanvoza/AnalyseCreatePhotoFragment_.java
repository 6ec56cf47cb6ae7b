/*
 * Subclass of the photo-capture fragment that supplies its view plumbing: it inflates the
 * fragment_analyse_create_photo layout when the parent returns no view, looks up each widget field
 * by id once the view exists, and wires six widgets' clicks to the parent's action methods. During
 * onCreate it installs its own OnViewChangedNotifier as the current one so that init_ registers
 * this fragment with it. onViewCreated then fires that notifier, which calls back onViewChanged to
 * bind the fields. onDestroyView clears all those references, so they hold views only between
 * onViewCreated and onDestroyView; instances with arguments are made through the builder.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.canhub.cropper.CropImageView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AnalyseCreatePhotoFragment_ extends AnalyseCreatePhotoFragment implements HasViews, OnViewChangedListener, BeanHolder {

   /**
    * Per-instance notifier whose only listener is this fragment, registered in init_; it is fired
    * once per view creation from onViewCreated.
    */
   private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
   /**
    * Root view of the current view lifecycle; it is null before onCreateView and after
    * onDestroyView, and in those spans internalFindViewById returns null.
    */
   private View contentView_;
   /**
    * Objects stored by exact class key for BeanHolder; a later putBean with the same class
    * replaces the earlier value.
    */
   private final Map<Class<?> , Object> beans_ = new HashMap <Class<?>, Object>();

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // replaceNotifier swaps the process-wide current notifier and returns the old one, so the
      // registration inside init_ lands on this instance's notifier; the old one is put back right
      // after super.onCreate so that other components keep theirs.
      final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
      init_(savedInstanceState);
      super.onCreate(savedInstanceState);
      OnViewChangedNotifier .replaceNotifier(previousNotifier);
   }

   @Override
   public <T extends View> T internalFindViewById(int id) {
      // Unchecked cast: a wrong target type fails only where the caller assigns the result.
      return (contentView_ == null)?null:((T) contentView_ .findViewById(id));
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      contentView_  = super .onCreateView(inflater, container, savedInstanceState);
      // The parent's own view takes precedence; the layout is inflated with attachToRoot false
      // because the fragment manager attaches it to container itself.
      if (contentView_ == null) {contentView_  = inflater .inflate(R.layout.fragment_analyse_create_photo, container, false);
      }
      return contentView_;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Dropping every view reference lets the old view tree be released while the fragment stays
      // alive, for example on the back stack; the next onCreateView and onViewChanged rebind them.
      contentView_  = null;
      linearLayoutParent  = null;
      linearLayoutTools  = null;
      rotateLeft  = null;
      rotateRight  = null;
      undo  = null;
      takePhoto  = null;
      buttonScale  = null;
      textViewScale  = null;
      buttonShape  = null;
      textViewShape  = null;
      linearLayoutButtonsPhoto  = null;
      textViewTakePhoto  = null;
      textViewFromGallery  = null;
      linearLayoutCropSimple  = null;
      cropImageView  = null;
      linearLayoutCropPrecis  = null;
      zoomLayout  = null;
   }

   private void init_(Bundle savedInstanceState) {
      OnViewChangedNotifier.registerOnViewChangedListener(this);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Binding happens here, after super.onViewCreated, so the fields are still null while the
      // parent's onViewCreated runs.
      onViewChangedNotifier_ .notifyViewChanged(this);
   }

   public static FragmentBuilder_ builder() {
      return new FragmentBuilder_();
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
      // Each lookup returns null when the id is absent from the inflated layout; the casts assume
      // the layout declares these widget types.
      linearLayoutParent = (LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutParent);
      linearLayoutTools = (LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutTools);
      rotateLeft = (Button) hasViews.internalFindViewById(R.id.rotateLeft);
      rotateRight = (Button) hasViews.internalFindViewById(R.id.rotateRight);
      undo = (Button) hasViews.internalFindViewById(R.id.undo);
      takePhoto = (Button) hasViews.internalFindViewById(R.id.takePhoto);
      buttonScale = (LinearLayout) hasViews.internalFindViewById(R.id.buttonScale);
      textViewScale = (TextView) hasViews.internalFindViewById(R.id.textViewScale);
      buttonShape = (LinearLayout) hasViews.internalFindViewById(R.id.buttonShape);
      textViewShape = (TextView) hasViews.internalFindViewById(R.id.textViewShape);
      linearLayoutButtonsPhoto = (LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutButtonsPhoto);
      textViewTakePhoto = (TextView) hasViews.internalFindViewById(R.id.textViewTakePhoto);
      textViewFromGallery = (TextView) hasViews.internalFindViewById(R.id.textViewFromGallery);
      linearLayoutCropSimple = (LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutCropSimple);
      cropImageView = (CropImageView) hasViews.internalFindViewById(R.id.cropImageView);
      linearLayoutCropPrecis = (LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutCropPrecis);
      zoomLayout = (LinearLayout) hasViews.internalFindViewById(R.id.zoomLayout);
      // Listeners are attached only to views that were found, so a layout lacking one of these ids
      // skips that handler instead of throwing; rotateLeft and rotateRight get no listener here.
      if (textViewTakePhoto != null) {
         textViewTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               AnalyseCreatePhotoFragment_.this.clickTextViewTakePhoto();
            }
         });
      }
      if (textViewFromGallery != null) {
         textViewFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               AnalyseCreatePhotoFragment_.this.clickTextViewFromGallery();
            }
         });
      }
      if (undo != null) {
         undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               AnalyseCreatePhotoFragment_.this.undo();
            }
         });
      }
      if (takePhoto != null) {
         takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               AnalyseCreatePhotoFragment_.this.takePhoto();
            }
         });
      }
      if (buttonScale != null) {
         buttonScale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               AnalyseCreatePhotoFragment_.this.scale();
            }
         });
      }
      if (buttonShape != null) {
         buttonShape.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               AnalyseCreatePhotoFragment_.this.shape();
            }
         });
      }
   }

   public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, AnalyseCreatePhotoFragment> {

      @Override
      public AnalyseCreatePhotoFragment build() {
         AnalyseCreatePhotoFragment_ fragment_ = new AnalyseCreatePhotoFragment_();
         // args is inherited from FragmentBuilder and carries the extras set on the builder; they
         // become the fragment's arguments before it is returned.
         fragment_.setArguments(args);
         return fragment_;
      }
   }
}

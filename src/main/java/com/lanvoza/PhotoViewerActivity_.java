/*
 * Subclass of PhotoViewerActivity that inflates the activity_photo_viewer layout, copies its views
 * into the parent's fields and routes taps to the parent's btClick handlers. The order in onCreate
 * matters: this instance's notifier is made current, the instance registers itself on it, the
 * parent's onCreate runs, and the earlier notifier is restored. Only then does setContentView
 * inflate the layout. Each setContentView override fires notifyViewChanged, which calls
 * onViewChanged; that method binds fields, attaches listeners and finally calls init().
 * IntentBuilder_ builds and launches intents for this class, from a Context or a support Fragment.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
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

public final class PhotoViewerActivity_ extends PhotoViewerActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance; init_ attaches to it only because onCreate makes it the current
     * notifier before init_ runs.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * One bean per class key: a second putBean with the same class replaces the first, and getBean
     * returns null for a class that was never stored.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current, so it can be put back once this
        // activity has registered, leaving other objects unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the parent's onCreate, so every view field bound in
        // onViewChanged is still null while super.onCreate runs.
        setContentView(R.layout.activity_photo_viewer);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on whichever notifier is current at this moment, which depends on the swap
        // that onCreate makes just before.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies only after the parent has installed the new content, so replacing
        // the content view binds the fields again and calls init() again.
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public<T> T getBean(Class<T> clazz) {
        // Unchecked cast: the result has the right type only if putBean stored it under the same
        // class key.
        return ((T) beans_.get(clazz));
    }

    @Override
    public<T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the layout leaves its field null, and the matching null check below
        // then skips its listener.
        imageViewPhotoProduit = ((ImageView) hasViews.internalFindViewById(R.id.imageViewPhotoProduit));
        imageViewPhoto = ((ImageView) hasViews.internalFindViewById(R.id.imageViewPhoto));
        recyclerViewIngredientPhotos = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewIngredientPhotos));
        imageViewTrash = ((ImageView) hasViews.internalFindViewById(R.id.imageViewTrash));
        buttonTakeAgain = ((Button) hasViews.internalFindViewById(R.id.buttonTakeAgain));
        layoutPhoto = ((ConstraintLayout) hasViews.internalFindViewById(R.id.layoutPhoto));
        buttonValid = ((Button) hasViews.internalFindViewById(R.id.buttonValid));
        linearLayoutHelp = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutHelp));
        imageViewHelpAddProductPhoto = ((ImageView) hasViews.internalFindViewById(R.id.imageViewHelpAddProductPhoto));
        textViewHelpAddProductPhoto = ((TextView) hasViews.internalFindViewById(R.id.textViewHelpAddProductPhoto));
        imageViewHelpAddIngredientPhoto = ((ImageView) hasViews.internalFindViewById(R.id.imageViewHelpAddIngredientPhoto));
        textViewHelpAddIngredientPhoto = ((TextView) hasViews.internalFindViewById(R.id.textViewHelpAddIngredientPhoto));
        textViewHelpAddIngredientPhotoInfo = ((TextView) hasViews.internalFindViewById(R.id.textViewHelpAddIngredientPhotoInfo));
        textViewProduct = ((TextView) hasViews.internalFindViewById(R.id.textViewProduct));
        textViewIngredient = ((TextView) hasViews.internalFindViewById(R.id.textViewIngredient));
        // These three views are used only to attach click listeners, so they stay local rather
        // than being stored in fields.
        View view_buttonCancel = hasViews.internalFindViewById(R.id.buttonCancel);
        View view_linearLayoutHelpAddIngredientPhoto = hasViews.internalFindViewById(R.id.linearLayoutHelpAddIngredientPhoto);
        View view_linearLayoutHelpAddProductPhoto = hasViews.internalFindViewById(R.id.linearLayoutHelpAddProductPhoto);
        if (view_buttonCancel!= null) {
            view_buttonCancel.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    PhotoViewerActivity_.this.btClickCancel();
                }

            }
            );
        }
        if (buttonValid!= null) {
            buttonValid.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    PhotoViewerActivity_.this.btClickValid();
                }

            }
            );
        }
        if (imageViewPhotoProduit!= null) {
            imageViewPhotoProduit.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    PhotoViewerActivity_.this.btClickAddPhoto();
                }

            }
            );
        }
        if (view_linearLayoutHelpAddIngredientPhoto!= null) {
            view_linearLayoutHelpAddIngredientPhoto.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    PhotoViewerActivity_.this.btClickAddPhotoIngredient();
                }

            }
            );
        }
        if (buttonTakeAgain!= null) {
            buttonTakeAgain.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    PhotoViewerActivity_.this.btClickTakeAgain();
                }


            }
            );
        }
        // Tapping the product-photo help area runs the same btClickTakeAgain handler as
        // buttonTakeAgain.
        if (view_linearLayoutHelpAddProductPhoto!= null) {
            view_linearLayoutHelpAddProductPhoto.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    PhotoViewerActivity_.this.btClickTakeAgain();
                }

            }
            );
        }
        if (imageViewTrash!= null) {
            imageViewTrash.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    PhotoViewerActivity_.this.btClickTrash();
                }

            }
            );
        }
        // init() runs only after every lookup and listener above is done, so it can use the bound
        // fields.
        init();
    }

    /**
     * Fluent builder whose intent targets PhotoViewerActivity_; the type parameter lets chained
     * calls return this builder type.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<PhotoViewerActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PhotoViewerActivity_.class);
        }

        /**
         * Uses the fragment's activity as the context and keeps the fragment so that
         * startForResult delivers the result to the fragment.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PhotoViewerActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Three routes: a fragment starts the activity for its own result; an Activity context
            // goes through ActivityCompat with lastOptions; any other context uses plain
            // startActivity, where requestCode is dropped and no result comes back.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            // The returned PostActivityStarter wraps the same context that built the intent.
            return new PostActivityStarter(context);
        }

    }

}

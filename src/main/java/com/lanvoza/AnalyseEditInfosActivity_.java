/*
 * Sets the edit screen's layout, copies its views into the parent's fields, wires the image and
 * delete taps, and provides intent builders and a bean map. onCreate installs this instance's
 * OnViewChangedNotifier around super.onCreate, and init_ registers the activity with it. Setting
 * the layout then makes each setContentView overload notify it, which runs onViewChanged to look
 * the views up by id. The parent's onStart uses these views, and it runs after onCreate, so the
 * fields are set by then.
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
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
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

public final class AnalyseEditInfosActivity_
    extends AnalyseEditInfosActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds at most one bean per class key. putBean replaces any earlier bean for that class, and
     * getBean returns null for a class never put.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener adds to whichever notifier is current. The instance's
        // notifier is swapped in around init_ and super.onCreate, then the previous one is
        // restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after the listener is registered. The overridden setContentView
        // then notifies onViewChangedNotifier_ and binds the views.
        setContentView(R.layout.activity_analyse_edit_infos);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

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

    public static AnalyseEditInfosActivity_ .IntentBuilder_ intent(Context context) {
        return new AnalyseEditInfosActivity_ .IntentBuilder_(context);
    }

    public static AnalyseEditInfosActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new AnalyseEditInfosActivity_ .IntentBuilder_(fragment);
    }

    @Override
    public<T >T getBean(Class<T> clazz) {
        return((T) beans_.get(clazz));
    }

    @Override
    public<T >void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast assumes the layout's view type for that id. A missing id leaves the field
        // null, which the parent then dereferences in onStart.
        constraintLayoutImage = (ConstraintLayout) hasViews.internalFindViewById(R.id.constraintLayoutImage);
        imageView = (ImageView) hasViews.internalFindViewById(R.id.imageView);
        chooseImage = (ImageView) hasViews.internalFindViewById(R.id.chooseImage);
        deleteImage = (TextView) hasViews.internalFindViewById(R.id.textViewDeleteImage);
        editTextTitle = (EditText) hasViews.internalFindViewById(R.id.editTextTitle);
        checkboxBio = (Switch) hasViews.internalFindViewById(R.id.checkboxBio);
        searchViewCategory = (SearchView) hasViews.internalFindViewById(R.id.searchViewCategory);
        frameLayoutProgressbar = (FrameLayout) hasViews.internalFindViewById(R.id.frameLayoutProgressbar);
        recyclerViewResults = (RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewResults);
        {
            // Tapping the delete text runs deleteImage. No listener is set if the layout lacks the
            // view.
            View view = hasViews.internalFindViewById(R.id.textViewDeleteImage);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        AnalyseEditInfosActivity_.this.deleteImage();
                    }

                }
                );
            }
        }
        {
            // Tapping the image area starts the permission check and then the picker through
            // clickImage.
            View view = hasViews.internalFindViewById(R.id.constraintLayoutImage);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        AnalyseEditInfosActivity_.this.clickImage();
                    }

                }
                );
            }
        }
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<AnalyseEditInfosActivity_ .IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AnalyseEditInfosActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Takes its context from the fragment's activity. The fragment is kept so
            // startForResult can deliver the result to the fragment.
            super(fragment.getActivity(), AnalyseEditInfosActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment starts the activity for its own result, and an Activity context passes
            // the stored options. Any other context starts the activity plainly, ignoring
            // requestCode, since only an Activity can receive a result.
            if (fragmentSupport_!= null) {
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

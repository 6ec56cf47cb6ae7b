/*
 * Sets the photo-list layout on FichePhotoActivity, binds its views into the parent's fields, and
 * routes clicks on the floating button, the cancel view and the cosmetic and detergent rows to the
 * parent's handlers. onCreate registers the activity with its own view notifier, lets the parent
 * read its extras, and then sets the layout. Every setContentView overload fires the notifier,
 * whose onViewChanged performs the binding. The nested IntentBuilder_ starts the activity from a
 * Context or from a Fragment.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FichePhotoActivity_
    extends FichePhotoActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * One bean per class key, so a later putBean with the same class replaces the earlier bean.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers with whichever notifier is current. This activity's notifier is swapped
        // in for that step, and the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the parent's onCreate, which only reads extras, so views are
        // bound before onStart and onResume touch them. The override notifies this activity's own
        // notifier, so binding still runs after the restore.
        setContentView(R.layout.activity_fiche_photo);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches the activity's current content and yields null for an id it does not contain.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies after the content changes, so replacing the content view rebinds
        // the fields and listeners.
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

    public static FichePhotoActivity_ .IntentBuilder_ intent(Context context) {
        return new FichePhotoActivity_ .IntentBuilder_(context);
    }

    public static FichePhotoActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new FichePhotoActivity_ .IntentBuilder_(fragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> clazz) {
        return (T) beans_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Overwrites the parent's view fields. Each can be null if the layout lacks the id, and
        // the listeners below skip null views.
        recyclerViewListPhotos = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewListPhotos));
        floatingActionButton = ((ExtendedFloatingActionButton) hasViews.internalFindViewById(R.id.floatingActionButton));
        noPhoto = ((LinearLayout) hasViews.internalFindViewById(R.id.noPhoto));
        bottomSheetBannerFichePhoto = ((LinearLayout) hasViews.internalFindViewById(R.id.bottomSheetBannerFichePhoto));
        // These three views are not kept in fields. They only receive click handlers.
        View view_textViewCancel = hasViews.internalFindViewById(R.id.textViewCancel);
        View view_linearLayoutCosmetic = hasViews.internalFindViewById(R.id.linearLayoutCosmetic);
        View view_linearLayoutDetergent = hasViews.internalFindViewById(R.id.linearLayoutDetergent);
        if (floatingActionButton!= null) {
            floatingActionButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FichePhotoActivity_.this.btClick();
                }

            }
            );
        }
        if (view_textViewCancel!= null) {
            view_textViewCancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FichePhotoActivity_.this.btCancel();
                }

            }
            );
        }
        if (view_linearLayoutCosmetic!= null) {
            view_linearLayoutCosmetic.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FichePhotoActivity_.this.btCosmetic();
                }

            }
            );
        }
        if (view_linearLayoutDetergent!= null) {
            view_linearLayoutDetergent.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FichePhotoActivity_.this.btDetergent();
                }

            }
            );
        }
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<FichePhotoActivity_ .IntentBuilder_>
    {

        /**
         * Set only by the Fragment constructor. It makes startForResult deliver the result to that
         * fragment.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, FichePhotoActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity serves as the context for building the intent.
            super(fragment.getActivity(), FichePhotoActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment starts the activity itself so the result comes back to it. An Activity
            // context passes lastOptions through ActivityCompat. Any other context falls back to a
            // plain startActivity, which ignores requestCode and returns no result.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            // Wraps the same context for follow-up calls after the start.
            return new PostActivityStarter(context);
        }

    }

}

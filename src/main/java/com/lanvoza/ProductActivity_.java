/*
 * Wires up ProductActivity at runtime by binding its layout views and click handlers, and gives
 * callers a way to start it. During onCreate it briefly installs its own OnViewChangedNotifier as
 * the current one, so the listener registration in init_ attaches to it, and then it inflates
 * activity_product. Each setContentView override fires that notifier, which runs onViewChanged.
 * That method copies every view into the inherited fields, attaches click listeners that forward
 * to the parent's handler methods, and finally calls init(). A class-keyed map backs the
 * BeanHolder contract, and IntentBuilder_ starts this activity from a Context or from a support
 * Fragment.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProductActivity_ extends ProductActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance; listeners registered while it is the current static notifier are
     * called back each time a content view is set here.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds at most one bean per class key, so a second putBean with the same class replaces the
     * earlier bean.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes onViewChangedNotifier_ the current static notifier and returns the
        // one it displaced. While it is current, every registerOnViewChangedListener call,
        // including the one in init_ and any made during super.onCreate, attaches to this
        // instance's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Must run before super.onCreate and while the swap is in effect; otherwise this activity
        // would not be registered, and onViewChanged would never bind views or call init().
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back the previous notifier, so registrations made later elsewhere do not land on
        // this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating after the restore still reaches onViewChanged, because the override below
        // notifies onViewChangedNotifier_ directly. Fields are therefore bound and init() runs
        // only once the layout exists.
        setContentView(R.layout.activity_product);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Backs every lookup in onViewChanged; an id missing from the current layout yields null.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which is onViewChangedNotifier_ because
        // onCreate swapped it in beforehand.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every call re-runs onViewChanged, so setting a new content view rebinds all fields,
        // attaches fresh listeners and calls init() again.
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

    /**
     * Entry point for starting this activity from any Context; see IntentBuilder_.startForResult
     * for how the Context type changes the start path.
     */
    public static ProductActivity_.IntentBuilder_ intent(Context context) {
        return new ProductActivity_.IntentBuilder_(context);
    }

    /**
     * Entry point from a support Fragment, so a result started for goes back to that fragment.
     */
    public static ProductActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new ProductActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public<T >T getBean(Class<T> clazz) {
        // Unchecked cast of the stored bean; returns null when nothing was put for clazz. It is
        // type-consistent as long as beans only enter through putBean.
        return((T) beans_.get(clazz));
    }

    @Override
    public<T >void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup is cast to the field's declared type. An id absent from the layout leaves
        // the field null, and a view of another type under that id throws ClassCastException here.
        productSwipeRefreshLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.productSwipeRefreshLayout));
        headerProduct = ((LinearLayout) hasViews.internalFindViewById(R.id.headerProduct));
        layoutObsolete = ((LinearLayout) hasViews.internalFindViewById(R.id.layoutObsolete));
        imageViewObsolete = ((ImageView) hasViews.internalFindViewById(R.id.imageViewObsolete));
        textViewObsolete = ((TextView) hasViews.internalFindViewById(R.id.textViewObsolete));
        imageProduit = ((ImageView) hasViews.internalFindViewById(R.id.imageProduit));
        marqueProduit = ((TextView) hasViews.internalFindViewById(R.id.marqueProduit));
        nomProduit = ((TextView) hasViews.internalFindViewById(R.id.nomProduit));
        noteSur20 = ((TextView) hasViews.internalFindViewById(R.id.noteSur20));
        noteSur20Alt = ((TextView) hasViews.internalFindViewById(R.id.noteSur20Alt));
        sur20Alt = ((TextView) hasViews.internalFindViewById(R.id.sur20Alt));
        linearLayoutNoteSur20 = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutNoteSur20));
        linearLayoutBackNoteSur20 = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutBackNoteSur20));
        linearLayoutBackNoteSur20Alt = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutBackNoteSur20Alt));
        linearLayoutUnrated = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutUnrated));
        // The field named getImageViewWarningUnrated holds the view with id
        // imageViewWarningUnrated; renaming either side means changing this line.
        getImageViewWarningUnrated = ((ImageView) hasViews.internalFindViewById(R.id.imageViewWarningUnrated));
        linearLayoutButtons = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutButtons));
        layoutCompo = ((LinearLayout) hasViews.internalFindViewById(R.id.layoutCompo));
        imageCompo = ((ImageView) hasViews.internalFindViewById(R.id.imageCompo));
        buttonCompo = ((TextView) hasViews.internalFindViewById(R.id.buttonCompo));
        layoutBuy = ((LinearLayout) hasViews.internalFindViewById(R.id.layoutBuy));
        imageBuy = ((ImageView) hasViews.internalFindViewById(R.id.imageBuy));
        buttonBuy = ((TextView) hasViews.internalFindViewById(R.id.buttonBuy));
        layoutSimilar = ((LinearLayout) hasViews.internalFindViewById(R.id.layoutSimilar));
        imageSimilar = ((ImageView) hasViews.internalFindViewById(R.id.imageSimilar));
        buttonSimilar = ((TextView) hasViews.internalFindViewById(R.id.buttonSimilar));
        layoutComment = ((LinearLayout) hasViews.internalFindViewById(R.id.layoutComment));
        imageComment = ((ImageView) hasViews.internalFindViewById(R.id.imageComment));
        buttonComment = ((TextView) hasViews.internalFindViewById(R.id.buttonComment));
        layoutRoutines = ((LinearLayout) hasViews.internalFindViewById(R.id.layoutRoutines));
        imageRoutines = ((ImageView) hasViews.internalFindViewById(R.id.imageRoutines));
        buttonRoutines = ((TextView) hasViews.internalFindViewById(R.id.buttonRoutines));
        // The id here is ViewPagerNav, with a capital V, while the field is viewPagerNav.
        viewPagerNav = ((ViewPager2) hasViews.internalFindViewById(R.id.ViewPagerNav));
        layoutNoProduit = ((LinearLayout) hasViews.internalFindViewById(R.id.layoutNoProduit));
        textViewPhrase = ((TextView) hasViews.internalFindViewById(R.id.textViewPhrase));
        // The field buttonAction is bound to the id textviewAction, and it must be a Button in the
        // layout or the cast fails.
        buttonAction = ((Button) hasViews.internalFindViewById(R.id.textviewAction));
        progressBarImage = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarImage));
        appbar = ((AppBarLayout) hasViews.internalFindViewById(R.id.appbar));
        textViewLikeCount = ((TextView) hasViews.internalFindViewById(R.id.textViewLikeCount));
        textViewDislikeCount = ((TextView) hasViews.internalFindViewById(R.id.textViewDislikeCount));
        linearLayoutSendBox = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutSendBox));
        editTextComment = ((EditText) hasViews.internalFindViewById(R.id.editTextComment));
        imageViewSend = ((ImageView) hasViews.internalFindViewById(R.id.imageViewSend));
        progressBarSend = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarSend));
        linearLayoutReplyTo = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutReplyTo));
        linearLayoutExpand = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutExpand));
        imageViewExpand = ((ImageView) hasViews.internalFindViewById(R.id.imageViewExpand));
        textViewExpand = ((TextView) hasViews.internalFindViewById(R.id.textViewExpand));
        textViewReplyTo = ((TextView) hasViews.internalFindViewById(R.id.textViewReplyTo));
        imageViewReplyTo = ((ImageView) hasViews.internalFindViewById(R.id.imageViewReplyTo));
        imageViewSubsribe = ((ImageView) hasViews.internalFindViewById(R.id.imageViewSubsribe));
        linearLayoutConnectToComment = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutConnectToComment));
        linearLayoutBanned = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutBanned));
        textViewBanned = ((TextView) hasViews.internalFindViewById(R.id.textViewBanned));
        linearLayoutEditBox = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutEditBox));
        linearLayoutAbo = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutAbo));
        imageViewWarning = ((ImageView) hasViews.internalFindViewById(R.id.imageViewWarning));
        floatingDetails = ((FloatingActionButton) hasViews.internalFindViewById(R.id.floatingDetails));
        imageDetails = ((ImageView) hasViews.internalFindViewById(R.id.imageDetails));
        lineartMenuBottom = ((LinearLayout) hasViews.internalFindViewById(R.id.lineartMenuBottom));
        imagePhoto = ((ImageView) hasViews.internalFindViewById(R.id.imagePhoto));
        imageUpdateInfo = ((ImageView) hasViews.internalFindViewById(R.id.imageUpdateInfo));
        imageFavorite = ((ImageView) hasViews.internalFindViewById(R.id.imageFavorite));
        // The field takePhoto holds the view with id floatingActionButton and shares its name with
        // the parent's takePhoto(View) handler.
        takePhoto = ((FloatingActionButton) hasViews.internalFindViewById(R.id.floatingActionButton));
        linearLayoutModalContrib = ((LinearLayout) hasViews.internalFindViewById(R.id.linearLayoutModalContrib));
        textViewQuestion = ((TextView) hasViews.internalFindViewById(R.id.textViewQuestion));
        buttonYes = ((Button) hasViews.internalFindViewById(R.id.buttonYes));
        buttonNo = ((Button) hasViews.internalFindViewById(R.id.buttonNo));
        buttonCancel = ((Button) hasViews.internalFindViewById(R.id.buttonCancel));
        // No explicit cast: the generic internalFindViewById infers its return type from the
        // declared type of the progressBar field.
        progressBar = hasViews.internalFindViewById(R.id.progressBar);
        {
            // imageShare is never stored in a field; it is only looked up to attach the share
            // handler. The null check lets layouts without it inflate without error.
            View view = hasViews.internalFindViewById(R.id.imageShare);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ProductActivity_.this.listenerShare();
                    }

                }
                );
            }
        }
        // This and each later null check skip listener setup for views the layout lacks, instead
        // of throwing a NullPointerException.
        if (imageFavorite!= null) {
            imageFavorite.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.listenerFavorite();
                }

            }
            );
        }
        if (imageUpdateInfo!= null) {
            imageUpdateInfo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.changeInfo();
                }

            }
            );
        }
        if (imageProduit!= null) {
            imageProduit.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.zoomPhoto();
                }

            }
            );
        }
        // imagePhoto and the takePhoto button both call the same takePhoto(View) handler, which
        // receives the clicked view so it can tell the two sources apart.
        if (imagePhoto!= null) {
            imagePhoto.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.takePhoto(view);
                }

            }
            );
        }
        if (takePhoto!= null) {
            takePhoto.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.takePhoto(view);
                }

            }
            );
        }
        // Clicks are attached to the containing layouts (layoutCompo, layoutSimilar, layoutBuy,
        // layoutComment, layoutRoutines), not to their inner text views, so a tap anywhere in each
        // block triggers the handler.
        if (layoutCompo!= null) {
            layoutCompo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.buttonCompoClick();
                }

            }
            );
        }
        if (layoutSimilar!= null) {
            layoutSimilar.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.buttonSimilarClick();
                }

            }
            );
        }
        if (layoutBuy!= null) {
            layoutBuy.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.buttonBuyClick();
                }

            }
            );
        }
        if (layoutComment!= null) {
            layoutComment.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.setButtonCommentClick();
                }

            }
            );
        }
        if (layoutRoutines!= null) {
            layoutRoutines.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.setButtonRoutinesClick();
                }

            }
            );
        }
        // Only the Button is passed on, as view, to actionBtClick.
        if (buttonAction!= null) {
            buttonAction.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.actionBtClick(view);
                }

            }
            );
        }
        if (linearLayoutConnectToComment!= null) {
            linearLayoutConnectToComment.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.connectButton();
                }

            }
            );
        }
        // The like and dislike counters are themselves the click targets for voting.
        if (textViewLikeCount!= null) {
            textViewLikeCount.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.likeBtClick();
                }

            }
            );
        }
        if (textViewDislikeCount!= null) {
            textViewDislikeCount.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.dislikeBtClick();
                }

            }
            );
        }
        if (imageViewSend!= null) {
            imageViewSend.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.sendCommentBtClick();
                }

            }
            );
        }
        // Tapping the reply-to icon calls cancelToClick, not a send or reply action.
        if (imageViewReplyTo!= null) {
            imageViewReplyTo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.cancelToClick();
                }

            }
            );
        }
        if (linearLayoutExpand!= null) {
            linearLayoutExpand.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.expandSendbox();
                }

            }
            );
        }
        if (imageViewSubsribe!= null) {
            imageViewSubsribe.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.subscribeTouch();
                }

            }
            );
        }
        // The product name is clickable and calls seeAllTitle.
        if (nomProduit!= null) {
            nomProduit.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.seeAllTitle();
                }

            }
            );
        }
        // imageDetails and floatingDetails both open the details bottom sheet.
        if (imageDetails!= null) {
            imageDetails.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.openBottomSheetDetails();
                }

            }
            );
        }
        if (floatingDetails!= null) {
            floatingDetails.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductActivity_.this.openBottomSheetDetails();
                }

            }
            );
        }
        // Runs last, so the parent's init() sees every field already bound and every listener
        // already attached.
        init();
    }

    /**
     * Builds the intent for ProductActivity_ and chooses how to start it, based on whether it was
     * created from a Fragment or from a Context.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ProductActivity_.IntentBuilder_>
    {

        /**
         * Set only by the Fragment constructor; when non-null, startForResult routes through the
         * fragment.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ProductActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity becomes the builder's context, so the fragment must be
            // attached when intent(Fragment) is called for getActivity() to return it.
            super(fragment.getActivity(), ProductActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starting through the fragment delivers the result to the fragment's
            // onActivityResult, not to the host activity.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                // With an Activity context, the start goes through ActivityCompat together with
                // lastOptions, and the result returns to that activity under requestCode.
                if (context instanceof Activity) {
                    Activity activity = ((Activity) context);
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    // A context that is not an Activity cannot receive results, so the activity
                    // starts plainly and requestCode is not used on this path.
                    context.startActivity(intent);
                }
            }
            // Returned on every path, wrapping the builder's context for follow-up calls after the
            // start.
            return new PostActivityStarter(context);
        }

    }

}

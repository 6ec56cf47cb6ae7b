/*
 * Binds the favorites dialog's widgets into the fields of FavoritesDialogFragment and routes their
 * clicks to its methods. onCreate registers the fragment with its own view notifier. onCreateView
 * records the root view, and onViewCreated fires the notifier. The notifier's onViewChanged then
 * looks up each widget through internalFindViewById on that root, attaches the click handlers and
 * finally calls init. onDestroyView drops the root and widget references, so the next view
 * creation binds them again. The nested builder returns a new instance that carries the builder's
 * arguments.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FavoritesDialogFragment_
    extends FavoritesDialogFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Root view from onCreateView and the only place internalFindViewById searches. It is null
     * before the view exists and after onDestroyView.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * One bean per class key, so a second putBean with the same class replaces the first.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers with whichever notifier is current. This fragment's notifier is swapped
        // in for that step, and the previous one is put back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Without a root view every lookup yields null, so onViewChanged would leave all fields
        // null and attach no listeners.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The parent may supply its own view. Otherwise the dialog layout is inflated with
        // attachToRoot false, since the returned view is attached by the fragment machinery.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_add_favorite_dialog, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // References are cleared after super so the destroyed view's widgets are not held. A new
        // onCreateView and onViewCreated rebind them.
        super.onDestroyView();
        contentView_ = null;
        lineartLayoutNewCategory = null;
        recyclerViewFavoriteCategory = null;
        textViewRemoveFromFavorites = null;
        frameLayoutProgressbar = null;
        buttonValidFavorite = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding runs after super.onViewCreated, so the parent's onViewCreated still sees the old
        // field values, which are null on first creation.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FavoritesDialogFragment_ .FragmentBuilder_ builder() {
        return new FavoritesDialogFragment_ .FragmentBuilder_();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> clazz) {
        // Returns null when no bean was stored for the class.
        return (T) beans_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any lookup can return null if the id is absent from the layout. Each listener below is
        // attached only to a non-null view.
        lineartLayoutNewCategory = ((LinearLayout) hasViews.internalFindViewById(R.id.lineartLayoutNewCategory));
        recyclerViewFavoriteCategory = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerViewFavoriteCategory));
        textViewRemoveFromFavorites = ((TextView) hasViews.internalFindViewById(R.id.textViewRemoveFromFavorites));
        frameLayoutProgressbar = ((FrameLayout) hasViews.internalFindViewById(R.id.frameLayoutProgressbar));
        buttonValidFavorite = ((Button) hasViews.internalFindViewById(R.id.buttonValidFavorite));
        // The cancel view is not kept in a field. It only receives a click handler.
        View view_textViewCancel = hasViews.internalFindViewById(R.id.textViewCancel);
        if (view_textViewCancel!= null) {
            view_textViewCancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FavoritesDialogFragment_ .this.close();
                }

            }
            );
        }
        if (textViewRemoveFromFavorites!= null) {
            textViewRemoveFromFavorites.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FavoritesDialogFragment_ .this.removeFromFavorites();
                }

            }
            );
        }
        if (lineartLayoutNewCategory!= null) {
            lineartLayoutNewCategory.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FavoritesDialogFragment_ .this.addCategory();
                }

            }
            );
        }
        if (buttonValidFavorite!= null) {
            buttonValidFavorite.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FavoritesDialogFragment_ .this.validFavorite();
                }

            }
            );
        }
        // init runs last, after every field is bound and every listener attached, and again each
        // time the view is recreated.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder <FavoritesDialogFragment_ .FragmentBuilder_, FavoritesDialogFragment>
    {


        @Override
        public FavoritesDialogFragment build() {
            // args is the bundle filled through the FragmentBuilder base before build is called.
            FavoritesDialogFragment_ fragment_ = new FavoritesDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

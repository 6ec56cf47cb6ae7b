/*
 * Subclass that binds the rename sheet's views through AndroidAnnotations. onCreate registers it
 * with its own notifier. onCreateView inflates bottom_sheet_category_favorite when the parent
 * supplies no view, and onViewCreated fires the notifier. onViewChanged then binds the three
 * fields, attaches the cancel and valid click handlers, and calls init. onDestroyView drops every
 * view reference; FragmentBuilder_ creates instances with an arguments bundle.
 */
package com.lanvoza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EditFavoriteCategoryBottomSheetFragment_
    extends EditFavoriteCategoryBottomSheetFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is current while init_ registers the fragment, then the
        // previous one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view tree, so every lookup
        // returns null.
        if (contentView_ == null) {
            return (T) null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only if the parent's onCreateView returns null. container is not
        // attached to, because the fragment manager adds the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.bottom_sheet_category_favorite, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view and fields are cleared so the fragment holds no destroyed views; the next
        // onCreateView and onViewCreated bind them again.
        contentView_ = null;
        categoryWrapper = null;
        editTextCategory = null;
        validButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notifier fires after contentView_ is set, so internalFindViewById can find the
        // views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static EditFavoriteCategoryBottomSheetFragment_ .FragmentBuilder_ builder() {
        return new EditFavoriteCategoryBottomSheetFragment_ .FragmentBuilder_();
    }

    @Override
    public<T >T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        categoryWrapper = hasViews.internalFindViewById(R.id.categoryWrapper);
        editTextCategory = hasViews.internalFindViewById(R.id.editTextCategory);
        validButton = hasViews.internalFindViewById(R.id.buttonValid);
        {
            // A missing id just skips the listener instead of throwing.
            View view = hasViews.internalFindViewById(R.id.textViewCancel);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        EditFavoriteCategoryBottomSheetFragment_.this.close();
                    }

                }
                );
            }
        }
        {
            // buttonValid is looked up a second time here, for its click handler; it is the same
            // view as validButton.
            View view = hasViews.internalFindViewById(R.id.buttonValid);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        EditFavoriteCategoryBottomSheetFragment_.this.valid();
                    }

                }
                );
            }
        }
        // init runs after binding and may dismiss the sheet at once when no category has been set.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<EditFavoriteCategoryBottomSheetFragment_ .FragmentBuilder_, EditFavoriteCategoryBottomSheetFragment>
    {


        @Override
        public EditFavoriteCategoryBottomSheetFragment build() {
            EditFavoriteCategoryBottomSheetFragment_ fragment_ = new EditFavoriteCategoryBottomSheetFragment_();
            // Only the arguments bundle is passed on, so setFavoritesCategory still has to be
            // called on the built fragment.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

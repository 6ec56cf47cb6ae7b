/*
 * Bottom sheet for renaming a favourites category. The category comes in through
 * setFavoritesCategory and is null when the sheet is re-created without it, in which case init
 * dismisses the sheet. Otherwise init pre-fills the name. valid shows a required error for an
 * empty name, closes the sheet for an unchanged one, and otherwise passes the category and new
 * name to the host through HFDelegate.
 */
package com.lanvoza;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.lanvoza.delegate.HFDelegate;
import com.lanvoza.model.FavoritesCategory;

public class EditFavoriteCategoryBottomSheetFragment extends BottomSheetDialogFragment {

    private FavoritesCategory favoritesCategory;
    private HFDelegate hfDelegate;

    Button validButton;
    TextInputLayout categoryWrapper;
    EditText editTextCategory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogStyle);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host Activity has to implement HFDelegate; if it does not, this cast throws
        // ClassCastException on attach.
        hfDelegate = (HFDelegate) context;
    }

    public void init() {
        // A sheet that the system re-creates has no category, nor has its host the one to rename,
        // so it closes.
        if (favoritesCategory == null) {
            dismissAllowingStateLoss();
            return;
        }
        editTextCategory.setText(favoritesCategory.getName());
    }

    void close() {
        dismiss();
        // The button and error are reset on close, so a sheet shown again starts enabled and
        // without an error.
        validButtonSetEnabled(true);
        categoryWrapper.setErrorEnabled(false);
    }

    void valid() {
        // The button is disabled at once so repeated taps are ignored. On the delegate path it
        // stays disabled until validButtonSetEnabled(true) or close is called.
        validButtonSetEnabled(false);
        final String categoryName = editTextCategory.getText().toString().trim();
        if (categoryName.equals("")) {
            validButtonSetEnabled(true);
            categoryWrapper.setErrorEnabled(true);
            categoryWrapper.setError(getString(R.string.categoryNameRequired));
        } else if (favoritesCategory.getName().equals(categoryName)) {
            close();
        } else {
            categoryWrapper.setErrorEnabled(false);
            hfDelegate.favoriteCategoryEdited(favoritesCategory, categoryName);
        }
    }

    public void setFavoritesCategory(FavoritesCategory favoritesCategory) {
        this.favoritesCategory = favoritesCategory;
    }

    public void validButtonSetEnabled(Boolean enabled) {
        validButton.setEnabled(enabled);
        validButton.setClickable(enabled);
        if (enabled) {
            validButton.setAlpha(1f);
        } else {
            // A disabled button is shown at 60% opacity.
            validButton.setAlpha(0.6f);
        }
    }
}

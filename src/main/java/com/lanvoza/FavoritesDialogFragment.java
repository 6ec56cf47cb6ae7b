/*
 * Bottom sheet for choosing an item's favorite categories, adding new categories or removing the
 * item from favorites, with the choices reported to a FavoritesDelegate host. Callers set the
 * user's current category ids and, for an existing favorite, its id before showing it. init()
 * disables the validate button and requests the categories from FavoritesApi. apiResult marks the
 * user's categories as checked, or the category with id 0 when none match, then fills the list on
 * the UI thread and enables the button; apiError closes the sheet and shows the message.
 */
package com.lanvoza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lanvoza.adapter.FavoritesFilterAdapter;
import com.lanvoza.api.FavoritesApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.FavoritesDelegate;
import com.lanvoza.model.ApiResult;
import com.lanvoza.model.FavoritesCategory;
import com.lanvoza.tools.IBLinearLayoutManager;
import com.lanvoza.tools.Tools;

import java.util.ArrayList;

public class FavoritesDialogFragment extends BottomSheetDialogFragment implements ApiDelegate<ApiResult<ArrayList<FavoritesCategory>>> {
    /**
     * Created together with the fragment; its replies arrive through this object's apiResult and
     * apiError.
     */
    private FavoritesApi favoritesApi = new FavoritesApi();
    private FavoritesDelegate favoritesDelegate;
    private FavoritesFilterAdapter favoriteFilterAdapter;
    private ArrayList<FavoritesCategory> favoritesCategories;
    /**
     * Null means the item is not a favorite yet, which hides the remove option in init().
     */
    private String idFavorites;
    /**
     * Ids of the categories the item already belongs to; they must be set before the categories
     * load, because apiResult calls contains on this list.
     */
    private ArrayList<Integer> userFavoriteCategories;

    TextView textViewRemoveFromFavorites;

    LinearLayout lineartLayoutNewCategory;

    RecyclerView recyclerViewFavoriteCategory;

    Button buttonValidFavorite;

    FrameLayout frameLayoutProgressbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the delegate, ids and loaded categories on the same instance across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Forces the sheet fully expanded on each layout pass, so it does not open at partial
        // height.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
            () -> {
                BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
                FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FavoritesDelegate, otherwise this cast throws
        // ClassCastException on attach.
        favoritesDelegate = (FavoritesDelegate) context;
    }

    public void init() {
        // The button stays disabled and dimmed until apiResult has created the adapter that
        // validFavorite reads from.
        buttonValidFavorite.setEnabled(false);
        buttonValidFavorite.setClickable(false);
        buttonValidFavorite.setAlpha(0.6f);
        // The request completes asynchronously, and the reply is handled by apiResult or apiError.
        favoritesApi.getCategories(this);

        if (idFavorites == null) {
            textViewRemoveFromFavorites.setVisibility(View.INVISIBLE);
        } else {
            textViewRemoveFromFavorites.setVisibility(View.VISIBLE);
        }
    }

    public void setUserFavoriteCategories(ArrayList<Integer> userFavoriteCategories) {
        this.userFavoriteCategories = userFavoriteCategories;
    }

    public void setIdFavorites(String idFavorites) {
        this.idFavorites = idFavorites;
    }

    void close() {
        Activity activity = getActivity();
        if (activity != null) {
            // dismiss is posted to the UI thread so close can be called from any thread; nothing
            // happens once the fragment is detached.
            activity.runOnUiThread(() -> dismiss());
        }
    }

    void removeFromFavorites() {
        favoritesDelegate.removeFromFavorites();
    }

    @Override
    public void apiResult(ApiResult<ArrayList<FavoritesCategory>> apiResult) {
        Context context = getContext();
        Activity activity = getActivity();
        // A reply that arrives after the fragment is detached is dropped.
        if (context == null || activity == null) {
            return;
        }
        boolean isCategoryChecked = false;
        favoritesCategories = apiResult.getResults();

        for (FavoritesCategory favoritesCategory : favoritesCategories) {
            // Example: user categories [3, 7] and results with ids 0, 3 and 5 check only id 3;
            // with no user categories nothing matches, and the block below checks the entry equal
            // to new FavoritesCategory(0).
            if (userFavoriteCategories.contains(favoritesCategory.getId())) {
                favoritesCategory.setChecked(true);
                isCategoryChecked = true;
            }
        }


        if (!isCategoryChecked) {
            int indexNoCategory = favoritesCategories.indexOf(new FavoritesCategory(0));
            FavoritesCategory noCategory = favoritesCategories.get(indexNoCategory);
            noCategory.setChecked(true);
        }

        // A separate list is handed to the adapter, but it holds the same category objects as
        // favoritesCategories.
        ArrayList<Object> tmp = new ArrayList<>(favoritesCategories);

        // View updates go through runOnUiThread because this callback is not assumed to run on the
        // UI thread.
        activity.runOnUiThread(() -> {
            buttonValidFavorite.setEnabled(true);
            buttonValidFavorite.setClickable(true);
            buttonValidFavorite.setAlpha(1.0f);

            favoriteFilterAdapter = new FavoritesFilterAdapter(FavoritesFilterAdapter.SELECT);
            favoriteFilterAdapter.setmItems(tmp);
            recyclerViewFavoriteCategory.setAdapter(favoriteFilterAdapter);
            recyclerViewFavoriteCategory.setLayoutManager(new IBLinearLayoutManager(context));

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(context.getResources().getDrawable(R.drawable.divider));
            recyclerViewFavoriteCategory.addItemDecoration(dividerItemDecoration);
            // The progress overlay is hidden last, which reveals the filled list.
            frameLayoutProgressbar.setVisibility(View.GONE);
        });
    }

    @Override
    public void apiError(int codeError, String error) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // The error text from the API is shown after the sheet is closed.
                dismiss();
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The delegate is told before the base dismissal runs.
        favoritesDelegate.onDismissAlert();
        super.onDismiss(dialog);
    }

    /**
     * Opens a small dialog for a category name. A new category is checked, marked as added and
     * inserted at position 0 of the adapter only; it is not sent to the API here, and
     * validFavorite passes it on with the other items.
     */
    public void addCategory() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                AlertDialog.Builder query = new AlertDialog.Builder(getActivity());

                AlertDialog dialog = query.create();
                dialog.setTitle(getContext().getString(R.string.categoryName));
                View descView = getLayoutInflater().inflate(R.layout.dialog_add_category, null);
                dialog.setView(descView);

                // The dialog is not cancelable, so it closes only through its two buttons.
                dialog.setCancelable(false);

                // Null listeners here, with click listeners set on the buttons after show(), stop
                // the dialog from closing by itself on a click, so an empty name leaves it open.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.valid), (DialogInterface.OnClickListener) null);
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
                dialog.show();

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));

                // The name field uses the id editTextReportError from dialog_add_category.
                EditText editTextNewCategory = (EditText) dialog.findViewById(R.id.editTextReportError);
                editTextNewCategory.requestFocus();

                // The 200 ms delay gives the dialog time to show before the keyboard is requested.
                editTextNewCategory.postDelayed(() -> Tools.showSoftKeyboard(getActivity(), editTextNewCategory), 200);

                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                okButton.setTextColor(getResources().getColor(R.color.rose));

                okButton.setOnClickListener(n -> {
                    // The button is disabled at once so a double tap cannot add the same name
                    // twice; the text watcher enables it again when the text becomes non-empty.
                    okButton.setEnabled(false);
                    String editTextValue = editTextNewCategory.getText().toString().trim();
                    if (editTextValue.equals("")) {
                        return;
                    }
                    FavoritesCategory favoritesCategory = new FavoritesCategory();
                    favoritesCategory.setName(editTextValue);
                    favoritesCategory.setChecked(true);
                    favoritesCategory.setAdded(true);
                    favoriteFilterAdapter.addCategory(favoritesCategory, 0);

                    Tools.hideSoftKeyboard(getActivity(), editTextNewCategory);
                    dialog.cancel();
                    recyclerViewFavoriteCategory.smoothScrollToPosition(0);
                    favoriteFilterAdapter.notifyDataSetChanged();
                });

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(b -> {
                    Tools.hideSoftKeyboard(getActivity(), editTextNewCategory);
                    dialog.cancel();
                });

                editTextNewCategory.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Example: "  " trims to empty and keeps OK disabled, while " Work "
                        // enables it.
                        String editTextValue = editTextNewCategory.getText().toString().trim();
                        if (editTextValue.equals("")) {
                            okButton.setEnabled(false);
                        } else {
                            okButton.setEnabled(true);
                        }
                    }
                });
            });
        }
    }

    public void validFavorite() {
        buttonValidFavorite.setEnabled(false);
        // The adapter's items carry each category's checked state and any locally added
        // categories; the button stays disabled afterwards.
        favoritesDelegate.validFavorite(favoriteFilterAdapter.getmItems());
    }
}

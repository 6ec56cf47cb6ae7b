/*
 * Screen for editing a product's title in one locale while listing its titles in the other
 * locales. onCreate reads a ProductModify from the "productModifyJson" extra along with the
 * starting locale. onStart, once the views exist, calls repaint() and attaches focus, text and
 * editor-action listeners to the title field. repaint() fills the image, the field and the list
 * for the current locale, and picking another locale in the list switches to it and repaints.
 * Edits are written into productModify when the field loses focus, and finish() returns the whole
 * object as JSON with result code 102.
 */
package com.lanvoza;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.emoji.widget.EmojiAppCompatEditText;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.textfield.TextInputLayout;
import com.lanvoza.adapter.TitleModifyAdapter;
import com.lanvoza.model.ProductModify;
import com.lanvoza.model.ProductName;
import com.lanvoza.tools.Tools;
import com.jsibbold.zoomage.ZoomageView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

public class TitleModifyActivity extends MasterActivity {

    ZoomageView imageProduit;
    ProgressBar progressBarImage;
    EmojiAppCompatEditText editTextProductName;
    TextInputLayout textInputLayoutProductName;
    RecyclerView recyclerViewOtherTitle;
    /**
     * The title being edited; repaint() sets it only when the current locale has a non-empty
     * title, and a list click sets it directly. While it is null, clearing the field is allowed.
     */
    private ProductName currentProductName;
    private TitleModifyAdapter titleModifyAdapter;
    private String locale;
    private ProductModify productModify;
    /**
     * Taken from the entry matching the current locale; it selects which hint format repaint()
     * shows.
     */
    private boolean isLocaleDefault;
    /**
     * Kept so onStart, which runs each time the screen returns, can remove the previous watcher
     * before adding a new one.
     */
    private TextWatcher productNameWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Without the extra, or when parsing throws, productModify stays null and onStart skips
        // all view setup.
        if (intent.hasExtra("productModifyJson")) {
            String productModifyJson = intent.getStringExtra("productModifyJson");
            ObjectMapper mapper = new ObjectMapper();
            try {
                productModify = mapper.readValue(productModifyJson, new TypeReference<ProductModify>() {});
            } catch (IOException e){
                e.printStackTrace();
            }
        }
        locale = intent.getStringExtra("locale");
    }

    @Override
    protected void onStart() {
        super.onStart();

        getSupportActionBar().setTitle(R.string.changeInformation);

        if (productModify == null) return;

        // Repaint page component
        repaint();

        editTextProductName.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                Tools.showSoftKeyboard(this, v);
            } else {
                // On losing focus, the trimmed text is saved for the locale unless it is empty and
                // the title's isWasEmpty() is false; for example, clearing "Chair" puts "Chair"
                // back instead of saving an empty title.
                String newTitle = editTextProductName.getText().toString().trim();
                // Prevent removing a title that was not empty
                if (currentProductName != null && !currentProductName.isWasEmpty() && newTitle.equals("")) {
                    editTextProductName.setText(currentProductName.getTitle());
                }
                else {
                    productModify.setTitleLocale(newTitle, locale);
                }
            }
        });
        // Removing first stops repeated onStart calls from stacking watchers that would each show
        // the toast.
        editTextProductName.removeTextChangedListener(productNameWatcher);
        editTextProductName.addTextChangedListener(productNameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newTitle = editTextProductName.getText().toString().trim();
                // Only warns while typing; the old title is put back later, by the focus listener.
                if (newTitle.equals("") && currentProductName != null && !currentProductName.isWasEmpty()) {
                    Toast.makeText(TitleModifyActivity.this, R.string.cannotRemoveProductName, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Done clears focus, which triggers the save in the focus listener, then hides the
        // keyboard; returning true consumes the action.
        editTextProductName.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                editTextProductName.clearFocus();
                Tools.hideSoftKeyboard(this, v);
                return true;
            }
            return false;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (titleModifyAdapter != null) {
            titleModifyAdapter.setItemClicked(false);
        }
    }

    /**
     * Rebuilds the screen for the current locale, and runs again after each list click with the
     * new locale.
     */
    private void repaint() {
        Picasso.get().load(productModify.getImage()).fit().centerInside().into(imageProduit);
        progressBarImage.setVisibility(View.GONE);

        // Collect the titles of the other locales for recyclerViewOtherTitle
        String productNameText = "";
        ArrayList<Object> productNames = new ArrayList<>();
        // For example, with titles en_US "Chair" and fr_FR "Chaise" and locale fr_FR, the list
        // gets only en_US and the field shows "Chaise"; isLocaleDefault comes from the matching
        // entry even when its title is empty.
        for (ProductName productName: productModify.getTitleNames()) {
            if (!productName.getLocale().equals(locale)) {
                productNames.add(productName);
            } else {
                if (!productName.getTitle().equals("")) {
                    productNameText = productName.getTitle();
                    currentProductName = productName;
                }
                isLocaleDefault = productName.isDefaultLocal();
            }
        }

        // A new adapter is built on each repaint; a click clears focus first so that the focus
        // listener saves the pending edit under the old locale before locale changes.
        titleModifyAdapter = new TitleModifyAdapter(productNames, item -> {
            editTextProductName.clearFocus();
            currentProductName = (ProductName) item;
            locale = currentProductName.getLocale();
            isLocaleDefault = currentProductName.isDefaultLocal();
            repaint();
        });
        recyclerViewOtherTitle.setAdapter(titleModifyAdapter);
        recyclerViewOtherTitle.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
        // Stops repeated repaints from stacking another divider.
        if (recyclerViewOtherTitle.getItemDecorationCount() == 0) {
            recyclerViewOtherTitle.addItemDecoration(dividerItemDecoration);
        }

        // Change language string according to locale
        int resId;
        if (isLocaleDefault) {
            // The language name comes from a string resource named after the part of locale before
            // the first underscore, so "fr_FR" looks up language_fr; both branches compute the
            // same id and differ only in the hint format.
            resId = getResources().getIdentifier("language_" + locale.split("_")[0], "string", "com.lanvoza");
            textInputLayoutProductName.setHint(getString(R.string.titleInLanguageOrDefault, getString(resId)));
        } else {
            resId = getResources().getIdentifier("language_" + locale.split("_")[0], "string", "com.lanvoza");
            textInputLayoutProductName.setHint(getString(R.string.titleInLanguage, getString(resId)));
        }
        editTextProductName.setText(productNameText);
        // Puts the cursor at the end of the loaded title.
        editTextProductName.setSelection(productNameText.length());
        // setRawInputType sets the keyboard's input class without changing how the field shows its
        // text.
        editTextProductName.setRawInputType(InputType.TYPE_CLASS_TEXT);
    }

    @Override
    public void finish() {
        editTextProductName.clearFocus();

        Bundle bundle = new Bundle();
        ObjectMapper mapper = new ObjectMapper();
        String productModifyString;
        try {
            productModifyString = mapper.writeValueAsString(productModify);
        } catch (JsonProcessingException e) {
            return;
        }
        bundle.putString("productModifyJson", productModifyString);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(102, intent);
        super.finish();
    }
}

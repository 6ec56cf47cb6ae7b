/*
 * Lets the user edit a product's brand, category and per-language titles, then sends the changed
 * fields to the server. The product arrives as JSON in the "productModifyJson" extra, and a clone
 * taken at start is the baseline that back navigation and sending compare against. Each edit
 * happens in a child activity that receives the current product as JSON and returns an updated
 * one, after which repaint redraws the form. Sending first opens a recap panel listing the
 * differences. Only its confirm button calls ProductApi.update, whose reply arrives through
 * apiResult or apiError.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.adapter.RecapAdapter;
import com.lanvoza.api.ProductApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.ProductModify;
import com.lanvoza.model.ProductName;
import com.lanvoza.model.Recap;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.jsibbold.zoomage.ZoomageView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ProductModifyActivity extends MasterActivity implements ApiDelegate<String> {
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();
    /**
     * These view fields are not set in this class; ProductModifyActivity_.onViewChanged assigns
     * them once the layout is set, which happens after this class's onCreate returns.
     */
    TextView textViewTitle;
    TextView textViewOtherLanguage;
    TextView textViewValueBrand;
    TextView textViewValueCategory;
    ZoomageView imageProduit;
    ProgressBar progressBarImage;
    LinearLayout linearLayoutChangeCategory;
    View viewSeparatorCategory;
    LinearLayout linearLayoutRecap;
    LinearLayout linearLayoutForm;
    RecyclerView recyclerRecap;
    TextView textViewConfirm;
    /**
     * Working copy, replaced by each child activity's result. productModifyOriginal is not
     * reassigned after onCreate, so it stays the baseline for detecting edits.
     */
    private ProductModify productModify;
    private ProductModify productModifyOriginal;
    private MenuItem itemSend;
    /**
     * Set when confirm is tapped, which blocks repeat taps while a request is pending; only
     * apiError clears it.
     */
    private boolean isClickedSendModif;
    private boolean isOpenRecap = false;
    /**
     * Locale of the title flagged current, captured during repaint and forwarded to the title
     * editor.
     */
    private String locale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // read the product passed by the caller
        Intent intent = getIntent();
        if (intent.hasExtra("productModifyJson")) {
            String value = intent.getStringExtra("productModifyJson");
            ObjectMapper mapper = new ObjectMapper();
            try {
                productModify = mapper.readValue(value, new TypeReference<ProductModify>() {
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The clone is taken before any edit, so later equals() comparisons measure every change
        // made on this screen.
        productModifyOriginal = productModify.clone();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getSupportActionBar().setTitle(R.string.changeInformation);
        // repaint runs on every start, including returns from the editor activities.
        if (productModify != null) {
            repaint();
        }
    }

    private void repaint() {
        // brand
        if (productModify.getBrand() != null && !productModify.getBrand().getName().equals("")) {
            textViewValueBrand.setText(productModify.getBrand().getName());
        } else {
            textViewValueBrand.setText("");
        }

        // category
        UserUtils userUtils = UserUtils.getInstance(this);

        // The category row is offered when the product allows category edits, or when a signed-in
        // user has both the premium.active permission and the premium-plus role; otherwise the row
        // and its separator are hidden.
        if (productModify.can_edit_category() || (userUtils.isConnect() && userUtils.getUser().hasPermission("premium.active") && userUtils.getUser().hasRole("premium-plus"))) {
            if (productModify.getCategory() != null && !productModify.getCategory().getName().equals("")) {
                textViewValueCategory.setText(productModify.getCategory().getName());
            } else {
                textViewValueCategory.setText("");
            }

            linearLayoutChangeCategory.setVisibility(View.VISIBLE);
            viewSeparatorCategory.setVisibility(View.VISIBLE);
        } else {
            linearLayoutChangeCategory.setVisibility(View.GONE);
            viewSeparatorCategory.setVisibility(View.GONE);
        }

        // Title
        Integer nbAutresTitres = 0;
        String titre = "";
        // Only the name flagged current is shown and every other entry is counted, so with three
        // names and one current the other-language line reports 2. If several are flagged current,
        // the last one sets both locale and title.
        for (ProductName productName : productModify.getTitleNames()) {
            if (productName.isCurrent()) {
                locale = productName.getLocale();

                if (!productName.getTitle().equals("")) {
                    titre = productName.getTitle();
                } else if (productName.isDefaultLocal()) {
                    // For an empty title, a message naming the language is shown instead. The
                    // label comes from a string resource named after the locale's part before the
                    // underscore, so fr_FR looks up language_fr. The default-locale wording is
                    // used when the empty title belongs to the default locale.
                    titre = getString(
                            R.string.noTitleInLanguageOrDefault,
                            getString(getResources().getIdentifier("language_" + locale.split("_")[0], "string", "com.lanvoza"))
                    );
                } else {
                    titre = getString(
                            R.string.noTitleInLanguage,
                            getString(getResources().getIdentifier("language_" + locale.split("_")[0], "string", "com.lanvoza"))
                    );
                }
            } else {
                nbAutresTitres++;
            }
        }

        // Title
        textViewTitle.setText(titre);

        // other language
        if (nbAutresTitres > 0) {

            textViewOtherLanguage.setText(getResources().getQuantityString(R.plurals.otherLanguage, nbAutresTitres, nbAutresTitres));
            textViewOtherLanguage.setVisibility(View.VISIBLE);
        } else {
            textViewOtherLanguage.setVisibility(View.GONE);
        }

        Picasso.get()
                .load(productModify.getImage())
                .fit()
                .centerInside()
                .into(imageProduit);

        // The progress bar is hidden right after the image request is queued, not when the image
        // finishes loading.
        progressBarImage.setVisibility(View.GONE);

        // repaint always returns to the form and closes any recap panel. itemSend is null until
        // the options menu has been created, which can come after the first onStart.
        linearLayoutRecap.setVisibility(View.GONE);
        linearLayoutForm.setVisibility(View.VISIBLE);
        isOpenRecap = false;
        if (itemSend != null) {
            itemSend.setVisible(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_addtopic, menu);

        itemSend = menu.findItem(R.id.send);

        if (Tools.isRTL(this)) {
            // inverse arrow if RTL device
            itemSend.setIcon(getResources().getDrawable(R.drawable.ic_send_pink__48_rtl));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case R.id.send:
                clickSendModif();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // In recap mode, back returns to the editable form instead of leaving. itemSend is set at
        // this point, since the recap can only be opened from that menu item.
        if (isOpenRecap) {
            linearLayoutRecap.setVisibility(View.GONE);
            linearLayoutForm.setVisibility(View.VISIBLE);
            isOpenRecap = false;
            itemSend.setVisible(true);
            getSupportActionBar().setTitle(R.string.changeInformation);
        } else {

            // Leaves at once when nothing differs from the starting copy. Otherwise the dialog's
            // OK discards the edits by finishing through super.onBackPressed, and Cancel keeps the
            // user on the screen.
            if (productModify.equals(productModifyOriginal)) {
                super.onBackPressed();
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getString(R.string.unsavedChangesTitle));
                alertDialog.setMessage(getString(R.string.unsavedChangesMessage));
                alertDialog.setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        getString(android.R.string.ok),
                        (dialog, which) -> super.onBackPressed()
                );
                alertDialog.setButton(
                        AlertDialog.BUTTON_NEGATIVE,
                        getString(android.R.string.cancel),
                        (dialog, which) -> alertDialog.cancel()
                );

                alertDialog.show();
                // Button colours are set after show(), because getButton returns the dialog's
                // buttons only once it has been shown.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.greyA0));
            }
        }
    }

    private void clickSendModif() {
        // Does nothing while the recap is already open or while the product still equals the
        // original, so the send item has no effect until something is edited.
        if (isOpenRecap) return;

        if (productModify.equals(productModifyOriginal)) {
            return;
        }

        isOpenRecap = true;
        itemSend.setVisible(false);

        getSupportActionBar().setTitle("");

        ArrayList<Object> recaps = new ArrayList<>();
        // The first recap row is a plain header string and the rest are Recap entries, which is
        // why the list holds Object.
        recaps.add(getString(R.string.updateSummary));


        final HashMap<String, Object> params = new HashMap<>();
        // ean and id_titre are always sent. Category and brand keys are sent whether or not they
        // changed, with the original values when unchanged.
        params.put("ean", productModify.getEan());
        params.put("id_titre", productModify.getId());

        // Category
        if (productModify.getCategory() == null && productModifyOriginal.getCategory() != null ||
                productModify.getCategory() != null && !productModify.getCategory().equals(productModifyOriginal.getCategory())) {

            // A category counts as changed when it was removed, or when the new one is not equal
            // to the original, which includes an original of null. A removed category yields a
            // recap with no new value and leaves cat and id_cat out of params.
            Recap recap = new Recap(getString(R.string.category), "");
            if (productModify.getCategory() != null) {
                recap.setNew_value(productModify.getCategory().getName());

                params.put("cat", productModify.getCategory().getName());
                params.put("id_cat", productModify.getCategory().getId());
            }

            if (productModifyOriginal.getCategory() != null) {
                recap.setOld_value(productModifyOriginal.getCategory().getName());
            }
            recaps.add(recap);
        } else if (productModifyOriginal.getCategory() != null) {
            params.put("cat", productModifyOriginal.getCategory().getName());
            params.put("id_cat", productModifyOriginal.getCategory().getId());
        }

        // Brand
        if (productModify.getBrand() == null && productModifyOriginal.getBrand() != null ||
                productModify.getBrand() != null && !productModify.getBrand().equals(productModifyOriginal.getBrand())) {

            // Same rule as the category: a changed brand sends the new name and id, a removed
            // brand sends neither, and an unchanged one resends the original.
            Recap recap = new Recap(getString(R.string.brand), "");
            if (productModify.getBrand() != null) {
                recap.setNew_value(productModify.getBrand().getName());

                params.put("marque", productModify.getBrand().getName());
                params.put("id_marque", productModify.getBrand().getId());
            }

            if (productModifyOriginal.getBrand() != null) {
                recap.setOld_value(productModifyOriginal.getBrand().getName());
            }
            recaps.add(recap);
        } else if (productModifyOriginal.getBrand() != null) {
            params.put("marque", productModifyOriginal.getBrand().getName());
            params.put("id_marque", productModifyOriginal.getBrand().getId());
        }

        // Titles
        HashMap<String, String> titles = new HashMap<>();
        for (ProductName productName : productModify.getTitleNames()) {
            // The old name is taken from the original list at the index of the first current entry
            // equal to this one, so both title lists must keep the same order and length. Only
            // names whose title text differs are reported.
            ProductName productNameOld = productModifyOriginal.getTitleNames().get(productModify.getTitleNames().indexOf(productName));

            if (!productName.getTitle().equals(productNameOld.getTitle())) {
                Recap recap = null;
                if (productName.isDefaultLocal()) {
                    recap = new Recap(getString(
                            R.string.titleInLanguageOrDefault,
                            getString(getResources().getIdentifier("language_" + productName.getLocale().split("_")[0], "string", "com.lanvoza"))
                    ), productName.getTitle());
                } else {
                    recap = new Recap(getString(
                            R.string.titleInLanguage,
                            getString(getResources().getIdentifier("language_" + productName.getLocale().split("_")[0], "string", "com.lanvoza"))
                    ), productName.getTitle());
                }

                // Changed titles are collected by locale, and the titres key is added only when at
                // least one title changed.
                titles.put(productName.getLocale(), productName.getTitle());

                // The old value is shown only when the previous title was non-empty, so a
                // first-time title appears with its new value alone.
                if (productNameOld.getTitle() != null && !productNameOld.getTitle().equals("")) {
                    recap.setOld_value(productNameOld.getTitle());
                }

                recaps.add(recap);
            }
        }

        if (titles.size() > 0) {
            params.put("titres", titles);
        }

        RecapAdapter adapter = new RecapAdapter(recaps);
        recyclerRecap.setAdapter(adapter);
        recyclerRecap.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration itemDecorator = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecorator.setDrawable(getResources().getDrawable(R.drawable.divider));
        // clickSendModif can run again after going back from the recap, so the divider is added
        // only the first time and decorations do not stack.
        if (recyclerRecap.getItemDecorationCount() == 0) {
            recyclerRecap.addItemDecoration(itemDecorator);
        }


        linearLayoutRecap.setVisibility(View.VISIBLE);
        linearLayoutForm.setVisibility(View.GONE);


        Log.v(LOGTAG, "clickSendModif: ");

        // The listener is replaced each time the recap opens and captures that call's params, so
        // confirm always sends the latest summary.
        textViewConfirm.setOnClickListener(v -> {
            Log.v(LOGTAG, "textViewConfirm: ");

            if (isClickedSendModif) return;
            else isClickedSendModif = true;

            ProductApi productApi = new ProductApi();

            // This activity receives the reply through apiResult or apiError.
            productApi.update(params, this);
        });
    }

    /**
     * Brand and category share one editor activity, told apart by type 2 for brand and 3 for
     * category. All three editors use request code 2, and a serialization failure silently skips
     * the launch.
     */
    void changeBrand() {
        if (productModify != null) {
            Bundle bundle = new Bundle();
            ObjectMapper mapper = new ObjectMapper();
            try {
                bundle.putString("productModifyJson", mapper.writeValueAsString(productModify));
            } catch (JsonProcessingException e) {
                return;
            }
            bundle.putInt("type", 2);

            Intent modify = new Intent(getApplicationContext(), BrandCategoryModifyActivity_.class);
            modify.putExtras(bundle);
            startActivityForResult(modify, 2);
        }
    }

    void changeCategory() {
        if (productModify != null) {
            Bundle bundle = new Bundle();
            ObjectMapper mapper = new ObjectMapper();
            try {
                bundle.putString("productModifyJson", mapper.writeValueAsString(productModify));
            } catch (JsonProcessingException e) {
                return;
            }
            bundle.putInt("type", 3);

            Intent modify = new Intent(getApplicationContext(), BrandCategoryModifyActivity_.class);
            modify.putExtras(bundle);
            startActivityForResult(modify, 2);
        }
    }

    void changeTitle() {
        if (productModify != null) {
            Bundle bundle = new Bundle();
            ObjectMapper mapper = new ObjectMapper();
            try {
                bundle.putString("productModifyJson", mapper.writeValueAsString(productModify));
            } catch (JsonProcessingException e) {
                return;
            }
            // Passes the locale of the current title, as captured by the last repaint.
            bundle.putString("locale", locale);

            Intent modify = new Intent(getApplicationContext(), TitleModifyActivity_.class);
            modify.putExtras(bundle);
            startActivityForResult(modify, 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Accepts only result code 102 for request code 2. The returned JSON replaces the working
        // copy while the original stays untouched, so later comparisons still cover every edit.
        // The progress bar shown here is hidden again by repaint.
        if (requestCode == 2 && resultCode == 102) {
            if (intent != null && intent.hasExtra("productModifyJson")) {
                progressBarImage.setVisibility(View.VISIBLE);
                String value = intent.getStringExtra("productModifyJson");

                ObjectMapper mapper = new ObjectMapper();
                try {
                    productModify = mapper.readValue(value, new TypeReference<ProductModify>() {
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                repaint();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void apiResult(String result) {
        // The reply is handled on the UI thread whatever thread delivers it. The dialog cannot be
        // cancelled, so OK is the only way out. OK records the EAN once in the shared
        // Constants.EANS_MODIFY list, returns result code 103 to the caller and closes the screen.
        runOnUiThread(() -> {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(result);
            alertDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    getString(android.R.string.ok),
                    (dialog, which) -> {
                        if (Constants.EANS_MODIFY.indexOf(productModify.getEan()) == -1) {
                            Constants.EANS_MODIFY.add(productModify.getEan());
                        }
                        setResult(103);
                        finish();
                    }
            );
            alertDialog.setCancelable(false);
            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
        });
    }

    @Override
    public void apiError(int code, String result) {
        runOnUiThread(() -> {
            Toast toast = Toast.makeText(this, result, Toast.LENGTH_LONG);
            toast.show();

            // Clears any action view on the send item and re-enables the confirm button so the
            // user can retry.
            itemSend.setActionView(null);
            isClickedSendModif = false;
        });
    }
}

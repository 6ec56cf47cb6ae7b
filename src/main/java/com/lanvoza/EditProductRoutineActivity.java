/*
 * Screen for adding, editing, replacing, renewing or duplicating one product inside a routine,
 * chosen by the "mode" intent extra. onCreate reads the routine, product, mode, position and
 * hidden_at extras, and the @AfterViews init then fills the views from the product, builds the
 * three frequency options and, for "bathroom" routines only, sets up categories, the PAO and DDM
 * fields and a currency spinner. Tapping save copies the form back into routineProduct, checks it,
 * and calls the one RoutineApi method matching the mode, with this activity as delegate. apiResult
 * broadcasts the updated routine and product and then finishes; apiError re-enables saving and
 * shows the message. Products without an id are edited by hand, and their photo goes through
 * camera permission, cropping and resizing into localImage before it is sent with the save.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.emoji.widget.EmojiAppCompatEditText;
import androidx.emoji.widget.EmojiAppCompatTextView;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanvoza.adapter.RoutineCategoryAdapter;
import com.lanvoza.adapter.RoutineSquareOptionAdapter;
import com.lanvoza.adapter.RoutineWeekDaysAdapter;
import com.lanvoza.api.RoutineApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.BottomSheetDialogMenuItem;
import com.lanvoza.model.Filtre;
import com.lanvoza.model.Routine;
import com.lanvoza.model.RoutineCategory;
import com.lanvoza.model.RoutineProduct;
import com.lanvoza.model.ValeurFiltre;
import com.lanvoza.tools.BitmapScaler;
import com.lanvoza.tools.GridSpacingItemDecoration;
import com.lanvoza.tools.InputFilterMinMax;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.lanvoza.view.BottomSheetDialogMenu;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;

@EActivity(R.layout.activity_edit_product_routine)
public class EditProductRoutineActivity extends CameraPermissionActivity implements ApiDelegate<Routine> {

    /**
     * getClass() is evaluated at runtime, so an instance of a subclass logs under that subclass's
     * simple name.
     */
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * Values of the "mode" extra; save dispatches on ADD, EDIT, RENEW and DUPLICATE, and any other
     * value falls into the replace branch.
     */
    public final static Integer MODE_ADD = 0;
    public final static Integer MODE_EDIT = 1;
    public final static Integer MODE_REPLACE = 2;
    public final static Integer MODE_RENEW = 3;
    public final static Integer MODE_DUPLICATE = 4;

    /**
     * Set in init when the product item has a null or empty id; it switches to editable brand,
     * name and photo fields and makes the name required on save.
     */
    private boolean isManual = false;

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity starts; results arrive in onCropImageResult.
     */
    private final ActivityResultLauncher<CropImageContractOptions> cropImage = registerForActivityResult(new CropImageContract(), this::onCropImageResult);

    /**
     * Holds the date last picked for DDM; it starts at the current time and the picker reopens on
     * whatever was chosen before.
     */
    private final Calendar myCalendar = Calendar.getInstance();
    /**
     * Short date style of LocaleHelper.LOCALE, used both to show a stored DDM and a newly picked
     * date.
     */
    private final SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, LocaleHelper.LOCALE);
    private Routine routine;
    private RoutineProduct routineProduct;
    /**
     * The category list the adapter displays, the same instance, so any change needs
     * notifyDataSetChanged; on save it becomes the product's categories. New categories created in
     * the dialog have no id and are inserted at index 0.
     */
    private ArrayList<RoutineCategory> currentCategories = new ArrayList<>();
    private RoutineCategoryAdapter adapter;
    private RoutineSquareOptionAdapter routineSquareOptionAdapterFrequency;
    private RoutineWeekDaysAdapter routineWeekDaysAdapter;
    Button buttonAddCategory;
    LinearLayout linearLayoutDDM, linearLayoutDDMValue;
    LinearLayout linearLayoutBathroom;
    LinearLayout linearLayoutPrice;
    LinearLayout linearLayoutLinksClickable;
    LinearLayout linearLayoutPeriodicity;
    LinearLayout linearLayoutUnrated;
    LinearLayout linearLayoutDays;
    LinearLayout linearLayoutProduct;
    LinearLayout linearLayoutUnknowProduct;
    LinearLayout linearLayoutRecurrence;
    LinearLayout linearLayoutCategories;
    LinearLayout linearLayoutNoteSur20;
    LinearLayout linearLayoutPAOValue;
    EditText editTextMarque;
    EditText editTextNom;
    EmojiAppCompatEditText editTextDescription;
    TextView textViewAddImage;
    EditText editTextPAO;
    EditText editTextDatepicker;
    EditText editTextPrice;
    Spinner spinnerCurrency;
    ImageView imageViewPAOHelp;
    ImageView imageViewDDMHelp;
    ImageView imageViewLinksClickableHelp;
    ImageView imageViewLinksClickableChecked;
    EmojiAppCompatTextView nomProduit;
    TextView marqueProduit;
    ShapeableImageView imageProduit;
    ShapeableImageView imageProduitUnknow;
    TextView textViewPreviewPAO;
    ImageView imageViewResetDDM;
    TextView textViewFoisPar;
    TextView textViewLinksClickable;
    TextView noteSur20;
    RecyclerView recyclerViewCategories;
    RecyclerView recyclerViewPeriodicity;
    RecyclerView recyclerViewDays;
    Spinner spinnerPeriodicity;
    EditText editTextPeriodicityDays;
    FrameLayout progressBar;

    /**
     * Taken from the intent with MODE_ADD as the default when the extra is absent.
     */
    private Integer mode;

    /**
     * Cropped and resized photo in the app's external pictures folder; when non-null, save passes
     * it to the API together with the "image" parameter name.
     */
    private File localImage;
    /**
     * Read from the intent and used only by the renew call; it stays null when the extra is
     * absent.
     */
    private Long hidden_at;

    /**
     * Entries look like "CODE - Name", with EUR at index 0, USD at index 1 and the rest sorted;
     * the spinner position indexes this list and save keeps only the first three characters.
     */
    private ArrayList<String> currencies = new ArrayList<>();

    /**
     * Defaults to 0; save copies it into the product, and in replace mode it indexes the routine's
     * product list to find the product being replaced.
     */
    private Integer position;

    /**
     * Kept so the API callbacks can re-enable saving after the request finishes.
     */
    private MenuItem menuSave;

    /**
     * Three-option radio filter built in init; on save its checked flags are synced with the
     * adapter's choice and it is stored as the product's frequency type.
     */
    private Filtre filtrePeriodicity;

    private UserUtils userUtils;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_edit_product_routine, menu);

        menuSave = menu.findItem(R.id.save);

        // The span covers the whole label, from index 0 to its length, so the entire save title is
        // drawn in the rose color.
        String label = getResources().getString(R.string.save);
        SpannableString spanText = new SpannableString(label);
        spanText.setSpan(new ForegroundColorSpan(getColor(R.color.rose)), 0, label.length(), 0);
        menuSave.setTitle(spanText);

        return true;
    }

    /**
     * Only the save item is handled here; everything it does writes into routineProduct before the
     * request, and each early return must undo the busy state set further down.
     */
    public boolean onOptionsItemSelected(MenuItem item){

        if(item.getItemId() == R.id.save){

            if(isManual) {

                // A hand-entered product needs a name: the field shows an error, takes focus and
                // opens the keyboard, and nothing is sent.
                if(editTextNom.getText().toString().equals("")) {
                    editTextNom.setError(getResources().getString(R.string.productNameRequired));
                    editTextNom.requestFocus();
                    Tools.showSoftKeyboard(this, editTextNom);
                    return true;
                }

                // Brand and name are trimmed before being stored on the product item sent to the
                // API.
                routineProduct.getProductItem().setMarque_produit(editTextMarque.getText().toString().trim());
                routineProduct.getProductItem().setNom_produit(editTextNom.getText().toString().trim());
            }

            // Progress is shown and the item disabled so a second tap cannot send a second
            // request; apiResult or apiError turns it back on.
            progressBar.setVisibility(View.VISIBLE);
            item.setEnabled(false);

            String description = editTextDescription.getText().toString().trim();
            routineProduct.setDescription(description);

            // The "none" option carries a null value, so a null here means no frequency and the
            // product's frequency type is cleared in the else branch.
            ValeurFiltre valeurFiltre = routineSquareOptionAdapterFrequency.getSingleItemChecked();

            if(valeurFiltre.getValeur() != null) {

                // Mirrors the adapter's single choice into filtrePeriodicity by comparing values;
                // the "none" entry has a null value and is therefore unchecked whenever a real
                // option is chosen.
                for(ValeurFiltre valeurFiltreTmp : filtrePeriodicity.getValeurs()) {
                    if (valeurFiltreTmp.getValeur() != null && valeurFiltreTmp.getValeur().equals(valeurFiltre.getValeur())) {
                        valeurFiltreTmp.setChecked(true);
                    } else {
                        valeurFiltreTmp.setChecked(false);
                    }
                }

                // Recurring needs a count: an empty field undoes the busy state and focuses the
                // field instead of saving; otherwise the text is parsed as an int.
                if(valeurFiltre.getValeur().equals("recurring")) {
                    String recurringValue = editTextPeriodicityDays.getText().toString().trim();
                    if(recurringValue.equals("")) {
                        progressBar.setVisibility(View.GONE);
                        item.setEnabled(true);
                        editTextPeriodicityDays.requestFocus();
                        Tools.showSoftKeyboard(this, editTextPeriodicityDays);
                        return true;
                    }
                    routineProduct.setFrequency_type(filtrePeriodicity);
                    routineProduct.setFrequency_recurring_value(Integer.parseInt(recurringValue));

                    // The spinner positions line up with this string array, so the selected index
                    // picks the period value; e.g. position 1 marks only the entry equal to
                    // frequencyValues[1] as checked in the product's recurring-period filter.
                    String[] frequencyValues = getResources().getStringArray(R.array.frequencyValues);

                    for(ValeurFiltre valeurFiltreTmp : routineProduct.getFrequency_recurring_period().getValeurs()) {
                        if(frequencyValues[spinnerPeriodicity.getSelectedItemPosition()].equals(valeurFiltreTmp.getValeur())) {
                            valeurFiltreTmp.setChecked(true);
                        } else {
                            valeurFiltreTmp.setChecked(false);
                        }
                    }
                } else if(valeurFiltre.getValeur().equals("days")) {
                    // The days option needs at least one checked weekday; with none, the busy
                    // state is undone and an alert explains why.
                    boolean isValidate = false;
                    for(ValeurFiltre valeurFiltreTmp : routineWeekDaysAdapter.getItems()) {
                        if(valeurFiltreTmp.isChecked()) {
                            isValidate = true;
                        }
                    }

                    if(!isValidate) {
                        progressBar.setVisibility(View.GONE);
                        item.setEnabled(true);
                        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                        alertDialog.setMessage(getResources().getString(R.string.alertDayWeek));

                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                                (dialog, which) -> {});
                        alertDialog.show();
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));

                        return true;
                    }

                    // The weekday items from the adapter, with their checked flags, are written
                    // back into the product's frequency_days filter.
                    routineProduct.setFrequency_type(filtrePeriodicity);
                    Filtre filtreWeekDays = routineProduct.getFrequency_days();
                    filtreWeekDays.setValeurs(routineWeekDaysAdapter.getItems());
                    routineProduct.setFrequency_days(filtreWeekDays);
                }
            } else {
                routineProduct.setFrequency_type(null);
            }


            RoutineApi apiRoutineService = new RoutineApi();

            // Stays null when no new photo was taken, so the API call gets neither a parameter
            // name nor a file.
            String localImageParam = null;

            routineProduct.setPosition(position);

            if(localImage != null) { localImageParam = "image"; }

            // PAO, categories, price and currency exist only for bathroom routines; other routine
            // types send none of them from this form.
            if(routine.getType().equals("bathroom")) {

                // An empty PAO is saved as 0, the same value init treats as "no PAO" when deciding
                // whether to prefill the field.
                if (editTextPAO.getText().toString().equals("")) {
                    routineProduct.setPao(0);
                } else {
                    routineProduct.setPao(Integer.parseInt(editTextPAO.getText().toString()));
                }

                // The previous categories are copied into a new list before being replaced, so the
                // API receives both the old and the new selection.
                ArrayList<RoutineCategory> oldCategories = routineProduct.getCategories() != null ? new ArrayList<>(routineProduct.getCategories()) : new ArrayList<>();
                routineProduct.setOldCategories(oldCategories);
                routineProduct.setCategories(currentCategories);

                // An empty price is sent as null; non-empty text is parsed as a float, which needs
                // a dot decimal separator, the form init writes.
                if(editTextPrice.getText().toString() != null && !editTextPrice.getText().toString().equals("")) {
                    routineProduct.setPrice(Float.parseFloat(editTextPrice.getText().toString()));
                } else {
                    routineProduct.setPrice(null);
                }

                // Keeps the ISO code at the start of the entry, e.g. "EUR - Euro" becomes "EUR".
                routineProduct.setCurrency(currencies.get(spinnerCurrency.getSelectedItemPosition()).substring(0,3));
            }

            // Add inserts after the routine's afterId; replace uses the id of the product
            // currently at the saved position as its anchor.
            if(mode == EditProductRoutineActivity.MODE_ADD) {
                String afterID = routine.getAfterId();
                apiRoutineService.addProduct(routine, routineProduct, afterID, localImageParam, localImage, this);
            } else if(mode == EditProductRoutineActivity.MODE_EDIT) {
                apiRoutineService.editProduct(routine, routineProduct, localImageParam, localImage, this);
            } else if(mode == EditProductRoutineActivity.MODE_RENEW) {
                apiRoutineService.renewProduct(routine, routineProduct, hidden_at, localImageParam, localImage, this);
            } else if(mode == EditProductRoutineActivity.MODE_DUPLICATE) {
                apiRoutineService.duplicateProduct(routine, routineProduct, localImageParam, localImage, this);
            } else {
                String afterID = routine.getProducts().get(routineProduct.getPosition()).getId();
                apiRoutineService.replaceProduct(routine, routineProduct, afterID, localImageParam, localImage, this);
            }

            return true;
        }

        // Menu items other than save go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads everything the screen needs from the launching intent; init dereferences routine and
     * routineProduct directly, so both extras are expected to be present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent previous = getIntent();
        routine = (Routine) previous.getSerializableExtra("routine");
        routineProduct = (RoutineProduct) previous.getSerializableExtra("routineProduct");
        mode = previous.getIntExtra("mode", EditProductRoutineActivity.MODE_ADD);
        position = previous.getIntExtra("position", 0);
        hidden_at = (Long) previous.getSerializableExtra("hidden_at");

        userUtils = UserUtils.getInstance(this);
    }

    /**
     * Runs once the views are bound; the order matters because the frequency adapters, categories
     * and currency list built here are read again on save.
     */
    @AfterViews
    void init() {

        // A product item with no id, null or empty, is treated as entered by hand rather than
        // picked from the catalog.
        if(routineProduct.getProductItem().getId() == null || routineProduct.getProductItem().getId().equals("")) {
            isManual = true;
        }

        if(isManual) {
            linearLayoutUnknowProduct.setVisibility(View.VISIBLE);
            linearLayoutProduct.setVisibility(View.GONE);

            // Requesting the camera permission leads to the cropper whether the permission is
            // granted or declined.
            textViewAddImage.setOnClickListener(v -> requestCameraPermission());

            // Bottom sheet opened from the photo preview, offering to replace the photo or delete
            // it after confirmation.
            BottomSheetDialogMenu bottomSheetDialogMenu = new BottomSheetDialogMenu(this);
            ArrayList<BottomSheetDialogMenuItem> items = new ArrayList<>();
            items.add(new BottomSheetDialogMenuItem(getDrawable(R.drawable.ic_edit__24),null,getString(R.string.modify),(parent,view) -> {
                requestCameraPermission();
                bottomSheetDialogMenu.hide();
            }));
            items.add(new BottomSheetDialogMenuItem(getDrawable(R.drawable.ic_trash_red__36),null,getString(R.string.delete),(parent,view)-> {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getResources().getString(R.string.confirmDeletePhoto));
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                        (dialog, which) -> dialog.dismiss());
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete),
                        (dialog, which) -> {
                            // Deleting clears both the new local file and the product's stored
                            // image URL, then shows the add-photo text again.
                            localImage = null;
                            routineProduct.getProductItem().setImage_produit(null);
                            imageProduitUnknow.setVisibility(View.GONE);
                            textViewAddImage.setVisibility(View.VISIBLE);
                            bottomSheetDialogMenu.hide();
            });
                alertDialog.show();
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));

            },true));
            bottomSheetDialogMenu.setTitle(getString(R.string.image));
            bottomSheetDialogMenu.setItems(items);
            bottomSheetDialogMenu.init(R.layout.bottom_sheet_menu);

            // An existing remote image is shown in the editable preview in place of the add-photo
            // text.
            if(routineProduct.getProductItem().getImage_produit() != null && !routineProduct.getProductItem().getImage_produit().equals("")) {
                Picasso.get().load(routineProduct.getProductItem().getImage_produit()).fit().centerCrop().into(imageProduitUnknow);
                imageProduitUnknow.setVisibility(View.VISIBLE);
                textViewAddImage.setVisibility(View.GONE);
            }

            imageProduitUnknow.setOnClickListener(v -> bottomSheetDialogMenu.show());

            editTextMarque.setText(routineProduct.getProductItem().getMarque_produit());
            editTextNom.setText(routineProduct.getProductItem().getNom_produit());
        } else {
            linearLayoutUnknowProduct.setVisibility(View.GONE);
            linearLayoutProduct.setVisibility(View.VISIBLE);
        }

        // The read-only header is filled in both cases, even when it is hidden in manual mode.
        marqueProduit.setText(routineProduct.getProductItem().getMarque_produit());
        nomProduit.setText(routineProduct.getProductItem().getNom_produit());

        // Without an image URL the header falls back to the nophoto drawable.
        if(routineProduct.getProductItem().getImage_produit() != null && !routineProduct.getProductItem().getImage_produit().equals("")) {
            Picasso.get().load(routineProduct.getProductItem().getImage_produit()).fit().centerCrop().into(imageProduit);
        } else {
            Picasso.get().load(R.drawable.nophoto).fit().centerCrop().into(imageProduit);
        }

        // The score badge appears only when indice_sur20_incis exists and valid_incis is either
        // null or above 0; an unrated item shows the unrated layout instead.
        if(routineProduct.getProductItem().getIndice_sur20_incis() != null && (routineProduct.getProductItem().getValid_incis() == null || routineProduct.getProductItem().getValid_incis() > 0)) {
            if(routineProduct.getProductItem().isUnrated()) {
                linearLayoutUnrated.setVisibility(View.VISIBLE);
                linearLayoutNoteSur20.setVisibility(View.GONE);
            } else {
                linearLayoutUnrated.setVisibility(View.GONE);
                linearLayoutNoteSur20.setVisibility(View.VISIBLE);

                // "0.#" keeps at most one decimal, so 14.0 shows as "14" and 12.36 as "12.4"; an
                // approximate score gets a " ±" prefix, giving " ±12.4".
                DecimalFormat df = new DecimalFormat("0.#");

                String valueToDisplay = df.format(routineProduct.getProductItem().getIndice_sur20_incis());

                if(routineProduct.getProductItem().isApproximative_note()) {
                    valueToDisplay = " ±" + valueToDisplay;
                }

                noteSur20.setText(valueToDisplay);
                // The badge background is tinted with the color Tools.getColorSur20 picks for the
                // score.
                int id = App.getContext().getResources().getColor(Tools.getColorSur20(routineProduct.getProductItem().getIndice_sur20_incis()));

                linearLayoutNoteSur20.getBackground().setTint(id);
            }
        } else {
            linearLayoutNoteSur20.setVisibility(View.GONE);
            linearLayoutUnrated.setVisibility(View.GONE);
        }

        // The dialog depends on premium status: premium users get an info message, others also get
        // a button that opens PremiumActivity_.
        linearLayoutLinksClickable.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            if(userUtils.isConnect() && userUtils.getUser().isPremium()) {
                builder
                        .setTitle(getResources().getString(R.string.clickableLinks))
                        .setMessage(getResources().getString(R.string.clickableLinksInfo1) + "\n\n" + getResources().getString(R.string.clickableLinksInfo2))
                        .setPositiveButton(getResources().getString(android.R.string.ok), (dialog, which) -> dialog.dismiss());
            } else {
                builder
                        .setTitle(getResources().getString(R.string.clickableLinks))
                        .setMessage(getResources().getString(R.string.clickableLinksInfo3) + "\n\n" + getResources().getString(R.string.clickableLinksInfo2))
                        .setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(getResources().getString(R.string.becomePremium), (dialog, which) -> startActivity(new Intent(this, PremiumActivity_.class)));
            }

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
        });

        if(routineProduct.getDescription() != null) {
            editTextDescription.setText(routineProduct.getDescription());
        }


        // Only the first selected value of the stored frequency type decides which of the three
        // options starts checked and which detail section starts visible.
        boolean isPeriod = false,
                isRecurring = false,
                isDays = false;

        if(routineProduct.getFrequency_type() != null && routineProduct.getFrequency_type().getValeursFiltreSelected().size() > 0) {
            if(routineProduct.getFrequency_type().getValeursFiltreSelected().get(0).getValeur().equals("recurring")) {

                String[] frequencyValues = getResources().getStringArray(R.array.frequencyValues);

                // Finds the index of the stored period among frequencyValues so the spinner can be
                // set to it; e.g. when it equals the third entry, i stops at 2.
                int i = 0;
                for(String f : frequencyValues) {
                    if(f.equals(routineProduct.getFrequency_recurring_period().getValeursFiltreSelected().get(0).getValeur())) {
                        break;
                    }
                    i++;
                }

                editTextPeriodicityDays.setText(String.valueOf(routineProduct.getFrequency_recurring_value()));
                spinnerPeriodicity.setSelection(i);

                isPeriod = true;
                isRecurring = true;
                linearLayoutRecurrence.setVisibility(View.VISIBLE);
                linearLayoutDays.setVisibility(View.GONE);
            } else if(routineProduct.getFrequency_type().getValeursFiltreSelected().get(0).getValeur().equals("days")) {
                isPeriod = true;
                linearLayoutRecurrence.setVisibility(View.GONE);
                linearLayoutDays.setVisibility(View.VISIBLE);
                isDays = true;
            } else {
                isPeriod = false;
            }
        } else {
            isPeriod = false;
        }

        ArrayList<ValeurFiltre> valeurFiltres = new ArrayList<>();

        // At most one flag is true, since recurring and days exclude each other and none is
        // checked only when neither is set; an unknown type falls back to none.
        ValeurFiltre valeurFiltre_vf_none = new ValeurFiltre(null, null, null, !isPeriod, R.drawable.ic_cancel__32);
        ValeurFiltre valeurFiltre_vf_recurring = new ValeurFiltre(getString(R.string.perRecurrence), "recurring", null, isRecurring, R.drawable.ic_schedule__32);
        ValeurFiltre valeurFiltre_vf_day = new ValeurFiltre(getString(R.string.perDay), "days", null, isDays, R.drawable.ic_monday__32);

        valeurFiltres.add(valeurFiltre_vf_none);
        valeurFiltres.add(valeurFiltre_vf_recurring);
        valeurFiltres.add(valeurFiltre_vf_day);

        // Built as a "radio" filter with key "frequency-type", which save later stores as the
        // product's frequency type.
        filtrePeriodicity = new Filtre(getResources().getString(R.string.addRoutineLabelPeriod), "radio", valeurFiltres, "frequency-type");

        routineSquareOptionAdapterFrequency = new RoutineSquareOptionAdapter(this, filtrePeriodicity);
        recyclerViewPeriodicity.setAdapter(routineSquareOptionAdapterFrequency);

        // Keeps the recurrence and days sections in step with the chosen option; it fires on
        // notifyDataSetChanged, which is why init sets the starting visibility itself.
        routineSquareOptionAdapterFrequency.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver(){
            @Override
            public void onChanged(){
                super.onChanged();

                String value = routineSquareOptionAdapterFrequency.getSingleItemChecked().getValeur();
                if(value == null) {
                    linearLayoutRecurrence.setVisibility(View.GONE);
                    linearLayoutDays.setVisibility(View.GONE);
                } else {
                    if(value.equals("recurring")) {
                        linearLayoutRecurrence.setVisibility(View.VISIBLE);
                        linearLayoutDays.setVisibility(View.GONE);
                    } else if(value.equals("days")) {
                        linearLayoutRecurrence.setVisibility(View.GONE);
                        linearLayoutDays.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Three columns with 16 spacing, so the three frequency options share one row.
        GridLayoutManager periodicityLayoutManager = new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false);
        recyclerViewPeriodicity.setLayoutManager(periodicityLayoutManager);
        recyclerViewPeriodicity.addItemDecoration(new GridSpacingItemDecoration(3, 16, false));

        // The adapter is handed the product's own list of weekday values, and save writes the
        // adapter's items back into frequency_days.
        routineWeekDaysAdapter = new RoutineWeekDaysAdapter(this, routineProduct.getFrequency_days().getValeurs());
        recyclerViewDays.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        recyclerViewDays.setAdapter(routineWeekDaysAdapter);

        // Under a French locale the "times per" label is replaced with fixed French text.
        if(LocaleHelper.LOCALE.toString().contains("fr_")) {
            textViewFoisPar.setText("fois par");
        }

        if(routine.getType().equals("bathroom")) {

            // Bathroom routines hide the links and periodicity sections, so save sends whatever
            // frequency init preselected from the product.
            linearLayoutLinksClickable.setVisibility(View.GONE);
            linearLayoutPeriodicity.setVisibility(View.GONE);

            editTextDescription.setLines(2);

            // The buttons get null listeners and real click handlers only after show(), because
            // the buttons exist only then and AlertDialog would otherwise dismiss on any click,
            // even with an empty name.
            buttonAddCategory.setOnClickListener(v -> {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getString(R.string.categoryName));
                alertDialog.setView(getLayoutInflater().inflate(R.layout.dialog_add_category, null));
                alertDialog.setCancelable(false);

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.valid), (DialogInterface.OnClickListener) null);
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);

                alertDialog.show();
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));

                // The dialog's input uses the editTextReportError id from dialog_add_category; the
                // keyboard opens after 200 ms so the dialog is on screen first.
                EditText editTextNewCategory = alertDialog.findViewById(R.id.editTextReportError);
                editTextNewCategory.requestFocus();
                editTextNewCategory.postDelayed(() -> Tools.showSoftKeyboard(this, editTextNewCategory),200);

                Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setTextColor(getColor(R.color.rose));
                // The button disables itself on each tap; a blank name leaves it disabled until
                // the watcher sees text, while a valid name becomes the only checked category at
                // the top of the list.
                okButton.setOnClickListener(okView -> {
                    okButton.setEnabled(false);
                    String newCategory = editTextNewCategory.getText().toString().trim();
                    if(!newCategory.equals("")) {

                        for(RoutineCategory routineCategory : currentCategories) {
                            routineCategory.setChecked(false);
                        }

                        RoutineCategory routineCategory = new RoutineCategory(newCategory);
                        routineCategory.setChecked(true);

                        currentCategories.add(0,routineCategory);

                        adapter.notifyDataSetChanged();
                        alertDialog.cancel();
                    }
                });

                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(cancelView -> {
                    Tools.hideSoftKeyboard(this, editTextNewCategory);
                    alertDialog.cancel();
                });

                // Enables the confirm button only while the trimmed text is non-empty.
                editTextNewCategory.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if(editTextNewCategory.getText().toString().trim().equals("")) {
                            okButton.setEnabled(false);
                        } else {
                            okButton.setEnabled(true);
                        }
                    }
                });
            });

            // Fills currentCategories from the routine before the adapter that displays it is
            // created.
            setCurrentCategories();

            // Single selection: the clicked category is matched by id, or by name for new
            // categories that have no id yet, and all others are unchecked.
            adapter = new RoutineCategoryAdapter(EditProductRoutineActivity.this, currentCategories, new RoutineCategoryAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(RoutineCategory category) {
                    if(currentCategories != null && currentCategories.size() > 0) {
                        for(RoutineCategory routineCategory : currentCategories) {
                            if((routineCategory.getId() != null && routineCategory.getId().equals(category.getId()))
                                    || (routineCategory.getId() == null && routineCategory.getName().equals(category.getName()))) {
                                routineCategory.setChecked(true);
                            } else {
                                routineCategory.setChecked(false);
                            }
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
            });
            recyclerViewCategories.setAdapter(adapter);

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            recyclerViewCategories.setLayoutManager(mLayoutManager);

            // Help sheet for PAO, shown from the help icon and closed by its own button.
            BottomSheetDialog paoBottomSheetDialog = new BottomSheetDialog(EditProductRoutineActivity.this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View paoView = inflater.inflate(R.layout.routine_bottom_sheet_pao, null);
            Button buttonClose = (Button) paoView.findViewById(R.id.buttonClose);
            buttonClose.setOnClickListener(v -> paoBottomSheetDialog.cancel());
            paoBottomSheetDialog.setContentView(paoView);

            imageViewPAOHelp.setOnClickListener(v -> paoBottomSheetDialog.show());

            // The filter is built with bounds "1" and "99"; the preview mirrors the text with an
            // "M" suffix, so "12" shows as "12M".
            editTextPAO.setFilters( new InputFilter[]{ new InputFilterMinMax("1", "99")});
            editTextPAO.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) { }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    textViewPreviewPAO.setText(s + "M");
                }
            });

            // Help sheet for DDM, built the same way as the PAO one.
            BottomSheetDialog ddmBottomSheetDialog = new BottomSheetDialog(this);
            LayoutInflater inflaterDDM = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View ddmView = inflaterDDM.inflate(R.layout.routine_bottom_sheet_ddm, null);
            Button buttonCloseDdm = (Button) ddmView.findViewById(R.id.buttonClose);
            buttonCloseDdm.setOnClickListener(v -> ddmBottomSheetDialog.cancel());
            ddmBottomSheetDialog.setContentView(ddmView);

            imageViewDDMHelp.setOnClickListener(v -> ddmBottomSheetDialog.show());

            // A picked date is stored in myCalendar and then written to the field and the product
            // by updateDDM.
            DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    myCalendar.set(Calendar.YEAR, year);
                    myCalendar.set(Calendar.MONTH, monthOfYear);
                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    updateDDM();
                }
            };

            editTextDatepicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker opens on myCalendar's date, which is the current time until a
                    // date has been picked.
                    DatePickerDialog picker = new DatePickerDialog(EditProductRoutineActivity.this, date,
                            myCalendar.get(Calendar.YEAR),
                            myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH));
                    picker.show();
                    picker.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor(R.color.grey));
                    picker.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                }
            });

            // Clearing sets ddm to 0, the value init treats as no date, and hides the reset icon.
            imageViewResetDDM.setOnClickListener(view -> {
                editTextDatepicker.setText("");
                routineProduct.setDdm(0L);
                imageViewResetDDM.setVisibility(View.GONE);
            });

            // The product's own PAO takes priority; otherwise a catalog item's PAO is used, e.g.
            // product 0 and item 12 prefill "12" with preview "12M".
            if(routineProduct.getPao() != 0 || (!isManual && routineProduct.getProductItem().getPao() != 0)) {
                String pao = "";
                if(routineProduct.getPao() != 0) {
                    pao = String.valueOf(routineProduct.getPao());
                } else if(!isManual && routineProduct.getProductItem().getPao() != 0) {
                    pao = String.valueOf(routineProduct.getProductItem().getPao());
                }
                textViewPreviewPAO.setText(pao + "M");
                editTextPAO.setText(pao);
                showPAO();
            }

            // ddm is stored in seconds, so it is multiplied by 1000 before formatting; renew mode
            // instead clears ddm, opened_at, price and currency so the renewed product starts
            // empty.
            if(routineProduct.getDdm() != 0 && mode != EditProductRoutineActivity.MODE_RENEW) {
                editTextDatepicker.setText(dateFormat.format(routineProduct.getDdm()*1000));
                imageViewResetDDM.setVisibility(View.VISIBLE);
            } else if(mode == EditProductRoutineActivity.MODE_RENEW) {
                routineProduct.setDdm(0L);
                routineProduct.setOpened_at(null);
                routineProduct.setPrice(null);
                routineProduct.setCurrency(null);
            }

            // Up to six decimals, with any comma turned into a dot so save can parse it back; e.g.
            // a French "12,5" becomes "12.5".
            if(routineProduct.getPrice() != null ) {
                DecimalFormat format = new DecimalFormat("#.######");
                String txPrice = format.format(routineProduct.getPrice());
                txPrice = txPrice.replace(",", ".");
                editTextPrice.setText(txPrice);
            }

            // Collects one entry per currency across all locales; Currency.getInstance throws for
            // locales without a country, and those are skipped by the empty catch.
            for(Locale locale : Locale.getAvailableLocales()) {
                try {
                    Currency currency = Currency.getInstance(locale);

                    if(!currency.getCurrencyCode().equals("EUR")
                            && !currency.getCurrencyCode().equals("USD")) {
                        String currencyString = toStringCurrency(currency);
                        if(!currencies.contains(currencyString)) {
                            currencies.add(currencyString) ;
                        }
                    }
                } catch (Exception ignore) {}
            }

            // After sorting, USD and then EUR are inserted at index 0, leaving EUR first and USD
            // second.
            Collections.sort(currencies);

            currencies.add(0, toStringCurrency(Currency.getInstance("USD")));
            currencies.add(0, toStringCurrency(Currency.getInstance("EUR")));

            ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, currencies);

            spinnerCurrency.setAdapter(adapterSpinner);

            // This local shadows the position field; the spinner starts on the product's currency
            // or, without one, on the locale's currency, and indexOf gives -1 when no entry
            // matches.
            int position;
            if(routineProduct.getCurrency() != null) {
                position = currencies.indexOf(toStringCurrency(Currency.getInstance(routineProduct.getCurrency())));
            } else {
                Currency currencyDefault = Currency.getInstance(LocaleHelper.LOCALE);
                position = currencies.indexOf(toStringCurrency(currencyDefault));
            }

            spinnerCurrency.setSelection(position);

        } else {
            // Non-bathroom routines hide the bathroom section and give the description a taller
            // 15-line field.
            linearLayoutBathroom.setVisibility(View.GONE);
            editTextDescription.setLines(15);
        }
    }

    /**
     * Capitalizes the first character of the display name, e.g. "euro" becomes "EUR - Euro"; the
     * same formatting is used both to build the list and to look up positions, so lookups match.
     */
    private String toStringCurrency(Currency currency) {
        String displayName = currency.getDisplayName().substring(0,1).toUpperCase() + currency.getDisplayName().substring(1) ;
        return currency.getCurrencyCode() + " - " + displayName;
    }

    /**
     * Adds every routine category with id 0 or above, checked when the product already has it. If
     * none end up checked, the routine's current category is checked, or id 0 when there is none.
     */
    private void setCurrentCategories() {
        if(routine.getCategories() != null && routine.getCategories().size() > 0) {
            for(RoutineCategory routineCategory : routine.getCategories()) {
                if(routineCategory.getId() >= 0) {
                    boolean isSelected = false;

                    if (routineProduct.getCategories() != null && routineProduct.getCategories().size() > 0) {
                        for (RoutineCategory selectedProductCategory : routineProduct.getCategories()) {
                            if(selectedProductCategory.getId().equals(routineCategory.getId())) {
                                isSelected = true;
                            }
                        }
                    }

                    routineCategory.setChecked(isSelected);
                    currentCategories.add(routineCategory);
                }
            }

            if(currentCategories.size() > 0) {
                boolean canAddNewCategory = true;
                for(RoutineCategory routineCategory : currentCategories) {
                    if(routineCategory.isChecked()) {
                        canAddNewCategory = false;
                    }
                }

                if(canAddNewCategory) {
                    int firstCheckedCategoryID = 0;

                    if(routine.getCurrentCategory() != null) {
                        firstCheckedCategoryID = routine.getCurrentCategory().getId();
                    }

                    for(RoutineCategory routineCategory : currentCategories) {
                        if(routineCategory.getId().equals(firstCheckedCategoryID)) {
                            routineCategory.setChecked(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The first sort places checked categories ahead; the second comparator returns -1 whenever
     * its first argument has id 0, pushing id 0 categories toward the front.
     */
    private void sortCurrentCategories() {
        Collections.sort(currentCategories,
                (r1, r2) -> Boolean.compare(r2.isChecked(), r1.isChecked()));

        Collections.sort(currentCategories,
                (r1, r2) -> {
                    if(r1.getId().equals(0))
                        return -1;
                    else
                        return 1;
                });
    }

    private void showPAO() {
        linearLayoutPAOValue.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the picked date and stores it in seconds, e.g. 1700000000123 ms becomes 1700000000.
     */
    private void updateDDM() {
        editTextDatepicker.setText(dateFormat.format(myCalendar.getTime()));
        imageViewResetDDM.setVisibility(View.VISIBLE);
        routineProduct.setDdm(myCalendar.getTimeInMillis()/1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The action bar title is cleared each time the screen starts.
        getSupportActionBar().setTitle("");
    }

    /**
     * Re-checked on every resume so returning from the premium screen updates the clickable-links
     * row.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(userUtils.isConnect() && userUtils.getUser().isPremium()) {
            imageViewLinksClickableChecked.setVisibility(View.VISIBLE);
            textViewLinksClickable.setText(getString(R.string.clickableLinks));
            imageViewLinksClickableHelp.setVisibility(View.GONE);
        } else {
            imageViewLinksClickableChecked.setVisibility(View.GONE);
            textViewLinksClickable.setText(getString(R.string.noClickableLinks));
            imageViewLinksClickableHelp.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The callback may arrive off the main thread, hence runOnUiThread. Two broadcasts limited to
     * this package carry the new routine and then the saved product with its mode, before the
     * screen finishes.
     */
    @Override
    public void apiResult(Routine result) {
        runOnUiThread(() -> {
            Intent intent1 = new Intent("com.lanvoza.UPDATE_ROUTINE");
            Bundle bundle1 = new Bundle();
            bundle1.putSerializable("routine", result);
            intent1.putExtras(bundle1);
            intent1.setPackage(this.getPackageName());
            this.sendBroadcast(intent1);

            Intent intent = new Intent("com.lanvoza.UPDATE_ROUTINE_PRODUCT");
            Bundle bundle = new Bundle();
            bundle.putSerializable("product", routineProduct );
            bundle.putSerializable("mode", mode );
            intent.putExtras(bundle);
            intent.setPackage(this.getPackageName());
            this.sendBroadcast(intent);

            finish();
            progressBar.setVisibility(View.GONE);
            menuSave.setEnabled(true);
        });
    }

    /**
     * Undoes the busy state so the user can retry, and shows the server message in a dialog.
     */
    @Override
    public void apiError(int error, String message) {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            menuSave.setEnabled(true);

            AlertDialog alertDialog = new AlertDialog.Builder(EditProductRoutineActivity.this).create();
            alertDialog.setMessage(message);

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                    (dialog, which) -> {dialog.cancel();});
            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
        });
    }

    /**
     * With the permission granted the cropper offers both gallery and camera.
     */
    @Override
    public void onCameraPermissionGranted() {
        startCrop(true, true);
    }

    /**
     * When the permission is declined, the cropper offers only the gallery.
     */
    @Override
    public void onCameraPermissionDeclined() {
        setPermissionDeniedOnce(false);
        startCrop(true, false);
    }

    /**
     * No source URI is given, so the cropper asks for an image from the sources enabled here.
     */
    private void startCrop(boolean showIntentChooser, boolean takePhoto) {
        CropImageContractOptions cropOptions = new CropImageContractOptions(null, new CropImageOptions());
        cropOptions.getCropImageOptions().imageSourceIncludeGallery = showIntentChooser;
        cropOptions.getCropImageOptions().imageSourceIncludeCamera = takePhoto;
        cropImage.launch(cropOptions);
    }

    /**
     * A cancelled or failed crop is only logged; the current photo and localImage are left
     * unchanged.
     */
    public void onCropImageResult(CropImageView.CropResult result) {
        if (result.isSuccessful()) {
            // use the cropped image
            handleCropImageResult(result.getUriContent());
        } else {
            // an error occurred
            if(result.equals(CropImage.CancelledResult.INSTANCE)) {
                Log.v(LOGTAG, "onCropImageResult: cropping image was cancelled by the user");
            }else {
                Log.v(LOGTAG, "onCropImageResult: cropping image failed");
            }
        }
    }

    /**
     * The cropped image is saved under the epoch-second timestamp, e.g.
     * "1700000000_selectedImg.jpg", and then resized in place; the preview appears only when
     * resizing succeeds, otherwise a toast is shown.
     */
    public void handleCropImageResult(Uri fileAfterCrop) {
        Bitmap bitmap = Tools.uriToBitmap(this, fileAfterCrop);

        Long tsLong = System.currentTimeMillis()/1000;
        String ts = tsLong.toString();

        localImage = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), ts + "_selectedImg.jpg");
        Tools.convertBitmapToFile(localImage, bitmap);

        // resize image and rotate the image if needed
        if(resizeImage()){
            Picasso.get().load(localImage).fit().centerCrop().into(imageProduitUnknow);
            imageProduitUnknow.setVisibility(View.VISIBLE);
            textViewAddImage.setVisibility(View.GONE);
        } else {
            Toast.makeText(this, R.string.errorResizeImage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false when the file is missing, cannot be decoded or its EXIF cannot be read, and
     * those exceptions are recorded to Crashlytics.
     */
    private boolean resizeImage() {
        if(localImage == null) {
            return false;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(localImage.getAbsolutePath());
        if(bitmap == null) {
            return false;
        }

        ExifInterface exif;
        try {
            exif = new ExifInterface(localImage.getAbsolutePath());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        // Only images above 1024 on a side are scaled: wider ones by width, others, including
        // squares, by height, e.g. 4000x3000 goes the width path.
        if(bitmap.getWidth() > 1024 || bitmap.getHeight() > 1024) {

            if(bitmap.getWidth() > bitmap.getHeight()) {
                bitmap = BitmapScaler.scaleToFitWidth(bitmap, 1024);
            } else {
                bitmap = BitmapScaler.scaleToFitHeight(bitmap, 1024);
            }
        }

        //rotate
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = Tools.rotateImage(bitmap, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = Tools.rotateImage(bitmap, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = Tools.rotateImage(bitmap, 270);
                break;

            default:
                break;
        }

        // The result overwrites localImage as PNG data; PNG is lossless, so the quality value of
        // 100 has no effect.
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(localImage);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}

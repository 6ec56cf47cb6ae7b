/*
 * Collects an ingredient list either as typed text or as a photo cropped in one of two photo
 * fragments, then submits it for matching. The int onglet_actif, read from the "mode" extra,
 * decides which fragments onCreate builds and which branch validIngredients, emptyClick and the
 * menu take, and the pager listener later rewrites it to 1 or 2. A match arrives in apiResult and
 * is forwarded with predictionSource to the tags screen. In add-photos mode the saved photo goes
 * to that screen with no API call. predictionSource travels through intents and can be replaced
 * through assignPrediction by the registered broadcast receiver.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.google.android.material.tabs.TabLayout;
import com.lanvoza.adapter.AnalyseCreateNavPagerAdapter;
import com.lanvoza.api.PredictionApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.CompositionMatching;
import com.lanvoza.model.Prediction;
import com.lanvoza.model.PredictionInterface;
import com.lanvoza.receiver.PredictionBroadcastReceiver;
import com.lanvoza.tools.BitmapScaler;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.lanvoza.view.DrawCropView;
import com.lanvoza.view.LockableViewPager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

public class AnalyseCreateActivity extends CameraPermissionActivity implements ApiDelegate<CompositionMatching>, PredictionInterface {
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();
    /**
     * Default object, so the bio switch and the getters have something to use when the intent
     * carries no "prediction" extra; onCreate and assignPrediction replace it.
     */
    private Prediction predictionSource = new Prediction();
    /**
     * Values for photo_mode; onCameraPermissionGranted maps them to the gallery and camera flags
     * of startCrop, with BOTH enabling both sources.
     */
    public static final int PHOTO_MODE_BOTH = 0;
    public static final int PHOTO_MODE_CAMERA = 1;
    public static final int PHOTO_MODE_GALLERY = 2;
    private AnalyseCreateNavPagerAdapter adapter;
    private AnalyseCreateTextFragment_ analyseCreateTextFragment;
    private AnalyseCreatePhotoFragment_ analyseCreatePhotoSimpleFragment;
    private AnalyseCreatePhotoFragment_ analyseCreatePhotoPreciseFragment;
    /**
     * Pages given to the pager adapter: one text fragment in mode 0, or the simple then the
     * precise photo fragment in modes 1 and 2, so pager position 0 or 1 lines up with onglet_actif
     * 1 or 2.
     */
    private List<Fragment> fragments = new Vector<>();
    /**
     * 0 is text entry, 1 the simple photo crop, 2 the precise photo crop; any other value from the
     * intent builds no fragment and matches no branch below.
     */
    private int onglet_actif = 0;
    private boolean edition = false;
    private boolean fromAddPhotos = false;
    private SharedPreferences sharedPreferences;
    private PredictionBroadcastReceiver predictionBroadcastReceiver;
    private MenuItem menuHelp;

    LockableViewPager viewPagerCreate;
    TabLayout tabLayoutCreate;
    Button emptyAction;
    Button validIngredients;
    Button validCrop;
    ProgressBar progressBar;
    TextView textViewOptions;
    Switch checkboxBio;
    TextView stepXofY;
    LinearLayout linearLayoutOptions;
    private String composition;
    /**
     * Non-null when an existing photo is cropped again; the saved file is then named by a hash and
     * is always appended rather than replacing the active OCR file.
     */
    private String photoUrlToRecrop = null;
    /**
     * Fixed once in onCreate, so every re-crop file name hashed from it during this activity is
     * the same, and a second save writes over the first file.
     */
    private String currentTimestamp;
    private UserUtils userUtils;
    /**
     * Registered at construction, as the activity result API requires registration before the
     * activity starts; each crop result goes to onCropImageResult.
     */
    private final ActivityResultLauncher<CropImageContractOptions> cropImage = registerForActivityResult(new CropImageContract(), this::onCropImageResult);
    private int photo_mode = PHOTO_MODE_BOTH;

    public void setPhoto_mode(int photo_mode) {
        this.photo_mode = photo_mode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_analyse, menu);
        menuHelp = menu.findItem(R.id.help);
        return true;
    }

    /**
     * The help item shows only on a photo tab whose fragment has no button row yet or has it gone;
     * in mode 0 it stays hidden. menuHelp comes from onCreateOptionsMenu, which the framework runs
     * first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menuHelp.setVisible(false);
        if (onglet_actif == 1) {
            if (analyseCreatePhotoSimpleFragment.getLinearLayoutButtonsPhoto() == null || analyseCreatePhotoSimpleFragment.getLinearLayoutButtonsPhoto().getVisibility() == View.GONE) {
                menuHelp.setVisible(true);
            }
        } else if (onglet_actif == 2) {
            if (analyseCreatePhotoPreciseFragment.getLinearLayoutButtonsPhoto() == null || analyseCreatePhotoPreciseFragment.getLinearLayoutButtonsPhoto().getVisibility() == View.GONE) {
                menuHelp.setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Removing the three per-user skip keys, the same keys apiResult writes, lets the crop
        // help sheets appear again. sharedPreferences exists only in photo modes, the only modes
        // that make this item visible. The fragment's local flag is reset before it is asked to
        // display the sheet.
        if (R.id.help == itemId) {
            SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();
            sharedPreferencesEdit.remove("helpAnalyseCropSkip1_" + userUtils.getId());
            sharedPreferencesEdit.remove("helpAnalyseCropSkip2_" + userUtils.getId());
            sharedPreferencesEdit.remove("helpAnalyseCropSkip3_" + userUtils.getId());
            sharedPreferencesEdit.apply();
            analyseCreatePhotoPreciseFragment.setLocalBottomSheetShowed(false);
            analyseCreatePhotoPreciseFragment.displayBottomsheetHelpCrop();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whole seconds since the epoch, as a decimal string.
        currentTimestamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        // Created here but registered only in onResume; onDestroy unregisters it.
        if (predictionBroadcastReceiver == null) {
            predictionBroadcastReceiver = new PredictionBroadcastReceiver(this);
        }
        Intent intentExtras = getIntent();
        onglet_actif = intentExtras.getIntExtra("mode", 0);
        edition = intentExtras.getBooleanExtra("edit", false);
        fromAddPhotos = intentExtras.getBooleanExtra("fromAddPhotos", false);
        photoUrlToRecrop = intentExtras.getStringExtra("photoUrlToRecrop");
        // A missing extra keeps the default Prediction; the cast throws at runtime if the extra
        // holds another type.
        Prediction predictionSourceIntent = (Prediction) intentExtras.getSerializableExtra("prediction");
        if (predictionSourceIntent != null) predictionSource = predictionSourceIntent;

        if (onglet_actif == 0) {
            analyseCreateTextFragment = new AnalyseCreateTextFragment_();
            fragments.add(analyseCreateTextFragment);
        } else if (onglet_actif == 1 || onglet_actif == 2) {
            analyseCreatePhotoSimpleFragment = new AnalyseCreatePhotoFragment_();
            analyseCreatePhotoSimpleFragment.setType(AnalyseCreatePhotoFragment.TYPE_SIMPLE);
            analyseCreatePhotoPreciseFragment = new AnalyseCreatePhotoFragment_();
            analyseCreatePhotoPreciseFragment.setType(AnalyseCreatePhotoFragment.TYPE_PRECIS);
            fragments.add(analyseCreatePhotoSimpleFragment);
            fragments.add(analyseCreatePhotoPreciseFragment);
            sharedPreferences = getSharedPreferences("analyse", Context.MODE_PRIVATE);
        }
        adapter = new AnalyseCreateNavPagerAdapter(getSupportFragmentManager(), fragments, this);
        userUtils = UserUtils.getInstance(AnalyseCreateActivity.this);
    }

    /**
     * Needs the view fields and the adapter from onCreate. Swiping is locked, so pages change only
     * through the tabs. The first page shows unless the mode is 2, which selects page 1.
     */
    void init() {
        viewPagerCreate.setAdapter(adapter);
        viewPagerCreate.setSwipeable(false);
        viewPagerCreate.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    onglet_actif = 1;
                    analyseCreatePhotoSimpleFragment.displayBottomsheetHelpCrop();
                } else {
                    onglet_actif = 2;
                    analyseCreatePhotoPreciseFragment.displayBottomsheetHelpCrop();
                }
                Tools.hideSoftKeyboard(AnalyseCreateActivity.this, viewPagerCreate);
                repaintButtons();
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        if (onglet_actif == 0 || onglet_actif == 1) {
            viewPagerCreate.setCurrentItem(0, true);
        } else if (onglet_actif == 2) {
            viewPagerCreate.setCurrentItem(1, true);
        }
        tabLayoutCreate.setupWithViewPager(viewPagerCreate);
    }

    /**
     * Mode 0 hides the tabs and labels the action button as empty; photo modes keep the tab
     * visibility and label it reinit. Only the text changes here, because emptyClick picks its
     * action from onglet_actif.
     */
    public void repaintButtons() {
        if (onglet_actif == 0) {
            tabLayoutCreate.setVisibility(View.GONE);
            emptyAction.setVisibility(View.VISIBLE);
            emptyAction.setText(getResources().getString(R.string.emptyAction));
        } else if (onglet_actif == 1 || onglet_actif == 2) {
            emptyAction.setVisibility(View.VISIBLE);
            emptyAction.setText(getResources().getString(R.string.reinit));
        }
    }

    public void displayReinitButton() {
        emptyAction.setVisibility(View.VISIBLE);
        emptyAction.setText(getResources().getString(R.string.reinit));
    }

    public void showButtonCrop() {
        validCrop.setVisibility(View.VISIBLE);
    }

    public void hideButtonCrop() {
        validCrop.setVisibility(View.GONE);
    }

    public void showButtonNext() {
        validIngredients.setVisibility(View.VISIBLE);
    }

    public void hideButtonNext() {
        validIngredients.setVisibility(View.GONE);
    }

    public void showMenuHelp() {
        menuHelp.setVisible(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The lambda reads the predictionSource field on each toggle, so after assignPrediction
        // swaps the object, later toggles write to the new one.
        checkboxBio.setOnCheckedChangeListener((buttonView, isChecked) -> predictionSource.setFieldBio(isChecked));
        // Add-photos mode shows the tabs and hides the options row; otherwise the tabs are hidden
        // unless editing and the options row is shown.
        if (fromAddPhotos) {
            tabLayoutCreate.setVisibility(View.VISIBLE);
            linearLayoutOptions.setVisibility(View.GONE);
        } else {
            if (!edition) tabLayoutCreate.setVisibility(View.GONE);
            linearLayoutOptions.setVisibility(View.VISIBLE);
        }
        repaintButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSupportActionBar().setTitle(getResources().getString(R.string.newComposition));
        // The add-photos title overrides the default, and a prediction that already has an id
        // overrides both below.
        if (fromAddPhotos) getSupportActionBar().setTitle(getResources().getString(R.string.cropIngredients));
        stepXofY.setText(getResources().getString(R.string.stepXofY, 1, 2));
        IntentFilter intentFilter = new IntentFilter("com.lanvoza.UPDATE_PREDICTION");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        registerReceiver(predictionBroadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);

        if (predictionSource != null) {
            if (predictionSource.getId() != null)
                getSupportActionBar().setTitle(getResources().getString(R.string.editComposition));
            // setChecked fires the listener only when the state changes, and it then writes the
            // same value back into predictionSource.
            checkboxBio.setChecked(predictionSource.getFieldBio());
        }
    }

    @Override
    public void onCameraPermissionGranted() {
        // A photo_mode other than the three constants starts nothing.
        if (photo_mode == PHOTO_MODE_BOTH) {
            startCrop(true, true);
        } else if (photo_mode == PHOTO_MODE_CAMERA) {
            startCrop(false, true);
        } else if (photo_mode == PHOTO_MODE_GALLERY) {
            startCrop(true, false);
        }
    }

    @Override
    public void onCameraPermissionDeclined() {

    }

    /**
     * skipEditing returns right after the image is picked, and a padding ratio of 0 makes the
     * first crop window cover the whole image. The null uri lets the picker choose the source,
     * limited by the two flags.
     */
    private void startCrop(boolean fromGallery, boolean fromCamera) {
        CropImageOptions cropImageOptions = new CropImageOptions();

        CropImageContractOptions cropImageContractOptions = new CropImageContractOptions(null, cropImageOptions);
        cropImageOptions.skipEditing = true;
        cropImageOptions.initialCropWindowPaddingRatio = 0;
        cropImageOptions.imageSourceIncludeGallery = fromGallery;
        cropImageOptions.imageSourceIncludeCamera = fromCamera;
        cropImage.launch(cropImageContractOptions);
    }

    /**
     * Both photo fragments receive the same picked image, so either tab can be used next, and
     * showing the tabs lets the user switch between them. A cancel or a failure is only logged.
     */
    public void onCropImageResult(CropImageView.CropResult result) {
        if (result.isSuccessful()) {
            tabLayoutCreate.setVisibility(View.VISIBLE);
            analyseCreatePhotoSimpleFragment.handleCropSimpleImageResult(result.getUriContent());
            analyseCreatePhotoPreciseFragment.handleCropImageResult(result.getUriContent());
        } else if (result.equals(CropImage.CancelledResult.INSTANCE)) {
            Log.v(LOGTAG, "onCropImageResult: cropping image was cancelled by the user");
        } else {
            Log.v(LOGTAG, "onCropImageResult: cropping image failed");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards against a destroy before the receiver exists; it is registered in onResume.
        if (predictionBroadcastReceiver != null)
            unregisterReceiver(predictionBroadcastReceiver);
    }

    void openOptions() {
        Intent intentEditInfosActivity = new Intent(getApplicationContext(), AnalyseEditInfosActivity_.class);
        Bundle params = new Bundle();
        params.putBoolean("from_create", true);
        params.putSerializable("prediction", predictionSource);
        intentEditInfosActivity.putExtras(params);
        startActivity(intentEditInfosActivity);
    }

    /**
     * Text mode calls the matching API only for a non-empty entry. Photo modes save the crop into
     * the app's pictures folder, record it in predictionSource, then either call OCR matching or,
     * in add-photos mode, open the tags screen directly. callApi shows the spinner and disables
     * the button until apiResult or apiError turns them back.
     */
    void validIngredients() {
        boolean callApi = false;
        PredictionApi predictionApi = new PredictionApi();
        if (onglet_actif == 0) {
            composition = analyseCreateTextFragment.getEditTextIngredientsValue();
            // An empty string focuses the field and opens the keyboard instead of calling the API;
            // the value read must not be null here.
            if (!composition.equals("")) {
                callApi = true;
                predictionApi.getMatchingTextIngredients(composition, this);
            } else {
                EditText editTextIngredients = analyseCreateTextFragment.getEditTextIngredients();
                editTextIngredients.requestFocus();
                Tools.showSoftKeyboard(this, editTextIngredients);
            }
        } else if (onglet_actif == 1) {
            // RESIZE_FIT scales the crop to fit 750 by 750 in add-photos mode and 1024 by 1024
            // otherwise, keeping its ratio; for example, a 2048 by 1024 crop becomes 1024 by 512.
            Bitmap bitmap = analyseCreatePhotoSimpleFragment.getCropImageView().getCroppedImage(
                    fromAddPhotos ? 750 : 1024,
                    fromAddPhotos ? 750 : 1024, CropImageView.RequestSizeOptions.RESIZE_FIT);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // JPEG at quality 100; the bytes are held in memory and written to the file in one
            // call below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            String filename = "ingredients_" + Long.valueOf(System.currentTimeMillis() / 1000).toString() + ".jpg";
            // A re-crop takes the MD5 of ean, user id and the onCreate timestamp as the name, with
            // no extension.
            if (photoUrlToRecrop != null) {
                filename = Tools.MD5(predictionSource.getEan() + "-" + userUtils.getUser().getId() + "-" + currentTimestamp);
            }
            File fileImage = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename);
            try {
                FileOutputStream outputStream = new FileOutputStream(fileImage);
                outputStream.write(bos.toByteArray());
                outputStream.close();

                // Editing without a re-crop replaces the active OCR file in place; new analyses
                // and re-crops append instead.
                if (isEdition() && photoUrlToRecrop == null)
                    predictionSource.getFileOCRArrayList().set(predictionSource.getIndexFileOCRActive(), fileImage);
                else {
                    predictionSource.addFileOCRArrayList(fileImage);
                    // The active index is then set to the appended entry.
                    predictionSource.setIndexFileOCRActive(predictionSource.getFileOCRArrayList().size() - 1);
                }

                // Add-photos mode skips OCR: it hands predictionSource to the tags screen and
                // closes. A re-crop also sets the OCR, re-crop-tags and edit flags.
                if (!fromAddPhotos) {
                    callApi = true;
                    predictionApi.getMatchingOCRIngredients(null, fileImage, this, this);
                } else {
                    Intent intentAnalyseTagsActivity = new Intent(this, AnalyseTagsActivity_.class);
                    Bundle params = new Bundle();
                    params.putSerializable("prediction", predictionSource);
                    if (photoUrlToRecrop != null) {
                        params.putBoolean("modeOCRActivated", true);
                        params.putBoolean("modeRecropTags", true);
                        params.putBoolean("edit", true);
                    } else {
                        params.putBoolean("fromAddPhotos", true);
                    }
                    intentAnalyseTagsActivity.putExtras(params);
                    startActivity(intentAnalyseTagsActivity);
                    finish();
                }
            } catch (Exception e) {
                new AlertDialog.Builder(AnalyseCreateActivity.this)
                        .setMessage(getResources().getString(R.string.anErrorOccurred))
                        .setNegativeButton(getResources().getString(android.R.string.ok), (dialog, which) -> {
                            dialog.dismiss();
                        }).show();
            }
        } else if (onglet_actif == 2) {
            // With no draw view there is no photo yet, so the button takes a photo instead of
            // saving one.
            DrawCropView drawCropView = analyseCreatePhotoPreciseFragment.getDrawCropView();
            if (drawCropView != null) {
                analyseCreatePhotoPreciseFragment.setTakePhotoDisabled();
                Bitmap bitmap = drawCropView.getActualVisibleBitmap();

                Bitmap resizedBitmap = null;
                // Only a bitmap larger than the limit on some side is scaled, along its longer
                // side: 2000 by 1500 outside add-photos mode goes through scaleToFitWidth with
                // 1024. A square goes through scaleToFitHeight, and smaller bitmaps pass through
                // unchanged.
                if (fromAddPhotos) {
                    if (bitmap.getWidth() > 750 || bitmap.getHeight() > 750)
                        if (bitmap.getWidth() > bitmap.getHeight())
                            resizedBitmap = BitmapScaler.scaleToFitWidth(bitmap, 750);
                        else
                            resizedBitmap = BitmapScaler.scaleToFitHeight(bitmap, 750);
                } else {
                    if (bitmap.getWidth() > 1024 || bitmap.getHeight() > 1024)
                        if (bitmap.getWidth() > bitmap.getHeight())
                            resizedBitmap = BitmapScaler.scaleToFitWidth(bitmap, 1024);
                        else
                            resizedBitmap = BitmapScaler.scaleToFitHeight(bitmap, 1024);
                }
                // The zoom layout's current rotation is applied to the saved image.
                Bitmap pictureToUpload = Tools.rotateBitmap((resizedBitmap != null) ? resizedBitmap : bitmap, analyseCreatePhotoPreciseFragment.getZoomLayout().getRotation());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect on it.
                pictureToUpload.compress(Bitmap.CompressFormat.PNG, 100, bos);
                String filename = "ingredients_" + Long.valueOf(System.currentTimeMillis() / 1000).toString() + ".jpg";
                if (photoUrlToRecrop != null) {
                    filename = Tools.MD5(predictionSource.getEan() + "-" + userUtils.getUser().getId() + "-" + currentTimestamp);
                }
                File fileImage = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename);

                try {
                    FileOutputStream outputStream = new FileOutputStream(fileImage);
                    outputStream.write(bos.toByteArray());
                    outputStream.close();
                    // The draw view keeps a reference to the file just written.
                    drawCropView.setFileOCR(fileImage);

                    if (isEdition() && photoUrlToRecrop == null)
                        predictionSource.getFileOCRArrayList().set(predictionSource.getIndexFileOCRActive(), fileImage);
                    else {
                        predictionSource.addFileOCRArrayList(fileImage);
                        predictionSource.setIndexFileOCRActive(predictionSource.getFileOCRArrayList().size() - 1);
                    }

                    if (!fromAddPhotos) {
                        callApi = true;
                        predictionApi.getMatchingOCRIngredients(null, fileImage, this, this);
                    } else {
                        Intent intentAnalyseTagsActivity = new Intent(this, AnalyseTagsActivity_.class);
                        Bundle params = new Bundle();
                        params.putSerializable("prediction", predictionSource);
                        // Unlike the simple branch, a re-crop here does not add the edit flag.
                        if (photoUrlToRecrop != null) {
                            params.putBoolean("modeOCRActivated", true);
                            params.putBoolean("modeRecropTags", true);
                        } else {
                            params.putBoolean("fromAddPhotos", true);
                        }
                        intentAnalyseTagsActivity.putExtras(params);
                        startActivity(intentAnalyseTagsActivity);
                        finish();
                    }
                } catch (Exception e) {
                    new AlertDialog.Builder(AnalyseCreateActivity.this).setMessage(getResources().getString(R.string.anErrorOccurred)).setNegativeButton(getResources().getString(android.R.string.ok), (dialog, which) -> {
                        dialog.dismiss();
                    }).show();
                }
            } else {
                analyseCreatePhotoPreciseFragment.takePhoto();
            }
        }
        // Only a started API call shows the spinner and disables the button; apiResult and
        // apiError undo both.
        if (callApi) {
            progressBar.setVisibility(View.VISIBLE);
            validIngredients.setEnabled(false);
        }
    }

    void validCrop() {
        // Only when the precise fragment accepts the crop does the screen swap the crop button for
        // the next button and rescale the view.
        if (analyseCreatePhotoPreciseFragment.validCrop()) {
            validCrop.setVisibility(View.GONE);
            validIngredients.setVisibility(View.VISIBLE);
            analyseCreatePhotoPreciseFragment.scale();
        }
    }

    @Override
    public void apiResult(CompositionMatching compositionMatching) {
        // Posted to the UI thread because views are touched. When incis is non-null, composition
        // becomes the names joined by comma and space, so names A and B give "A, B"; otherwise the
        // typed text or the earlier value is sent.
        runOnUiThread(() -> {
            if (onglet_actif == 0) {
                analyseCreateTextFragment.clearFocusEditTextIngredients();
            }
            if (compositionMatching.getIncis() != null)
                composition = compositionMatching.getIncis().stream().map(inciComposant -> String.valueOf(inciComposant.getNom())).collect(Collectors.joining(", "));
            progressBar.setVisibility(View.GONE);
            validIngredients.setEnabled(true);
            Intent intentAnalyseTagsActivity = new Intent(getApplicationContext(), AnalyseTagsActivity_.class);
            Bundle params = new Bundle();
            params.putSerializable("results", compositionMatching);
            params.putString("composition_source", composition);
            if (predictionSource != null)
                params.putSerializable("prediction", predictionSource);
            intentAnalyseTagsActivity.putExtras(params);
            startActivity(intentAnalyseTagsActivity);
            // Only photo modes close this screen; text mode stays open beneath the tags screen.
            // These are the three keys onOptionsItemSelected removes.
            if (onglet_actif == 1 || onglet_actif == 2) {
                // Le matching a été reçu : les aides au recadrage sont marquées comme passées
                sharedPreferences.edit().putString("helpAnalyseCropSkip1_" + userUtils.getId(), "2023021301").apply();
                sharedPreferences.edit().putString("helpAnalyseCropSkip2_" + userUtils.getId(), "2023021301").apply();
                sharedPreferences.edit().putString("helpAnalyseCropSkip3_" + userUtils.getId(), "2023021301").apply();
                finish();
            }
        });
    }

    @Override
    public void apiError(int errorCode, String errorMessage) {
        // Undoes the spinner and disabled button set by validIngredients and shows the error
        // message in a dialog. The photo button is re-enabled only in add-photos photo modes.
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            validIngredients.setEnabled(true);
            if (fromAddPhotos && (onglet_actif == 1 || onglet_actif == 2)) {
                analyseCreatePhotoPreciseFragment.getTakePhoto().setEnabled(true);
            }
            Log.v(LOGTAG, "apiError: PROBLEME");
            new AlertDialog.Builder(AnalyseCreateActivity.this)
                    .setMessage(errorMessage)
                    .setNegativeButton(getResources().getString(android.R.string.ok), (dialog, which) -> dialog.dismiss()).show();
        });
    }

    @Override
    public void assignPrediction(Prediction predictionReceived) {
        predictionSource = predictionReceived;
    }

    @Override
    public void deletePrediction(Integer idPrediction) {
        finish();
    }

    /**
     * Mode 1 resets only the crop rectangle; mode 2 resets the precise fragment and shows the next
     * button in place of the crop button.
     */
    void emptyClick() {
        if (onglet_actif == 0) {
            analyseCreateTextFragment.emptyEditTextIngredients();
        } else if (onglet_actif == 1) {
            analyseCreatePhotoSimpleFragment.getCropImageView().resetCropRect();
        } else if (onglet_actif == 2) {
            analyseCreatePhotoPreciseFragment.reset();
            validCrop.setVisibility(View.GONE);
            validIngredients.setVisibility(View.VISIBLE);
        }
    }

    public AnalyseCreatePhotoFragment_ getAnalyseCreatePhotoPreciseFragment() {
        return analyseCreatePhotoPreciseFragment;
    }

    public boolean isEdition() {
        return edition;
    }

    public Prediction getPredictionSource() {
        return predictionSource;
    }

    /**
     * Redraws the crop overlay after a zoom ends; needs the draw view to exist.
     */
    public void photoOCRScaleEnd() {
        analyseCreatePhotoPreciseFragment.getDrawCropView().invalidate();
    }

    public boolean isFromAddPhotos() {
        return fromAddPhotos;
    }

    @Override
    public void onBackPressed() {
        // In add-photos mode a broadcast limited to this package asks for the last ingredient
        // photo to be cancelled; finish is called again after the default back handling.
        super.onBackPressed();
        if (fromAddPhotos) {
            Intent intentBroadcast = new Intent("com.lanvoza.TAKE_PHOTO");
            intentBroadcast.putExtra("action", "cancelLastPhotoIngredient");
            intentBroadcast.setPackage(getPackageName());
            sendBroadcast(intentBroadcast);
        }
        finish();
    }

    public int getOnglet_actif() {
        return onglet_actif;
    }

    public LockableViewPager getViewPagerCreate() {
        return viewPagerCreate;
    }

    public String getPhotoUrlToRecrop() {
        return photoUrlToRecrop;
    }
}

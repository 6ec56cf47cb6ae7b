/*
 * Runs a three-step CameraX capture screen: a product photo, then ingredient photos, or an
 * information photo. The current step is held in PHOTO_MODE_CURRENT, which is read throughout.
 * onCreate binds the back camera asynchronously and builds a Prediction from the launch intent.
 * onStart wires the zoom thumbnails, the help pager and the confirm button, then refreshLayoutMode
 * and showPopin draw the step's header and help popin. takePhoto shows the live preview frame at
 * once and replaces it with the full capture decoded in onCaptureSuccess; product and info
 * captures wait for confirmation, while an ingredient capture goes straight through addPhoto to
 * AnalyseCreateActivity_. bitmapToFile writes JPEGs to the app's pictures folder, and addPhoto
 * records them in the Prediction handed to the next activity.
 */
package com.lanvoza;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.LifecycleCameraController;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.canhub.cropper.CropImageView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanvoza.adapter.AssistantViewPagerAdapter;
import com.lanvoza.model.Prediction;
import com.lanvoza.model.TakePhotoInterface;
import com.lanvoza.receiver.CancelTakePhotoReceiver;
import com.lanvoza.tools.BitmapScaler;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.jsibbold.zoomage.ZoomageView;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

@EActivity
public class CameraXActivity extends MasterActivity implements TakePhotoInterface {
    /**
     * Built from the runtime class, so an instance of a subclass logs under the subclass's simple
     * name.
     */
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    private CameraSelector cameraSelector;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ImageCapture imageCapture;
    /**
     * Holds the frame from onCaptureSuccess until it is closed at the end of that callback, which
     * gives the buffer back to CameraX.
     */
    private ImageProxy imageSource;
    /**
     * First the preview frame set in takePhoto, then the decoded full capture; the confirm button
     * saves whichever is held when it is pressed.
     */
    private Bitmap bitmapProduit;
    /**
     * Same two-stage value as bitmapProduit, for the info step; the confirm button passes it to
     * addPhoto.
     */
    private Bitmap bitmapInfos;
    /**
     * Ingredient files gathered when addOnce is false: addPhoto appends to it and
     * cancelLastPhotoIngredient drops the last entry.
     */
    private ArrayList<File> filesIngredients = new ArrayList<>();
    /**
     * Written when the product photo is confirmed, then attached to the prediction either right
     * away (addOnce) or on each later addPhoto call.
     */
    private File fileProduit;
    /**
     * Carries the product data and saved files between activities as a Serializable extra; it is
     * never null after onCreate.
     */
    private Prediction prediction;
    private Camera camera;
    /**
     * Created once in onCreate, registered for the com.lanvoza.TAKE_PHOTO action there, and
     * unregistered in onDestroy.
     */
    private CancelTakePhotoReceiver cancelTakePhotoReceiver;
    /**
     * Assigned only when the user is connected, and every read or write of it sits behind the same
     * isConnect check.
     */
    private SharedPreferences sharedPreferences;
    private UserUtils userUtils;
    private AssistantViewPagerAdapter viewPagerAdapter;
    private LifecycleCameraController lifecycleCameraController;

    @ViewById
    PreviewView previewView;
    @ViewById
    ImageButton takePhoto;
    @ViewById
    ProgressBar progressBar;
    @ViewById
    ProgressBar progressBarApercu;
    @ViewById
    ConstraintLayout constraintLayoutApercu;
    @ViewById
    ConstraintLayout constraintLayoutHeader;
    @ViewById
    ConstraintLayout constraintLayoutButtons;
    @ViewById
    ImageButton buttonPhotoConfirm;
    @ViewById
    ImageButton buttonPhotoCancel;
    @ViewById
    ImageButton buttonFlash;
    @ViewById
    ImageView iconTopMode;
    @ViewById
    TextView textTopMode;
    @ViewById
    ImageView imageApercu;
    @ViewById
    ImageView iconPopin;
    @ViewById
    LinearLayout linearLayoutHelpProduit;
    @ViewById
    LinearLayout linearLayoutHelpIngredients;
    @ViewById
    LinearLayout linearLayoutHelpInfos;
    @ViewById
    TextView textPopinTitle;
    @ViewById
    LinearLayout linearLayoutPopin;
    @ViewById
    LinearLayout linearLayoutTools;
    @ViewById
    CropImageView cropImageView;
    @ViewById
    CheckBox checkboxAlerte;
    @ViewById
    LinearLayout linearLayoutCheckbox;
    @ViewById
    TextView buttonPopinOk;
    @ViewById
    TabLayout tabLayout;
    @ViewById
    ViewPager2 viewPager;
    @ViewById
    ZoomageView imageViewDrawableZoom;
    @ViewById
    RelativeLayout relativeLayout;

    /**
     * Thumbnails inside the help layouts; each one opens drawableZoom on tap.
     */
    private ShapeableImageView imageViewZoom1, imageViewZoom2, imageViewZoom3, imageViewZoom4, imageViewZoom5, imageViewZoom14, imageViewZoom15, imageViewZoom16, imageViewZoom17;

    /**
     * Step values read from the "mode" intent extra; without the extra the screen starts at
     * PHOTO_MODE_PRODUIT.
     */
    public static final int PHOTO_MODE_PRODUIT = 1;
    public static final int PHOTO_MODE_INGREDIENT = 2;
    public static final int PHOTO_MODE_INFOS = 3;
    private int PHOTO_MODE_CURRENT = PHOTO_MODE_PRODUIT;
    /**
     * From "add_once". When true, confirming the product photo hands off at once instead of moving
     * to the ingredient step, and addPhoto adds to the prediction's existing OCR list instead of
     * the local one.
     */
    private boolean addOnce = false;
    /**
     * From "retake"; only consulted inside the addOnce branch of addPhoto, where it replaces the
     * active OCR file instead of appending one.
     */
    private boolean retake = false;
    /**
     * Mirrors the torch: switchFlash flips it, and every successful capture turns the torch off
     * and resets it to false.
     */
    private boolean flashOn = false;
    /**
     * Per-step markers. The automatic popin is skipped when a marker equals datePopin. They start
     * as "" and become null for a connected user with nothing stored, which is why each comparison
     * checks for null first.
     */
    private String hidePopinProduit = "";
    private String hidePopinIngredient = "";
    private String hidePopinInfos = "";
    /**
     * Value stored for a step when the popin is closed with the checkbox ticked; any other stored
     * value, including "", leaves that popin showing automatically.
     */
    private String datePopin = "2023073101";


    /**
     * Registers the receiver, starts camera binding and reads the launch extras; camera and
     * imageCapture stay unset until the provider listener runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (cancelTakePhotoReceiver == null) {
            cancelTakePhotoReceiver = new CancelTakePhotoReceiver(this);
        }
        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps out; the matching
        // unregisterReceiver is in onDestroy.
        IntentFilter filter = new IntentFilter("com.lanvoza.TAKE_PHOTO");
        registerReceiver(cancelTakePhotoReceiver, filter, RECEIVER_NOT_EXPORTED);

        userUtils = UserUtils.getInstance(this);

        // getInstance returns a future; the listener below runs on the main thread once the
        // provider is ready, so it can touch views directly.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                // Both use cases are fixed to ROTATION_0; each capture's real orientation is
                // applied later in onCaptureSuccess from getRotationDegrees.
                imageCapture = new ImageCapture.Builder()
                        .setTargetRotation(Surface.ROTATION_0)
                        .build();
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder()
                        .setTargetRotation(Surface.ROTATION_0)
                        .build();

                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
                // Clears any use cases previously bound to the provider before binding preview and
                // capture to this activity's lifecycle, so the camera starts and stops with it.
                cameraProvider.unbindAll();
                camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
                // The flash button is only offered when the bound camera reports a flash unit,
                // because switchFlash drives the torch.
                if (camera.getCameraInfo().hasFlashUnit()) {
                    buttonFlash.setVisibility(View.VISIBLE);
                } else {
                    buttonFlash.setVisibility(View.GONE);
                }

            } catch (ExecutionException e) {
                // Failures are only logged; the flash button and camera are then left as they were
                // and capture cannot run.
                Log.v(LOGTAG, "onCreate: catch " + e.toString());
            } catch (InterruptedException e) {
                Log.v(LOGTAG, "onCreate: catch " + e.toString());
            }

        }, ContextCompat.getMainExecutor(this));

        Intent intent = getIntent();
        // Each extra falls back to a default when absent: PRODUIT step, no add_once, no retake.
        PHOTO_MODE_CURRENT = intent.getIntExtra("mode", PHOTO_MODE_PRODUIT);
        addOnce = intent.getBooleanExtra("add_once", false);
        retake = intent.getBooleanExtra("retake", false);
        // A serialized Prediction takes priority; otherwise a new one is filled from the ean,
        // eans, id_marque_produit and topLevelCategory extras.
        prediction = (Prediction) intent.getSerializableExtra("prediction");
        if (prediction == null) {
            prediction = new Prediction();
            prediction.setEan(intent.getStringExtra("ean"));
            prediction.setEans(intent.getStringArrayListExtra("eans"));
            prediction.setId_marque_produit(intent.getStringExtra("id_marque_produit"));
            prediction.setTopLevelCategory(intent.getStringExtra("topLevelCategory"));
        }
    }

    /**
     * Hides the preview overlay and its spinner on every return, for example after
     * AnalyseCreateActivity_, which is started without finishing this screen, so the live camera
     * shows again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        constraintLayoutApercu.setVisibility(View.GONE);
        progressBarApercu.setVisibility(View.GONE);
    }

    /**
     * Shares the tapped thumbnail's Drawable with the full-screen ZoomageView and shows the
     * overlay; the cast means it may only be given ShapeableImageView views. The overlay closes on
     * a tap on the enlarged image or on back.
     */
    public void drawableZoom(View view) {
        Drawable drawable = ((ShapeableImageView) view).getDrawable();
        imageViewDrawableZoom.setImageDrawable(drawable);
        relativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on every start, so listeners, the pager adapter and the tab mediator are rebuilt each
     * time. The pager setup must come before refreshLayoutMode, which reads viewPager and
     * viewPagerAdapter in the ingredient step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        imageViewZoom1 = findViewById(R.id.imageViewZoom1);
        imageViewZoom1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawableZoom(v);
            }
        });
        imageViewZoom2 = findViewById(R.id.imageViewZoom2);
        imageViewZoom2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawableZoom(v);
            }
        });
        imageViewZoom3 = findViewById(R.id.imageViewZoom3);
        imageViewZoom3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawableZoom(v);
            }
        });
        imageViewZoom4 = findViewById(R.id.imageViewZoom4);
        imageViewZoom4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawableZoom(v);
            }
        });
        imageViewZoom5 = findViewById(R.id.imageViewZoom5);
        imageViewZoom5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawableZoom(v);
            }
        });
        imageViewZoom14 = findViewById(R.id.imageViewZoom14);
        imageViewZoom14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawableZoom(v);
            }
        });
        imageViewZoom15 = findViewById(R.id.imageViewZoom15);
        imageViewZoom15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawableZoom(v);
            }
        });
        imageViewZoom16 = findViewById(R.id.imageViewZoom16);
        imageViewZoom16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawableZoom(v);
            }
        });
        imageViewZoom17 = findViewById(R.id.imageViewZoom17);
        imageViewZoom17.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawableZoom(v);
            }
        });
        // Tapping the enlarged image closes the zoom overlay.
        imageViewDrawableZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeLayout.setVisibility(View.GONE);
            }
        });

        // viewpager
        viewPager = findViewById(R.id.viewPager);
        // Two help pages, STEP1 then STEP2, shown in the ingredient step's popin.
        viewPagerAdapter = new AssistantViewPagerAdapter(getSupportFragmentManager(), getLifecycle());
        viewPagerAdapter.addFragment(AssistantSectionFragment.newInstance(AssistantSectionFragment.STEP1));
        viewPagerAdapter.addFragment(AssistantSectionFragment.newInstance(AssistantSectionFragment.STEP2));
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        viewPager.setAdapter(viewPagerAdapter);

        tabLayout = findViewById(R.id.tabLayout);
        // The strategy sets no tab text; it only makes the tab strip visible once tabs are
        // created.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tabLayout.setVisibility(View.VISIBLE);
            }
        });
        tabLayoutMediator.attach();

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Page 0 gets the ingredient title and a "next" label, page 1 the rounded-product
                // help title and "OK". This matches hidePopin, which advances the pager from page
                // 0 and closes the popin from the last page.
                if (position == 0) {
                    textPopinTitle.setText(getResources().getString(R.string.takeIngredientPhoto));
                    buttonPopinOk.setText(R.string.next);
                } else if (position == 1) {
                    textPopinTitle.setText(getResources().getString(R.string.assistantHelpRoundedProduct));
                    buttonPopinOk.setText("OK");
                }
                viewPagerAdapter.notifyDataSetChanged();
            }
        });


        refreshLayoutMode();

        // Markers are keyed by user id, for example "popinProduit_" plus the id, so each account
        // keeps its own choice. When not connected the fields stay "", the popin always shows, and
        // nothing is saved.
        if (userUtils.isConnect()) {
            sharedPreferences = getSharedPreferences("add_photos", Context.MODE_PRIVATE);
            hidePopinProduit = sharedPreferences.getString("popinProduit_" + userUtils.getId(), null);
            hidePopinIngredient = sharedPreferences.getString("popinIngredient_" + userUtils.getId(), null);
            hidePopinInfos = sharedPreferences.getString("popinInfos_" + userUtils.getId(), null);
        }

        // With the markers loaded, decides automatically whether the current step's popin opens.
        showPopin(false);

        // The tools bar reopens the popin on demand, whatever the stored marker says.
        linearLayoutTools.setOnClickListener(view -> showPopin(true));

        linearLayoutCheckbox.setOnClickListener(view -> checkboxAlerte.toggle());

        // Confirm only becomes visible after onCaptureSuccess in the product and info steps. The
        // ingredient step has no branch here because its capture is processed as soon as it
        // arrives.
        buttonPhotoConfirm.setOnClickListener(view -> {

            if (PHOTO_MODE_CURRENT == PHOTO_MODE_PRODUIT) {

                // On garde le fichier Produit du côté de l'activité
                fileProduit = bitmapToFile(bitmapProduit, true);
                // With addOnce, the product file goes onto the prediction and AnalyseTagsActivity_
                // receives it with newPhotoProduit; this screen finishes so back does not return
                // to it.
                if (addOnce) {
                    prediction.setFileImageProduit(fileProduit);

                    Intent intent = new Intent(CameraXActivity.this, AnalyseTagsActivity_.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("fromAddPhotos", true);
                    bundle.putBoolean("newPhotoProduit", true);
                    bundle.putSerializable("prediction", prediction);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                } else {
                    // On passe au mode INGREDIENT
                    PHOTO_MODE_CURRENT = PHOTO_MODE_INGREDIENT;
                    // Moving to INGREDIENT redraws the header and reruns the popin decision;
                    // fileProduit waits until addPhoto attaches it to the prediction.
                    refreshLayoutMode();
                    constraintLayoutApercu.setVisibility(View.GONE);
                }
            } else if (PHOTO_MODE_CURRENT == PHOTO_MODE_INFOS) {
                // Saved at low definition; since the mode is INFOS, the file name starts with
                // "infos", so addPhoto hands off to AnalyseTagsActivity_.
                addPhoto(bitmapInfos, true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is always set by onCreate, so this pairs each registration with one
        // unregistration.
        if (cancelTakePhotoReceiver != null) {
            unregisterReceiver(cancelTakePhotoReceiver);
        }
    }

    /**
     * Saves the bitmap through bitmapToFile, where smallSize selects the 750 px or the 3072 px
     * limit, records the file in the prediction, and hands off only for info files.
     */
    private void addPhoto(Bitmap bitmap, boolean smallSize) {
        File file = bitmapToFile(bitmap, smallSize);

        if (addOnce) {

            // A retake removes the entry at the active index and appends the new file at the end.
            // The active index then points to the new file.
            if (retake) {
                // Example: files [a, b, c] with active index 1. Then b is removed, giving [a, c];
                // the new file d is appended, giving [a, c, d]; and the active index becomes 2.
                int indexCopy = prediction.getIndexFileOCRActive();
                prediction.removeFileOCRArrayList(indexCopy);
                prediction.addFileOCRArrayList(file);
                prediction.setIndexFileOCRActive(prediction.getFileOCRArrayList().size() - 1);
            } else {
                // The new file is appended and becomes active at its position at the end, for
                // example with 3 files it becomes 3. On an empty list it is forced to 0, because
                // nothing has been added yet.
                int indexNew = prediction.getFileOCRArrayList().size();
                int indexActive = indexNew;
                if (prediction.getFileOCRArrayList().size() == 0) {
                    indexActive = 0;
                }
                prediction.addFileOCRArrayList(file);
                prediction.setIndexFileOCRActive(indexActive);
            }
        } else {
            // Without addOnce, the local list and the product file are set on the prediction on
            // every call, so after two ingredient photos it carries both files plus fileProduit.
            filesIngredients.add(file);

            prediction.setFileImageProduit(fileProduit);
            prediction.setFileOCRArrayList(filesIngredients);
        }

        // Only files saved in the INFOS step carry this prefix, so ingredient photos fall through
        // and their caller continues.
        if (file.getName().startsWith("infos")) {
            Intent intent = new Intent(CameraXActivity.this, AnalyseTagsActivity_.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("fromAddPhotos", true);
            bundle.putSerializable("prediction", prediction);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }

    /**
     * With manual true, the popin always opens and the checkbox only reflects the stored marker.
     * With manual false, a marker equal to datePopin hides the popin and shows the tools bar with
     * the box ticked; otherwise the popin opens with the box cleared. For example, a null or ""
     * marker in the PRODUIT step opens the popin.
     */
    private void showPopin(boolean manual) {
        if (manual) {
            if (PHOTO_MODE_CURRENT == PHOTO_MODE_PRODUIT) {
                if (hidePopinProduit != null && hidePopinProduit.equals(datePopin)) {
                    checkboxAlerte.setChecked(true);
                } else {
                    checkboxAlerte.setChecked(false);
                }
            } else if (PHOTO_MODE_CURRENT == PHOTO_MODE_INGREDIENT) {
                if (hidePopinIngredient != null && hidePopinIngredient.equals(datePopin)) {
                    checkboxAlerte.setChecked(true);
                } else {
                    checkboxAlerte.setChecked(false);
                }
            } else if (PHOTO_MODE_CURRENT == PHOTO_MODE_INFOS) {
                if (hidePopinInfos != null && hidePopinInfos.equals(datePopin)) {
                    checkboxAlerte.setChecked(true);
                } else {
                    checkboxAlerte.setChecked(false);
                }
            }
            linearLayoutPopin.setVisibility(View.VISIBLE);
            linearLayoutTools.setVisibility(View.GONE);
        } else {

            if (PHOTO_MODE_CURRENT == PHOTO_MODE_PRODUIT) {
                if (hidePopinProduit != null && hidePopinProduit.equals(datePopin)) {
                    checkboxAlerte.setChecked(true);
                    linearLayoutPopin.setVisibility(View.GONE);
                    linearLayoutTools.setVisibility(View.VISIBLE);
                } else {
                    checkboxAlerte.setChecked(false);
                    linearLayoutPopin.setVisibility(View.VISIBLE);
                    linearLayoutTools.setVisibility(View.GONE);
                }
            } else if (PHOTO_MODE_CURRENT == PHOTO_MODE_INGREDIENT) {
                if (hidePopinIngredient != null && hidePopinIngredient.equals(datePopin)) {
                    checkboxAlerte.setChecked(true);
                    linearLayoutPopin.setVisibility(View.GONE);
                    linearLayoutTools.setVisibility(View.VISIBLE);
                } else {
                    checkboxAlerte.setChecked(false);
                    linearLayoutPopin.setVisibility(View.VISIBLE);
                    linearLayoutTools.setVisibility(View.GONE);
                }
            } else if (PHOTO_MODE_CURRENT == PHOTO_MODE_INFOS) {
                if (hidePopinInfos != null && hidePopinInfos.equals(datePopin)) {
                    checkboxAlerte.setChecked(true);
                    linearLayoutPopin.setVisibility(View.GONE);
                    linearLayoutTools.setVisibility(View.VISIBLE);
                } else {
                    checkboxAlerte.setChecked(false);
                    linearLayoutPopin.setVisibility(View.VISIBLE);
                    linearLayoutTools.setVisibility(View.GONE);
                }
            }
        }
    }

    @Click(R.id.buttonPopinOk)
    void hidePopin() {
        // In the ingredient step, OK first walks the help pages. With the two fragments added in
        // onStart, page 0 moves to page 1, and page 1 closes the popin.
        if (PHOTO_MODE_CURRENT == PHOTO_MODE_INGREDIENT && viewPager.getCurrentItem() < (viewPagerAdapter.getItemCount() - 1)) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            linearLayoutPopin.setVisibility(View.GONE);
            linearLayoutTools.setVisibility(View.VISIBLE);

            // Only connected users persist a choice. A ticked box stores datePopin and a cleared
            // box stores "" under the step's per-user key, and apply writes it in the background.
            if (userUtils.isConnect()) {
                if (PHOTO_MODE_CURRENT == PHOTO_MODE_PRODUIT) {
                    if (checkboxAlerte.isChecked()) {
                        hidePopinProduit = datePopin;
                    } else {
                        hidePopinProduit = "";
                    }
                    sharedPreferences.edit().putString("popinProduit_" + userUtils.getId(), hidePopinProduit).apply();
                } else if (PHOTO_MODE_CURRENT == PHOTO_MODE_INGREDIENT) {
                    if (checkboxAlerte.isChecked()) {
                        hidePopinIngredient = datePopin;
                    } else {
                        hidePopinIngredient = "";
                    }
                    sharedPreferences.edit().putString("popinIngredient_" + userUtils.getId(), hidePopinIngredient).apply();
                } else if (PHOTO_MODE_CURRENT == PHOTO_MODE_INFOS) {
                    if (checkboxAlerte.isChecked()) {
                        hidePopinInfos = datePopin;
                    } else {
                        hidePopinInfos = "";
                    }
                    sharedPreferences.edit().putString("popinInfos_" + userUtils.getId(), hidePopinInfos).apply();
                }
            }
        }
    }

    /**
     * Sets the header icon and text, the popin title and icon, and the one help layout matching
     * the step, then reruns the popin decision. Any value other than the three steps changes none
     * of the step-specific views.
     */
    private void refreshLayoutMode() {

        if (PHOTO_MODE_CURRENT == PHOTO_MODE_PRODUIT) {
            iconTopMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_flacon__64));
            textTopMode.setText(getResources().getString(R.string.takeAProductPhoto));
            textPopinTitle.setText(getResources().getString(R.string.takeAProductPhoto));
            iconPopin.setImageDrawable(getResources().getDrawable(R.drawable.ic_flacon__64));

            linearLayoutHelpProduit.setVisibility(View.VISIBLE);
            linearLayoutHelpIngredients.setVisibility(View.GONE);
            linearLayoutHelpInfos.setVisibility(View.GONE);

        } else if (PHOTO_MODE_CURRENT == PHOTO_MODE_INGREDIENT) {
            iconTopMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_select_all__64));
            textTopMode.setText(getResources().getString(R.string.takeIngredientPhoto));
            textPopinTitle.setText(getResources().getString(R.string.takeIngredientPhoto));
            iconPopin.setImageDrawable(getResources().getDrawable(R.drawable.ic_select_all__64));

            linearLayoutHelpProduit.setVisibility(View.GONE);
            linearLayoutHelpIngredients.setVisibility(View.VISIBLE);
            linearLayoutHelpInfos.setVisibility(View.GONE);

            // The label follows the pager position just as onPageSelected does: "next" while later
            // pages remain, "OK" on the last.
            if (PHOTO_MODE_CURRENT == PHOTO_MODE_INGREDIENT && viewPager.getCurrentItem() < (viewPagerAdapter.getItemCount() - 1)) {
                buttonPopinOk.setText(R.string.next);
            } else {
                buttonPopinOk.setText("OK");
            }

        } else if (PHOTO_MODE_CURRENT == PHOTO_MODE_INFOS) {
            iconTopMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_infos__64));
            textTopMode.setText(getResources().getString(R.string.takeInformationPhoto));
            textPopinTitle.setText(getResources().getString(R.string.takeInformationPhoto));
            iconPopin.setImageDrawable(getResources().getDrawable(R.drawable.ic_infos__64));

            linearLayoutHelpProduit.setVisibility(View.GONE);
            linearLayoutHelpIngredients.setVisibility(View.GONE);
            linearLayoutHelpInfos.setVisibility(View.VISIBLE);
        }

        // Every layout change ends with the automatic popin decision, so switching steps can
        // reopen the help.
        showPopin(false);
    }

    @Click
    void takePhoto() {
        // The shutter is disabled while a capture is pending. The product and info branches
        // re-enable it at once; the ingredient branch leaves it off until
        // cancelLastPhotoIngredient, onPause or onError.
        takePhoto.setEnabled(false);
        takePhoto.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        long name = System.currentTimeMillis();
        ContentValues contentValues;
        contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(
                this.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues).build();

        // The current preview frame is shown immediately as a placeholder while the
        // full-resolution capture runs.
        Bitmap bitmapTmp = previewView.getBitmap();

        // Product and info keep the placeholder bitmap and hide confirm and cancel behind a
        // spinner until onCaptureSuccess replaces it. The ingredient step only shows the overlay.
        if (PHOTO_MODE_CURRENT == PHOTO_MODE_PRODUIT) {
            bitmapProduit = bitmapTmp;
            imageApercu.setImageBitmap(bitmapTmp);
            progressBarApercu.setVisibility(View.VISIBLE);
            constraintLayoutApercu.setVisibility(View.VISIBLE);
            buttonPhotoCancel.setVisibility(View.GONE);
            buttonPhotoConfirm.setVisibility(View.GONE);
            takePhoto.setEnabled(true);
            takePhoto.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else if (PHOTO_MODE_CURRENT == PHOTO_MODE_INGREDIENT) {
            imageApercu.setImageBitmap(bitmapTmp);
            constraintLayoutApercu.setVisibility(View.VISIBLE);
            progressBarApercu.setVisibility(View.VISIBLE);
            buttonPhotoCancel.setVisibility(View.GONE);
            buttonPhotoConfirm.setVisibility(View.GONE);
        } else if (PHOTO_MODE_CURRENT == PHOTO_MODE_INFOS) {
            bitmapInfos = bitmapTmp;
            imageApercu.setImageBitmap(bitmapTmp);
            progressBarApercu.setVisibility(View.VISIBLE);
            constraintLayoutApercu.setVisibility(View.VISIBLE);
            buttonPhotoCancel.setVisibility(View.GONE);
            buttonPhotoConfirm.setVisibility(View.GONE);
            takePhoto.setEnabled(true);
            takePhoto.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        // The in-memory callback delivers the image on the main thread as an ImageProxy; no file
        // is written by CameraX here.
        imageCapture.takePicture(ContextCompat.getMainExecutor(this), new ImageCapture.OnImageCapturedCallback() {

            @SuppressLint("UnsafeOptInUsageError")
            @Override
            public void onCaptureSuccess(@NonNull ImageProxy image) {
                // The torch is switched off after every capture, and the button and flashOn are
                // reset to match.
                camera.getCameraControl().enableTorch(false);
                buttonFlash.setAlpha(0.5f);
                flashOn = false;

                imageSource = image;
                // getBitmap decodes the JPEG bytes, and the reported rotation (0, 90, 180 or 270)
                // is passed to Tools.rotateBitmap so the saved image is upright despite the fixed
                // ROTATION_0 target.
                Bitmap bitmap = Tools.rotateBitmap(getBitmap(image), image.getImageInfo().getRotationDegrees());

                if (PHOTO_MODE_CURRENT == PHOTO_MODE_PRODUIT) {
                    bitmapProduit = bitmap;

                    progressBarApercu.setVisibility(View.GONE);
                    constraintLayoutApercu.setVisibility(View.VISIBLE);
                    buttonPhotoCancel.setVisibility(View.VISIBLE);
                    buttonPhotoConfirm.setVisibility(View.VISIBLE);
                    takePhoto.setEnabled(true);
                    takePhoto.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                } else if (PHOTO_MODE_CURRENT == PHOTO_MODE_INGREDIENT) {
                    // The full-size capture is saved with the 3072 px limit and the prediction
                    // goes to AnalyseCreateActivity_. This activity is not finished, so onResume
                    // hides the overlay on return.
                    addPhoto(bitmap, false);
                    Intent intent = new Intent(CameraXActivity.this, AnalyseCreateActivity_.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("fromAddPhotos", true);
                    bundle.putInt("mode", 1);
                    bundle.putBoolean("edit", true);
                    bundle.putSerializable("prediction", prediction);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (PHOTO_MODE_CURRENT == PHOTO_MODE_INFOS) {
                    bitmapInfos = bitmap;

                    progressBarApercu.setVisibility(View.GONE);
                    constraintLayoutApercu.setVisibility(View.VISIBLE);
                    buttonPhotoCancel.setVisibility(View.VISIBLE);
                    buttonPhotoConfirm.setVisibility(View.VISIBLE);
                    takePhoto.setEnabled(true);
                    takePhoto.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }

                // Closed only after the bitmap has been decoded from its buffer; without closing,
                // CameraX would run out of frames for later captures.
                imageSource.close();
            }

            // A failed capture restores the shutter and hides the overlay, leaving bitmapProduit
            // or bitmapInfos holding the preview frame.
            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                Log.v(LOGTAG, "onError: " + exception.toString());
                progressBarApercu.setVisibility(View.GONE);
                constraintLayoutApercu.setVisibility(View.GONE);
                takePhoto.setEnabled(true);
                takePhoto.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Re-enables the shutter so leaving the screen mid-capture does not leave it disabled.
        takePhoto.setEnabled(true);
    }

    /**
     * For ImageCapture's default in-memory format, plane 0 holds the compressed JPEG bytes. rewind
     * reads them from position 0, and decodeByteArray returns null when the bytes do not decode.
     */
    private Bitmap getBitmap(ImageProxy image) {
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();

        buffer.rewind();
        byte[] bytes = new byte[buffer.capacity()];
        buffer.get(bytes);
        byte[] clonedBytes = bytes.clone();
        return BitmapFactory.decodeByteArray(clonedBytes, 0, clonedBytes.length);
    }

    /**
     * Caps the longest side, then writes a JPEG. Example: 4000x3000 with lowDef is wider than
     * tall, so it goes to scaleToFitWidth with 750; 2000x4000 without lowDef goes to
     * scaleToFitHeight with 3072; and 700x500 with lowDef is written unchanged.
     */
    private File bitmapToFile(Bitmap bitmap, boolean lowDef) {

        if (lowDef) {
            if (bitmap.getWidth() > 750 || bitmap.getHeight() > 750) {
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    bitmap = BitmapScaler.scaleToFitWidth(bitmap, 750);
                } else {
                    bitmap = BitmapScaler.scaleToFitHeight(bitmap, 750);
                }
            }
        } else {
            if (bitmap.getWidth() > 3072 || bitmap.getHeight() > 3072) {
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    bitmap = BitmapScaler.scaleToFitWidth(bitmap, 3072);
                } else {
                    bitmap = BitmapScaler.scaleToFitHeight(bitmap, 3072);
                }
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the JPEG at maximum quality; only the scaling above reduces size.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

        // Whole seconds, giving names such as "ingredients_<seconds>.jpg"; two saves in the same
        // second and step share one path.
        String timestamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();

        // Only the INFOS step uses "infos"; product and ingredient photos are both named
        // "ingredients", and addPhoto relies on this prefix to detect info files.
        String prefixSave = "ingredients";
        if (PHOTO_MODE_CURRENT == PHOTO_MODE_INFOS) {
            prefixSave = "infos";
        }

        // getExternalFilesDir is the app's own storage, which needs no storage permission and is
        // removed with the app.
        File fileCreate = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), prefixSave + "_" + timestamp + ".jpg");

        // Write failures are rethrown unchecked and stop the caller; the stream is closed in
        // finally whether the write succeeds or not.
        try {
            FileOutputStream fos = new FileOutputStream(fileCreate);
            try {
                fos.write(out.toByteArray());
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }


        return fileCreate;
    }

    @Click
    void switchFlash(View view) {
        // Needs a bound camera; the button is only visible when the camera has a flash. The alpha
        // of 1 for on and 0.5 for off is the only visual state.
        if (flashOn) {
            camera.getCameraControl().enableTorch(false);
            buttonFlash.setAlpha(0.5f);
            flashOn = false;
        } else {
            camera.getCameraControl().enableTorch(true);
            buttonFlash.setAlpha(1f);
            flashOn = true;
        }
    }

    @Click
    void cancelPhoto() {
        // Dismisses the preview and restores the shutter; the held bitmap stays until the next
        // capture overwrites it.
        constraintLayoutApercu.setVisibility(View.GONE);
        takePhoto.setEnabled(true);
        takePhoto.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Undoes the last ingredient photo in both lists and returns to the ingredient step. Example:
     * with three OCR files, index 2 is removed and the active index becomes 1; with one file it
     * becomes -1, clamped to 0.
     */
    @Override
    public void cancelLastPhotoIngredient() {
        if (filesIngredients.size() > 0) {
            int index = filesIngredients.size() - 1;
            if (filesIngredients.get(index) != null) {
                filesIngredients.remove(index);
            }
        }

        if (prediction != null && prediction.getFileOCRArrayList() != null && prediction.getFileOCRArrayList().size() > 0) {
            int index = prediction.getFileOCRArrayList().size() - 1;
            if (prediction.getFileOCRArrayList().get(index) != null) {
                prediction.getFileOCRArrayList().remove(index);
                int indexActive = index - 1;
                if (indexActive < 0) {
                    indexActive = 0;
                }
                prediction.setIndexFileOCRActive(indexActive);
            }
        }

        takePhoto.setEnabled(true);
        takePhoto.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // The mode is forced back to INGREDIENT and redrawn, which also reruns the popin decision.
        PHOTO_MODE_CURRENT = PHOTO_MODE_INGREDIENT;
        refreshLayoutMode();
    }

    @Override
    public void finishActivity() {
        // Lets the TakePhotoInterface caller close this screen.
        finish();
    }

    @Override
    public void onBackPressed() {
        // An open zoom overlay takes the first back press; only after that does back leave the
        // activity.
        if (relativeLayout.getVisibility() == View.VISIBLE) {
            relativeLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private void setUpTapToFocus() {
        // A tap triggers focus and metering at the touched point only on ACTION_UP. Returning true
        // for every action consumes the whole gesture, and disableAutoCancel keeps the focus until
        // the next tap starts a new action.
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // get the MeteringPointFactory from PreviewView
                        MeteringPointFactory factory = previewView.getMeteringPointFactory();

                        // create a MeteringPoint from the tap coordinates
                        MeteringPoint point = factory.createPoint(event.getX(), event.getY());

                        // create a MeteringAction. This defaults to FLAG_AF | FLAG_AE | FLAG_AWB
                        FocusMeteringAction action = new FocusMeteringAction.Builder(point).disableAutoCancel().build();

                        // trigger the focus and metering
                        camera.getCameraControl().startFocusAndMetering(action);

                        return true;
                    default:
                        return true;
                }
            }
        });
    }
}

/*
 * Scans product barcodes with the camera through ML Kit inside a CameraX controller, votes over a
 * short window of detections to settle on one 13-digit code, then either opens the product page
 * directly or fetches a compact product summary and shows it in a bottom sheet. initScan rebuilds
 * the pipeline on every onResume, and its analyzer callback gathers candidate codes in
 * tmpBarcodes, picks a winner, pauses scanning through scanPaused and re-arms after a delay. The
 * summary comes back through apiResult, which fills the sheet, or through apiError, which hides
 * it. When a routine is passed in the intent, the screen is in routine mode: apiResult sends the
 * code to the routine product editor instead, and a broadcast receiver closes the screen once the
 * routine is updated. The direct-to-page switch is read from the user settings at creation and
 * written back either to the signed-in user's parameters or to local preferences.
 */
package com.lanvoza;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.mlkit.vision.MlKitAnalyzer;
import androidx.camera.view.LifecycleCameraController;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.interfaces.Detector;
import com.lanvoza.api.HistoryApi;
import com.lanvoza.api.ProductApi;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.History;
import com.lanvoza.model.HistoryFavorites;
import com.lanvoza.model.Parameter;
import com.lanvoza.model.ProductItem;
import com.lanvoza.model.Routine;
import com.lanvoza.model.RoutineInferface;
import com.lanvoza.model.RoutineProduct;
import com.lanvoza.model.StatCount;
import com.lanvoza.model.User;
import com.lanvoza.receiver.RoutineBroadcastReceiver;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.HFUtils;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements ApiDelegate<ProductItem> so that productApi.getProductMini reports back through
 * apiResult or apiError. Implements RoutineInferface so the routine broadcast receiver registered
 * in onCreate can call updateRoutine on it.
 */
public class ScanZxingActivity extends CameraPermissionActivity implements ApiDelegate<ProductItem>, RoutineInferface {

    /**
     * Built from the runtime class, so a subclass gets a tag with its own simple name.
     */
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * Panel shown while camera permission is missing, with a button that opens the app's system
     * settings; onCameraPermissionGranted hides it.
     */
    private LinearLayout layoutNoPermission;

    /**
     * Scan frame overlay, hidden from the moment a code is accepted until the 1500 ms re-arm in
     * initScan shows it again.
     */
    private ConstraintLayout scannerBorderLayout;

    /**
     * Drives the product summary sheet: apiResult expands it, and it is hidden by the close icon,
     * by apiError and on the direct-to-page path.
     */
    private BottomSheetBehavior bottomSheetBehavior;

    // TOPBAR
    private ImageButton switchFlashlightButton;
    /**
     * Alpha 0.5 means goToFiche is on (scans open the product page directly) and alpha 1 means the
     * mini summary sheet is used.
     */
    private ImageButton switchMiniFicheButton;
    /**
     * Hidden unconditionally in onCreate, and its alpha mirrors restrictionOn when
     * switchRestriction runs.
     */
    private ImageButton switchRestrictionButton;


    // BOTTOM SHEET BANNER
    private FrameLayout bottomSheetBanner;

    /**
     * Views of the summary sheet, all filled or hidden by apiResult according to whether a product
     * was found and which scores it carries.
     */
    private ImageView imageViewClose, imageProduit, imageComment, imageAddPhotos;

    /**
     * noteSur20 holds the main score; noteSur20Alt and sur20Alt hold the alternative score, which
     * is shown only under the beta condition in apiResult.
     */
    private TextView nomProduit, marqueProduit, sur20Alt, noteSur20Alt, noteSur20, buttonComment, buttonOpen;

    // ADD PHOTOS
    private LinearLayout layoutAddPhotos;

    // NOTE AVEC TOUS LES RÉGLAGES
    private LinearLayout linearLayoutNoteSur20;

    // NON NOTÉ
    private LinearLayout linearLayoutUnrated;

    /**
     * Its background is tinted with the colour that Tools.getColorSur20 picks for the main score.
     */
    private LinearLayout linearLayoutBackNoteSur20;

    //NOTE SANS LES RÉGLAGES
    private LinearLayout linearLayoutBackNoteSur20Alt;

    // COMMENT AND OPEN FICHE BUTTON
    private LinearLayout layoutComment, layoutOpen;

    /**
     * Logs a "scan_ok" event carrying the EAN for every accepted scan.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Camera preview surface; initScan attaches each new controller to it.
     */
    private PreviewView previewView;

    private Camera camera;

    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    private Preview previewUseCase;
    private ImageCapture imageCapture;
    private CameraSelector cameraSelector;
    private ProcessCameraProvider cameraProvider;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    /**
     * Recreated by every initScan call after the previous one is unbound; switchFlash also reads
     * it to reach the torch.
     */
    private LifecycleCameraController lifecycleCameraController;
    /**
     * ML Kit client from the latest initScan; closed before it is replaced and again in onDestroy.
     */
    private BarcodeScanner barcodeScanner;

    /**
     * Torch state flipped by switchFlash; starts off.
     */
    private boolean flashOn = false;
    private boolean restrictionOn = false;
    /**
     * When true outside routine mode, an accepted code opens the product page at once instead of
     * fetching the mini summary.
     */
    private boolean goToFiche = false;
    /**
     * Every candidate read since the current window began, duplicates included, since the vote
     * counts occurrences. GS1 QR and Data Matrix matches add five copies per read. The re-arm
     * replaces it with an empty list.
     */
    private ArrayList<String> tmpBarcodes = new ArrayList<>();
    /**
     * ean is the accepted, normalised 13-digit code that apiResult and its click listeners use;
     * lastCapturedEan is the previous candidate, kept for counting consecutive identical reads.
     */
    private String ean, lastCapturedEan;

    // Variables pour gérer le nt de scan
    private long tStart = -1;
    /**
     * While true the analyzer drops every frame; set when a code is accepted and cleared 1500 ms
     * later.
     */
    private boolean scanPaused = false;
    /**
     * Number of identical candidates read in a row, across frames and across barcodes within a
     * frame; reaching MIN_COUNT_EAN_FIABLE closes the window early.
     */
    private int sameCapturedEanCount = 0;

    /**
     * Length of a voting window in ms, counted from tStart.
     */
    private final long MAX_TIMER = 500;
    // Le nb de fois mini un EAN doit etre scanné pour etre pris en compte
    private final int MIN_COUNT_EAN_SCANNED = 2;
    // Le nb de fois mini un EAN doit etre scanné pour etre fiable
    private final int MIN_COUNT_EAN_FIABLE = 5;

    /**
     * True when the accepted code won the vote with at least MIN_COUNT_EAN_FIABLE reads. It
     * selects the not-found wording and gates the add-photo and login actions in apiResult.
     */
    private boolean isEanFiable = false;
    /**
     * Runs the delayed re-arm that ends the pause after an accepted scan.
     */
    private Handler handler = new Handler();

    private UserUtils userUtils;
    private User user;
    /**
     * Set when a tap sends the user to the login screen, so the next onResume refreshes the
     * buttonOpen label once and clears it.
     */
    private boolean afterLogin = false;

    private ProductApi productApi = new ProductApi();
    private HistoryApi historyApi = new HistoryApi();

    /**
     * Registered only in routine mode and unregistered in onDestroy.
     */
    private RoutineBroadcastReceiver routineBroadcastReceiver;
    /**
     * Non-null means routine mode, in which scanned products go to the routine product editor
     * instead of a product page.
     */
    private Routine routine = null;
    private RoutineProduct routineProduct = null;
    /**
     * Passed on unchanged to the editor; defaults to EditProductRoutineActivity.MODE_ADD when the
     * intent has no "mode" extra, and position defaults to 0.
     */
    private Integer mode = null;
    private Integer position = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All routine extras are optional; when "routine" is absent the screen works as a plain
        // scanner.
        Intent intent = getIntent();
        routine = (Routine) intent.getSerializableExtra("routine");
        routineProduct = (RoutineProduct) intent.getSerializableExtra("routineProduct");
        mode = intent.getIntExtra("mode", EditProductRoutineActivity.MODE_ADD);
        position = intent.getIntExtra("position", 0);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The layout must be set before any findViewById below, which would otherwise return null.
        setContentView(R.layout.activity_scanzxing);

        layoutNoPermission = findViewById(R.id.layoutNoPermission);

        scannerBorderLayout = findViewById(R.id.scannerBorderLayout);
        switchFlashlightButton = findViewById(R.id.imageButtonFlash);
        switchMiniFicheButton = findViewById(R.id.imageButtonMiniFiche);
        switchRestrictionButton = findViewById(R.id.imageButtonRestriction);


        bottomSheetBanner = findViewById(R.id.bottomSheetBanner);
        imageViewClose = findViewById(R.id.imageViewClose);
        nomProduit = findViewById(R.id.nomProduit);
        marqueProduit = findViewById(R.id.marqueProduit);
        imageProduit = findViewById(R.id.imageProduit);
        linearLayoutNoteSur20 = findViewById(R.id.linearLayoutNoteSur20);
        linearLayoutBackNoteSur20 = findViewById(R.id.linearLayoutBackNoteSur20);
        noteSur20 = findViewById(R.id.noteSur20);
        sur20Alt = findViewById(R.id.sur20Alt);
        linearLayoutBackNoteSur20Alt = findViewById(R.id.linearLayoutBackNoteSur20Alt);
        noteSur20Alt = findViewById(R.id.noteSur20Alt);

        linearLayoutUnrated = findViewById(R.id.linearLayoutUnrated);

        layoutOpen = findViewById(R.id.layoutOpen);
        buttonOpen = findViewById(R.id.buttonOpen);

        layoutAddPhotos = findViewById(R.id.layoutAddPhotos);
        imageAddPhotos = findViewById(R.id.imageAddPhotos);

        layoutComment = findViewById(R.id.layoutComment);
        buttonComment = findViewById(R.id.buttonComment);
        imageComment = findViewById(R.id.imageComment);

        // The sheet behaviour is taken from the banner's layout params, so the banner must carry a
        // bottom sheet behaviour in the layout.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetBanner);

        // Appliquer la config initiale pour le bouton
        userUtils = UserUtils.getInstance(this);
        // The stored setting "1" means direct-to-page, with the button dimmed; any other value
        // selects the mini sheet with the button at full opacity.
        if(userUtils.getSettings("scan_goto_product_description").equals("1")) {
            switchMiniFicheButton.setAlpha(.5f);
            goToFiche = true;
        } else {
            switchMiniFicheButton.setAlpha(1f);
            goToFiche = false;
        }

        switchRestrictionButton.setVisibility(View.GONE);

        // Devices without a flash get no torch button, so switchFlash cannot be reached from it.
        if (!Tools.hasFlash(this)) {
            switchFlashlightButton.setVisibility(View.GONE);
        }

        previewView = findViewById(R.id.previewView);

        // Opens this app's system details page so the user can grant the camera permission after
        // refusing it.
        findViewById(R.id.openAppSettings).setOnClickListener((view) -> {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
            i.setData(uri);
            startActivity(i);
        });

        // In routine mode the screen listens for routine updates from inside the app only, as
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, and the direct-to-page switch is
        // hidden because routine mode ignores goToFiche.
        if (routine != null) {
            routineBroadcastReceiver = new RoutineBroadcastReceiver(this);
            IntentFilter intentFilter = new IntentFilter("com.lanvoza.UPDATE_ROUTINE");
            registerReceiver(routineBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

            switchMiniFicheButton.setVisibility(View.GONE);
            switchRestrictionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the camera and barcode pipeline and is called from every onResume. It first unbinds
     * the old controller and closes the old scanner so repeated resumes leave one analyzer
     * running. The new controller is tied to the activity lifecycle and shown in previewView.
     */
    private void initScan() {
        if (lifecycleCameraController != null) {
            lifecycleCameraController.unbind();
        }
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
        lifecycleCameraController = new LifecycleCameraController(this);
        lifecycleCameraController.bindToLifecycle(this);
        previewView.setController(lifecycleCameraController);

        // Five formats are read; QR and Data Matrix codes only yield a candidate when their
        // content carries a GS1 product number matched below.
        BarcodeScannerOptions options =
            new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    Barcode.FORMAT_EAN_8,
                    Barcode.FORMAT_EAN_13,
                    Barcode.FORMAT_UPC_A,
                    Barcode.FORMAT_QR_CODE,
                    Barcode.FORMAT_DATA_MATRIX
                ).build();
        final BarcodeScanner scanner = BarcodeScanning.getClient(options);
        barcodeScanner = scanner;

        // Both the analysis and the result callback run on the main executor, so the callback can
        // change views and the scan fields without extra synchronisation.
        lifecycleCameraController.setImageAnalysisAnalyzer(
            ContextCompat.getMainExecutor(ScanZxingActivity.this),
            new MlKitAnalyzer(
                Arrays.asList(new Detector[]{scanner}),
                ImageAnalysis.COORDINATE_SYSTEM_VIEW_REFERENCED,
                ContextCompat.getMainExecutor(ScanZxingActivity.this),
                result -> {
                // Frames arriving during the 1500 ms pause after an accepted scan are ignored so
                // that the same product is not handled twice.
                if (scanPaused) return;
                List<Barcode> barcodes = result.getValue(scanner);
                if (barcodes != null && barcodes.size() > 0) {
                    // The voting window starts at the first frame containing any barcode and is
                    // not moved by later frames.
                    if (tStart == -1) tStart = System.currentTimeMillis();

                    for (Barcode barcode : barcodes) {
                        String displayEan = null;

                        // GS1 Digital Link : l'EAN est dans l'URL
                        if (barcode.getFormat() == Barcode.FORMAT_QR_CODE) {
                            // GS1 Digital Link: takes the 8 to 14 digits after "/01/" or "/gtin/"
                            // in the URL, for example ".../01/03600523614325/..." gives
                            // "03600523614325". Together with the add below, each read counts five
                            // times, so one QR read alone meets MIN_COUNT_EAN_FIABLE in the vote.
                            Pattern pattern = Pattern.compile("/(?:01|gtin)/([0-9]{8,14})", Pattern.CASE_INSENSITIVE);
                            Matcher matcher = pattern.matcher(barcode.getDisplayValue());
                            if (matcher.find()) {
                                displayEan = matcher.group(1);
                                this.tmpBarcodes.add(displayEan);
                                this.tmpBarcodes.add(displayEan);
                                this.tmpBarcodes.add(displayEan);
                                this.tmpBarcodes.add(displayEan);
                            }
                        }else if (barcode.getFormat() == Barcode.FORMAT_DATA_MATRIX) {
                            // Takes the 13 digits that follow "010" in GS1 Data Matrix content,
                            // for example "0103600523614325..." gives "3600523614325", and weights
                            // the read five times like the QR case.
                            Pattern pattern = Pattern.compile("010([0-9]{13})", Pattern.CASE_INSENSITIVE);
                            Matcher matcher = pattern.matcher(barcode.getDisplayValue());
                            if (matcher.find()) {
                                displayEan = matcher.group(1);
                                this.tmpBarcodes.add(displayEan);
                                this.tmpBarcodes.add(displayEan);
                                this.tmpBarcodes.add(displayEan);
                                this.tmpBarcodes.add(displayEan);
                            }
                        } else {
                            // Linear formats supply the code directly as their display value.
                            displayEan = barcode.getDisplayValue();
                        }

                        // Consecutive identical candidates raise the streak, and a different one
                        // restarts it at 1; for example A, A, B gives 1, 2, 1.
                        if (displayEan != null) {
                            if (displayEan.equals(this.lastCapturedEan)) {
                                this.sameCapturedEanCount++;
                            } else {
                                this.sameCapturedEanCount = 1;
                            }
                            this.lastCapturedEan = displayEan;
                            this.tmpBarcodes.add(displayEan);
                        }
                    }
                }

                // Evaluates on every frame, including frames with no barcode, and closes the
                // window once 500 ms have passed since tStart or the streak is exactly 5, provided
                // at least one candidate was gathered.
                if ((System.currentTimeMillis() - tStart > MAX_TIMER || sameCapturedEanCount == MIN_COUNT_EAN_FIABLE) && this.tmpBarcodes.size() > 0) {
                    // Majority vote over the distinct candidates. Because the comparison is >=, a
                    // tie goes to whichever tied code the HashSet yields last. For example [A, A,
                    // B, A] gives A: 3 and B: 1, so A wins with 75%.
                    Set hs = new HashSet();
                    hs.addAll(this.tmpBarcodes);
                    Iterator it = hs.iterator();
                    String bestEanDetected = null;
                    String msg = "";
                    int tmpCptEanScanned = 0;

                    while (it.hasNext()) {
                        String e = (String) it.next();
                        int frequence = Collections.frequency(this.tmpBarcodes, e);
                        msg += e + ": "+ frequence +"\n";
                        if (frequence >= tmpCptEanScanned) {
                            bestEanDetected = e;
                            tmpCptEanScanned = frequence;
                        }
                    }
                    // A winner needs at least two reads. If it has fewer, or later fails the digit
                    // check, nothing is reset, so the window keeps growing and is voted again on
                    // the next frame.
                    if (bestEanDetected != null && tmpCptEanScanned >= MIN_COUNT_EAN_SCANNED) {
                        // Share of all reads won by the winner, used only for the msg summary; for
                        // example 3 of 4 gives 75.00.
                        double percentage = (double) tmpCptEanScanned / this.tmpBarcodes.size() * 100;
                        if (tmpCptEanScanned >= MIN_COUNT_EAN_FIABLE) {
                            this.isEanFiable = true;
                        } else {
                            this.isEanFiable = false;
                        }

                        // Normalises to 13 characters. Longer codes keep their last 13, for
                        // example "03600523614325" becomes "3600523614325". Shorter codes are
                        // left-padded with zeros: a 12-digit UPC-A gets one leading 0, and
                        // "12345670" becomes "0000012345670".
                        bestEanDetected = bestEanDetected.trim();
                        if (bestEanDetected.length() > 13) {
                            bestEanDetected = bestEanDetected.substring(bestEanDetected.length() - 13);
                        } else if (bestEanDetected.length() < 13) {
                            bestEanDetected = String.format("%13s", bestEanDetected).replace(' ', '0');
                        }
                        msg += "bestEanDetected: " + bestEanDetected + " " + String.format("%.2f", percentage) + "%";

                        // Only an all-digit code is accepted; acceptance gives a 50 ms vibration,
                        // pauses the analyzer and hides the scan frame.
                        if (Tools.containsOnlyNumbers(bestEanDetected)) {
                            this.ean = bestEanDetected;
                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(50);
                            scanPaused = true;
                            scannerBorderLayout.setVisibility(View.GONE);

                            userUtils = UserUtils.getInstance(this);
                            // si l'utilisateur souhaite aller sur la fiche produit sans mini fiche dans l'appli ! uniquement pour le mode scan
                            if (goToFiche && routine == null) {
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                                //Starting FicheProduit
                                Intent intent = new Intent(this, ProductActivity_.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("ean", ean);
                                bundle.putBoolean("isEanFiable", isEanFiable);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else {
                                // The summary is fetched asynchronously and arrives later in
                                // apiResult or apiError.
                                productApi.getProductMini(this.ean, this);

                                // On enregistre que ca a été scanné
                                if (userUtils.getSettings("disable_history").equals("0")) {
                                    if (userUtils.isConnect()) {
                                        Map<String, Object> body = new HashMap<>();
                                        body.put("userId", userUtils.getId());
                                        body.put("ean", this.ean);
                                        body.put("is_scan", true);
                                        historyApi.create(body);
                                    } else {
                                        HFUtils hfUtils = HFUtils.getInstance(this);
                                        hfUtils.addHistory(new History(this.ean));
                                    }
                                }
                            }

                            // analytics
                            Bundle params = new Bundle();
                            params.putString("ean", this.ean);
                            mFirebaseAnalytics.logEvent("scan_ok", params);

                            // on reset le compteur
                            this.handler.postDelayed(() -> {
                                this.scanPaused = false;
                                this.scannerBorderLayout.setVisibility(View.VISIBLE);
                                this.tmpBarcodes = new ArrayList<String>();
                                this.tStart = -1;
                                this.sameCapturedEanCount = 0;
                            }, 1500);
                        }
                    }
                }
            }));
    }

    /**
     * Hides the permission panel and shows the scan frame.
     */
    @Override
    public void onCameraPermissionGranted() {
        layoutNoPermission.setVisibility(View.GONE);
        scannerBorderLayout.setVisibility(View.VISIBLE);
    }

    // Lancer le scan à chaque retour de l'appli
    @Override
    protected void onResume() {
        super.onResume();
        requestCameraPermission();

        if (this.afterLogin) {
            if (userUtils.isConnect()) {
                buttonOpen.setText(getResources().getString(R.string.addPhoto));
            } else {
                buttonOpen.setText(getResources().getString(R.string.loginTitle));
            }
            this.afterLogin = false;
        }
        this.initScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Toggles the torch through the current controller's camera control. Nothing happens while
     * there is no controller or camera control yet. Full opacity marks the torch as on.
     */
    public void switchFlash(View view) {


        if (lifecycleCameraController != null && lifecycleCameraController.getCameraControl() != null) {
            if (flashOn) {
                // Eteindre le flash
                lifecycleCameraController.getCameraControl().enableTorch(false);
                switchFlashlightButton.setAlpha(0.5f);
                flashOn = false;
            } else {
                // Allumer le flash
                lifecycleCameraController.getCameraControl().enableTorch(true);
                switchFlashlightButton.setAlpha(1f);
                flashOn = true;
            }
        }

    }

    /**
     * Flips goToFiche, updates the button and shows a toast. toastOption holds the new value as
     * "1" or "0" for the user parameters. Signed-in users get the parameter saved locally and sent
     * to the server; otherwise a boolean is written to the "settings" preferences.
     */
    public void switchMiniFiche(View view) {
        CharSequence text = "";
        String toastOption = null;
        userUtils = UserUtils.getInstance(this);

        if (goToFiche) {
            switchMiniFicheButton.setAlpha(1f);
            goToFiche = false;
            toastOption = "0";
            text = getResources().getText(R.string.mini_fiche_on);
        } else {
            switchMiniFicheButton.setAlpha(.5f);
            goToFiche = true;
            toastOption = "1";
            text = getResources().getText(R.string.mini_fiche_off);
        }
        if (userUtils.isConnect()) {
            ArrayList<Parameter> parameters = userUtils.getParameters();
            // The parameter is looked up with a Parameter built from the key alone. When it is not
            // found, no value changes, but the list is still saved and sent.
            int pos = parameters.indexOf(new Parameter("scan_goto_product_description"));
            if (pos > -1) {
                parameters.get(pos).setValue(toastOption);
            }
            userUtils.getUser().setParameters(parameters);
            userUtils.saveUser();

            UserApi userApi = new UserApi();
            userApi.saveParameters(userUtils.getUser(), parameters);

        } else {
            getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("scan_goto_product_description", goToFiche).apply();
        }

        Toast.makeText(ScanZxingActivity.this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Flips restrictionOn, mirrors it in the button alpha and in the user's active restrictions,
     * saves the user and confirms with a toast.
     */
    public void switchRestriction(View view) {
        CharSequence text = "";

        if (restrictionOn) {
            switchRestrictionButton.setAlpha(0.5f);
            text = getResources().getText(R.string.restrictionsDisabled);
            restrictionOn = false;
        } else {
            switchRestrictionButton.setAlpha(1.0f);
            text = getResources().getText(R.string.restrictionsEnabled);
            restrictionOn = true;
        }

        user.setRestrictionsActives(restrictionOn);
        userUtils.saveUser(user, false);

        Toast.makeText(ScanZxingActivity.this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Receives the result of getProductMini, where null means no product. All work is posted to
     * the UI thread because it changes views and starts activities. Routine mode goes to the
     * routine editor; otherwise the sheet is filled for the not-found, message-only or found
     * product.
     */
    @Override
    public void apiResult(ProductItem productItem) {
        runOnUiThread(() -> {
            // The close icon only hides the sheet; scanning re-arms on its own timer either way.
            imageViewClose.setOnClickListener((view) -> {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            });

            // The existing RoutineProduct from the intent is reused when there is one, and it
            // takes the requested position before being passed to the editor.
            if (routine != null) {
                if (routineProduct == null) routineProduct = new RoutineProduct();
                Intent intent = new Intent(this, EditProductRoutineActivity_.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("routine", routine);
                bundle.putInt("mode", mode);
                bundle.putInt("position", position);
                routineProduct.setPosition(position);

                ArrayList<String> eans = new ArrayList<String>();
                eans.add(ean);
                // A product counts as found when it is non-null with valid_incis >= 0. It then
                // goes to the editor at once, carrying the scanned EAN.
                if (productItem != null && productItem.getValid_incis() >= 0) {
                    productItem.setEan(eans);
                    routineProduct.setProductItem(productItem);
                    bundle.putSerializable("routineProduct", routineProduct);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    // Otherwise the editor receives a placeholder holding only the EAN, and it
                    // opens only when the user taps the not-found sheet.
                    ProductItem productItemTmp = new ProductItem();
                    productItemTmp.setEan(eans);
                    routineProduct.setProductItem(productItemTmp);
                    bundle.putSerializable("routineProduct", routineProduct);
                    intent.putExtras(bundle);

                    imageProduit.setVisibility(View.GONE);
                    marqueProduit.setText(ean);
                    nomProduit.setText(getResources().getString(R.string.noProduct));
                    linearLayoutNoteSur20.setVisibility(View.GONE);
                    linearLayoutBackNoteSur20Alt.setVisibility(View.GONE);
                    layoutComment.setVisibility(View.GONE);
                    buttonOpen.setText(getResources().getString(R.string.addProductManual));
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    bottomSheetBanner.setOnClickListener((view) -> {
                        startActivity(intent);
                    });
                }
            } else {
                // Product unknown: a reliable read asks the user for help, an unreliable one says
                // the product is not analysed, and all score and comment views are hidden.
                if (productItem == null) {
                    if (isEanFiable) {
                        nomProduit.setText(getResources().getString(R.string.helpUs));
                    } else {
                        nomProduit.setText(getResources().getString(R.string.productNotAnalysed));
                    }
                    marqueProduit.setText(getResources().getString(R.string.noProduct));
                    imageProduit.setVisibility(View.GONE);
                    linearLayoutNoteSur20.setVisibility(View.GONE);
                    linearLayoutUnrated.setVisibility(View.GONE);
                    linearLayoutBackNoteSur20Alt.setVisibility(View.GONE);
                    layoutComment.setVisibility(View.GONE);
                    // Only a reliable read offers an action: add photos when signed in, or log in
                    // first.
                    if (this.isEanFiable) {
                        if (userUtils.isConnect()) {
                            buttonOpen.setText(getResources().getString(R.string.addPhoto));
                        } else {
                            buttonOpen.setText(getResources().getString(R.string.loginTitle));
                        }
                        buttonOpen.setVisibility(View.VISIBLE);

                        // The connection is checked again at tap time. A signed-in user goes to
                        // the photo screen ready to send photos for this EAN; otherwise afterLogin
                        // is set so onResume relabels the button on return.
                        bottomSheetBanner.setOnClickListener((view) -> {
                            if (userUtils.isConnect()) {
                                Bundle b = new Bundle();
                                Intent intent = new Intent(getApplicationContext(), FichePhotoActivity_.class);
                                b.putString("ean", ean);
                                b.putStringArrayList("eans", new ArrayList<String>() {
                                    {
                                        add(ean);
                                    }
                                });
                                b.putBoolean("openSendPhotos", true);
                                intent.putExtras(b);
                                startActivity(intent);
                            } else {
                                this.afterLogin = true;
                                startActivity(new Intent(getApplicationContext(), LoginActivity_.class));
                            }
                        });

                        layoutOpen.setVisibility(View.VISIBLE);
                    } else {
                        // The listener is cleared so that a tap does not run the action left over
                        // from an earlier scan.
                        layoutOpen.setVisibility(View.GONE);
                        bottomSheetBanner.setOnClickListener(null);
                    }
                } else {
                    // A negative valid_incis shows the server's message next to the EAN and offers
                    // neither the product page button nor comments.
                    if (productItem.getValid_incis() < 0) {
                        marqueProduit.setText(ean);
                        nomProduit.setText(productItem.getMessage());
                        layoutOpen.setVisibility(View.GONE);
                        layoutComment.setVisibility(View.GONE);
                    } else {
                        nomProduit.setText(productItem.getNom_produit());
                        marqueProduit.setText(productItem.getMarque_produit());
                        // The "commentaire" stats entry gives the comment count label, shown in
                        // pink when there is at least one comment and in grey otherwise.
                        StatCount comment = productItem.getStats().get("commentaire");
                        buttonComment.setText(comment.getFormatted());
                        if (comment.getCount() > 0) {
                            buttonComment.setTextColor(getResources().getColor(R.color.rose));
                            imageComment.setImageDrawable(getResources().getDrawable(R.drawable.ic_bubbles_rose__24));
                        } else {
                            buttonComment.setTextColor(getResources().getColor(R.color.grey));
                            imageComment.setImageDrawable(getResources().getDrawable(R.drawable.ic_bubbles_gray__24));
                        }

                        layoutComment.setVisibility(View.VISIBLE);
                        // Opens the product page directly on its comments.
                        layoutComment.setOnClickListener((view) -> {
                            Intent intent = new Intent(this, ProductActivity_.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("ean", ean);
                            bundle.putBoolean("isEanFiable", isEanFiable);
                            bundle.putBoolean("noHistory", true);
                            bundle.putBoolean("open_comment", true);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        });
                        layoutOpen.setVisibility(View.VISIBLE);
                        buttonOpen.setText(getResources().getString(R.string.openFiche));
                    }

                    // In both found cases a tap on the sheet opens the product page with noHistory
                    // set, as this scan was already recorded when it was accepted.
                    bottomSheetBanner.setOnClickListener((v) -> {
                        Intent intent = new Intent(this, ProductActivity_.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("ean", ean);
                        bundle.putBoolean("isEanFiable", isEanFiable);
                        bundle.putBoolean("noHistory", true);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    });

                    // The main score shows only when the product has one: an unrated product gets
                    // the unrated badge, and otherwise the score is printed with at most one
                    // decimal, for example 13.46 gives "13.5" and 14.0 gives "14", prefixed with ±
                    // when approximate.
                    if (productItem.getIndice_sur20_incis() != null) {
                        if (productItem.isUnrated()) {
                            linearLayoutNoteSur20.setVisibility(View.GONE);
                            linearLayoutUnrated.setVisibility(View.VISIBLE);
                        } else {
                            linearLayoutUnrated.setVisibility(View.GONE);
                            linearLayoutNoteSur20.setVisibility(View.VISIBLE);
                            DecimalFormat decimalFormat = new DecimalFormat("0.#");
                            String note = decimalFormat.format(productItem.getIndice_sur20_incis());
                            if (productItem.isApproximative_note()) note = " \u00B1" + note;
                            noteSur20.setText(note);
                            linearLayoutBackNoteSur20.getBackground().setTint(getResources().getColor(Tools.getColorSur20(productItem.getIndice_sur20_incis())));
                        }

                        // The alternative score shows when present and either the "newRate" beta
                        // key is absent or the signed-in user has the "beta-testeur" role. Its
                        // text and 2 dp border, converted to pixels, take the score's colour.
                        if (productItem.getIndice_sur20_incis_alt() != null && (!Constants.BETA.containsKey("newRate") || (userUtils.isConnect() && userUtils.getUser().hasRole("beta-testeur")))
                        ) {
                            int colorSur20Alt = Tools.getColorSur20(productItem.getIndice_sur20_incis_alt());
                            DecimalFormat decimalFormat = new DecimalFormat("0.#");
                            String noteAlt = decimalFormat.format(productItem.getIndice_sur20_incis_alt());
                            if (productItem.isApproximative_note()) noteAlt = " \u00B1" + noteAlt;
                            noteSur20Alt.setText(noteAlt);
                            noteSur20Alt.setTextColor(getResources().getColor(colorSur20Alt));
                            sur20Alt.setTextColor(getResources().getColor(colorSur20Alt));
                            GradientDrawable gradientDrawable = (GradientDrawable) linearLayoutBackNoteSur20Alt.getBackground();
                            gradientDrawable.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()), getResources().getColor(colorSur20Alt));
                            linearLayoutBackNoteSur20Alt.setVisibility(View.VISIBLE);
                        } else {
                            linearLayoutBackNoteSur20Alt.setVisibility(View.GONE);
                        }
                    } else {
                        // Without a main score, the alternative score view keeps whatever
                        // visibility the last scan left it with.
                        linearLayoutNoteSur20.setVisibility(View.GONE);
                        linearLayoutUnrated.setVisibility(View.GONE);
                    }

                    // Picasso loads the product image, scaled to fit inside the view.
                    Picasso.get().load(productItem.getImage_produit()).fit().centerInside().into(imageProduit);
                    imageProduit.setVisibility(View.VISIBLE);
                }

                // Photos are flagged as needed when there is no product or valid_incis is 0, and
                // this is reported with every mini summary outside routine mode.
                boolean requirePhoto = null == productItem || productItem.getValid_incis() == 0;
                // on enregistre que ca a été scanné et s'il nécessite des photos ou non
                Map<String, Object> body = new HashMap<>();
                body.put("ean", ean);
                body.put("is_scan", true);
                body.put("is_mini_fiche", true);
                body.put("require_photos", requirePhoto);
                productApi.create(body);

                // The add-photo entry requires a product whose photos can be listed and added and
                // a reliable read, plus either obsolete photos or valid_incis 1 with offline mode
                // off, since && binds tighter than ||.
                if (null != productItem && productItem.can_list_photo() && productItem.can_add_photo() && (productItem.getHasPhotoObsolete() || productItem.getValid_incis() == 1 && !Tools.isOfflineModeEnabled(this)) && this.isEanFiable) {
                    layoutAddPhotos.setVisibility(View.VISIBLE);
                    layoutAddPhotos.setOnClickListener((view) -> {
                        // The connection is checked at tap time; a signed-in user reaches the
                        // photo screen with the obsolete-photo and reliability flags, and anyone
                        // else reaches the login screen.
                        if (userUtils.isConnect()) {
                            Bundle b = new Bundle();
                            Intent intent = new Intent(getApplicationContext(), FichePhotoActivity_.class);
                            b.putString("ean", ean);
                            b.putStringArrayList("eans", new ArrayList<String>() {
                                {
                                    add(ean);
                                }
                            });
                            b.putBoolean("hasPhotoObsolete", productItem.getHasPhotoObsolete());
                            b.putBoolean("openSendPhotos", true);
                            b.putBoolean("isEanFiable", isEanFiable);
                            intent.putExtras(b);
                            startActivity(intent);
                        } else {
                            startActivity(new Intent(this, LoginActivity_.class));
                        }
                    });
                } else {
                    layoutAddPhotos.setVisibility(View.GONE);
                }

                // The sheet opens for every non-routine result, whether the product was found or
                // not.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    /**
     * Shows the server's error text and hides the sheet; scanning still resumes on the re-arm
     * timer.
     */
    @Override
    public void apiError(int status, String text) {
        runOnUiThread(() -> {
            Toast.makeText(ScanZxingActivity.this, text, Toast.LENGTH_LONG).show();
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        });
    }

    /**
     * Called by the routine broadcast receiver; the screen closes once the routine has been
     * updated.
     */
    @Override
    public void updateRoutine(Routine routine) {
        finish();
    }

    @Override
    public void addRoutine(Routine mRoutine) {

    }

    @Override
    public void deleteRoutine(String routineId) {

    }

    @Override
    public void updateProduct(RoutineProduct routineProduct, Integer position) {

    }

    @Override
    public void favSelected(HistoryFavorites routine) {

    }

    /**
     * Unregisters the receiver only when routine mode registered it, and releases the last ML Kit
     * scanner.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (routineBroadcastReceiver != null) {
            unregisterReceiver(routineBroadcastReceiver);
        }
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
    }

    @Override
    public void onCameraPermissionDeclined() {

    }
}

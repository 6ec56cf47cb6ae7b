/*
 * Runs the barcode scanner screen: it sets up camera-based barcode capture, reduces each scan to a
 * 13-digit product code, and shows the product in a bottom sheet or opens its full page. onCreate
 * reads the routine extras and registers the broadcast receivers. init then builds the capture
 * context, camera and toggle buttons. onResume asks for camera permission, and a grant starts the
 * frames. onBarcodeScanned sets the shared `code` field and gets the product from the local
 * offline Couchbase database or from the product API. Either way the result reaches apiResult,
 * which fills the sheet and records the scan in history. When a routine was passed in, the
 * activity instead hands the scanned product to the routine editor.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.couchbase.lite.Blob;
import com.couchbase.lite.Database;
import com.couchbase.lite.Dictionary;
import com.couchbase.lite.Document;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanvoza.api.HistoryApi;
import com.lanvoza.api.ProductApi;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.History;
import com.lanvoza.model.HistoryFavorites;
import com.lanvoza.model.IBCouchbaseManager;
import com.lanvoza.model.OfflineHistoryItem;
import com.lanvoza.model.Parameter;
import com.lanvoza.model.ProductInterface;
import com.lanvoza.model.ProductItem;
import com.lanvoza.model.ProductLight;
import com.lanvoza.model.Routine;
import com.lanvoza.model.RoutineInferface;
import com.lanvoza.model.RoutineProduct;
import com.lanvoza.model.StatCount;
import com.lanvoza.receiver.ProductBroadcastReceiver;
import com.lanvoza.receiver.RoutineBroadcastReceiver;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.HFUtils;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.scandit.datacapture.barcode.capture.BarcodeCapture;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureListener;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureSession;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureSettings;
import com.scandit.datacapture.barcode.data.Barcode;
import com.scandit.datacapture.barcode.data.Symbology;
import com.scandit.datacapture.barcode.ui.overlay.BarcodeCaptureOverlay;
import com.scandit.datacapture.core.capture.DataCaptureContext;
import com.scandit.datacapture.core.common.feedback.Feedback;
import com.scandit.datacapture.core.common.feedback.Vibration;
import com.scandit.datacapture.core.data.FrameData;
import com.scandit.datacapture.core.source.Camera;
import com.scandit.datacapture.core.source.FrameSourceState;
import com.scandit.datacapture.core.source.TorchListener;
import com.scandit.datacapture.core.source.TorchState;
import com.scandit.datacapture.core.ui.DataCaptureView;
import com.scandit.datacapture.core.ui.viewfinder.RectangularViewfinder;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AndroidAnnotations builds a generated subclass from this class, and other screens start that
 * subclass (the names ending in an underscore). The class is its own barcode listener, product API
 * delegate, torch listener, and product and routine broadcast target, so all of those callbacks
 * land on this one instance.
 */
@EActivity(R.layout.scan_activity)

public class ScanActivity extends CameraPermissionActivity implements BarcodeCaptureListener, ApiDelegate<ProductItem>, TorchListener, ProductInterface, RoutineInferface {

    @ViewById(R.id.switch_flashlight_button)
    ImageButton switchFlashlightButton;
    @ViewById(R.id.toggle_mini_fiche)
    ImageButton switchMiniFicheButton;
    @ViewById(R.id.toggle_offline)
    ImageButton switchOfflineButton;

    @ViewById(R.id.bottom_sheet_banner)
    FrameLayout bottomSheetBanner;
    @ViewById(R.id.linear_layout_closeButton) 
    ImageView imageViewClose;
    @ViewById(R.id.linear_layout_photo)
    ImageView imageProduit;
    @ViewById(R.id.linear_layout_marque)
    TextView marqueProduit;
    @ViewById(R.id.linear_layout_name)
    TextView nomProduit;
    @ViewById(R.id.note_sur_20)
    TextView noteSur20;
    @ViewById(R.id.linear_layout_middle) 
    LinearLayout linearLayoutNoteSur20;
    @ViewById(R.id.linear_layout_middle_back)
    LinearLayout linearLayoutBackNoteSur20;
    @ViewById(R.id.linear_layout_unrated)
    LinearLayout linearLayoutUnrated;
    @ViewById(R.id.linear_layout_open_layout)
    LinearLayout layoutOpen;
    @ViewById(R.id.open_application_button)
    TextView buttonOpen;
    @ViewById(R.id.add_photos) 
    ImageView imageAddPhotos;
    @ViewById(R.id.add_photos_layout)
    LinearLayout layoutAddPhotos;
    @ViewById(R.id.linear_layout_open_comment_image)
    ImageView imageComment;
    @ViewById(R.id.linear_layout_open_comment)
    LinearLayout layoutComment;
    @ViewById(R.id.linear_layout_open_comment_button)
    TextView buttonComment;
    @ViewById(R.id.button_open_app_settings)
    TextView openAppSettings;
    @ViewById(R.id.layout_no_permission) 
    LinearLayout layoutNoPermission;
    @ViewById(R.id.activity_scan)
    RelativeLayout layoutScan;

    /**
     * Created in initializeAndStartBarcodeScanning; the barcode capture mode, the camera frame
     * source and the preview view are all attached to it.
     */
    private DataCaptureContext dataCaptureContext;
    private BarcodeCapture barcodeCapture;
    private ProductBroadcastReceiver productBroadcastReceiver;
    /**
     * The last accepted scan after normalization to 13 digits. apiResult and every click listener
     * read this field when they run, not when they are created, so a later scan changes what an
     * earlier listener opens.
     */
    private String code;

    private DataCaptureView dataCaptureView;
    private BottomSheetBehavior bottomSheetBehavior;
    private Camera camera;
    private UserUtils userUtils;
    private FirebaseAnalytics mFirebaseAnalytics;
    private final String LOGTAG = "IB-" +  getClass().getSimpleName();

    private final HistoryApi historyApi = new HistoryApi();

    private Routine routine;
    private RoutineProduct routineProduct = null;
    /**
     * Passed unchanged to the routine editor; it defaults to the add mode when the intent carries
     * no value.
     */
    private Integer mode;
    /**
     * Position of the product inside the routine. It is copied into both the RoutineProduct and
     * the editor bundle, and defaults to 0.
     */
    private Integer position;
    ProductApi productApi = new ProductApi();
    private RoutineBroadcastReceiver routineBroadcastReceiver;

    /**
     * A single worker thread, so offline history writes to Couchbase run one at a time and stay
     * off the UI thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        routine = (Routine) intent.getSerializableExtra("routine");
        routineProduct = (RoutineProduct) intent.getSerializableExtra("routineProduct");
        mode = intent.getIntExtra("mode", EditProductRoutineActivity.MODE_ADD);
        position = intent.getIntExtra("position", 0);

        // The product receiver is registered for every launch, and onDestroy unregisters it
        // unconditionally to match. Being non-exported, it only takes update broadcasts sent from
        // inside the app.
        if (productBroadcastReceiver == null) {
            productBroadcastReceiver = new ProductBroadcastReceiver(this);
            registerReceiver(productBroadcastReceiver, new IntentFilter("com.lanvoza.UPDATE_PRODUCT"), RECEIVER_NOT_EXPORTED);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The routine receiver exists only in routine mode, which is why onDestroy null-checks it
        // before unregistering.
        if (routine != null) {
            routineBroadcastReceiver = new RoutineBroadcastReceiver(this);
            IntentFilter filter = new IntentFilter("com.lanvoza.UPDATE_ROUTINE");
            registerReceiver(routineBroadcastReceiver, filter, RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Set when a logged-out user taps the sheet for an unknown product and is sent to login.
     * onResume then relabels the button for the new login state.
     */
    private boolean afterLogin = false;

    @Override
    protected void onResume() {
        super.onResume();

        requestCameraPermission();

        // Runs only on the first resume after returning from the login screen. The flag is then
        // cleared so later resumes leave the button text alone.
        if(afterLogin)
        {
            if(userUtils.isConnect()) {
                buttonOpen.setText(getResources().getString(R.string.addPhoto));
            } else {
                buttonOpen.setText(getResources().getString(R.string.loginTitle));
            }

            afterLogin = false;
        }

    }

    /**
     * Starts the camera and capture, and hides the no-permission panel. This callback is what
     * actually turns scanning on after onResume asks for permission.
     */
    @Override
    public void onCameraPermissionGranted() {
        resumeFrameSource();
        layoutNoPermission.setVisibility(View.GONE);
    }

    @Override
    public void onCameraPermissionDeclined() {
    }


    @Override
    protected void onPause() {
        // Called before super.onPause so the camera is switched off while the activity is still in
        // a valid state.
        pauseFrameSource();
        super.onPause();
    }

    private void pauseFrameSource() {
        // Switch the camera off to stop streaming frames if the activity is stopped.

        barcodeCapture.setEnabled(false);
        // Capture is disabled first, so no barcode callback arrives while the camera is shutting
        // down.
        camera.switchToDesiredState(FrameSourceState.OFF, null);
    }

    private void resumeFrameSource() {
        // Switch camera on to start streaming frames and enable the barcode capture mode.
        // The camera is started asynchronously and will take some time to completely turn on.
        barcodeCapture.setEnabled(true);
        camera.switchToDesiredState(FrameSourceState.ON, null);
    }


    /**
     * Wires up the whole scanning pipeline plus the three toolbar toggles, and runs once from
     * init. It must run before layoutScan gets the preview view and before any frame source call,
     * because it assigns camera, barcodeCapture and dataCaptureView.
     */
    public void initializeAndStartBarcodeScanning() {
        // Create data capture context using the license key and set the camera as the frame source.

        dataCaptureContext = DataCaptureContext.forLicenseKey(new String(Constants.KEY_SCANDIT, StandardCharsets.UTF_8));

        // Use the world-facing (back) camera and set it as the frame source of the context. The camera is off by
        // default and must be turned on to start streaming frames to the data capture context for recognition.

        camera = Camera.getDefaultCamera();

        // getDefaultCamera can return null. In that case no frame source is attached, and the
        // context gets no frames to recognize.
        if (camera != null) {
            // Use the recommended camera settings for the BarcodeCapture mode as default settings.
            // The preferred resolution is chosen based on the best frame quality and barcode recognition performance.

            camera.applySettings(BarcodeCapture.createRecommendedCameraSettings());
            // Any capture mode created on this context reads frames from this camera from now on.
            dataCaptureContext.setFrameSource(camera);
            camera.addTorchListener(this);
        }

        // The barcode capturing process is configured through barcode capture settings
        // which are then applied to the barcode capture instance that manages barcode recognition.
        BarcodeCaptureSettings settings = new BarcodeCaptureSettings();

        // The settings instance initially will have all types of barcodes (symbologies) disabled.
        Symbology[] symbologies = new Symbology[] {
                Symbology.EAN13_UPCA,
                Symbology.EAN8,
                Symbology.QR,
                Symbology.DATA_MATRIX
        };

        // Turns on only the four formats listed above; all others stay disabled and are never
        // reported.
        for (int i = 0; i < symbologies.length; i++) {
            settings.enableSymbology(symbologies[i], true);
        }

        // Create new barcode capture mode
        barcodeCapture = BarcodeCapture.forDataCaptureContext(dataCaptureContext, settings);

        // Silent success feedback, vibration is emitted manually once a code is accepted
        Feedback defaultFeedback = new Feedback(null, null);

        // Success feedback is silenced here because onBarcodeScanned only vibrates after a scan
        // passes its QR and Data Matrix filters. A rejected QR code therefore gives no vibration.
        barcodeCapture.getFeedback().setSuccess(defaultFeedback);

        // Register a listener to get informed whenever a new barcode got recognized.
        barcodeCapture.addListener(this);

        // To visualize the on-going barcode capturing process on screen, setup a data capture view that renders the
        // camera preview. The view must be connected to the data capture context.
        dataCaptureView = DataCaptureView.newInstance(this, dataCaptureContext);

        // Add a barcode capture overlay to the data capture view to render the location of captured barcodes on top of
        // the video preview.
        BarcodeCaptureOverlay.newInstance(barcodeCapture, dataCaptureView)
                .setViewfinder(new RectangularViewfinder());


        // Without a flash the torch button is hidden and gets no listener. Otherwise it flips the
        // desired torch state, and onTorchStateChanged keeps its alpha in step (0.5 when off, 1
        // when on).
        if (!Tools.hasFlash(this)){
            switchFlashlightButton.setVisibility(View.GONE);
        } else {
            switchFlashlightButton.setOnClickListener(btn -> {
                if (camera.getDesiredTorchState() == TorchState.OFF){
                    camera.setDesiredTorchState(TorchState.ON);
                } else{
                    camera.setDesiredTorchState(TorchState.OFF);
                }

            });
            switchFlashlightButton.setVisibility(View.VISIBLE);
            if (camera.getDesiredTorchState() == TorchState.OFF){
                switchFlashlightButton.setAlpha(0.5f);
            } else {
                switchFlashlightButton.setAlpha(1f);
            }
        }

        userUtils = UserUtils.getInstance(this);
        // A value of "1" means a scan opens the full product page instead of the bottom sheet. A
        // dimmed button shows that the mini sheet is off.
        String scanGotoProductDescription = userUtils.getSettings("scan_goto_product_description");
        if (scanGotoProductDescription.equals("1")){
            switchMiniFicheButton.setAlpha(.5f);
        }
        else{
            switchMiniFicheButton.setAlpha(1f);
        }

        // Flips the "open full page on scan" setting. For example, a stored "1" turns into "0":
        // the button goes bright, the "mini sheet on" toast shows, and the local boolean is false.
        // Otherwise the stored value becomes "1" and the button dims.
        switchMiniFicheButton.setOnClickListener(btn -> {
            CharSequence text;
            boolean checkForFicheSynthese = false;
            String settingParam = "1";
            userUtils = UserUtils.getInstance(this);
            String val =  userUtils.getSettings("scan_goto_product_description");
            if (val.equals("1")){
                switchMiniFicheButton.setAlpha(1f);
                text = getResources().getText(R.string.mini_fiche_on);
                checkForFicheSynthese = false;
                settingParam = "0";
            }
            else{
                switchMiniFicheButton.setAlpha(.5f);
                text = getResources().getText(R.string.mini_fiche_off);
                checkForFicheSynthese = true;
            }

            // A logged-in user's setting lives in the user's parameter list, which is saved
            // locally and also sent to the server. A logged-out user's setting goes to the
            // "settings" shared preferences as a boolean.
            if(userUtils.isConnect())
            {
                ArrayList<Parameter> parameters = userUtils.getParameters();
                Parameter parameter =  new Parameter("scan_goto_product_description");

                int index = parameters.indexOf(parameter);
                // indexOf finds the entry by comparing against a Parameter built from the key
                // alone. When no entry matches, the list is saved and sent back unchanged.
                if(index > -1)
                {
                    parameter = parameters.get(index);
                    parameter.setValue(settingParam);


                }

                userUtils.getUser().setParameters(parameters);
                userUtils.saveUser();

                UserApi userApi = new UserApi();
                userApi.saveParameters(userUtils.getUser(), parameters);
            }
            else{
                SharedPreferences settingsPrefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
                settingsPrefs.edit().putBoolean("scan_goto_product_description", checkForFicheSynthese).apply();
            }

            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        });

        // The offline toggle is wired only for a logged-in user with the "premium.active"
        // permission.
        if(userUtils.isConnect() && userUtils.getUser().hasPermission("premium.active")) {
            boolean offlineModeEnabled = Tools.isOfflineModeEnabled(this);
            if(offlineModeEnabled)
                switchOfflineButton.setAlpha(1f);
            else
                switchOfflineButton.setAlpha(.5f);

            switchOfflineButton.setOnClickListener(btn -> {
                CharSequence text;
                boolean enabled = false;
                // Turning offline mode on first runs the empty-database check, which may show a
                // warning dialog. The new state is stored in both directions through
                // Tools.setOfflineModeEnabled.
                if(Tools.isOfflineModeEnabled(this))
                {
                    switchOfflineButton.setAlpha(.5f);
                    text = getResources().getText(R.string.offlineModeDisabled);
                    enabled = false;
                }
                else {
                    openAlertWarningNoProductOfflineMode();
                    switchOfflineButton.setAlpha(1f);
                    text = getResources().getText(R.string.offlineModeEnabled);
                    enabled = true;
                }

                Tools.setOfflineModeEnabled(this, enabled);
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            });
            switchOfflineButton.setVisibility(View.VISIBLE);
        }
        else{
            switchOfflineButton.setVisibility(View.VISIBLE);
        }

    }

    @AfterViews
    protected void init() {

        openAppSettings.setOnClickListener(view -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);

        });
        // Must run before addView, which needs the dataCaptureView that this call creates.
        initializeAndStartBarcodeScanning();
        // Add data capture view to UI.
        layoutScan.addView(dataCaptureView);
        if(Tools.isOfflineModeEnabled(this)) {
            openAlertWarningNoProductOfflineMode();
        }


        // Init bottom sheet
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetBanner);


        // The settings toggles are hidden in routine mode, because in that mode a scan goes to the
        // routine editor no matter what those settings say.
        if (routine != null) {
            switchMiniFicheButton.setVisibility(View.GONE);
            switchOfflineButton.setVisibility(View.GONE);
        }
    }

    /**
     * Warns that offline mode has no product data. The check counts the documents in the
     * "ib_cosmetique" database on a new thread, since a database count should not block the UI.
     */
    private void openAlertWarningNoProductOfflineMode()
    {
        new Thread(() -> {
            IBCouchbaseManager couchbaseManager = IBCouchbaseManager.getInstance(ScanActivity.this);
            long total = couchbaseManager.getTotalDocuments("ib_cosmetique");

            // A warning is shown only when the count is exactly zero. The dialog is built on the
            // UI thread, and its positive button opens the offline parameters screen.
            if(total == 0){
                runOnUiThread(() -> {
                    AlertDialog mAlertDialog = new AlertDialog.Builder(ScanActivity.this).create();
                    mAlertDialog.setTitle(getString(R.string.oops));
                    mAlertDialog.setMessage(getString(R.string.offlineModeCheckSyncMessage));
                    mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.ok), (dialog, which) -> dialog.cancel());
                    mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.settings), (dialog, which) -> {
                        Intent intent = new Intent(ScanActivity.this, ParametersOfflineActivity_.class);
                        startActivity(intent);
                    });
                    mAlertDialog.show();
                    mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                });
            }
        }).start();
    }

    /**
     * The listener and capture mode are detached from the context before finishing, so no scan
     * callback reaches an activity that is closing.
     */
    @Override
    public void onBackPressed() {
        // Dispose camera and listeners
        barcodeCapture.removeListener(this);
        dataCaptureContext.removeMode(barcodeCapture);
        finish();
    }

    @Override
    public void onObservationStarted(@NonNull BarcodeCapture barcodeCapture) {
    }

    @Override
    public void onObservationStopped(@NonNull BarcodeCapture barcodeCapture) {
    }

    @Override
    public void onSessionUpdated(@NonNull BarcodeCapture barcodeCapture, @NonNull BarcodeCaptureSession barcodeCaptureSession, @NonNull FrameData frameData) {

    }

    /**
     * Fills and expands the bottom sheet for a lookup result, then records the scan in history. A
     * null product means the code is unknown. The method is reached from the product API and also
     * directly from onBarcodeScanned in offline mode, and all its view work is posted to the UI
     * thread.
     */
    @Override
    public void apiResult(ProductItem product) {
        runOnUiThread(() -> {
                imageViewClose.setOnClickListener(view -> {
                    // State 5 is BottomSheetBehavior's hidden state.
                    bottomSheetBehavior.setState(5);
                });

                 // Routine mode ends here through the return below, so it never records history
                 // and never shows the add-photo entry.
                 if(routine != null)
                 {
                     if (routineProduct == null)
                         routineProduct = new RoutineProduct();

                     Intent intent = new Intent(ScanActivity.this, EditProductRoutineActivity_.class);

                     Bundle bundle = new Bundle();
                     bundle.putSerializable("routine", routine);
                     bundle.putInt("mode", mode);
                     bundle.putInt("position", position);

                     routineProduct.setPosition(position);

                     ArrayList<String> list = new ArrayList<>();
                     list.add(code);

                     // A known product whose validation score is zero or higher goes straight to
                     // the routine editor with the scanned code as its only EAN. A null product,
                     // or one with a negative score, instead shows a sheet that opens the editor
                     // holding an empty ProductItem for manual entry.
                     if(product != null && product.getValid_incis() >= 0)
                     {
                         product.setEan(list);
                         routineProduct.setProductItem(product);
                         bundle.putSerializable("routineProduct", routineProduct);
                         intent.putExtras(bundle);
                         startActivity(intent);

                     }
                     else{
                         ProductItem productItem = new ProductItem();
                         productItem.setEan(list);
                         routineProduct.setProductItem(productItem);
                         bundle.putSerializable("routineProduct", routineProduct);
                         intent.putExtras(bundle);
                         imageProduit.setVisibility(View.GONE);
                         marqueProduit.setText(code);
                         nomProduit.setText(getResources().getString(R.string.noProduct));
                         linearLayoutNoteSur20.setVisibility(View.GONE);
                         layoutComment.setVisibility(View.GONE);
                         buttonOpen.setText(getResources().getString(R.string.addProductManual));
                         // Show bottom sheet
                         bottomSheetBehavior.setState(3);

                         // The intent already holds its bundle, so a tap launches the editor with
                         // exactly the data prepared above.
                         bottomSheetBanner.setOnClickListener(view -> {
                             startActivity(intent);

                         });
                     }
                     return;
                 }

                // Unknown product: the sheet asks for help. A tap opens the photo screen with
                // photo sending open when the user is logged in, and the login screen otherwise.
                if (product == null){
                    nomProduit.setText(getResources().getString(R.string.helpUs));
                    marqueProduit.setText(getResources().getString(R.string.noProduct));
                    imageProduit.setVisibility(View.GONE);
                    linearLayoutNoteSur20.setVisibility(View.GONE);
                    linearLayoutUnrated.setVisibility(View.GONE);
                    layoutComment.setVisibility(View.GONE);

                    if(userUtils.isConnect()) {
                        buttonOpen.setText(getResources().getString(R.string.addPhoto));
                    } else {
                        buttonOpen.setText(getResources().getString(R.string.loginTitle));
                    }

                    bottomSheetBanner.setOnClickListener(view -> {

                        if(userUtils.isConnect()) {
                            Bundle bundle = new Bundle();
                            Intent intent = new Intent(ScanActivity.this, FichePhotoActivity_.class);
                            bundle.putString("ean", code);
                            bundle.putStringArrayList("eans", new ArrayList<String>() {{ add(code); }});
                            bundle.putBoolean("openSendPhotos", true);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else {
                            // Marks the trip to login so that onResume can relabel the button
                            // afterwards.
                            afterLogin = true;
                            Intent intent = new Intent(ScanActivity.this, LoginActivity_.class);
                            startActivity(intent);
                            return;
                        }
                    });

                    layoutOpen.setVisibility(View.VISIBLE);

                } else {

                    // A negative validation score means the product cannot be shown normally. The
                    // scanned code stands in for the brand, the server message stands in for the
                    // name, and the open and comment actions are hidden.
                    if (product.getValid_incis() < 0){
                        marqueProduit.setText(code);
                        nomProduit.setText(product.getMessage());
                        layoutOpen.setVisibility(View.GONE);
                        layoutComment.setVisibility(View.GONE);
                    } else {
                        nomProduit.setText(product.getNom_produit());
                        marqueProduit.setText(product.getMarque_produit());


                        // The comment count comes from the "commentaire" entry of the stats map. A
                        // count above zero turns the label and bubble icon pink, otherwise they
                        // are grey, and a tap opens the product page with comments open.
                        if (product.getStats() != null){
                            StatCount statCount = product.getStats().get("commentaire");
                            buttonComment.setText(statCount.getFormatted());
                            if (statCount.getCount() > 0){
                                buttonComment.setTextColor(getResources().getColor(R.color.rose));
                                imageComment.setImageDrawable(getResources().getDrawable(R.drawable.ic_bubbles_rose__24));
                            } else {
                                buttonComment.setTextColor(getResources().getColor(R.color.grey));
                                imageComment.setImageDrawable(getResources().getDrawable(R.drawable.ic_bubbles_gray__24));
                            }
                            layoutComment.setVisibility(View.VISIBLE);
                            layoutComment.setOnClickListener(view -> {
                                Intent intent = new Intent(ScanActivity.this, ProductActivity_.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("ean", code);
                                bundle.putBoolean("noHistory", true);
                                bundle.putBoolean("open_comment", true);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            });
                        } else {
                            layoutComment.setVisibility(View.GONE);
                        }

                        layoutOpen.setVisibility(View.VISIBLE);
                        buttonOpen.setText(getResources().getString(R.string.openFiche));
                    }

                    // With no score, both score views are hidden. An unrated product shows only
                    // the unrated badge, and a scored one shows the number on a background tinted
                    // by Tools.getColorSur20.
                    if(product.getIndice_sur20_incis() != null){
                        if (product.isUnrated()){
                            linearLayoutNoteSur20.setVisibility(View.GONE);
                            linearLayoutUnrated.setVisibility(View.VISIBLE);
                        } else {
                            linearLayoutUnrated.setVisibility(View.GONE);
                            linearLayoutNoteSur20.setVisibility(View.VISIBLE);
                            // "0.#" keeps at most one decimal and drops a trailing zero. For
                            // example, 12.0 shows as "12" and 13.46 as "13.5", and an approximate
                            // 13.5 shows as " ±13.5".
                            DecimalFormat decimalFormat = new DecimalFormat("0.#");
                            String score = decimalFormat.format(product.getIndice_sur20_incis());
                            if(product.isApproximative_note()) {
                                score = " ±" + score;
                            }

                            noteSur20.setText(score);
                            int color = getResources().getColor(Tools.getColorSur20(product.getIndice_sur20_incis()));
                            linearLayoutBackNoteSur20.getBackground().setTint(color);
                        }
                    } else {
                        linearLayoutNoteSur20.setVisibility(View.GONE);
                        linearLayoutUnrated.setVisibility(View.GONE);
                    }

                    // Image produit
                    ViewGroup.LayoutParams params = imageProduit.getLayoutParams();

                    // Changes the height and width, given in dp
                    params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
                    // The thumbnail is sized in dp and converted to pixels for the current screen.
                    // At a density of 2.0, that gives 240 px tall by 160 px wide.
                    params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());


                    // Offline, the thumbnail is read from the "ib_photos" database, keyed by the
                    // scanned code. The open action is hidden, and this branch sets no new banner
                    // click listener.
                    if(Tools.isOfflineModeEnabled(ScanActivity.this))
                    {
                        boolean replaceImage = false;
                        IBCouchbaseManager couchbaseManager = IBCouchbaseManager.getInstance(ScanActivity.this);
                        Database database = couchbaseManager.getDatabases().get("ib_photos");

                        if(database != null) {
                            Document doc = database.getDocument(code);
                            if(doc != null) {
                                Dictionary dictionary = doc.getDictionary("_attachments");

                                // Reads the miniature attachment of the photo document.
                                // try-with-resources closes the stream after decoding, and a
                                // failure only gets logged.
                                Blob blob = dictionary.getBlob("blob_/miniature");
                                try (InputStream is = blob.getContentStream()) {
                                    imageProduit.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    imageProduit.setAdjustViewBounds(true);
                                    imageProduit.setImageBitmap(BitmapFactory.decodeStream(is));
                                } catch (IOException e) {
                                    Log.e(LOGTAG, "Blob stream close failed", e);
                                }
                            } else {
                                replaceImage = true;
                            }
                        } else {
                            replaceImage = true;
                        }

                        // Used when the photo database or document is missing. A product marked
                        // unavailable offline gets a square offline icon; at a density of 3.0, 48
                        // dp comes to 144 px.
                        if(replaceImage) {
                            // This name is the placeholder that onBarcodeScanned sets when the
                            // offline product document has no name. Matching it here tells an
                            // unavailable product apart from one that simply lacks a photo.
                            if(product.getNom_produit().equals(getResources().getString(R.string.offlineModeUnavailableProductName))) {
                                params.height = params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
                                imageProduit.setImageDrawable(getResources().getDrawable(R.drawable.ic_offline__24));
                                imageProduit.setLayoutParams(params);
                            } else {
                                imageProduit.setImageDrawable(getResources().getDrawable(R.drawable.nophoto));
                            }
                        }

                        imageProduit.setVisibility(View.VISIBLE);
                        layoutOpen.setVisibility(View.GONE);
                    } else {
                        // Online, Picasso loads the image URL into the thumbnail, scaled to fit
                        // inside it. A tap on the sheet then opens the full product page, with
                        // noHistory set because this scan is recorded below.
                        Picasso.get().
                                load(product.getImage_produit()).
                                fit().
                                centerInside().
                                into(imageProduit);
                        imageProduit.setVisibility(View.VISIBLE);

                        bottomSheetBanner.setOnClickListener(view -> {
                            Intent intent = new Intent(ScanActivity.this, ProductActivity_.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("ean", code);
                            bundle.putBoolean("noHistory", true);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        });
                    }


                    // Applies the dp sizes set above. The offline icon branch has already applied
                    // its own square size, and this call applies those same params again.
                    imageProduit.setLayoutParams(params);

                }



                // A scan is recorded in exactly one place: in the local "ib_history" database when
                // offline mode is on, otherwise through a create call to the product API. Nothing
                // is recorded offline when that database is missing.
                if(Tools.isOfflineModeEnabled(ScanActivity.this)) {
                    IBCouchbaseManager couchbaseManager = IBCouchbaseManager.getInstance(this);

                    Database database = couchbaseManager.getDatabases().get("ib_history");
                    if(database != null) {
                        OfflineHistoryItem offlineHistoryItem = new OfflineHistoryItem(code, userUtils.getUser());
                        // The photo request flag is set for an unknown product or one with a
                        // validation score of exactly zero.
                        if(product == null || product.getValid_incis() == 0) {
                            offlineHistoryItem.setRequirePhotos(true);
                        }
                        // The write runs on the single-thread executor, so quick successive scans
                        // are stored in order without blocking the UI.
                        executor.execute(() -> {
                            Log.i("[COUCHBASE]", "History - updateOrInsert");
                            offlineHistoryItem.updateOrInsert(database);
                        });
                    }
                } else {
                    // Same rule as the offline flag: a null product or a zero validation score
                    // asks for photos. The flags mark this create as a scan shown in the mini
                    // sheet.
                    boolean requirePhotos = product == null || product.getValid_incis() == 0;
                    Map<String, Object> options = new HashMap<>();
                    options.put("ean", code);
                    options.put("is_scan", true);
                    options.put("is_mini_fiche", true);
                    options.put("require_photos", requirePhotos);
                    productApi.create(options);
                }


                // The add-photo entry needs a known product whose rights allow both listing and
                // adding photos. On top of that, the product must either have outdated photos or,
                // outside offline mode, have a validation score of 1.
                if (product != null && product.can_list_photo() && product.can_add_photo() && (product.getHasPhotoObsolete() || (product.getValid_incis() == 1 && !Tools.isOfflineModeEnabled(ScanActivity.this)))){
                    layoutAddPhotos.setVisibility(View.VISIBLE);

                    layoutAddPhotos.setOnClickListener(view -> {

                        if(userUtils.isConnect()) {
                            Bundle bundle = new Bundle();
                            Intent intent = new Intent(ScanActivity.this, FichePhotoActivity_.class);
                            bundle.putString("ean", code);
                            bundle.putStringArrayList("eans", new ArrayList<String>() {{ add(code); }});
                            bundle.putBoolean("hasPhotoObsolete", product.getHasPhotoObsolete());
                            bundle.putBoolean("openSendPhotos", true);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(ScanActivity.this, LoginActivity_.class);
                            startActivity(intent);
                        }

                    });

                } else {
                    layoutAddPhotos.setVisibility(View.GONE);
                }


                bottomSheetBehavior.setState(3);
        });
    }

    /**
     * Every API error is reduced to its message: it shows as a long toast and the sheet is hidden.
     */
    @Override
    public void apiError(int code, String message) {
        showMessage(message);
    }

    private void showMessage(String message){
        runOnUiThread(() -> {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            bottomSheetBehavior.setState(5);
        });
    }

    /**
     * Handles one recognized barcode. It reduces the barcode to a 13-digit code, pauses capture
     * for three seconds, and vibrates. It then either looks the product up (offline database or
     * mini API) or opens the full product page, and finally logs a "scan_ok" analytics event.
     */
    @Override
    public void onBarcodeScanned(@NonNull BarcodeCapture barcodeCapture, @NonNull BarcodeCaptureSession session, @NonNull FrameData frameData) {
        // Only the first newly recognized barcode is used; any others in the same frame are
        // ignored.
        Barcode barcode = session.getNewlyRecognizedBarcodes().get(0);
        code = barcode.getData();

        // A QR code is accepted only if its text holds "/01/" or "/gtin/" (any case) followed by 8
        // to 14 digits. Those digits become the code.
        if(barcode.getSymbology() == Symbology.QR) {
            Pattern pattern = Pattern.compile("/(?:01|gtin)/([0-9]{8,14})", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(code);
            if(matcher.find()) {
                code = matcher.group(1);
            } else {
                // Si aucun code dans le QRcode, on effectue aucune action
                return;
            }
        } else if(barcode.getSymbology() == Symbology.DATA_MATRIX) {
            // A Data Matrix code must hold the GS1 "01" identifier followed by a GTIN-14 that
            // starts with 0. The 13 digits after that zero are kept. For example,
            // "0103012345678901…" gives "3012345678901".
            Pattern pattern = Pattern.compile("010([0-9]{13})", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(code);
            if(matcher.find()) {
                code = matcher.group(1);
            } else {
                // Si aucun code dans le flashcode, on effectue aucune action
                return;
            }
        }

        // Capture stays off until the delayed callback below, so holding the camera on a product
        // does not fire repeated lookups.
        barcodeCapture.setEnabled(false);

        // Setup a delayed callback to enable the BarcodeCapture again.
        Handler handler = new Handler();

        // The 3000 ms delay is the cool-down before the next barcode can be recognized.
        handler.postDelayed(() -> barcodeCapture.setEnabled(true), 3000);


        // This is the vibration that was held back in setup. It happens only after the code has
        // passed the QR and Data Matrix checks.
        Feedback defaultFeedback = new Feedback(
                Vibration.defaultVibration(),
                null
        );
        defaultFeedback.emit();

        // Required for EAN 8
        if (code.length() > 13){

            // Take the last 13 caracters in case of EAN8 in EAN
            code = code.substring(code.length() - 13);
        } else if (code.length() < 13){

            // Complete with zeros when below 13
            // Required for EAN8
            String s =  String.format("%13s", code);
            // Left-pads with zeros up to 13 digits. For example, the EAN-8 "12345678" becomes
            // "0000012345678". In the branch above, a 14-digit code keeps only its last 13 digits.
            this.code = s.replace(' ', '0');
        }


        userUtils = UserUtils.getInstance(this);
        // The mini lookup runs in routine mode, when the "open full page" setting is not "1", or
        // in offline mode. In every other case the full product page opens directly.
        if (routine != null || !userUtils.getSettings("scan_goto_product_description").equals("1") || Tools.isOfflineModeEnabled(this)) {
            // Recover product information from code SCAN
            // TODO Add a EAN verification
            // TODO Put the logic in a specific java class
            if (Tools.isOfflineModeEnabled(this)) {
                // Offline lookup uses the "ib_cosmetique" database, keyed by the normalized code.
                // A missing database shows an error toast instead of a result.
                IBCouchbaseManager couchbaseManager = IBCouchbaseManager.getInstance(this);
                Database database = couchbaseManager.getDatabases().get("ib_cosmetique");
                if (database != null) {
                    // The document fields map onto the ProductItem that apiResult reads: "score",
                    // "is_approximate_score", "is_unrated" and "validation_score".
                    Document theDocument = database.getDocument(code);
                    if(theDocument != null) {
                        ProductItem productItem = new ProductItem();
                        productItem.setIndice_sur20_incis(theDocument.getFloat("score"));
                        productItem.setApproximative_note(theDocument.getBoolean("is_approximate_score"));
                        productItem.setUnrated(theDocument.getBoolean("is_unrated"));
                        productItem.setValid_incis(theDocument.getInt("validation_score"));

                        ArrayList<String> eans = new ArrayList<>();
                        eans.add(code);
                        productItem.setEan(eans);

                        // A document without a name is treated as unavailable offline. It gets the
                        // placeholder name that apiResult checks, and the code as its brand. A
                        // product still being created is shown as untitled.
                        if(theDocument.getString("name") != null) {
                            String productName = theDocument.getString("name");
                            if(productName.equals("Produit en cours de création")) {
                                productItem.setMarque_produit(code);
                                productItem.setNom_produit(getResources().getString(R.string.untitledProduct));
                            } else {
                                productItem.setMarque_produit(theDocument.getString("brand"));
                                productItem.setNom_produit(productName);
                            }
                        } else {
                            productItem.setMarque_produit(code);
                            productItem.setNom_produit(getResources().getString(R.string.offlineModeUnavailableProductName));
                        }

                        // Called directly rather than through the API delegate; apiResult moves
                        // its own work onto the UI thread.
                        apiResult(productItem);
                    } else {
                        // A missing document is handled the same as an unknown product.
                        apiResult(null);
                    }
                } else {
                    showMessage(getResources().getString(R.string.anErrorOccurred));
                }

            } else {
                // The result comes back later through apiResult or apiError, because this activity
                // is the delegate.
                productApi.getProductMini(code, this);
                // History is recorded only when "disable_history" is exactly "0". A logged-in
                // user's entry goes to the history API with the user id; otherwise it is stored
                // locally through HFUtils.
                if(userUtils.getSettings("disable_history").equals("0")) {
                    if (userUtils.isConnect()) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("userId", userUtils.getId());
                        map.put("ean", code);
                        map.put("is_scan", true);
                        historyApi.create(map);
                    } else {
                        HFUtils.getInstance(this).addHistory(new History(code));
                    }
                }
            }
        } else {
            // Open the full product page directly
            Intent intent = new Intent(ScanActivity.this, ProductActivity_.class);
            // Only the EAN is passed, without noHistory, so recording this scan is left to the
            // product page. The sheet is hidden first.
            Bundle bundle = new Bundle();
            bundle.putString("ean", code);
            intent.putExtras(bundle);
            bottomSheetBehavior.setState(5);
            startActivity(intent);
        }

        // Logged for every code that got past the QR and Data Matrix checks, whichever branch ran
        // above.
        Bundle bundle = new Bundle();
        bundle.putString("ean", code);
        mFirebaseAnalytics.logEvent("scan_ok", bundle);

    }

    /**
     * Torch changes from either the button or the camera itself dim the button when the torch is
     * off and brighten it otherwise.
     */
    @Override
    public void onTorchStateChanged(TorchState torchState) {
        if (torchState == TorchState.OFF){
            switchFlashlightButton.setAlpha(0.5f);
        } else {
            switchFlashlightButton.setAlpha(1f);
        }
    }

    /**
     * Sent through the product receiver. It hides the add-photo entry once the product no longer
     * has outdated photos, and leaves it unchanged otherwise.
     */
    @Override
    public void updateProduct(ProductLight productLight) {
        if(!productLight.isHasPhotoObsolete()) {
            layoutAddPhotos.setVisibility(View.GONE);
        }
    }

    @Override
    public void addRoutine(Routine routine) {

    }

    /**
     * Any routine update received in routine mode closes the scanner.
     */
    @Override
    public void updateRoutine(Routine routine) {
        finish();


    }

    @Override
    public void deleteRoutine(String routineUUID) {

    }

    @Override
    public void updateProduct(RoutineProduct routineProduct, Integer position) {

    }

    @Override
    public void favSelected(HistoryFavorites favorites) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The routine receiver exists only in routine mode, while the product receiver is
        // registered in every onCreate and is therefore always unregistered.
        if (routineBroadcastReceiver != null) {
            unregisterReceiver(routineBroadcastReceiver);
        }
        unregisterReceiver(productBroadcastReceiver);
    }
}

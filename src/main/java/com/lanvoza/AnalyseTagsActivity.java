/*
 * Lets the user review the ingredient tags read from a product's ingredient photos, then edit,
 * reorder, ignore or swipe them away and send the composition for analysis; when launched to add
 * photos, it instead manages product, ingredient and info photos and hands them to an upload
 * screen. onStart reads the launching Intent and builds dialogs, adapters and the gallery once,
 * and onNewIntent refreshes that state later. tags holds one InciComposant list per composition,
 * kept at the same indexes as photos and the prediction's OCR file list, and indexCompoActive
 * selects the one shown. Analysis waits in prepareFinishActivity until every request it started
 * has answered.
 */
package com.lanvoza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanvoza.adapter.FileOCRViewAdapter;
import com.lanvoza.adapter.RecyclerMoveRowCallback;
import com.lanvoza.adapter.TagAdapter;
import com.lanvoza.adapter.ViewHolderHeaderFavorite;
import com.lanvoza.api.PhotoApi;
import com.lanvoza.api.PredictionApi;
import com.lanvoza.api.TraitementApi;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.UploadDelegate;
import com.lanvoza.delegate.UserDelegate;
import com.lanvoza.listener.UploadListener;
import com.lanvoza.model.CompositionMatching;
import com.lanvoza.model.InciComposant;
import com.lanvoza.model.InciComposition;
import com.lanvoza.model.Permission;
import com.lanvoza.model.Photo;
import com.lanvoza.model.Prediction;
import com.lanvoza.model.PredictionInterface;
import com.lanvoza.model.User;
import com.lanvoza.receiver.PredictionBroadcastReceiver;
import com.lanvoza.tools.CollectionViewer;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.IBLinearLayoutManager;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.jsibbold.zoomage.ZoomageView;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

@EActivity(R.layout.activity_analyse_tags)
public class AnalyseTagsActivity extends MasterActivity implements PredictionInterface, UploadDelegate, UploadListener {

    /**
     * Built from the runtime class, so an instance of a subclass logs under that subclass's simple
     * name after the "IB-" prefix.
     */
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * Help sheet built in onStart and shown from the help menu item. Its child views are the
     * targets of the looping demo animations.
     */
    private BottomSheetDialog bottomSheetDialog;

    /**
     * Read from the launching Intent on every onStart. When true, the screen runs in photo-adding
     * mode: product thumbnail, retake and remove actions, and validateTags uploads photos instead
     * of requesting an analysis.
     */
    private boolean fromAddPhotos = false;

    /**
     * When true and no composition is loaded yet, onStart asks the server to read the ingredients.
     * prepareFinishActivity then also needs the saveZone call to succeed before leaving.
     */
    private boolean modeOCRActivated = false;

    /**
     * In OCR mode with exactly one local file, the OCR request sends that file instead of a server
     * photo id. Before saveZone, it also flags the image for upload unless editCompo is set.
     */
    private boolean modeRecropTags = false;

    /**
     * Only chooses which wording and buttons showConfirmCloseActivity uses.
     */
    private boolean edit = false;

    /**
     * Copied into the first composition as its source just before the analyse request.
     */
    private String compositionSource;

    private MenuItem menuHelp;

    /**
     * The prediction shown on screen. Its OCR file list and indexFileOCRActive are kept in step
     * with photos and indexCompoActive, and assignPrediction replaces it.
     */
    private Prediction predictionSource;

    /**
     * Matching result passed in by the Intent. Its incis become the first composition in tags when
     * the adapter is first built.
     */
    private CompositionMatching results;
    /**
     * Only assigned in sendPhotos. The close dialog removes it from preferences when it holds
     * neither a product photo nor any ingredient photo.
     */
    private CollectionViewer collectionViewer;

    private TagAdapter tagAdapter;
    /**
     * Outer index is the composition, and it matches the photo position in photos. Inner lists are
     * the rows shown by tagAdapter for the active index.
     */
    private ArrayList<ArrayList<InciComposant>> tags;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Created once in onCreate. It is registered for UPDATE_PREDICTION broadcasts in onResume and
     * unregistered in onDestroy.
     */
    private PredictionBroadcastReceiver predictionBroadcastReceiver;

    /**
     * Set once the show listener has scheduled the help animations, so a second show event does
     * not start another set of loops. The dismiss listener clears it.
     */
    private boolean animationLaunched = false;
    /**
     * Every delayed help-animation step is posted here, so removeCallbacksAndMessages(null)
     * cancels all pending steps at once.
     */
    private final Handler helpHandler = new Handler();

    private RelativeLayout animateSwipeToDelete;
    /**
     * Read by the swipe callback's isItemViewSwipeEnabled. Nothing shown here changes it.
     */
    private boolean mSwipable = true;
    /**
     * Gallery position tapped last. It is passed to loadPhotoActive when a File cell is chosen.
     */
    private Integer selectedPosition = -1;
    /**
     * Index of the composition and photo on screen. When it changes, it is pushed to tagAdapter,
     * fileOCRViewAdapter and predictionSource together so all three agree.
     */
    private int indexCompoActive = 0;
    /**
     * Drag start and end rows reported through setFileRowFrom and setFileRowTo. They must hold
     * real positions before afterOrderFiles runs, since both are used as subList bounds.
     */
    private int fileRowFrom = -1;
    private int fileRowTo = -1;
    private FileOCRViewAdapter fileOCRViewAdapter;

    @ViewById
    LinearLayout linearLayoutListPhotos;
    @ViewById
    LinearLayout linearLayoutPhotoProduit;
    @ViewById
    LinearLayout linearLayoutAllIgnored;
    @ViewById
    LinearLayout linearLayoutAllMatched;
    @ViewById
    LinearLayout linearLayoutUnmatched;
    @ViewById
    TextView textViewCountUnmatched;
    @ViewById
    Button validTags;
    @ViewById
    RecyclerView recyclerViewTags;
    @ViewById
    RecyclerView recyclerViewGallery;
    @ViewById
    ImageButton imageFileProduit;
    @ViewById
    ZoomageView filePhotoZoom;
    @ViewById
    ZoomageView fileOCRZoom;
    @ViewById
    ProgressBar progressBar;
    @ViewById
    ProgressBar progressBarOCR;
    @ViewById
    TextView stepXofY;
    @ViewById
    ConstraintLayout constraintLayoutApercu;
    @ViewById
    ConstraintLayout constraintLayoutPhotoProduit;
    @ViewById
    ImageView imageViewMenu;
    @ViewById
    LinearLayout linearLayoutZoneInfo;
    @ViewById
    LinearLayout linearLayoutProduit;
    @ViewById
    LinearLayout linearLayoutRetakePhoto;
    @ViewById
    LinearLayout linearLayoutRemovePhoto;
    @ViewById
    TextView textViewIngredients;

    /**
     * Add-photo sheet. It is created at most once per start cycle, guarded by
     * bottomSheetDialogActionOpenned, which onStop resets after dismissing it.
     */
    private BottomSheetDialog mBottomDialogAction;
    private LinearLayout linearLayoutAddPhotoIngredients;
    private LinearLayout linearLayoutAddPhotoInfos;
    private Button buttonFinishDialogAction;
    /**
     * Built in onStart for the OCR request, or lazily in prepareFinishActivity. It is shared by
     * both error paths, so it is shown at most once at a time.
     */
    private AlertDialog alertDialogError;
    /**
     * Registered in onCreate because AndroidX requires result launchers to be registered before
     * the activity is started.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher;
    /**
     * Row tapped in the tag list. The edit result replaces the item at this index in the active
     * composition.
     */
    private int positionClicked;
    /**
     * One of "ingredients", "infos" or "produit". Retake maps it to camera mode 2, 3 or 1, and it
     * is updated from the file-name prefix or the product thumbnail click.
     */
    private String currentModeFocusThumbnail = "ingredients";
    /**
     * Lets onStart inflate the add-photo sheet only once until onStop dismisses it.
     */
    private boolean bottomSheetDialogActionOpenned = false;
    private BottomSheetDialog bottomSheetDialogPremium;
    /**
     * Private "photos_viewer" store. CollectionViewer saves to it and deletes from it.
     */
    private SharedPreferences preferences;
    /**
     * The OCR Files followed by a trailing "add" string. The gallery adapter treats that non-File
     * entry as the add-photo cell, so the element type is Object.
     */
    private ArrayList<Object> photos;
    /**
     * "init", "success" or "error". It is compared with etatZone in prepareFinishActivity to
     * decide when every started request has answered.
     */
    private String etatAnalyse = "init";
    private String etatZone = "init";
    /**
     * Copied from the saveZone response. When true, prepareFinishActivity grants premium locally
     * and shows the congratulations sheet before moving on.
     */
    private boolean congratulations = false;
    /**
     * Set from onNewIntent. When true, onNewIntent skips rebuilding tags and photos, and a
     * recropped image is not flagged for upload.
     */
    private boolean editCompo = false;


    public Prediction getPredictionSource() {
        return predictionSource;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_analyse, menu);
        menuHelp = menu.findItem(R.id.help);

        if ((predictionSource != null && predictionSource.getFileOCRArrayList() != null && predictionSource.getFileOCRArrayList().size() > 0)) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close__24);
        }
        if (fromAddPhotos && !modeOCRActivated) {
            menuHelp.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // With OCR files present, leaving can drop unsaved work, so a confirmation is shown.
        // Otherwise the normal back path runs, including the overridden onBackPressed.
        if (itemId == android.R.id.home) {
            if ((predictionSource != null && predictionSource.getFileOCRArrayList() != null && predictionSource.getFileOCRArrayList().size() > 0)) {
                showConfirmCloseActivity();
            } else {
                onBackPressed();
            }
            return true;
        } else if (itemId == R.id.help) {
            // Both listeners are set again each time help is chosen, replacing the previous ones.
            // The animations start 2000 ms after the sheet is shown, once its views have been
            // measured.
            bottomSheetDialog.setOnShowListener(dialog -> {

                if (!animationLaunched) {
                    helpHandler.postDelayed(new Runnable() {
                        public void run() {
                            // Swipe distance is half the demo row width, toward the start edge.
                            // Example: width 300 gives -150 in left-to-right layouts and +150 in
                            // RTL.
                            int marginX = (animateSwipeToDelete.getWidth() / 2) * -1;
                            int marginXTo = marginX;
                            if (Tools.isRTL(AnalyseTagsActivity.this)) {
                                marginXTo = (animateSwipeToDelete.getWidth() / 2);
                            }
                            animateSwipeBottomSheetHelp(0, marginXTo);
                            // Each demo row moves by its own height plus 24 px, one down and one
                            // up, so they appear to trade places. Example: height 56 moves them by
                            // 80 and -80.
                            animateSwapBottomSheetHelp(linearLayoutIngredient1, 0, linearLayoutIngredient1.getHeight() + 24);
                            animateSwapBottomSheetHelp(linearLayoutIngredient2, 0, (linearLayoutIngredient2.getHeight() + 24) * -1);
                            animateDoubleTapBottomSheetHelp();
                        }
                    }, 2000);
                    animationLaunched = true;
                }
            });
            bottomSheetDialog.setOnDismissListener(dialogInterface -> {
                // Listeners are detached before the animations are cleared, and pending posts are
                // removed, so no chained loop step restarts after the sheet closes.
                stopHelpAnimation(animateSwipeToDelete);
                stopHelpAnimation(linearLayoutIngredient1);
                stopHelpAnimation(linearLayoutIngredient2);
                helpHandler.removeCallbacksAndMessages(null);
                animationLaunched = false;
            });
            bottomSheetDialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showConfirmCloseActivity() {

        // The positive button's color is set after show() because AlertDialog creates its buttons
        // only when it is shown.
        AlertDialog alertDialog = new AlertDialog.Builder(AnalyseTagsActivity.this).create();

        if (edit) {

            alertDialog.setTitle(getResources().getString(R.string.unsavedChangesTitle));

            alertDialog.setMessage(getResources().getString(R.string.unsavedChangesMessage));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
                finish();
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> {
                alertDialog.dismiss();
            });
        } else {

            alertDialog.setMessage(getResources().getString(R.string.analyseUnsavedChangesMessage));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), (dialog, which) -> {
                // Only a viewer with no product photo and no ingredient photo is removed from
                // preferences. Any other saved viewer is kept when the screen closes.
                if (collectionViewer != null && collectionViewer.getPhotoProduit() == null && collectionViewer.getPhotoIngredients().size() == 0){
                    collectionViewer.delete(preferences);
                }
                finish();
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.No), (dialog, which) -> {
                alertDialog.dismiss();
            });
        }
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (predictionBroadcastReceiver == null) {
            predictionBroadcastReceiver = new PredictionBroadcastReceiver(this);
        }

        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // A successful edit puts the returned inci at the clicked row of the active
                // composition, refreshes that row and recounts the unmatched ones. The result must
                // carry an "inci" extra.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    InciComposant inci = (InciComposant) result.getData().getSerializableExtra("inci");
                    tags.get(indexCompoActive).set(positionClicked,inci);
                    tagAdapter.updateItem(positionClicked, inci);
                    refreshCountUnmatched();
                }
            }
        });

        preferences = getSharedPreferences("photos_viewer", Context.MODE_PRIVATE);

        // on ferme l'appareil photo si existe
        Intent closeCamera = new Intent("com.lanvoza.TAKE_PHOTO");
        // setPackage limits delivery to receivers in this app. The "finishActivity" action is what
        // the camera screen is expected to read.
        closeCamera.putExtra("action", "finishActivity");
        closeCamera.setPackage(getPackageName());
        sendBroadcast(closeCamera);


    }

    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);

        if (data.getSerializableExtra("prediction") != null) {
            predictionSource = (Prediction) data.getSerializableExtra("prediction");
            compositionSource = data.getStringExtra("composition_source");
            results = (CompositionMatching) data.getSerializableExtra("results");
            editCompo = data.getBooleanExtra("editCompo", false);

            indexCompoActive = predictionSource.getIndexFileOCRActive();
            tagAdapter.setIndexCompoActive(indexCompoActive);
            if (fileOCRViewAdapter != null) {
                fileOCRViewAdapter.setIndexCompoActive(indexCompoActive);
            }
            boolean newPhotoProduit = data.getBooleanExtra("newPhotoProduit", false);

            if (!editCompo) {

                // In add-photo mode the product photo may have changed, so the rounded thumbnail
                // is reloaded. Otherwise, the new results replace the active composition.
                if (fromAddPhotos) {
                    if (predictionSource.getFileImageProduit() != null) {
                        RoundedCornersTransformation transformation = new RoundedCornersTransformation(8, 0);
                        Picasso.get()
                                .load(predictionSource.getFileImageProduit())
                                .fit()
                                .centerCrop()
                                .transform(transformation)
                                .into(imageFileProduit);
                    }
                } else {
                    // If the index points past the end, set throws and the results are appended
                    // instead. Example: one composition and index 1 gives tags.add, and the list
                    // grows to two.
                    try {
                        tags.set(indexCompoActive, results.getIncis());
                    } catch (IndexOutOfBoundsException e) {
                        tags.add(results.getIncis());
                    }
                }

                // Rebuilt from the prediction's OCR files plus the "add" marker, so the gallery
                // reflects photos added elsewhere.
                photos = new ArrayList<>();
                for (File file : predictionSource.getFileOCRArrayList()) {
                    photos.add(file);
                }
                photos.add("add");

                // performClick runs the product-thumbnail listener set in onStart, which focuses
                // the product photo. Otherwise the active OCR photo is loaded.
                if (newPhotoProduit) {
                    imageFileProduit.performClick();
                } else {
                    loadPhotoActive(indexCompoActive);
                }

                // Only enables validation here. Disabling happens in deletePhoto and
                // refreshCountUnmatched.
                if (hasPhotoIngredients()) {
                    validTags.setEnabled(true);
                    validTags.setBackground(getResources().getDrawable(R.drawable.button_product_actif));
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        bottomSheetDialogPremium = new BottomSheetDialog(this);
        LayoutInflater inflaterPremium = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View viewPremium = inflaterPremium.inflate(R.layout.bottom_sheet_congratulations,
                null);
        bottomSheetDialogPremium.setContentView(viewPremium);
        // Neither back nor an outside touch closes the congratulations sheet, so only its OK
        // button, wired in prepareFinishActivity, moves on.
        bottomSheetDialogPremium.setCancelable(false);
        bottomSheetDialogPremium.setCanceledOnTouchOutside(false);

        bottomSheetDialog = new BottomSheetDialog(this);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View viewHelp = inflater.inflate(R.layout.bottom_sheet_tags_help,
                null);
        bottomSheetDialog.setContentView(viewHelp);
        // Views inside the help sheet that the animation methods move and restyle.
        linearLayoutIgnored = (LinearLayout) bottomSheetDialog.findViewById(R.id.linearLayoutIgnored);
        textViewIgnored = (TextView) bottomSheetDialog.findViewById(R.id.textViewIgnored);
        animateSwipeToDelete = (RelativeLayout) bottomSheetDialog.findViewById(R.id.animateSwipeToDelete);
        linearLayoutIngredient1 = (LinearLayout) bottomSheetDialog.findViewById(R.id.linearLayoutIngredient1);
        textViewPositionIngredient1 = (TextView) bottomSheetDialog.findViewById(R.id.textViewPositionIngredient1);
        linearLayoutIngredient2 = (LinearLayout) bottomSheetDialog.findViewById(R.id.linearLayoutIngredient2);
        textViewPositionIngredient2 = (TextView) bottomSheetDialog.findViewById(R.id.textViewPositionIngredient2);

        Intent intent = getIntent();
        fromAddPhotos = intent.getBooleanExtra("fromAddPhotos", false);
        modeOCRActivated = intent.getBooleanExtra("modeOCRActivated", false);
        modeRecropTags = intent.getBooleanExtra("modeRecropTags", false);
        edit = intent.getBooleanExtra("edit", false);
        compositionSource = intent.getStringExtra("composition_source");

        // Only read on the first start, so a prediction set later by onNewIntent or
        // assignPrediction is not overwritten.
        if (predictionSource == null) {
            predictionSource = (Prediction) intent.getSerializableExtra("prediction");
        }
        if (fromAddPhotos) {
            // The null guard logs "show_viewer" once per instance. sendPhotos, reached from
            // validTags only in this mode, logs through this same instance.
            if (mFirebaseAnalytics == null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                Bundle bundle = new Bundle();
                bundle.putString("ean",predictionSource.getEan());
                mFirebaseAnalytics.logEvent("show_viewer", bundle);
            }
        }
        // Re-read on every start, but it only seeds tags inside the adapter-creation block below.
        results = (CompositionMatching) intent.getSerializableExtra("results");

        if (tags == null) {
            tags = new ArrayList<>();
        }

        if (tagAdapter == null) {

            // The first composition comes from the Intent's results. Without results, tags stays
            // empty until the OCR request answers.
            if (results != null) {
                tags.add(results.getIncis());
            }
            IBLinearLayoutManager layoutManager = new IBLinearLayoutManager(this);
            recyclerViewTags.setLayoutManager(layoutManager);

            // Tapping a row stores its position and opens the inci editor through the launcher,
            // whose callback writes the edited item back.
            tagAdapter = new TagAdapter(this, tags, new TagAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position, InciComposant inci) {
                    positionClicked = position;
                    Intent intent = new Intent(getApplicationContext(), AnalyseEditInciActivity_.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("inci", inci);
                    intent.putExtras(bundle);
                    activityResultLauncher.launch(intent);
                }
            });
            // This helper handles vertical drag reordering. A second helper below handles
            // swipe-to-delete, and both are attached to the same list.
            final RecyclerMoveRowCallback recyclerMoveRowCallback = new RecyclerMoveRowCallback(tagAdapter,RecyclerMoveRowCallback.VERTICAL);
            ItemTouchHelper touchHelper = new ItemTouchHelper(recyclerMoveRowCallback);
            touchHelper.attachToRecyclerView(recyclerViewTags);

            Activity activity = this;
            ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                    new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START) {
                        @Override
                        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                            // Reordering belongs to RecyclerMoveRowCallback, so this swipe helper
                            // never accepts a move.
                            return false;
                        }

                        @Override
                        public void onChildDraw (Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                            Drawable icon = getResources().getDrawable(R.drawable.ic_trash_white__32);
                            // The icon is drawn 24 px smaller than its intrinsic size on each
                            // axis. Example: 96x96 intrinsic gives 72x72 bounds.
                            int intrinsicWidth = icon.getIntrinsicWidth() - 24;
                            Integer intrinsicHeight = icon.getIntrinsicHeight() - 24;

                            View itemView = viewHolder.itemView;
                            Integer itemHeight = itemView.getBottom() - itemView.getTop();
                            ColorDrawable background = new ColorDrawable();
                            background.setColor(getResources().getColor(R.color.red));

                            if (Tools.isRTL(AnalyseTagsActivity.this)){
                                background.setBounds(itemView.getLeft(), itemView.getTop(), (int)(itemView.getLeft() + dX), itemView.getBottom());
                            } else {
                                background.setBounds((int)(itemView.getRight() + dX), itemView.getTop(), itemView.getRight(), itemView.getBottom());
                            }

                            background.draw(c);

                            // The icon is centred vertically, and the same gap is reused as its
                            // horizontal margin. Example: row height 120 and icon 72 give a gap of
                            // 24, so in LTR the icon spans right-96 to right-24.
                            Integer intrinsicHeightTopbar = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                            Integer intrinsicHeightBottombar = intrinsicHeightTopbar + intrinsicHeight;
                            Integer intrinsicWidthLeftbar = (itemHeight - intrinsicHeight) / 2;
                            Integer intrinsicWidthLeftbarRTL = itemView.getRight() - intrinsicWidthLeftbar - intrinsicWidth;
                            Integer intrinsicWidthRightbar = itemView.getRight() - intrinsicWidthLeftbar;
                            Integer intrinsicWidthRightbarRTL = intrinsicWidthLeftbar + intrinsicWidth;

                            // en RTL l'icône est placée à gauche de la ligne
                            if (Tools.isRTL(AnalyseTagsActivity.this)){
                                // In RTL the icon moves to the left edge, spanning gap to gap plus
                                // width, which is 24 to 96 in the example above.
                                intrinsicWidthLeftbarRTL = intrinsicWidthLeftbar;
                                intrinsicWidthRightbar = intrinsicWidthRightbarRTL;
                            }

                            icon.setBounds(intrinsicWidthLeftbarRTL, intrinsicHeightTopbar, intrinsicWidthRightbar, intrinsicHeightBottombar);

                            icon.draw(c);
                            // Called last so the translated row is drawn on top of the strip and
                            // icon.
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                        }

                        @Override
                        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

                            // Removes the row at its absolute adapter position, then recounts. If
                            // that was the composition's last tag, refreshCountUnmatched deletes
                            // the whole photo.
                            activity.runOnUiThread(() -> {
                                tagAdapter.deleteItem(viewHolder.getAbsoluteAdapterPosition());
                                refreshCountUnmatched();
                            });
                        }

                        @Override
                        public boolean isItemViewSwipeEnabled() {
                            return mSwipable;
                        }

                        @Override
                        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                            // Header rows return 0 so they cannot be swiped.
                            if (viewHolder instanceof ViewHolderHeaderFavorite) {
                                return 0;
                            }
                            return super.getSwipeDirs(recyclerView, viewHolder);
                        }
                    };

            ItemTouchHelper ith = new ItemTouchHelper(simpleItemTouchCallback);
            ith.attachToRecyclerView(recyclerViewTags);
            recyclerViewTags.setAdapter(tagAdapter);

            // image menu
            if (predictionSource != null && predictionSource.getFileOCRArrayList() != null && predictionSource.getFileOCRArrayList().size() > 0) {
                PopupMenu popup = new PopupMenu(AnalyseTagsActivity.this, imageViewMenu);
                popup.inflate(R.menu.menu_analyse_photo_tags);
                popup.setOnMenuItemClickListener(item -> {
                    int itemId = item.getItemId();
                    if (itemId == R.id.itemInfos) {
                        Intent goToInfo = new Intent(getApplicationContext(), AnalyseEditInfosActivity_.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("from_create", true);
                        bundle.putSerializable("prediction", predictionSource);
                        goToInfo.putExtras(bundle);
                        startActivity(goToInfo);
                    } else if (itemId == R.id.itemEdit) {
                        Bundle args = new Bundle();
                        args.putInt("mode", 1);
                        args.putSerializable("prediction", predictionSource);
                        args.putBoolean("edit", true);
                        Intent goToEdit = new Intent(getApplicationContext(), AnalyseCreateActivity_.class);
                        goToEdit.putExtras(args);
                        startActivity(goToEdit);
                    } else if (itemId == R.id.itemDelete) {
                        deletePhoto();
                    }
                    // Returning false reports the click as not consumed. Every branch has already
                    // acted.
                    return false;
                });
                imageViewMenu.setOnClickListener((view) -> {
                    popup.show();
                });
            } else {
                imageViewMenu.setVisibility(View.GONE);
            }
        }

        if (predictionSource != null) {

            if (predictionSource.getFileImageProduit() != null) {
                RoundedCornersTransformation transformation = new RoundedCornersTransformation(8, 0);

                Picasso.get()
                        .load(predictionSource.getFileImageProduit())
                        .fit()
                        .centerCrop()
                        .transform(transformation)
                        .into(imageFileProduit);
            }

            if (predictionSource.getFileOCRArrayList() != null && predictionSource.getFileOCRArrayList().size() > 0) {
                recyclerViewGallery.setVisibility(View.VISIBLE);
                // The add mode shows photos in filePhotoZoom and the analysis mode uses
                // fileOCRZoom. refreshZoom and the load below follow the same split.
                if (fromAddPhotos) {
                    fileOCRZoom.setVisibility(View.GONE);
                    filePhotoZoom.setVisibility(View.VISIBLE);
                } else {
                    fileOCRZoom.setVisibility(View.VISIBLE);
                    filePhotoZoom.setVisibility(View.GONE);
                }

                photos = new ArrayList<>();
                // on ajoute les photos ocr
                for (File file : predictionSource.getFileOCRArrayList()) {
                    photos.add(file);
                }
                photos.add("add");

                // Built once per instance. A File cell makes its position the active composition
                // and syncs both adapters and the prediction before loading it. The "add" cell
                // opens the add sheet in add-photo mode, or the create screen in mode 1 otherwise.
                if (this.fileOCRViewAdapter == null) {
                    fileOCRViewAdapter = new FileOCRViewAdapter(this, photos, (object, view, position) -> {
                        selectedPosition = position;
                        if (object instanceof File) {
                            indexCompoActive = position;
                            tagAdapter.setIndexCompoActive(indexCompoActive);
                            fileOCRViewAdapter.setIndexCompoActive(indexCompoActive);
                            predictionSource.setIndexFileOCRActive(indexCompoActive);
                            loadPhotoActive(selectedPosition);

                            if (fromAddPhotos) {
                                // Files named with the "ingredients" prefix are ingredient photos;
                                // any other name counts as an info photo.
                                if (((File) object).getName().startsWith("ingredients")) {
                                    currentModeFocusThumbnail = "ingredients";
                                } else {
                                    currentModeFocusThumbnail = "infos";
                                }
                            }

                        } else {
                            // on ajoute une photo
                            if (fromAddPhotos) {
                                mBottomDialogAction.show();
                            } else {
                                Bundle args = new Bundle();
                                args.putInt("mode", 1);
                                args.putSerializable("prediction", predictionSource);

                                Intent goToEdit = new Intent(getApplicationContext(), AnalyseCreateActivity_.class);
                                goToEdit.putExtras(args);
                                startActivity(goToEdit);
                            }

                        }
                    });
                    recyclerViewGallery.setAdapter(fileOCRViewAdapter);
                    recyclerViewGallery.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

                    final RecyclerMoveRowCallback recyclerMoveRowCallback = new RecyclerMoveRowCallback(fileOCRViewAdapter, RecyclerMoveRowCallback.HORIZONTAL);
                    ItemTouchHelper touchHelper = new ItemTouchHelper(recyclerMoveRowCallback);
                    touchHelper.attachToRecyclerView(recyclerViewGallery);
                }

                // Runs when OCR mode starts with no composition yet. The error dialog is prepared
                // before the request because the error callback only sets its message and shows
                // it. lock is paired with unlock on error dismissal and on back.
                if (modeOCRActivated && tags.size() == 0) {

                    alertDialogError = new AlertDialog.Builder(this).create();
                    alertDialogError.setMessage(getResources().getString(R.string.anErrorOccurredTryAgain));
                    alertDialogError.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", (dialog, which) -> {
                        alertDialogError.dismiss();
                    });

                    // aperçu
                    constraintLayoutApercu.setVisibility(View.GONE);
                    new TraitementApi().lock(predictionSource.getEan());

                    Photo photo = null;
                    // iamge composition
                    for (Photo p : predictionSource.getCollection().getPhotos()) {
                        if (p.getType().equals("composition")) {
                            photo = p;
                            Picasso.get().load(p.getUrl()).into(fileOCRZoom);
                            break;
                        }
                    }

                    // image composition en cours de rognage
                    if (modeRecropTags && predictionSource.getFileOCRArrayList() != null && predictionSource.getFileOCRArrayList().size() == 1) {
                        Picasso.get().load(predictionSource.getFileOCRArrayList().get(0)).into(
                                fileOCRZoom
                        );
                    }

                    // Validation stays disabled and the OCR spinner stays visible until
                    // apiResultGetMatchingOCRIngredients enables the button and hides it.
                    linearLayoutZoneInfo.setVisibility(View.GONE);
                    validTags.setEnabled(false);
                    validTags.setBackground(getResources().getDrawable(R.drawable.button_inactif));
                    progressBarOCR.setVisibility(View.VISIBLE);

                    PredictionApi predictionApi = new PredictionApi();
                    if (modeRecropTags && predictionSource.getFileOCRArrayList() != null && predictionSource.getFileOCRArrayList().size() == 1) {
                        predictionApi.getMatchingOCRIngredients(null, predictionSource.getFileOCRArrayList().get(0), this, new ApiDelegate<CompositionMatching>() {
                            @Override
                            public void apiResult(CompositionMatching results) {
                                apiResultGetMatchingOCRIngredients(results);
                            }

                            @Override
                            public void apiError(int status, String message) {
                                apiErrorGetMatchingOCRIngredients(status, message);
                            }
                        });
                    } else {
                        predictionApi.getMatchingOCRIngredients(photo.getId(), null, this, new ApiDelegate<CompositionMatching>() {
                            @Override
                            public void apiResult(CompositionMatching results) {
                                apiResultGetMatchingOCRIngredients(results);
                            }

                            @Override
                            public void apiError(int status, String message) {
                                apiErrorGetMatchingOCRIngredients(status, message);
                            }
                        });
                    }
                } else if (!modeOCRActivated) {
                    if (fromAddPhotos) {
                        Picasso.get().load(predictionSource.getFileOCRArrayList().get(predictionSource.getIndexFileOCRActive())).into(
                                filePhotoZoom
                        );
                    } else {
                        Picasso.get().load(predictionSource.getFileOCRArrayList().get(predictionSource.getIndexFileOCRActive())).into(
                                fileOCRZoom
                        );
                    }
                }

                imageViewMenu.setVisibility(View.VISIBLE);

            } else {
                // Without OCR files, the analysis mode has no gallery or preview, so both are
                // hidden. The add mode keeps its list for adding photos.
                if (!fromAddPhotos) {
                    linearLayoutListPhotos.setVisibility(View.GONE);
                    constraintLayoutApercu.setVisibility(View.GONE);
                }
            }

            if (fromAddPhotos) {

                // Inflated once per start cycle. onStop dismisses it and clears the flag, so the
                // next start inflates a fresh sheet and the listeners below are bound to it.
                if (!bottomSheetDialogActionOpenned) {
                    View view2 = getLayoutInflater().inflate(R.layout.bottom_sheet_add_photos, null);
                    mBottomDialogAction = new BottomSheetDialog(this);
                    mBottomDialogAction.setContentView(view2);
                    buttonFinishDialogAction = (Button) view2.findViewById(R.id.buttonFinishDialogAction);
                    linearLayoutAddPhotoIngredients = (LinearLayout) view2.findViewById(R.id.linearLayoutAddPhotoIngredients);
                    linearLayoutAddPhotoInfos = (LinearLayout) view2.findViewById(R.id.linearLayoutAddPhotoInfos);
                    bottomSheetDialogActionOpenned = true;
                }

                // Focusing the product photo highlights its frame, shows it in the zoom view,
                // unselects the active gallery thumbnail and hides remove, so only OCR photos can
                // be removed. loadPhotoActive clears the highlight again.
                imageFileProduit.setOnClickListener(v -> {
                    linearLayoutPhotoProduit.setBackground(getResources().getDrawable(R.drawable.shape_add_viewer));

                    Picasso.get().load(predictionSource.getFileImageProduit()).into(filePhotoZoom);
                    FileOCRViewAdapter.ViewHolderFile holder = ( FileOCRViewAdapter.ViewHolderFile ) recyclerViewGallery.findViewHolderForAdapterPosition( indexCompoActive );
                    fileOCRViewAdapter.unselectAllThumbnail(holder);
                    linearLayoutRemovePhoto.setVisibility(View.GONE);

                    currentModeFocusThumbnail = "produit";
                });
                // Opens the camera for the focused photo type. Example: an info photo in focus
                // gives mode 3 with retake true, while the product photo gives mode 1 without
                // retake. add_once is sent in every case.
                linearLayoutRetakePhoto.setOnClickListener(v -> {
                    Bundle args = new Bundle();
                    if (currentModeFocusThumbnail.equals("produit")) {
                        args.putInt("mode", 1);
                    } else if (currentModeFocusThumbnail.equals("ingredients")) {
                        args.putInt("mode", 2);
                        args.putBoolean("retake", true);
                    } else if (currentModeFocusThumbnail.equals("infos")) {
                        args.putInt("mode", 3);
                        args.putBoolean("retake", true);
                    }
                    args.putBoolean("add_once", true);
                    args.putSerializable("prediction", predictionSource);

                    Intent goToCameraX = new Intent(getApplicationContext(), CameraXActivity_.class);
                    goToCameraX.putExtras(args);
                    startActivity(goToCameraX);
                });

                // Removal goes through a confirmation dialog, and deletePhoto acts on the active
                // index.
                linearLayoutRemovePhoto.setOnClickListener(v -> {
                    AlertDialog alertDialog = new AlertDialog.Builder(AnalyseTagsActivity.this)
                            .setTitle(getResources().getString(R.string.confirmDeletePhoto))
                            .setNegativeButton(getResources().getString(R.string.cancel), (dialog, whichButton) -> dialog.dismiss())
                            .setPositiveButton(getResources().getString(R.string.delete), (dialog, whichButton) -> {
                                deletePhoto();
                            })
                            .create();
                    alertDialog.show();
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                });

                // Add-photo mode without OCR has no tags to show, so the tag list is hidden.
                if (!modeOCRActivated) {
                    recyclerViewTags.setVisibility(View.GONE);
                }
                // Ingredient photos use camera mode 2 and info photos mode 3, both with add_once
                // and the current prediction.
                linearLayoutAddPhotoIngredients.setOnClickListener((view) -> {
                    mBottomDialogAction.hide();

                    Bundle args = new Bundle();
                    args.putInt("mode", 2);
                    args.putBoolean("add_once", true);
                    args.putSerializable("prediction", predictionSource);

                    Intent goToCameraX = new Intent(getApplicationContext(), CameraXActivity_.class);
                    goToCameraX.putExtras(args);
                    startActivity(goToCameraX);
                });
                linearLayoutAddPhotoInfos.setOnClickListener((view) -> {
                    mBottomDialogAction.hide();

                    Bundle args = new Bundle();
                    args.putInt("mode", 3);
                    args.putBoolean("add_once", true);
                    args.putSerializable("prediction", predictionSource);

                    Intent goToCameraX = new Intent(getApplicationContext(), CameraXActivity_.class);
                    goToCameraX.putExtras(args);
                    startActivity(goToCameraX);
                });
                buttonFinishDialogAction.setOnClickListener((view) -> {
                    mBottomDialogAction.hide();
                });
                // Without the analysis footer in add mode, the gallery drops its padding.
                linearLayoutListPhotos.setPadding(0, 0, 0, 0);
            } else {
                // The analysis mode has no product photo or photo actions. In OCR mode the gallery
                // is hidden too, since only the single composition image is worked on.
                linearLayoutProduit.setVisibility(View.GONE);// pas photo du produit
                textViewIngredients.setVisibility(View.GONE);
                linearLayoutRetakePhoto.setVisibility(View.GONE);
                linearLayoutRemovePhoto.setVisibility(View.GONE);
                if (modeOCRActivated) {
                    linearLayoutListPhotos.setVisibility(View.GONE);
                }
            }


            // Recrop mode hides the photo menu even when OCR files exist.
            if (modeRecropTags) {
                imageViewMenu.setVisibility(View.GONE);
            }
        } else {
            // With no prediction at all, every photo-related view is hidden and only the tag list
            // remains.
            recyclerViewGallery.setVisibility(View.GONE);
            fileOCRZoom.setVisibility(View.GONE);
            filePhotoZoom.setVisibility(View.GONE);
            imageViewMenu.setVisibility(View.GONE);

            linearLayoutProduit.setVisibility(View.GONE);// pas photo du produit
            textViewIngredients.setVisibility(View.GONE);
            linearLayoutRetakePhoto.setVisibility(View.GONE);
            linearLayoutRemovePhoto.setVisibility(View.GONE);
        }
    }

    /**
     * Posts to the UI thread before touching tags and views. OCR always writes composition 0,
     * replacing it or appending when tags is empty. The lines are kept on the prediction so both
     * API callbacks can copy them onto their returned predictions, and validation is enabled once
     * the list is filled.
     */
    private void apiResultGetMatchingOCRIngredients(CompositionMatching results) {

        runOnUiThread(() -> {
            indexCompoActive = 0;
            try {
                tags.set(indexCompoActive, results.getIncis());
            } catch (IndexOutOfBoundsException e) {
                tags.add(results.getIncis());
            }
            tagAdapter.setIndexCompoActive(indexCompoActive);
            tagAdapter.setItems(tags);
            predictionSource.setLines(results.getLines());

            validTags.setEnabled(true);
            validTags.setBackground(getResources().getDrawable(R.drawable.button_product_actif));
            progressBarOCR.setVisibility(View.GONE);
            refreshCountUnmatched();
        });
    }

    /**
     * Shows the server's message. Dismissing the dialog by any means unlocks the product and
     * closes the screen, since there is nothing to edit without the OCR result.
     */
    private void apiErrorGetMatchingOCRIngredients(int status, String message) {

        runOnUiThread(() -> {
            alertDialogError.setMessage(message);
            alertDialogError.show();
            alertDialogError.setOnDismissListener(dismiss -> {
                new TraitementApi().unlock(predictionSource.getEan());
                finish();
            });
        });
    }

    /**
     * True when at least one OCR file name starts with "ingredients". Example: ["infos_1",
     * "ingredients_2"] gives true and ["infos_1"] gives false. An empty list returns false
     * straight away.
     */
    private boolean hasPhotoIngredients() {

        if (predictionSource.getFileOCRArrayList().size() == 0) {
            return false;
        }
        int countIngredients = 0;
        for (File f : predictionSource.getFileOCRArrayList()) {
            if (f.getName().startsWith("ingredients")) {
                countIngredients ++;
            }
        }
        return countIngredients > 0;
    }

    /**
     * In add-photo mode only the file and its photo entry are removed; tags are left alone. The
     * active index steps back one and is clamped at 0. Example: with three photos, deleting index
     * 2 selects 1, and deleting index 0 keeps 0. When no ingredient photo remains, validation is
     * disabled and focus moves to the product photo.
     */
    private void deletePhoto() {
        if (fromAddPhotos) {
            predictionSource.removeFileOCRArrayList(indexCompoActive);
            photos.remove(indexCompoActive);
            indexCompoActive--;
            if (indexCompoActive < 0) {
                indexCompoActive = 0;
            }
            tagAdapter.setIndexCompoActive(indexCompoActive);
            fileOCRViewAdapter.setIndexCompoActive(indexCompoActive);
            predictionSource.setIndexFileOCRActive(indexCompoActive);

            if (!hasPhotoIngredients()) {
                textViewIngredients.setTextColor(getResources().getColor(R.color.red));
                validTags.setEnabled(false);
                validTags.setBackground(getResources().getDrawable(R.drawable.button_inactif));
                imageFileProduit.performClick();
                fileOCRViewAdapter.setItems(photos);
            } else {
                loadPhotoActive(indexCompoActive);
            }
        } else {
            // The analysis mode removes the composition and photo at the same index to keep them
            // aligned. The screen closes when no photos or no compositions remain; otherwise the
            // previous one becomes active and is loaded.
            tags.remove(indexCompoActive);
            photos.remove(indexCompoActive);

            // redirect vers la home
            if (photos.size() == 0) {
                finish();
            } else {
                predictionSource.removeFileOCRArrayList(indexCompoActive);
                if (tags.size() == 0) {
                    finish();
                } else {
                    indexCompoActive--;
                    if (indexCompoActive < 0) {
                        indexCompoActive = 0;
                    }
                    tagAdapter.setIndexCompoActive(indexCompoActive);
                    fileOCRViewAdapter.setIndexCompoActive(indexCompoActive);
                    predictionSource.setIndexFileOCRActive(indexCompoActive);
                    loadPhotoActive(indexCompoActive);
                }
            }
        }
    }

    /**
     * The element at index is cast to File, so index must point at a photo and not at the trailing
     * "add" marker. notifyDataSetChanged refreshes the thumbnail selection.
     */
    private void refreshZoom(int index) {

        if (photos.get(index) != null) {
            File imageTmp = (File) photos.get(index);

            if (fromAddPhotos) {
                Picasso.get().load(imageTmp).into(filePhotoZoom);
            } else {
                Picasso.get().load(imageTmp).into(fileOCRZoom);
            }
            fileOCRViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the photo at index and its composition. In add mode it clears the product highlight,
     * shows remove and sets the focus type from the file-name prefix. The ingredients label turns
     * green or red depending on whether any ingredient photo exists. Both adapters are rebound
     * before zooming and recounting.
     */
    private void loadPhotoActive(int index) {

        if (fromAddPhotos) {
            linearLayoutPhotoProduit.setBackground(null);
            linearLayoutRemovePhoto.setVisibility(View.VISIBLE);
            File fileOCR = predictionSource.getFileOCRArrayList().get(index);
            if (fileOCR.getName().startsWith("ingredients")) {
                currentModeFocusThumbnail = "ingredients";
            } else if (fileOCR.getName().startsWith("infos")) {
                currentModeFocusThumbnail = "infos";
            }
        }

        if (hasPhotoIngredients()) {
            textViewIngredients.setTextColor(getResources().getColor(R.color.green));
        } else {
            textViewIngredients.setTextColor(getResources().getColor(R.color.red));
        }

        tagAdapter.setItems(tags);
        fileOCRViewAdapter.setItems(photos);
        refreshZoom(index);
        refreshCountUnmatched();
    }

    /**
     * One cycle moves the demo row from marginXFrom to marginXTo over 1000 ms, back over 1000 ms,
     * then waits 2000 ms on helpHandler and starts again, so each cycle lasts about 4000 ms. Only
     * removing the listener and the handler callbacks ends the loop.
     */
    private void animateSwipeBottomSheetHelp(int marginXFrom, int marginXTo) {

        TranslateAnimation animSwipe = new TranslateAnimation(
                marginXFrom,  // fromXDelta
                marginXTo,  // toXDelta
                0,  // fromYDelta
                0); // toYDelta

        animSwipe.setInterpolator(new LinearInterpolator());
        animSwipe.setDuration(1000);

        animSwipe.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

                TranslateAnimation animSwipe = new TranslateAnimation(
                        marginXTo,  // fromXDelta
                        marginXFrom,  // toXDelta
                        0,  // fromYDelta
                        0); // toYDelta

                animSwipe.setInterpolator(new LinearInterpolator());
                animSwipe.setDuration(1000);

                animSwipe.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {

                        helpHandler.postDelayed(new Runnable() {
                            public void run() {
                                animateSwipeBottomSheetHelp(marginXFrom, marginXTo);
                            }
                        }, 2000);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                animateSwipeToDelete.startAnimation(animSwipe);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        animateSwipeToDelete.startAnimation(animSwipe);
    }

    /**
     * Moves the row to marginYTo over 1000 ms and keeps it there through fillAfter. The position
     * labels then swap to "6." and "5.", the return starts after a 1000 ms offset, the labels are
     * restored, and the cycle repeats after 2000 ms. Both rows run this loop, and each sets both
     * labels.
     */
    private void animateSwapBottomSheetHelp(LinearLayout linearLayout, int marginYFrom, int marginYTo) {

        TranslateAnimation animSwipe = new TranslateAnimation(
                0,  // fromXDelta
                0,  // toXDelta
                marginYFrom,  // fromYDelta
                marginYTo); // toYDelta

        animSwipe.setInterpolator(new LinearInterpolator());
        animSwipe.setDuration(1000);
        animSwipe.setFillAfter(true);

        animSwipe.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

                textViewPositionIngredient1.setText("6.");
                textViewPositionIngredient2.setText("5.");

                TranslateAnimation animSwipe = new TranslateAnimation(
                        0,  // fromXDelta
                        0,  // toXDelta
                        marginYTo,  // fromYDelta
                        marginYFrom); // toYDelta

                animSwipe.setInterpolator(new LinearInterpolator());
                animSwipe.setDuration(1000);
                animSwipe.setFillAfter(true);
                animSwipe.setStartOffset(1000);

                animSwipe.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {

                        textViewPositionIngredient1.setText("5.");
                        textViewPositionIngredient2.setText("6.");
                        helpHandler.postDelayed(new Runnable() {
                            public void run() {
                                animateSwapBottomSheetHelp(linearLayout, marginYFrom, marginYTo);
                            }
                        }, 2000);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                linearLayout.startAnimation(animSwipe);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        linearLayout.startAnimation(animSwipe);
    }

    /**
     * Help-sheet views looked up in onStart. They are only valid after that lookup.
     */
    private LinearLayout linearLayoutIgnored;
    private TextView textViewIgnored;
    private LinearLayout linearLayoutIngredient1;
    private TextView textViewPositionIngredient1;
    private LinearLayout linearLayoutIngredient2;
    private TextView textViewPositionIngredient2;

    /**
     * The listener is removed before the animation is cleared, so no end callback can chain
     * another pass after the view is cleared.
     */
    private void stopHelpAnimation(View view) {
        if (view.getAnimation() != null) {
            view.getAnimation().setAnimationListener(null);
        }
        view.clearAnimation();
    }


    /**
     * Toggles the demo row between the ignored and unmatched styles every 2000 ms and recurses on
     * helpHandler, so only removing the handler's callbacks stops it.
     */
    private void animateDoubleTapBottomSheetHelp() {

        linearLayoutIgnored.setBackground(getResources().getDrawable(R.drawable.shape_tag_ignored));
        textViewIgnored.setVisibility(View.VISIBLE);

        helpHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                linearLayoutIgnored.setBackground(getResources().getDrawable(R.drawable.shape_tag_unmatched));
                textViewIgnored.setVisibility(View.GONE);

                helpHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateDoubleTapBottomSheetHelp();
                    }
                }, 2000);
            }
        }, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (predictionSource != null && predictionSource.getCompositions() != null && predictionSource.getCompositions().get(indexCompoActive).getIgnored_terms() != null) {
            List<String> ignordeds = predictionSource.getCompositions().get(indexCompoActive).getIgnored_terms();

            for (String nom : ignordeds) {
                // on rafraichit l'ui
                for (InciComposant inci : tags.get(indexCompoActive)) {
                    if (inci.getNom().equals(nom)) {
                        inci.setIgnore(true);
                    }
                }
            }
        }
        refreshCountUnmatched();
        getSupportActionBar().setTitle(getResources().getString(R.string.detectedIngredients));

        if (fromAddPhotos) {
            getSupportActionBar().setTitle(getResources().getString(R.string.addPhoto));
            // The add-photo mode has no unmatched summary, and the button takes the full width
            // with the "valid" label.
            linearLayoutZoneInfo.setVisibility(View.GONE);// pas de info en mode ajouter photos
            stepXofY.setVisibility(View.GONE);
            validTags.setText(getResources().getString(R.string.valid));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            validTags.setLayoutParams(params);
        }
        IntentFilter intentFilter1 = new IntentFilter("com.lanvoza.UPDATE_PREDICTION");
        registerReceiver(predictionBroadcastReceiver, intentFilter1, Context.RECEIVER_NOT_EXPORTED);
        stepXofY.setText(getResources().getString(R.string.stepXofY, 2, 2));
        progressBar.setVisibility(View.GONE);
        // With no tags, refreshCountUnmatched above leaves the button alone, so it is enabled here
        // unless the OCR result is still pending.
        if (tags.isEmpty()) {
            validTags.setEnabled(!modeOCRActivated);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        helpHandler.removeCallbacksAndMessages(null);
        if (predictionBroadcastReceiver != null) {
            unregisterReceiver(predictionBroadcastReceiver);
        }
    }

    /**
     * Counts unmatched tags (neither matched nor ignored) and ignored ones in the active
     * composition. Example: five tags with two unmatched and one ignored show "2" and enable
     * validation, while five ignored ones show the all-ignored block and disable it. An empty
     * composition calls deletePhoto instead, which reloads and recounts the next photo.
     */
    public void refreshCountUnmatched() {

        if (tags != null && tags.size() > 0) {
            if (tags.get(indexCompoActive).size() == 0) {
                deletePhoto();
            } else {
                int countUnmatched = 0;
                int countIgnored = 0;
                for (InciComposant inci : tags.get(indexCompoActive)) {
                    if (!inci.isMatch() && !inci.isIgnore()) {
                        countUnmatched++;
                    }
                    if (inci.isIgnore()) {
                        countIgnored ++;
                    }
                }

                if (countIgnored == tags.get(indexCompoActive).size()) {
                    linearLayoutAllIgnored.setVisibility(View.VISIBLE);
                    linearLayoutUnmatched.setVisibility(View.GONE);
                    linearLayoutAllMatched.setVisibility(View.GONE);
                    validTags.setEnabled(false);
                    validTags.setBackground(getResources().getDrawable(R.drawable.button_inactif));
                } else {
                    if (countUnmatched > 0) {
                        textViewCountUnmatched.setText(getResources().getQuantityString(R.plurals.countIngredientsUnmatched, countUnmatched, countUnmatched));
                        linearLayoutAllIgnored.setVisibility(View.GONE);
                        linearLayoutUnmatched.setVisibility(View.VISIBLE);
                        linearLayoutAllMatched.setVisibility(View.GONE);
                    } else {
                        linearLayoutAllIgnored.setVisibility(View.GONE);
                        linearLayoutUnmatched.setVisibility(View.GONE);
                        linearLayoutAllMatched.setVisibility(View.VISIBLE);
                    }
                    validTags.setEnabled(true);
                    validTags.setBackground(getResources().getDrawable(R.drawable.button_product_actif));
                }
                linearLayoutZoneInfo.setVisibility(View.VISIBLE);
            }
        }
    }

    @Click
    void validTags() {

        if (fromAddPhotos) {
            prepareSendPhotos();
        } else {

            ArrayList<String> ignordeds = new ArrayList<>();
            String fullCompo = "";
            boolean hasUnmatched = false;

            for (ArrayList<InciComposant> tagCompo : tags) {
                for (InciComposant item : tagCompo) {
                    if (!fullCompo.equals("")) {
                        fullCompo += ", " + item.getNom();
                    } else {
                        fullCompo = item.getNom();
                    }
                    // si ignoré on l'envoi à l'api
                    if (item.isIgnore()) {
                        ignordeds.add(item.getNom());
                    }

                    // on check si tout à été traité : correct, incorrect ou ignoré
                    if (!item.isMatch() && !item.isMaycontain() && !item.isIgnore()) {
                        hasUnmatched = true;
                    }
                }
            }

            if (hasUnmatched) {

                AlertDialog alertDialog = new AlertDialog.Builder(AnalyseTagsActivity.this).create();
                alertDialog.setMessage(getResources().getString(R.string.confirmUnmatchedIngredients));
                // Captured as a separate variable so the dialog lambda gets an effectively final
                // copy.
                String finalFullCompo = fullCompo;

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), (dialog, which) -> {

                    prepapreAndCallAnalyseApi(ignordeds, finalFullCompo);
                });

                //on clique sur Non
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.No), (dialog, which) -> {
                    alertDialog.dismiss();
                });
                alertDialog.show();
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
            } else {
                prepapreAndCallAnalyseApi(ignordeds, fullCompo);
            }
        }
    }

    /**
     * Offline mode sends at once. When mobile data is disallowed ("0") and the device is not on
     * Wi-Fi, a dialog offers settings and nothing is sent. With auto upload on, a connection and
     * an allowed network, the user confirms first. Every other case sends directly.
     */
    public void prepareSendPhotos() {


        UserUtils userUtils = UserUtils.getInstance(this);
        String autoUpload = userUtils.getSettings("auto_upload");
        String allowMobileDataUpload = userUtils.getSettings("allow_mobile_data_upload");

        if (Tools.isOfflineModeEnabled(this)) {
            sendPhotos();
        } else {
            if (allowMobileDataUpload.equals("0") && !Tools.isWifi()) {

                AlertDialog alertDialog = new AlertDialog.Builder(AnalyseTagsActivity.this).create();
                alertDialog.setTitle(getString(R.string.titleDialogDataMobile));
                alertDialog.setMessage(getString(R.string.messageDialogDataMobile));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.settings), (dialog, which) -> startActivity(new Intent(AnalyseTagsActivity.this, ParametersActivity_.class)));
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> alertDialog.cancel());
                alertDialog.show();
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
            } else if (autoUpload.equals("1") && Tools.isConnected() && (allowMobileDataUpload.equals("1") || allowMobileDataUpload.equals("0") && Tools.isWifi())) {

                AlertDialog alertDialog = new AlertDialog.Builder(AnalyseTagsActivity.this).create();
                alertDialog.setTitle(getResources().getString(R.string.confirmSendPhotos));
                alertDialog.setMessage(getResources().getString(R.string.confirmSendPhotosText));

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), (dialog, which) -> {
                    sendPhotos();
                });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.No), (dialog, which) -> {
                    alertDialog.dismiss();
                });
                alertDialog.show();
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));

            } else {
                sendPhotos();
            }
        }
    }

    /**
     * Refuses to continue without a product photo or at least one OCR file, listing each problem
     * on its own line. Otherwise it builds a CollectionViewer, saves it, flags the home screen for
     * refresh, logs "valid_viewer" and opens the photo sheet with clear-top and single-top before
     * finishing.
     */
    public void sendPhotos() {

        UserUtils userUtils = UserUtils.getInstance(this);
        String autoUpload = userUtils.getSettings("auto_upload");
        String allowMobileDataUpload = userUtils.getSettings("allow_mobile_data_upload");

        ArrayList<String> errors = new ArrayList<>();
        if (predictionSource.getFileImageProduit() == null) {
            errors.add(getString(R.string.missingProductPhoto));
        }
        if (predictionSource.getFileOCRArrayList() == null || predictionSource.getFileOCRArrayList().size() == 0) {
            errors.add(getString(R.string.missingIngredientPhoto));
        }

        if(errors.size() > 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(AnalyseTagsActivity.this).create();
            alertDialog.setMessage(TextUtils.join("\n", errors));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> alertDialog.cancel());
            alertDialog.show();
        } else {
            collectionViewer = new CollectionViewer(predictionSource.getEan(), predictionSource.getId_marque_produit(), predictionSource.getTopLevelCategory());
            collectionViewer.addPhotoProduit(predictionSource.getFileImageProduit());

            for (File file : predictionSource.getFileOCRArrayList()) {
                // Files are sorted by name prefix: "ingredients" files are ingredient photos, and
                // every other file is an info photo.
                if (file.getName().startsWith("ingredients")) {
                    collectionViewer.addPhotoIngredients(file);
                } else {
                    collectionViewer.addPhotoInfos(file);
                }
            }

            collectionViewer.savePreference(preferences);
            Constants.REFRESH_HOME = true;

            Bundle bundle = new Bundle();
            bundle.putString("ean",predictionSource.getEan());
            mFirebaseAnalytics.logEvent("valid_viewer", bundle);
            Intent intent = new Intent(getApplicationContext(), FichePhotoActivity_.class);
            Bundle args = new Bundle();
            args.putString("ean", predictionSource.getEan());
            args.putStringArrayList("eans", predictionSource.getEans());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Reads as (not on Wi-Fi and mobile data allowed) or (auto upload on, connected, and
            // network allowed). Example: on Wi-Fi with auto upload "0", both parts are false, so
            // no upload is requested.
            if (!Tools.isWifi() && allowMobileDataUpload.equals("1") ||
                    autoUpload.equals("1") && Tools.isConnected() &&
                            (allowMobileDataUpload.equals("1") || allowMobileDataUpload.equals("0") && Tools.isWifi())
            ) {
                args.putBoolean("uploadToProcess", true);
                args.putSerializable("collectionViewer", collectionViewer);
            }
            intent.putExtras(args);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Writes the joined text, ignored names and source into composition 0, creating it when the
     * prediction has none. It then starts analyse and, in OCR mode, saveZone at the same time.
     * Each callback records its state and calls prepareFinishActivity, which waits for both. The
     * spinner and disabled button cover the wait.
     */
    public void prepapreAndCallAnalyseApi(ArrayList<String> ignordeds, String fullCompo) {

        if (predictionSource == null) {
            predictionSource = new Prediction();
        }
        if (predictionSource.getCompositions() == null) {
            InciComposition inciComposition = new InciComposition();
            inciComposition.setComposition(fullCompo);
            inciComposition.setIgnored_terms(ignordeds);
            ArrayList<InciComposition> inciCompositions = new ArrayList<>();
            inciCompositions.add(inciComposition);
            predictionSource.setCompositions(inciCompositions);
        } else {
            predictionSource.getCompositions().get(0).setComposition(fullCompo);
            predictionSource.getCompositions().get(0).setIgnored_terms(ignordeds);
        }

        predictionSource.getCompositions().get(0).setComposition_source(compositionSource);

        // si on trouve un maycontain on passe tous en facultatif après
        boolean mayContain = false;
        // Once a may-contain item is seen, it and every later item become optional. Example: [A, B
        // (may contain), C] gives A false, B true and C true. Each flag is reset first so earlier
        // runs leave nothing behind.
        for (InciComposant inci: predictionSource.getCompositions().get(0).getInciComposants()) {

            inci.setFacultatif(false);
            if(inci.isMaycontain()) {
                mayContain = true;
            }
            if (mayContain) {
                inci.setFacultatif(true);
            }
        }

        PredictionApi api = new PredictionApi();
        UserUtils.getInstance(this);

        api.analyse(predictionSource, this, new ApiDelegate<Prediction>() {
            @Override
            public void apiResult(Prediction prediction) {
                runOnUiThread(() -> {

                    etatAnalyse = "success";
                    // The server id is kept on the source, while the returned prediction gets the
                    // local EAN, lines and collection before it reaches prepareFinishActivity.
                    predictionSource.setId(prediction.getId());
                    prediction.setEan(predictionSource.getEan());
                    prediction.setLines(predictionSource.getLines());
                    prediction.setCollection(predictionSource.getCollection());
                    prepareFinishActivity(prediction, "analyse", "success");
                });
            }

            @Override
            public void apiError(int status, String message) {
                runOnUiThread(() -> {
                    etatAnalyse = "error";
                    prepareFinishActivity(null, "analyse", "error");
                });
            }
        });

        if (modeOCRActivated) {
            PhotoApi photoApi = new PhotoApi();

            // Recrop mode sends the collection id with the zone, and flags the cropped image for
            // upload unless an existing composition is being edited.
            if (modeRecropTags) {
                if (!editCompo) {
                    predictionSource.setImageRecroppedToUpload(true);
                }
                predictionSource.setCollection_id(predictionSource.getCollection().getId());
            }
            photoApi.saveZone(predictionSource, new ApiDelegate<Prediction>() {
                @Override
                public void apiResult(Prediction prediction) {
                    runOnUiThread(() -> {

                        etatZone = "success";
                        congratulations = prediction.isCongratulations();
                        prediction.setEan(predictionSource.getEan());
                        prediction.setLines(predictionSource.getLines());
                        prediction.setCollection(predictionSource.getCollection());
                        prepareFinishActivity(prediction, "saveZone", "success");

                    });
                }

                @Override
                public void apiError(int status, String message) {
                    runOnUiThread(() -> {

                        etatZone = "error";
                        prepareFinishActivity(null, "saveZone", "error");
                    });
                }
            });
        }

        progressBar.setVisibility(View.VISIBLE);
        validTags.setEnabled(false);
    }

    /**
     * Called after each response. It finishes only when the analysis succeeded and, in OCR mode,
     * the zone save did too. Example: analyse succeeds while etatZone is still "init", so nothing
     * happens; when saveZone succeeds, the second call proceeds with the prediction from whichever
     * call answered last. Any error shows the shared dialog once and re-enables validation.
     */
    private void prepareFinishActivity(Prediction prediction, String call, String state) {

        boolean allApiReturn = false;
        if (etatAnalyse.equals("success")) {
            allApiReturn = true;
            if(modeOCRActivated && !etatZone.equals("success")) {
                allApiReturn = false;
            }
        }

        if ((etatAnalyse.equals("error") || etatZone.equals("error"))) {
            allApiReturn = false;
            if (alertDialogError == null) {
                alertDialogError = new AlertDialog.Builder(this).create();
                alertDialogError.setMessage(getResources().getString(R.string.anErrorOccurredTryAgain));
                alertDialogError.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", (dialog, which) -> {
                    alertDialogError.dismiss();
                });
            }
            if(!alertDialogError.isShowing()) {
                alertDialogError.show();
            }
        }

        if (allApiReturn) {

            // The user gains "premium.active" locally and is saved right away, while getInfo
            // refreshes the stored user in the background. The sheet's OK button leads on to
            // finishActivity.
            if (congratulations) {
                // save user session
                UserUtils userUtils = UserUtils.getInstance(AnalyseTagsActivity.this);
                User user = userUtils.getUser();
                UserApi userApi = new UserApi();
                userApi.getInfo(user, new UserDelegate() {
                    @Override
                    public void apiResult(User user) {
                        userUtils.saveUser(user, false);
                    }

                    @Override
                    public void apiError(String error_description) {
                        userUtils.removeUserSession();
                    }
                });

                Constants.REFRESH_HOME = true;
                Permission permission = new Permission("premium.active");
                user.addPermission(permission);
                userUtils.saveUser(user, false);

                bottomSheetDialogPremium.show();
                bottomSheetDialogPremium.findViewById(R.id.buttonOkPremium).setOnClickListener( (view) -> {
                    finishActivity(prediction);
                });
            } else {
                finishActivity(prediction);
            }
        } else if (etatAnalyse.equals("error") || etatZone.equals("error")) {
            progressBar.setVisibility(View.GONE);
            validTags.setEnabled(true);
        }
    }

    /**
     * A premium user stores the prediction and opens the results screen. A user without premium
     * and without congratulations sees the premium offer, where either button closes this screen
     * and OK also opens the premium page. Every other case just finishes.
     */
    public void finishActivity(Prediction prediction) {

        if (UserUtils.getInstance(this).getUser().hasPermission("premium.active")) {
            // on assigne la prediction à la variable predictionSource
            assignPrediction(prediction);
            Intent intent = new Intent(getApplicationContext(), AnalyseResultsActivity_.class);
            Bundle args = new Bundle();
            args.putInt("id_prediction", prediction.getId());
            args.putSerializable("prediction", prediction);
            args.putBoolean("fromTags", true);
            intent.putExtras(args);
            startActivity(intent);
        } else if (!congratulations) {
            BottomSheetDialog bottomSheetDialogFidelity = new BottomSheetDialog(this);
            LayoutInflater inflaterFidelity = (LayoutInflater) this
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            View viewFidelity = inflaterFidelity.inflate(R.layout.bottom_sheet_propose_premium,
                    null);

            bottomSheetDialogFidelity.setContentView(viewFidelity);
            bottomSheetDialogFidelity.setCancelable(false);
            bottomSheetDialogFidelity.setCanceledOnTouchOutside(false);

            bottomSheetDialogFidelity.findViewById(R.id.imageViewPremium).setVisibility(View.GONE);
            bottomSheetDialogFidelity.findViewById(R.id.imageViewCheck).setVisibility(View.VISIBLE);
            bottomSheetDialogFidelity.findViewById(R.id.textViewPremium).setVisibility(View.GONE);
            bottomSheetDialogFidelity.findViewById(R.id.textViewCheck).setVisibility(View.VISIBLE);
            bottomSheetDialogFidelity.findViewById(R.id.textViewDesc).setVisibility(View.VISIBLE);
            bottomSheetDialogFidelity.findViewById(R.id.buttonNotNow).setOnClickListener( view -> {
                bottomSheetDialogFidelity.hide();
                finish();
            });

            bottomSheetDialogFidelity.findViewById(R.id.buttonOkPremium).setOnClickListener( view -> {
                Intent intentFidelity = new Intent(this, PremiumActivity_.class);
                startActivity(intentFidelity);
                bottomSheetDialogFidelity.hide();
                finish();
            });

            bottomSheetDialogFidelity.show();
        } else {
            finish();
        }
    }

    @Override
    public void assignPrediction(Prediction prediction) {
        predictionSource = prediction;
    }

    @Override
    public void deletePrediction(Integer id_prediction) {
        finish();
    }

    /**
     * Moves one element of photos from `from` to `to` by rotating the sublist between them, and
     * makes `to` the active index. Example: [a, b, c, d] with 1→3 rotates [b, c, d] by -1, giving
     * [a, c, d, b]; 3→1 rotates it by 1, giving [a, d, b, c].
     */
    public void refreshOrderFiles(int from, int to) {
        indexCompoActive = to;
        Log.v(LOGTAG, "refreshOrderFiles: indexCompoActive " + indexCompoActive);
        Log.v(LOGTAG, "refreshOrderFiles: from " + from + " to " + to);
        if (to >= from) {
            Collections.rotate(photos.subList(from, to + 1), -1);
        } else {
            Collections.rotate(photos.subList(to, from + 1), 1);
        }
    }

    /**
     * Applies the same single move to tags using fileRowFrom and fileRowTo, so compositions follow
     * their photos. It then pushes the active index to both adapters and the prediction and
     * reloads. With no compositions, as in add-photo mode, only photos move.
     */
    public void afterOrderFiles() {

        Log.v(LOGTAG, "afterOrderFiles: indexCompoActive " + indexCompoActive);
        Log.v(LOGTAG, "afterOrderFiles: fileRowFrom " + fileRowFrom + " fileRowTo " + fileRowTo);

        if (tags.size() > 0) {
            if (fileRowTo >= fileRowFrom) {
                Collections.rotate(tags.subList(fileRowFrom, fileRowTo + 1), -1);
            } else {
                Collections.rotate(tags.subList(fileRowTo, fileRowFrom + 1), 1);
            }
        }

        tagAdapter.setIndexCompoActive(indexCompoActive);
        fileOCRViewAdapter.setIndexCompoActive(indexCompoActive);
        predictionSource.setIndexFileOCRActive(indexCompoActive);
        loadPhotoActive(indexCompoActive);
    }

    public void setFileRowFrom(int fileRowFrom) {
        this.fileRowFrom = fileRowFrom;
    }

    public void setFileRowTo(int fileRowTo) {
        this.fileRowTo = fileRowTo;
    }

    @Override
    public void onBackPressed() {
        if (modeOCRActivated) {
            new TraitementApi().unlock(predictionSource.getEan());
            showConfirmCloseActivity();
        } else if (fromAddPhotos) {
            showConfirmCloseActivity();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        if (fromAddPhotos) {
            if (mBottomDialogAction != null) {
                mBottomDialogAction.dismiss();
                bottomSheetDialogActionOpenned = false;
            }
        }
        super.onStop();
    }

    @Override
    public void reload(CollectionViewer collectionViewer) {

    }

    @Override
    public void start() {

    }
}

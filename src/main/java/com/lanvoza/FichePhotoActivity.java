/*
 * Shows the photo collections for a product and decides how the user may add new ones. onCreate
 * copies the intent extras into fields. Each onResume calls init, which loads collections from
 * PhotoApi for the eans, or goes straight to apiResult with null in offline mode. apiResult
 * rebuilds items from an optional placeholder, a collection saved locally for the signed-in user,
 * and any server collections, then installs a new adapter on the UI thread. The floating button
 * leads through btClick to openAssistant, which resumes an unsent local collection or opens the
 * camera. The static Constants.COLLECTION_SENT map, filled after uploads, blocks new photos for an
 * ean already sent.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.lanvoza.adapter.FichePhotoAdapter;
import com.lanvoza.api.PhotoApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.listener.UploadListener;
import com.lanvoza.model.Collection;
import com.lanvoza.model.Prediction;
import com.lanvoza.model.ProductLight;
import com.lanvoza.tools.CollectionViewer;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.Loader;
import com.lanvoza.tools.PhotoViewer;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FichePhotoActivity extends MasterActivity implements ApiDelegate<ArrayList<Collection>>, UploadListener {

    /**
     * Built from the runtime class, so in the FichePhotoActivity_ subclass the tag reads
     * "IB-FichePhotoActivity_".
     */
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * These four views are assigned by FichePhotoActivity_ when it sets the content view, before
     * onStart and onResume use them.
     */
    LinearLayout noPhoto;

    RecyclerView recyclerViewListPhotos;

    ExtendedFloatingActionButton floatingActionButton;

    LinearLayout bottomSheetBannerFichePhoto;

    /**
     * Obtained again on each init. onPause relies on it having been set by the onResume that
     * always comes before it.
     */
    BottomSheetBehavior bottomSheetBehavior;

    private FichePhotoAdapter fichePhotoAdapter;
    /**
     * Passed to PhotoApi.load, and forwarded to both AnalyseTagsActivity_ and CameraXActivity_.
     */
    private ArrayList<String> eans;
    private String ean;
    private String id_marque_produit;
    private boolean hasPhotoObsolete;
    /**
     * The true defaults match the defaults used when the extras are read, so a missing extra keeps
     * photo adding enabled.
     */
    private boolean isEanFiable = true;
    private boolean isSearch;
    private boolean canAddPhoto = true;
    private String canAddPhotoMessage;
    private boolean afterUpload;
    private boolean openSendPhotos;
    private PhotoApi api = new PhotoApi();
    private String noteActuelle;
    private String topLevelCategory;
    private Loader loader;
    private RecyclerView.OnScrollListener scrollListener;

    /**
     * Mixed element types: an empty String placeholder, at most one local CollectionViewer, then
     * the server Collection objects.
     */
    private ArrayList<Object> items = new ArrayList<>();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles an upload request sent back to this running activity. Passing this as the
        // UploadListener means a finished upload calls reload below.
        boolean uploadToProcess = intent.getBooleanExtra("uploadToProcess", false);
        CollectionViewer collectionViewer = (CollectionViewer) intent.getSerializableExtra("collectionViewer");
        SharedPreferences preferences = getSharedPreferences("photos_viewer", Context.MODE_PRIVATE);
        if (uploadToProcess) {
            PhotoApi photoApi = new PhotoApi();
            photoApi.upload(this, this, collectionViewer, preferences, this);
            // The global flag is set after the upload call has been started, not when the upload
            // finishes.
            Constants.UPLOAD_IN_PROGRESS = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        eans = intent.getStringArrayListExtra("eans");
        ean = intent.getStringExtra("ean");
        id_marque_produit = intent.getStringExtra("id_marque_produit");
        hasPhotoObsolete = intent.getBooleanExtra("hasPhotoObsolete", false);
        isSearch = intent.getBooleanExtra("is_search", false);
        isEanFiable = intent.getBooleanExtra("isEanFiable", true);
        canAddPhoto = intent.getBooleanExtra("can_add_photo", true);
        canAddPhotoMessage = intent.getStringExtra("can_add_photo_message");
        openSendPhotos = intent.getBooleanExtra("openSendPhotos", false);
        topLevelCategory = intent.getStringExtra("topLevelCategory");
        noteActuelle = intent.getStringExtra("noteActuelle");
        // Normalised to an empty string so openAssistant and the camera extras never get null from
        // this field.
        if (topLevelCategory == null) {
            topLevelCategory = "";
        }
    }

    public String getNoteActuelle() {
        return noteActuelle;
    }

    public void setNoteActuelle(String noteActuelle) {
        this.noteActuelle = noteActuelle;
    }

    @Override
    protected boolean showReturnButton() {
        return true;
    }

    private void init(boolean afterUpload) {
        // Stored so apiResult can hand it to the adapter. onResume passes false and reload passes
        // true.
        this.afterUpload = afterUpload;
        if (!Tools.isOfflineModeEnabled(this)) {
            api.load(eans, this);
            // The loader is created lazily. onStop dismisses it and sets it to null, so the next
            // resume builds a fresh one.
            if (loader == null) {
                loader = new Loader(this, findViewById(android.R.id.content));
            }
            loader.show();
        } else {
            // Offline, the list is built from local data only, with no network call and no loader.
            apiResult(null);
        }
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetBannerFichePhoto);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getSupportActionBar().setTitle(R.string.photos);
        // Outside search, the button is greyed when the ean is the empty string or photos cannot
        // be added. In search it is always greyed. The tint is only visual, because taps still
        // reach btClick, which shows the matching dialog.
        if (!isSearch) {
            if ((ean != null && ean.equals("")) || canAddPhoto == false) {
                floatingActionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey)));
            }
        } else {
            floatingActionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey)));
        }
        // An unreliable EAN hides the button entirely, whatever the tint rules chose.
        if (!isEanFiable) {
            floatingActionButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded every time the screen comes back to the foreground.
        init(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (loader != null) {
            loader.dismiss();
            loader = null;
        }
    }

    @Override
    public void apiResult(ArrayList<Collection> collections) {
        // A new list on every result, so repeated loads never duplicate entries.
        items = new ArrayList<>();
        // Example: isSearch false, isEanFiable true, hasPhotoObsolete true and canAddPhoto true
        // puts the "" placeholder first. If any one of them differs, no placeholder is added.
        if (!isSearch && (isEanFiable && hasPhotoObsolete == true) && canAddPhoto) {
            items.add("");
        }

        UserUtils userUtils = UserUtils.getInstance(this);
        if (userUtils.isConnect()) {
            SharedPreferences preferences = getSharedPreferences("photos_viewer", Context.MODE_PRIVATE);
            // The key joins ean and user id, so ean "123" with user id 7 reads "123_7". A null ean
            // becomes "null_7" through string concatenation.
            String json = preferences.getString(ean + "_" + UserUtils.getInstance(this).getUser().getId(), null);
            if (json != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                CollectionViewer collectionViewer = null;
                try {
                    collectionViewer = objectMapper.readValue(json, new TypeReference<CollectionViewer>() {
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a parse failure the saved collection is skipped and the list is still
                    // built from the remaining data.
                }
                // The saved collection is shown only if it parsed, belongs to the current user,
                // its product photo file still exists on disk, and it has at least one ingredient
                // photo.
                if (collectionViewer != null && (collectionViewer.getUserId() != null && collectionViewer.getUserId().equals(userUtils.getUser().getId())
                        && collectionViewer.getPhotoProduit() != null && collectionViewer.getPhotoProduit().getFile().exists()) && collectionViewer.getPhotoIngredients().size() > 0) {
                    items.add(collectionViewer);
                    // A non-empty upload id hides the add button, which reload later shows again.
                    if (collectionViewer.getUploadId() != null && !collectionViewer.getUploadId().equals("")) {
                        runOnUiThread(() -> {
                            floatingActionButton.setVisibility(View.GONE);
                        });
                    }
                }
            }
        }
        // collections is null in offline mode, so only local items can appear.
        if (collections != null) {
            int nbCollections = collections.size();
            if (nbCollections > 0) {
                items.addAll(collections);
            }
        }

        // View work below is posted with runOnUiThread, so apiResult can be called from any
        // thread.
        fichePhotoAdapter = new FichePhotoAdapter(this, this, items, afterUpload);

        runOnUiThread(() -> {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(FichePhotoActivity.this);
            recyclerViewListPhotos.setAdapter(fichePhotoAdapter);
            recyclerViewListPhotos.setLayoutManager(linearLayoutManager);
            // The previous listener is removed so repeated results do not stack scroll handlers on
            // the same list.
            if (scrollListener != null) {
                recyclerViewListPhotos.removeOnScrollListener(scrollListener);
            }
            scrollListener = new RecyclerViewScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Scrolling down (dy > 0) shrinks the extended button, and scrolling up (dy <
                    // 0) extends it again. A zero dy changes nothing.
                    if (dy > 0 && floatingActionButton.isExtended()) {
                        floatingActionButton.shrink();
                    } else if (dy < 0 && !floatingActionButton.isExtended()) {
                        floatingActionButton.extend();
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            };
            recyclerViewListPhotos.addOnScrollListener(scrollListener);
            // The empty-state view depends on the final item count, placeholder included.
            if (items.size() == 0) {
                noPhoto.setVisibility(View.VISIBLE);
            } else {
                noPhoto.setVisibility(View.GONE);
            }
            if (loader != null) {
                loader.hide();
            }
            if (openSendPhotos) {
                // The flag is cleared first so the assistant opens on the first result only, not on
                // each return to this screen.
                openSendPhotos = false;
                openAssistant(topLevelCategory);
            }
        });

    }

    @Override
    public void apiError(int code, String message) {
        // The empty state is shown, but the current adapter and items are left as they are.
        runOnUiThread(() -> {
            noPhoto.setVisibility(View.VISIBLE);
            if (loader != null) {
                loader.hide();
            }
        });
    }

    /**
     * Checks run in a fixed order. A signed-out user goes to login. Search mode shows the custom
     * message if any, otherwise a generic dialog. When photos cannot be added, the custom message
     * is shown if any, otherwise the tap does nothing. An ean already in COLLECTION_SENT shows the
     * oops dialog. Only then does the assistant open.
     */
    public void btClick() {
        UserUtils userUtils = UserUtils.getInstance(this);
        if (userUtils.isConnect()) {
            if (isSearch && canAddPhotoMessage != null && !canAddPhotoMessage.equals("")) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getString(R.string.addPhoto));
                alertDialog.setMessage(canAddPhotoMessage);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
                    alertDialog.cancel();
                });
                alertDialog.show();
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
            } else if (isSearch) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getResources().getString(R.string.sendNewPhotos));
                alertDialog.setMessage(getResources().getString(R.string.sendNewPhotosAlert));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
                    // DO NOTHING
                });
                alertDialog.show();
            } else if (!canAddPhoto && canAddPhotoMessage != null && !canAddPhotoMessage.equals("")) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getString(R.string.addPhoto));
                alertDialog.setMessage(canAddPhotoMessage);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
                    alertDialog.cancel();
                });
                alertDialog.show();
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
            } else if (!canAddPhoto) {
                return;
            } else if (Constants.COLLECTION_SENT.get(ean) != null) {
                        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                        alertDialog.setTitle(getString(R.string.oops));
                        alertDialog.setMessage(getString(R.string.newScanBeforeNewPhoto));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
                            alertDialog.cancel();
                        });
                        alertDialog.show();
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                    } else {
                        openAssistant(topLevelCategory);
                    }
        } else {
            startActivity(new Intent(getApplicationContext(), LoginActivity_.class));
        }
    }

    /**
     * The parameter shadows the field, so btCosmetic and btDetergent pass a fixed category while
     * other callers pass the stored one.
     */
    private void openAssistant(String topLevelCategory) {
        boolean hasToPost = false;
        // Scans for any local collection still waiting to be uploaded before choosing where to go.
        for (Object object: items) {
            if (object instanceof CollectionViewer) {
                CollectionViewer cv = (CollectionViewer) object;
                if (!cv.isUploaded()) {
                    hasToPost = true;
                    break;
                }
            }
        }
        // Checked again here because openAssistant is also reached from apiResult and the
        // bottom-sheet buttons, without passing through btClick.
        if (Constants.COLLECTION_SENT.get(ean) != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.oops));
            alertDialog.setMessage(getString(R.string.newScanBeforeNewPhoto));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
            alertDialog.cancel();
            });
            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
        } else if (hasToPost) {
            // Only the first unsent CollectionViewer is reopened for editing. The loop stops after
            // starting one activity.
            for (Object object: items) {
                if (object instanceof CollectionViewer) {
                    CollectionViewer cv = (CollectionViewer) object;
                    if (!cv.isUploaded()) {
                        Intent intent = new Intent(FichePhotoActivity.this, AnalyseTagsActivity_.class);
                        Prediction prediction = new Prediction();
                        prediction.setEan(cv.getEan());
                        prediction.setEans(eans);
                        // Both calls assume the photo data checked in apiResult: a product photo
                        // and an ingredient list.
                        prediction.setFileImageProduit(cv.getPhotoProduit().getFile());
                        ArrayList<File> files= new ArrayList<>();
                        for (PhotoViewer pv : cv.getPhotoIngredients()) {
                            files.add(pv.getFile());
                        }
                        prediction.setFileOCRArrayList(files);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("fromAddPhotos", true);
                        bundle.putBoolean("edit", true);
                        bundle.putSerializable("prediction", prediction);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    }
                }
            }
        } else {
            // With nothing pending, a fresh capture starts, carrying the product identifiers and
            // the chosen category.
            Intent intent = new Intent(this, CameraXActivity_.class);
            Bundle bundle = new Bundle();
            bundle.putString("ean", ean);
            bundle.putStringArrayList("eans", eans);
            bundle.putString("id_marque_produit", id_marque_produit);
            bundle.putString("topLevelCategory", topLevelCategory);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    public void btCancel() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void btCosmetic() {
        openAssistant("cosmetic");
    }

    public void btDetergent() {
        openAssistant("detergent");
    }

    @Override
    public void reload(CollectionViewer collectionViewer) {
        Log.v(LOGTAG, "reload: ");
        ProductLight productLight = new ProductLight(canAddPhoto, false);
        Intent intentInsert = new Intent("com.lanvoza.UPDATE_PRODUCT");
        intentInsert.putExtra("action", "update");
        intentInsert.putExtra("productLight", productLight);
        // setPackage limits delivery of the broadcast to receivers in this app.
        intentInsert.setPackage(getPackageName());
        sendBroadcast(intentInsert);
        Constants.COLLECTION_SENT.put(collectionViewer.getEan(), collectionViewer.getId());
        // Reloads with afterUpload true for the adapter. The button is shown again, though
        // apiResult may hide it later if the saved collection still carries an upload id.
        init(true);
        runOnUiThread(() -> {
            floatingActionButton.setVisibility(View.VISIBLE);
        });
    }

    public void setCollectionSent(String ean, String collectionId) {
        // Writes to the same static map that btClick and openAssistant read, so it blocks adding
        // photos for that ean.
        Constants.COLLECTION_SENT.put(ean, collectionId);
    }

    public ExtendedFloatingActionButton getFloatingActionButton() {
        return floatingActionButton;
    }

    public void setCanAddPhoto(boolean canAddPhoto) {
        this.canAddPhoto = canAddPhoto;
    }

    public void setCanAddPhotoMessage(String canAddPhotoMessage) {
        this.canAddPhotoMessage = canAddPhotoMessage;
    }

    public boolean isSearch() {
        return isSearch;
    }
}

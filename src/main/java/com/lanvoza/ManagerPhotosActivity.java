/*
 * Shows the signed-in user's photo collections, merging pages from PhotoApi with collections kept
 * locally in shared preferences, and lets the user upload the local ones or stop uploading. Each
 * onResume calls init, which requests the first page. apiResult then either appends a later page
 * to the adapter or rebuilds the whole list, newest first, and installs scroll paging and
 * pull-to-refresh. The options menu switches between an upload item and a stop item whose
 * visibility follows asLocalPhoto and the static Constants.UPLOAD_IN_PROGRESS flag. Upload
 * callbacks reload the list or refresh the adapter.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.adapter.FichePhotoAdapter;
import com.lanvoza.api.PhotoApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.UploadDelegate;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.listener.UploadListener;
import com.lanvoza.model.Collection;
import com.lanvoza.tools.CollectionViewer;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.gotev.uploadservice.UploadService;

public class ManagerPhotosActivity
        extends MasterActivity
        implements ApiDelegate<ArrayList<Collection>>, UploadListener, UploadDelegate {

    /**
     * getClass gives the runtime class, so a ManagerPhotosActivity_ instance logs under the tag
     * IB-ManagerPhotosActivity_.
     */
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    private Integer page = 1;
    private PhotoApi api = new PhotoApi();
    private String idUser;
    /**
     * True while a scroll-triggered page is being loaded, so apiResult appends instead of
     * rebuilding; init and pull-to-refresh clear it.
     */
    private boolean isLoadingMoreProducts = false;
    /**
     * The current user's local collections, read from preferences in apiResult; upload sends items
     * from this list.
     */
    private ArrayList<CollectionViewer> collectionToUpload;
    private SharedPreferences preferences;
    private FichePhotoAdapter fichePhotoAdapter;
    LinearLayout linearLayoutLoading, noPhoto;
    /**
     * Set when at least one local collection belongs to the user; it decides whether the upload
     * menu items may show.
     */
    private boolean asLocalPhoto = false;

    RecyclerView recyclerViewManagerPhotos;

    SwipeRefreshLayout swipeContainerManagerPhotos;

    private ProgressBar progressBar;
    /**
     * These stay null until onCreateOptionsMenu runs, which may come after the first results;
     * hence the null checks elsewhere.
     */
    private MenuItem menuUpload, menuStopUpload;

    @Override
    protected boolean showReturnButton() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This user id filters both the server request and the local collections.
        idUser = UserUtils.getInstance(this).getUser().getId();
        // Mode 0 is MODE_PRIVATE; apiResult reads each entry of this store as one collection in
        // JSON text.
        preferences = getSharedPreferences("photos_viewer", 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getSupportActionBar().setTitle(R.string.myPhotos);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning from settings or from an upload reloads the list and
        // resyncs the menu with the upload flag.
        init();
    }

    private void init() {
        linearLayoutLoading.setVisibility(View.VISIBLE);
        isLoadingMoreProducts = false;

        HashMap<String, String> params = new HashMap<>();
        params.put("userId", idUser);

        // The answer comes back later through apiResult or apiError on this activity.
        api.load(page, params, this);


        // Shows whichever of the two items matches the static upload flag.
        if (menuUpload != null) {
            if (Constants.UPLOAD_IN_PROGRESS) {
                menuUpload.setVisible(false);
            } else {
                menuUpload.setVisible(true);
            }
        }

        if (menuStopUpload != null) {
            if (Constants.UPLOAD_IN_PROGRESS) {
                menuStopUpload.setVisible(true);
            } else {
                menuStopUpload.setVisible(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manager_photos_upload, menu);
        menuUpload = menu.findItem(R.id.upload);
        // the list may have come before the menu
        menuUpload.setVisible(asLocalPhoto && !Constants.UPLOAD_IN_PROGRESS);

        menuStopUpload = menu.findItem(R.id.stopUpload);
        progressBar = new ProgressBar(this);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.custom_progressbar));
        // 48 dp converted to pixels with the screen density; at a density of 2.0 this gives 96 px.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        progressBar.setPadding(0, 0, 16, 0);
        // With a custom action view, a tap no longer reaches onOptionsItemSelected by itself, so
        // the listener below forwards it.
        menuStopUpload.setActionView(progressBar);
        menuStopUpload.getActionView().setOnClickListener(v -> onOptionsItemSelected(menuStopUpload));
        menuStopUpload.setVisible(asLocalPhoto && Constants.UPLOAD_IN_PROGRESS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.upload) {
            // Switches to the stop item but keeps it disabled until the upload has been started or
            // refused.
            menuUpload.setVisible(false);
            menuStopUpload.setVisible(true);
            menuStopUpload.setEnabled(false);

            // si l'upload en données mobiles n'est pas autorisé
            // et que ce n'est pas une connexion wifi
            if (UserUtils.getInstance(ManagerPhotosActivity.this).getSettings("allow_mobile_data_upload").equals("0") &&
                    !Tools.isWifi()) {
                // alors on averti l'utilisateur
                AlertDialog mAlertDialog = new AlertDialog.Builder(ManagerPhotosActivity.this).create();
                mAlertDialog.setTitle(getString(R.string.titleDialogDataMobile));
                mAlertDialog.setMessage(getString(R.string.messageDialogDataMobile));
                mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.settings),
                        (dialog, which) -> {
                            Intent intentSettings = new Intent(this, ParametersActivity_.class);
                            startActivity(intentSettings);
                        }
                );

                mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                        (dialog, which) -> mAlertDialog.cancel()
                );
                mAlertDialog.show();

                // Refused: the menu is restored as it was, nothing is started and the flag is left
                // unchanged.
                menuUpload.setVisible(true);
                menuStopUpload.setVisible(false);
                menuStopUpload.setEnabled(true);
                return false;
            }

            // The flag is set before upload() because upload may find nothing eligible and call
            // the stop branch, which clears it again.
            Constants.UPLOAD_IN_PROGRESS = true;
            upload();
            menuStopUpload.setEnabled(true);

            return true;
        } else if (item.getItemId() == R.id.stopUpload) {
            menuUpload.setVisible(true);
            menuStopUpload.setVisible(false);
            menuUpload.setEnabled(false);

            // Clearing the static flag lets init and apiResult show the upload item again.
            Constants.UPLOAD_IN_PROGRESS = false;
            UploadService.stopAllUploads();

            menuUpload.setEnabled(true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void upload() {
        // Only collections with a product photo and at least one ingredient photo are sent; for
        // example, three local collections of which one has no ingredient photos lead to two
        // api.upload calls.
        if (collectionToUpload.size() > 0) {
            int count = 0;

            for (CollectionViewer c : collectionToUpload) {
                if (c.getPhotoProduit() != null && c.getPhotoIngredients().size() > 0) {
                    api.upload(this, this, c, preferences, this);
                    count++;
                }
            }

            if (count == 0) {
                // Nothing qualified, so the stop branch resets the menu and the flag.
                onOptionsItemSelected(menuStopUpload);
            }
        } else {
            // No local collections at all: the flag is cleared and the upload item shows only if
            // asLocalPhoto is set.
            Constants.UPLOAD_IN_PROGRESS = false;
            menuUpload.setVisible(asLocalPhoto);
            menuStopUpload.setVisible(false);
        }
    }

    @Override
    public void apiResult(ArrayList<Collection> results) {

        ArrayList<Object> objects = new ArrayList<>();
        objects.addAll(results);

        // A later page only extends the current adapter; local collections are merged in only on a
        // full reload.
        if (isLoadingMoreProducts) {
            fichePhotoAdapter.addPhotos(objects);
        } else {
            collectionToUpload = new ArrayList<>();
            Map<String, ?> keys = preferences.getAll();

            if (keys.size()>0) {
                for(Map.Entry<String, ?> entry : keys.entrySet()) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        // Each preference value is parsed as JSON. An entry that fails to parse is
                        // logged and skipped, and entries with no user id or another user's id are
                        // left out.
                        CollectionViewer collection = mapper.readValue(entry.getValue().toString(), new TypeReference<CollectionViewer>(){});
                        if (collection.getUserId() != null) {
                            if (collection.getUserId().equals(idUser)) {
                                collectionToUpload.add(collection);
                                asLocalPhoto = true;
                            }
                        }
                    } catch (IOException e) {
                        Log.e(LOGTAG, "Unreadable local collection", e);
                        continue;
                    }
                }
            } else {
                asLocalPhoto = false;
            }

            // Server and local collections share one list of plain objects, so the comparator
            // below checks each object's type.
            objects.addAll(collectionToUpload);

            // Most recent first
            Collections.sort(objects, (c1, c2) -> {
                // Dates are compared in descending order: with 100 and 200, Long.compare(200, 100)
                // is positive, so the item dated 200 comes first. An object of neither type is
                // logged and counts as 0.
                long date1 = 0;
                long date2 = 0;

                if (c1 instanceof Collection) {
                    date1 = ((Collection) c1).getCreated_at();
                } else if (c1 instanceof CollectionViewer) {
                    date1 = ((CollectionViewer) c1).getCreated_at();
                } else {
                    Log.e("ERROR", "ERROR");
                }

                if (c2 instanceof Collection) {
                    date2 = ((Collection) c2).getCreated_at();
                } else if (c2 instanceof CollectionViewer) {
                    date2 = ((CollectionViewer) c2).getCreated_at();
                } else {
                    Log.e("ERROR", "ERROR");
                }

                return Long.compare(date2, date1);
            });

            // A new adapter replaces the old one, so a full reload drops any pages appended before
            // it.
            fichePhotoAdapter = new FichePhotoAdapter(this, this, objects, false);
        }

        final ArrayList<Object> _objects = objects;
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);

        // View and menu changes are posted to the UI thread, whatever thread delivers the result.
        runOnUiThread(() -> {
            noPhoto.setVisibility(View.GONE);
            // The upload item shows only when local photos exist and no upload runs; the stop item
            // shows only when both hold. The menu may not be created yet.
            if (menuUpload != null) {
                this.menuUpload.setVisible(asLocalPhoto && !Constants.UPLOAD_IN_PROGRESS);
                this.menuStopUpload.setVisible(asLocalPhoto && Constants.UPLOAD_IN_PROGRESS);
            }
            if (isLoadingMoreProducts) {
                // Appending reuses the installed adapter; the recycler and its listeners stay as
                // they are.
                fichePhotoAdapter.notifyDataSetChanged();
            } else {
                // An empty full reload shows the no-photo view and hides the upload item.
                if (_objects.size() == 0) {
                    noPhoto.setVisibility(View.VISIBLE);
                    if (menuUpload != null) {
                        this.menuUpload.setVisible(false);
                    }
                }

                recyclerViewManagerPhotos.setAdapter(fichePhotoAdapter);
                recyclerViewManagerPhotos.setLayoutManager(mLayoutManager);
                // Clearing the listeners first keeps each reload from stacking another paging
                // listener.
                recyclerViewManagerPhotos.clearOnScrollListeners();
                recyclerViewManagerPhotos.addOnScrollListener(new RecyclerViewScrollListener(mLayoutManager) {

                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                        // No paging happens while the list is empty.
                        if (totalItemsCount == 0) {
                            return;
                        }
                        isLoadingMoreProducts = true;

                        HashMap<String, String> params = new HashMap<>();
                        params.put("userId", idUser);

                        // The page number comes from the scroll listener, not from the page field.
                        api.load(page, params, ManagerPhotosActivity.this);
                    }
                });

                // Reload the first page on pull-to-refresh
                swipeContainerManagerPhotos.setOnRefreshListener(() -> {
                    isLoadingMoreProducts = false;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("userId", idUser);

                    // Always page 1 with appending off, so the result rebuilds the list.
                    api.load(1, params, ManagerPhotosActivity.this);
                });

                if (swipeContainerManagerPhotos != null) {
                    swipeContainerManagerPhotos.setRefreshing(false);
                }
            }

            linearLayoutLoading.setVisibility(View.GONE);
        });

    }


    @Override
    public void apiError(int errorCode, String message) {
        runOnUiThread(() -> {
            if (menuUpload != null) {
                menuUpload.setVisible(false);
            }
            if (swipeContainerManagerPhotos != null) {
                swipeContainerManagerPhotos.setRefreshing(false);
            }
            linearLayoutLoading.setVisibility(View.GONE);
        });
    }

    @Override
    public void reload(CollectionViewer object) {
        // Reloads from page 1 so that the list and menu reflect the changed local collection.
        init();
    }

    @Override
    public void start() {
        if (fichePhotoAdapter != null) {
            runOnUiThread(() -> fichePhotoAdapter.notifyDataSetChanged());
        }
    }
}

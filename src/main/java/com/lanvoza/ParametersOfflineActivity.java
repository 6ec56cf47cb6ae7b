/*
 * Lets the user choose whether the two local databases "ib_cosmetique" and "ib_photos" are
 * synchronised offline, and shows each one's disk use, last replication date and a delete button,
 * plus the device's overall storage. onCreate reads free and total bytes once and registers as the
 * manager's listener. onStart binds the rows and starts the status refresh. Each row refresh
 * reports whether its database is synchronising, and the overall storage bar is only shown once
 * neither is, with sync_stopped retrying as each sync ends. On back, the switch states are saved
 * as "1"/"0" parameters locally and remotely, and the replicators are restarted.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.lanvoza.api.UserApi;
import com.lanvoza.model.IBCouchbaseManager;
import com.lanvoza.model.Parameter;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ParametersOfflineActivity extends MasterActivity implements IBCouchbaseManager.IBCouchbaseManagerListener {
    private static final String LOGTAG = "IB-TopicActivity";
    /**
     * True while the matching database reported it was synchronising at its last refresh; both
     * must be false before updateGlobalDiskSpaceIfSynchronized fills the storage bar.
     */
    private Boolean isSynchronizingProducts = false;
    private Boolean isSynchronizingPhotos = false;
    /**
     * Index 0 and 1 of Tools.getBytes, read once in onCreate; nothing in this class reads them
     * again.
     */
    private long getFreeBytes = 0L;
    private long getTotalBytes = 0L;

    // Warns when the selected offline databases need more space than is free
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (compoundButton, b) -> {
        // Sums the space for every switch that is checked at this moment, including the one just
        // toggled, so turning on photos while products is already on compares free space with both
        // constants added together.
        Long requiredBytes = 0L;
        if(this.switchEnableSyncProduct.isChecked())
            requiredBytes += Constants.COUCHBASE_BUCKET_COSMETIQUES_REQUIRED_DISK_SPACE;
        if(this.switchEnableSyncPhotos.isChecked())
            requiredBytes += Constants.COUCHBASE_BUCKET_PHOTOS_REQUIRED_DISK_SPACE;
        // Only a switch being turned on (b true) can raise the warning. The dialog only informs:
        // the switch stays checked and Cancel just closes it.
        if(b && requiredBytes > 0 && getFreeBytes < requiredBytes) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage(this.getString(R.string.syncInsufficientDiskSpace));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(android.R.string.cancel), (dialogInterface, i) -> {
                dialog.cancel();
            });
            dialog.show();
        }
    };

    /**
     * Assigned by the subclass's onViewChanged when the layout is set in onCreate, so they are
     * ready before onStart uses them.
     */
    ProgressBar progressBarStorage;
    ProgressBar progressBarStorageLoading;
    TextView textViewStorage;
    LinearLayout includeProducts;
    LinearLayout includePhotos;
    LinearLayout linearLayoutStorage;

    /**
     * Product row views, looked up in onStart inside includeProducts.
     */
    ImageView imageViewHeaderProduct;
    TextView textViewHeaderProductLabel;
    private SwitchCompat switchEnableSyncProduct;
    Button buttonDeleteDataProduct;
    ProgressBar progressBarRealDiskSpaceUsedProduct;
    TextView textViewRealDiskSpaceUsedProduct;
    ProgressBar progressBarRealLastSyncDateProduct;
    TextView textViewRealLastSyncDateProduct;

    /**
     * Photo row views, looked up inside includePhotos. Both rows reuse the same ids, so every
     * lookup is scoped to its container.
     */
    ImageView imageViewHeaderPhotos;
    TextView textViewHeaderPhotosLabel;
    private SwitchCompat switchEnableSyncPhotos;
    Button buttonDeleteDataPhotos;
    ProgressBar progressBarRealDiskSpaceUsedPhotos;
    TextView textViewRealDiskSpaceUsedPhotos;
    ProgressBar progressBarRealLastSyncDatePhotos;
    TextView textViewRealLastSyncDatePhotos;

    private IBCouchbaseManager ibCouchbaseManager;
    private UserUtils userUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userUtils = UserUtils.getInstance(this);
        ibCouchbaseManager = IBCouchbaseManager.getInstance(this);
        // Registering here is what routes sync_stopped callbacks to this activity.
        ibCouchbaseManager.setListener(this);

        long[] freeSpace = Tools.getBytes(this);
        getFreeBytes = freeSpace[0];
        getTotalBytes = freeSpace[1];
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the rows are rebound and refreshed each time the screen comes
        // back.
        getSupportActionBar().setTitle(R.string.offlineMode);

        // The spinner stays in place of the bar until updateGlobalDiskSpaceIfSynchronized succeeds
        // or hides the section.
        progressBarStorage.setVisibility(View.GONE);
        progressBarStorageLoading.setVisibility(View.VISIBLE);

        imageViewHeaderProduct = includeProducts.findViewById(R.id.imageViewHeader);
        imageViewHeaderProduct.setBackground(getResources().getDrawable(R.drawable.ic_similar_product_gray__24));
        textViewHeaderProductLabel = includeProducts.findViewById(R.id.textViewHeaderLabel);
        // The label shows the expected size from the constant, formatted by Formatter as a short
        // size in brackets after "≈".
        textViewHeaderProductLabel.setText(getResources().getString(R.string.products) + " (≈" + Formatter.formatShortFileSize(this, Constants.COUCHBASE_BUCKET_COSMETIQUES_REQUIRED_DISK_SPACE) + ")");
        // The switch field is still null only before the first onStart. On later starts it already
        // holds the switch, so the user's unsaved choice is kept rather than reloaded from
        // settings.
        boolean isFirstStart = switchEnableSyncProduct == null;
        switchEnableSyncProduct = includeProducts.findViewById(R.id.switchEnableSync);
        // The saved state is applied only on the first start, before the listener is attached, so
        // restoring it never shows the disk-space warning. Only the value "1" counts as enabled.
        if(isFirstStart)
            switchEnableSyncProduct.setChecked(userUtils.getSettings("offline_sync_products").equals("1"));
        // The listener is attached after any restored value, and again on each start.
        switchEnableSyncProduct.setOnCheckedChangeListener(onCheckedChangeListener);
        buttonDeleteDataProduct = includeProducts.findViewById(R.id.buttonDeleteData);
        // Deletion always goes through the confirmation dialog in willDeleteDatabase.
        buttonDeleteDataProduct.setOnClickListener((v) -> {
            willDeleteDatabase("ib_cosmetique");
        });
        progressBarRealDiskSpaceUsedProduct = includeProducts.findViewById(R.id.progressBarRealDiskSpaceUsed);
        textViewRealDiskSpaceUsedProduct = includeProducts.findViewById(R.id.textViewRealDiskSpaceUsed);
        progressBarRealLastSyncDateProduct = includeProducts.findViewById(R.id.progressBarRealLastSyncDate);
        textViewRealLastSyncDateProduct = includeProducts.findViewById(R.id.textViewRealLastSyncDate);

        imageViewHeaderPhotos = includePhotos.findViewById(R.id.imageViewHeader);
        imageViewHeaderPhotos.setBackground(getResources().getDrawable(R.drawable.ic_photo_grey__24));
        textViewHeaderPhotosLabel = includePhotos.findViewById(R.id.textViewHeaderLabel);
        textViewHeaderPhotosLabel.setText(getResources().getString(R.string.photos) + " (≈" + Formatter.formatShortFileSize(this, Constants.COUCHBASE_BUCKET_PHOTOS_REQUIRED_DISK_SPACE) + ")");
        switchEnableSyncPhotos = includePhotos.findViewById(R.id.switchEnableSync);
        if(isFirstStart)
            switchEnableSyncPhotos.setChecked(userUtils.getSettings("offline_sync_photos").equals("1"));
        switchEnableSyncPhotos.setOnCheckedChangeListener(onCheckedChangeListener);
        buttonDeleteDataPhotos = includePhotos.findViewById(R.id.buttonDeleteData);
        buttonDeleteDataPhotos.setOnClickListener((v) -> {
            willDeleteDatabase("ib_photos");
        });
        progressBarRealDiskSpaceUsedPhotos = includePhotos.findViewById(R.id.progressBarRealDiskSpaceUsed);
        textViewRealDiskSpaceUsedPhotos = includePhotos.findViewById(R.id.textViewRealDiskSpaceUsed);
        progressBarRealLastSyncDatePhotos = includePhotos.findViewById(R.id.progressBarRealLastSyncDate);
        textViewRealLastSyncDatePhotos = includePhotos.findViewById(R.id.textViewRealLastSyncDate);

        // Refreshes both rows and then the overall storage, after every view above has been bound.
        updateDiskSpaceAndReplicationStatus();
    }

    /**
     * Shows a confirmation dialog. On Delete, the chosen row is locked (button disabled, spinners
     * shown), the database is deleted on a worker thread, and that row is refreshed back on the UI
     * thread. Only the two known names change any view.
     */
    private void willDeleteDatabase(String databaseName) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(this.getString(R.string.deleteData));
        dialog.setMessage(this.getString(R.string.confirmDeleteOfflineData));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(android.R.string.no), (dialogInterface, i) -> {
            dialog.cancel();
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.delete), (dialogInterface, i) -> {
            if(databaseName.equals("ib_cosmetique")) {
                buttonDeleteDataProduct.setEnabled(false);
                textViewRealDiskSpaceUsedProduct.setVisibility(View.GONE);
                textViewRealLastSyncDateProduct.setVisibility(View.GONE);
                progressBarRealDiskSpaceUsedProduct.setVisibility(View.VISIBLE);
                progressBarRealLastSyncDateProduct.setVisibility(View.VISIBLE);
            } else if(databaseName.equals("ib_photos")) {
                buttonDeleteDataPhotos.setEnabled(false);
                textViewRealDiskSpaceUsedPhotos.setVisibility(View.GONE);
                textViewRealLastSyncDatePhotos.setVisibility(View.GONE);
                progressBarRealDiskSpaceUsedPhotos.setVisibility(View.VISIBLE);
                progressBarRealLastSyncDatePhotos.setVisibility(View.VISIBLE);
            }
            // deleteDatabase runs off the main thread so the dialog and UI don't block, and every
            // view change is posted back with runOnUiThread.
            Thread thread = new Thread(() -> {
                ibCouchbaseManager.deleteDatabase(databaseName);
                runOnUiThread(() -> {
                    if(databaseName.equals("ib_cosmetique")) {
                        // The returned flag is not stored in isSynchronizingProducts here; the
                        // overall refresh still checks the two fields as they were.
                        if (!updateProductsDiskSpaceAndReplicationStatus())
                            updateGlobalDiskSpaceIfSynchronized();
                    } else if(databaseName.equals("ib_photos")) {
                        if (!updatePhotosDiskSpaceAndReplicationStatus())
                            updateGlobalDiskSpaceIfSynchronized();
                    }
                });
            });
            thread.start();
        });
        dialog.show();
    }

    /**
     * Shows a waiting text, then stores each row's synchronising flag before trying the overall
     * storage display.
     */
    private void updateDiskSpaceAndReplicationStatus() {
        textViewStorage.setText(getResources().getString(R.string.pleaseWaitMightTakeALittleWhile));

        isSynchronizingProducts = updateProductsDiskSpaceAndReplicationStatus();
        isSynchronizingPhotos = updatePhotosDiskSpaceAndReplicationStatus();
        updateGlobalDiskSpaceIfSynchronized();
    }

    private void updateGlobalDiskSpaceIfSynchronized() {
        // If either database is synchronising, nothing happens and the loading spinner stays until
        // sync_stopped calls this again.
        if(!isSynchronizingProducts && !isSynchronizingPhotos) {
            runOnUiThread(() -> {
                // A zero free or total value hides the whole storage section, and this check also
                // prevents a division by zero below.
                if(getFreeBytes > 0 && getTotalBytes > 0) {
                    // Gives the used share in whole percent. For example, 16 GB free of 64 GB
                    // gives 16*100/64 = 25, so the bar is set to 100 - 25 = 75. The long division
                    // rounds down before the cast.
                    int percentageAvailableSpace = (100 - (int) ((getFreeBytes * 100 / getTotalBytes)));
                    progressBarStorage.setProgress(percentageAvailableSpace);
                    textViewStorage.setText(getResources().getString(R.string.availableFreeSpace, Formatter.formatShortFileSize(this, getFreeBytes), Formatter.formatShortFileSize(this, getTotalBytes)));
                    progressBarStorage.setVisibility(View.VISIBLE);
                    progressBarStorageLoading.setVisibility(View.GONE);
                    linearLayoutStorage.setVisibility(View.VISIBLE);
                } else {
                    hideStorage();
                }
            });
        }
    }

    /**
     * Returns true at once if the database is synchronising: it shows the in-progress text, hides
     * delete and leaves the date spinner running. Otherwise it returns false straight away while a
     * worker thread reads the document count and size, so false means "not synchronising", not
     * "row finished loading".
     */
    private Boolean updateProductsDiskSpaceAndReplicationStatus() {
        textViewRealDiskSpaceUsedProduct.setVisibility(View.GONE);
        textViewRealLastSyncDateProduct.setVisibility(View.GONE);
        progressBarRealDiskSpaceUsedProduct.setVisibility(View.VISIBLE);
        progressBarRealLastSyncDateProduct.setVisibility(View.VISIBLE);
        Boolean isSynchronizing = false;
        if(ibCouchbaseManager.isSynchronizing("ib_cosmetique")) {
            isSynchronizing = true;
            textViewRealDiskSpaceUsedProduct.setText(getResources().getString(R.string.inProgress));
            textViewRealDiskSpaceUsedProduct.setVisibility(View.VISIBLE);
            progressBarRealDiskSpaceUsedProduct.setVisibility(View.GONE);
            buttonDeleteDataProduct.setVisibility(View.GONE);
        } else {
            Thread thread = new Thread(() -> {
                long totalDocuments = ibCouchbaseManager.getTotalDocuments("ib_cosmetique");
                long diskSpace = ibCouchbaseManager.getDatabaseSize("ib_cosmetique");
                runOnUiThread(() -> {
                    // An empty database shows "-" for both values and no delete button, whatever
                    // its file size.
                    if(totalDocuments == 0) {
                        textViewRealLastSyncDateProduct.setText("-");
                        textViewRealDiskSpaceUsedProduct.setText("-");
                        buttonDeleteDataProduct.setVisibility(View.GONE);
                    } else {
                        textViewRealDiskSpaceUsedProduct.setText(Formatter.formatShortFileSize(this, diskSpace));
                        long lastReplication = userUtils.getSyncGatewayLastReplication("ib_cosmetique");
                        // -1 from getSyncGatewayLastReplication is shown as "-"; any other value
                        // is formatted as a millisecond timestamp in the default locale's medium
                        // date style.
                        if(lastReplication == -1L)
                            textViewRealLastSyncDateProduct.setText("-");
                        else
                            textViewRealLastSyncDateProduct.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(lastReplication));
                        buttonDeleteDataProduct.setVisibility(View.VISIBLE);
                        // Re-enables the button, because willDeleteDatabase disables it while a
                        // deletion is running.
                        buttonDeleteDataProduct.setEnabled(true);
                    }
                    // Both outcomes end by swapping the spinners for the text fields.
                    textViewRealDiskSpaceUsedProduct.setVisibility(View.VISIBLE);
                    textViewRealLastSyncDateProduct.setVisibility(View.VISIBLE);
                    progressBarRealDiskSpaceUsedProduct.setVisibility(View.GONE);
                    progressBarRealLastSyncDateProduct.setVisibility(View.GONE);
                });
            });
            thread.start();
        }
        return isSynchronizing;
    }

    /**
     * Same flow as the products row, applied to "ib_photos" and the photo row views.
     */
    private Boolean updatePhotosDiskSpaceAndReplicationStatus() {
        textViewRealDiskSpaceUsedPhotos.setVisibility(View.GONE);
        textViewRealLastSyncDatePhotos.setVisibility(View.GONE);
        progressBarRealDiskSpaceUsedPhotos.setVisibility(View.VISIBLE);
        progressBarRealLastSyncDatePhotos.setVisibility(View.VISIBLE);
        Boolean isSynchronizing = false;
        if(ibCouchbaseManager.isSynchronizing("ib_photos")) {
            isSynchronizing = true;
            textViewRealDiskSpaceUsedPhotos.setText(getResources().getString(R.string.inProgress));
            textViewRealDiskSpaceUsedPhotos.setVisibility(View.VISIBLE);
            progressBarRealDiskSpaceUsedPhotos.setVisibility(View.GONE);
            buttonDeleteDataPhotos.setVisibility(View.GONE);
        } else {
            Thread thread = new Thread(() -> {
                long totalDocuments = ibCouchbaseManager.getTotalDocuments("ib_photos");
                long diskSpace = ibCouchbaseManager.getDatabaseSize("ib_photos");
                runOnUiThread(() -> {
                    if(totalDocuments == 0) {
                        textViewRealLastSyncDatePhotos.setText("-");
                        textViewRealDiskSpaceUsedPhotos.setText("-");
                        buttonDeleteDataPhotos.setVisibility(View.GONE);
                    } else {
                        textViewRealDiskSpaceUsedPhotos.setText(Formatter.formatShortFileSize(this, diskSpace));
                        long lastReplication = userUtils.getSyncGatewayLastReplication("ib_photos");
                        if(lastReplication == -1L)
                            textViewRealLastSyncDatePhotos.setText("-");
                        else
                            textViewRealLastSyncDatePhotos.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(lastReplication));
                        buttonDeleteDataPhotos.setVisibility(View.VISIBLE);
                        buttonDeleteDataPhotos.setEnabled(true);
                    }
                    textViewRealDiskSpaceUsedPhotos.setVisibility(View.VISIBLE);
                    textViewRealLastSyncDatePhotos.setVisibility(View.VISIBLE);
                    progressBarRealDiskSpaceUsedPhotos.setVisibility(View.GONE);
                    progressBarRealLastSyncDatePhotos.setVisibility(View.GONE);
                });
            });
            thread.start();
        }
        return isSynchronizing;
    }

    private void hideStorage() {
        Log.v(LOGTAG, "hideStorage");

        // Only the storage section is hidden; the per-database rows stay visible.
        linearLayoutStorage.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The settings below are saved after the default back handling has started finishing the
        // activity.
        super.onBackPressed();

        ArrayList<Parameter> parameters = userUtils.getParameters();
        // A switch state is only saved if the user's parameter list already has an entry equal to
        // new Parameter with that key; otherwise that setting is skipped silently.
        int index = parameters.indexOf(new Parameter("offline_sync_products"));
        if(index > -1)
            parameters.get(index).setValue(switchEnableSyncProduct.isChecked() ? "1" : "0");
        index = parameters.indexOf(new Parameter("offline_sync_photos"));
        if(index > -1)
            parameters.get(index).setValue(switchEnableSyncPhotos.isChecked() ? "1" : "0");
        // The same list is set on the user, saved locally, then sent through UserApi.
        userUtils.getUser().setParameters(parameters);
        userUtils.saveUser();
        new UserApi().saveParameters(userUtils.getUser(), parameters);

        // Stop then start runs after the new parameters are saved, so the replicators are
        // restarted after the choices are stored.
        ibCouchbaseManager.stopReplicatorsIfNeeded();
        ibCouchbaseManager.startReplicatorsIfNeeded();
    }

    @Override
    public void sync_stopped(String databaseName) {
        // The callback may arrive off the main thread, so all view work is posted to it. Only the
        // named database's row and flag are refreshed; any other name just retries the overall
        // storage display.
        runOnUiThread(() -> {
            if(databaseName.equals("ib_cosmetique")) {
                isSynchronizingProducts = updateProductsDiskSpaceAndReplicationStatus();
            } else if(databaseName.equals("ib_photos")) {
                isSynchronizingPhotos = updatePhotosDiskSpaceAndReplicationStatus();
            }
            updateGlobalDiskSpaceIfSynchronized();
        });
    }
}

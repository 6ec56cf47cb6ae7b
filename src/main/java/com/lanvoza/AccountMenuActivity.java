/*
 * Shows the account screen for the user held by UserUtils: avatar, stats counters, a RecyclerView
 * menu whose entries open other screens, and an options submenu that switches between the user's
 * non-premium entities. init builds the menu and adapter once the views are injected, and onResume
 * rereads the user to refresh the notification and photo counts. A new avatar goes through
 * clickAddAvatar, the camera permission callbacks, startCrop, the cropImage launcher,
 * onCropImageResult, handleCropImageResult, resizeImage and userApi.uploadAvatar, and paintAvatar
 * redraws it on the UI thread. Deleting the avatar goes through a confirmation dialog, then
 * userApi.deleteAvatar, then paintAvatar.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanvoza.adapter.AccountMenuAdapter;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.Entite;
import com.lanvoza.model.User;
import com.lanvoza.tools.BitmapScaler;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.ItemMenu;
import com.lanvoza.tools.RoundedTransformation;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Account menu
 *
 */
@EActivity(R.layout.activity_account_menu)
public class AccountMenuActivity extends CameraPermissionActivity {

    /**
     * Built from the runtime class of the instance, so the tag follows whatever concrete class is
     * running.
     */
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * Cached user from UserUtils, read by paintAvatar and the API calls; reassigned in init,
     * onResume and after a successful upload.
     */
    private User user;
    private UserApi userApi = new UserApi();
    /**
     * Target file of the current crop; handleCropImageResult creates it, and resizeImage
     * overwrites it in place before it is uploaded.
     */
    private File localImage;
    /**
     * Submenu item that is currently disabled and checked; each click handler re-enables it before
     * replacing it with the clicked item.
     */
    private MenuItem selectedMenu;
    /**
     * Last counts pushed to the adapter; onResume compares them with the user's values to decide
     * whether rows need updating.
     */
    private int notificationCount = 0;
    private int nbUploadPhoto = 0;

    @ViewById
    RecyclerView recyclerViewAccountMenu;
    @ViewById
    LinearLayout lAvatar;
    @ViewById
    ImageView iAvatar;
    @ViewById
    TextView tAvatar;
    @ViewById
    TextView textViewCountPhotos;
    @ViewById
    TextView textViewCountContributions;
    @ViewById
    TextView textViewCountFollowers;
    @ViewById
    TextView textViewCountSubscriptions;
    @ViewById
    TextView textViewCountComments;
    @ViewById
    TextView deleteAvatar;
    @ViewById
    ConstraintLayout cAvatar;
    @ViewById
    ImageView iDefaultAvatar;
    /**
     * Created in init; onResume checks for null before touching it.
     */
    private AccountMenuAdapter menuAdapter;


    /**
     * The switch submenu is added only when the user has a non-premium entity. It returns true in
     * every case, so the menu is shown even when nothing was inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        UserUtils userUtils = UserUtils.getInstance(this);
        if (userUtils.getUser().hasNonPremiumEntite()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_entite, menu);
            SubMenu subMenu = menu.findItem(R.id.change).getSubMenu();

            // Item id 0 and order 0 stand for the plain account, meaning no entity is selected.
            final MenuItem item = subMenu.add(0, 0, 0, getString(R.string.account));
            // Clears the stored entity id and moves the grey check mark from the previous
            // selection onto this item.
            item.setOnMenuItemClickListener(clicked -> {
                userUtils.setIdEntite(null);
                getSupportActionBar().setSubtitle(R.string.account);
                item.setEnabled(false);
                item.setIcon(R.drawable.ic_check_grey__24);
                selectedMenu.setEnabled(true);
                selectedMenu.setIcon(null);
                selectedMenu = item;
                return true;
            });
            // With no entity selected, the account item starts out checked and is the current
            // selection.
            if (userUtils.getUser().getEntiteSelect() == null) {
                item.setEnabled(false);
                item.setIcon(R.drawable.ic_check_grey__24);
                selectedMenu = item;
            }

            // Pre-incremented before use, so entities get orders 2, 3, 4… after the account item's
            // 0. For example, two non-premium entities get orders 2 and 3.
            int i = 1;
            for (final Entite entite : userUtils.getUser().getEntites()) {
                // Premium entities never get a submenu item.
                if (entite.getType().equals("premium")) {
                    continue;
                }
                // The entity id becomes the menu item id, so it must be a numeric string;
                // otherwise Integer.parseInt throws NumberFormatException.
                int entiteId = Integer.parseInt(entite.getId());
                final MenuItem item2 = subMenu.add(0, entiteId, ++i, entite.getName());
                item2.setOnMenuItemClickListener(clicked -> {
                    // Stores the chosen entity id, then shows the entity name followed by the pro
                    // suffix as the subtitle.
                    userUtils.setIdEntite(entite.getId());
                    if (entite.getType().equals("premium")) {
                        getSupportActionBar().setSubtitle(R.string.account);
                    } else {
                        getSupportActionBar().setSubtitle(entite.getName() + " " + getResources().getString(R.string.proBracket));
                    }

                    item2.setEnabled(false);
                    item2.setIcon(R.drawable.ic_check_grey__24);
                    selectedMenu.setEnabled(true);
                    selectedMenu.setIcon(null);
                    selectedMenu = item2;
                    return true;
                });

                // Ids are compared as strings against the user's selected entity to decide which
                // item starts out checked.
                if (userUtils.getUser().getEntiteSelect() != null && entite.getId().equals(userUtils.getUser().getEntiteSelect().getId())) {
                    item2.setEnabled(false);
                    item2.setIcon(R.drawable.ic_check_grey__24);
                    selectedMenu = item2;
                } else {
                    item2.setEnabled(true);
                    item2.setIcon(null);
                }
            }
        }

        return true;
    }

    /**
     * Sets the title to the username. The subtitle follows the same rule as the submenu: the
     * entity name with the pro suffix for a selected non-premium entity, otherwise the plain
     * account label.
     */
    @Override
    protected void onStart() {
        super.onStart();
        UserUtils userUtils = UserUtils.getInstance(this);
        getSupportActionBar().setTitle(userUtils.getUsername());

        if (userUtils.getUser().getEntiteSelect() != null && !userUtils.getUser().getEntiteSelect().getType().equals("premium")) {
            getSupportActionBar().setSubtitle(userUtils.getUser().getEntiteSelect().getName() + " " + getResources().getString(R.string.proBracket));
        } else {
            getSupportActionBar().setSubtitle(R.string.account);
        }
    }

    /**
     * Rereads the user on every resume so that counts changed on other screens reach the menu
     * rows.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(menuAdapter != null) {
            // Clears the adapter's item-clicked flag when coming back to this screen.
            menuAdapter.setItemClicked(false);
        }
        boolean needRefesh = false;
        user = UserUtils.getInstance(this).getUser();

        // Rows are matched by their localized title. For example, a stored count of 3 against a
        // new count of 5 updates the notifications row to "5" and requests one refresh.
        if (user.getNotificationCount() != notificationCount) {
            notificationCount = user.getNotificationCount();
            needRefesh = true;
            // onResume runs on the UI thread, so runOnUiThread runs these updates at once and in
            // order.
            runOnUiThread(() -> menuAdapter.updateCount(getResources().getString(R.string.notifications), String.valueOf(notificationCount)));
        }

        if (user.getUploadPhotoCount() != nbUploadPhoto) {
            nbUploadPhoto = user.getUploadPhotoCount();
            needRefesh = true;
            runOnUiThread(() -> menuAdapter.updateCount(getResources().getString(R.string.managerPhoto), String.valueOf(nbUploadPhoto)));
        }

        // A single notifyDataSetChanged covers both count changes.
        if (needRefesh) {
            runOnUiThread(() -> menuAdapter.notifyDataSetChanged());
        }
    }

    @AfterViews
    void init() {

        UserUtils userUtils = UserUtils.getInstance(this);
        user = userUtils.getUser();
        notificationCount = user.getNotificationCount();
        nbUploadPhoto = user.getUploadPhotoCount();

        ArrayList<ItemMenu> itemsMenu =  new ArrayList<>();
        // Each entry has a title, an icon and an action key, and the adapter callback switches on
        // the key; the PHOTOS and NOTIFICATIONS entries also carry their count as the badge text.
        itemsMenu.add(new ItemMenu(getResources().getString(R.string.connectionInformation), R.drawable.ic_lock_phone_pink__32, "INFOS"));
        itemsMenu.add(new ItemMenu(getResources().getString(R.string.editProfile), R.drawable.ic_edit_pink__32, "PROFILE"));
        itemsMenu.add(new ItemMenu(getResources().getString(R.string.managerPhoto), R.drawable.ic_photo_pink__48, "PHOTOS", String.valueOf(nbUploadPhoto)));
        itemsMenu.add(new ItemMenu(getResources().getString(R.string.notifications), R.drawable.ic_bell_pink__32, "NOTIFICATIONS", String.valueOf(user.getNotificationCount())));
        itemsMenu.add(new ItemMenu(getResources().getString(R.string.myFollows), R.drawable.ic_product_follow__32, "FOLLOWED"));
        itemsMenu.add(new ItemMenu(getResources().getString(R.string.myUsers), R.drawable.ic_users_follow_block__32, "USERS"));
        itemsMenu.add(new ItemMenu(getResources().getString(R.string.myRestriction), R.drawable.ic_chemistry_forbidden_pink__32, "RESTRICTIONS"));
        itemsMenu.add(new ItemMenu(getResources().getString(R.string.logout), R.drawable.ic_logout_pink__32, "LOGOUT"));


        // Entry built from a title alone, placed between LOGOUT and DELETE.
        itemsMenu.add(new ItemMenu(getResources().getString(R.string.advanced)));
        itemsMenu.add(new ItemMenu(getResources().getString(R.string.deleteMyAccount), null, "DELETE"));


        // The adapter passes the clicked entry as an Object, which is cast back to ItemMenu and
        // dispatched on its action string.
        menuAdapter = new AccountMenuAdapter(this, itemsMenu, o -> {
            ItemMenu itemMenu = (ItemMenu) o;
            switch (itemMenu.getAction()) {
                case "PHOTOS":
                    Intent intent = new Intent(this, ManagerPhotosActivity_.class);
                    startActivity(intent);
                    break;
                case "SETTINGS":
                    Intent intentSettings = new Intent(this, ParametersActivity_.class);
                    startActivity(intentSettings);
                    break;
                case "LOGOUT":
                    // Logs out, raises the shared REFRESH_HOME flag and closes this screen.
                    userUtils.logout();
                    Constants.REFRESH_HOME = true;
                    finish();
                    break;
                case "PROFILE":
                    Intent intentProfile = new Intent(this, EditProfilActivity_.class);
                    startActivity(intentProfile);
                    break;
                case "INFOS":
                    Intent intentInfos= new Intent(this, AccountInfoActivity_.class);
                    startActivity(intentInfos);
                    break;
                case "FOLLOWED":
                    Intent intentFollowed = new Intent(this, FollowedActivity_.class);
                    startActivity(intentFollowed);
                    break;
                case "USERS":
                    Intent intentUsers = new Intent(this, UsersActivity_.class);
                    startActivity(intentUsers);
                    break;
                case "RESTRICTIONS":
                    Intent intentRestriction = new Intent(this, RestrictionActivity_.class);
                    startActivity(intentRestriction);
                    break;
                case "NOTIFICATIONS":
                    Intent intentNotifications = new Intent(this, NotificationCenterActivity_.class);
                    startActivity(intentNotifications);
                    break;
                case "DONATION":
                    Tools.openCustomIntent(this, Constants.URL_DONATION, false);
                    break;
                case "DELETE":
                    // Request code 2 is the one onActivityResult checks when the deletion flow
                    // returns.
                    startActivityForResult(new Intent(this,  AccountDeleteStep1Activity_.class), 2);
                    break;
            }
        });
        recyclerViewAccountMenu.setAdapter(menuAdapter);
        recyclerViewAccountMenu.setLayoutManager(new LinearLayoutManager(this));

        // Gives no offset to a header row or to the row just before one, so no divider space is
        // reserved around headers. For example, with LOGOUT at 7, a header at 8 and DELETE at 9,
        // rows 7 and 8 get empty offsets and row 9 gets the normal divider. The bounds check keeps
        // it from asking for the view type past the last item.
        RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                AccountMenuAdapter adapter = (AccountMenuAdapter) parent.getAdapter();
                if ((pos + 1 < adapter.getItemCount() && adapter.getItemViewType(pos + 1) == ItemMenu.HEADER) || adapter.getItemViewType(pos) == ItemMenu.HEADER) {
                    outRect.setEmpty();
                } else {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        };
        ((DividerItemDecoration) dividerItemDecoration).setDrawable(getResources().getDrawable(R.drawable.divider));
        recyclerViewAccountMenu.addItemDecoration(dividerItemDecoration);

        paintAvatar();

        // Stats are filled only when present, and each of the five keys is looked up directly in
        // the map.
        if (user.getStats() != null) {
            textViewCountPhotos.setText(user.getStats().get("count_photos").getFormatted());
            textViewCountContributions.setText(user.getStats().get("count_contribute").getFormatted());
            textViewCountFollowers.setText(user.getStats().get("count_followers").getFormatted());
            textViewCountSubscriptions.setText(user.getStats().get("count_following").getFormatted());
            textViewCountComments.setText(user.getStats().get("count_comments").getFormatted());
        }
    }

    /**
     * Refresh user information avatar
     */
    private void paintAvatar() {

        // Chooses one of three displays: the picture with a delete button when an avatar URL
        // exists; otherwise the letter at 48sp when it is not empty; otherwise the default image.
        if (user.getAvatar().getAvatar() != null) {
            tAvatar.setVisibility(View.GONE);
            iAvatar.setVisibility(View.VISIBLE);
            iDefaultAvatar.setVisibility(View.GONE);

            deleteAvatar.setVisibility(View.VISIBLE);

            // Both caches are bypassed, so a replaced avatar is fetched again instead of coming
            // back stale from Picasso's memory or disk cache.
            Picasso.get()
                    .load(user.getAvatar().getAvatar())
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .transform(new RoundedTransformation())
                    .into(iAvatar);

        } else {
            iAvatar.setVisibility(View.GONE);
            deleteAvatar.setVisibility(View.GONE);
            if (!user.getAvatar().getLettre().equals("")) {
                tAvatar.setVisibility(View.VISIBLE);
                tAvatar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
                iDefaultAvatar.setVisibility(View.GONE);
                tAvatar.setText(user.getAvatar().getLettre());
            } else {
                tAvatar.setVisibility(View.GONE);
                iDefaultAvatar.setVisibility(View.VISIBLE);
            }

            ((GradientDrawable) lAvatar.getBackground()).setColor(Color.parseColor(user.getAvatar().getHexa()));

        }
    }

    /**
     * Add avatar
     */
    @Click
    void clickAddAvatar() {
        // The parent class answers through onCameraPermissionGranted or
        // onCameraPermissionDeclined.
        requestCameraPermission();
    }
    @Override
    public void onCameraPermissionGranted() {
        // With camera permission, both gallery and camera are offered as image sources.
        startCrop(true, true);
    }

    @Override
    public void onCameraPermissionDeclined() {
        // When declined, the denied-once flag is set to false and the cropper is opened with the
        // gallery only.
        setPermissionDeniedOnce(false);
        startCrop(true, false);
    }

    private void startCrop(boolean enableGallery, boolean enableCamera) {

        // No input image is passed, so the cropper takes its source from the enabled options. A
        // fixed 1:1 ratio makes the result square.
        CropImageContractOptions options = new CropImageContractOptions(null, new CropImageOptions());
        options.getCropImageOptions().aspectRatioX = options.getCropImageOptions().aspectRatioY = 1;
        options.getCropImageOptions().fixAspectRatio = true;
        options.getCropImageOptions().imageSourceIncludeGallery = enableGallery;
        options.getCropImageOptions().imageSourceIncludeCamera = enableCamera;
        cropImage.launch(options);
    }

    /**
     * Registered as a field initializer, that is during construction, which satisfies the rule
     * that a result launcher must be registered before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<CropImageContractOptions> cropImage = registerForActivityResult(new CropImageContract(), this ::onCropImageResult);


    /**
     * Three outcomes: success passes the cropped image's URI on, while cancellation and failure
     * are only logged.
     */
    public void onCropImageResult(CropImageView.CropResult result) {
        if (result.isSuccessful()) {
            // use the cropped image
            handleCropImageResult(result.getUriContent());
        } else if (result.equals(CropImage.CancelledResult.INSTANCE)) {
            Log.v(LOGTAG, "onCropImageResult: cropping image was cancelled by the user");
        } else {
            Log.v(LOGTAG, "onCropImageResult: cropping image failed");
        }
    }

    /**
     * Writes the cropped bitmap into the app's external pictures folder, named after the time in
     * seconds. For example, 12345678 ms becomes "12345_selectedImg.jpg", so two crops within the
     * same second share one file.
     */
    public void handleCropImageResult(Uri imageUri) {
        Bitmap thumbnail = Tools.uriToBitmap(this, imageUri);
        String timeStamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        localImage = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), timeStamp + "_selectedImg.jpg");

        Tools.convertBitmapToFile(localImage, thumbnail);
        // The upload runs only if resizeImage could read and rewrite the file; any failure shows
        // the resize error toast instead.
        boolean resultResize = resizeImage();

        if (resultResize) {
            userApi.uploadAvatar(user, localImage, new ApiDelegate() {
                @Override
                public void apiResult(Object o) {
                    runOnUiThread(() -> {
                        // The delegate may be called off the UI thread, so the work is posted
                        // there; the user is reread from UserUtils before the avatar is repainted.
                        user = UserUtils.getInstance(AccountMenuActivity.this).getUser();

                        paintAvatar();
                        Constants.REFRESH_HOME = true;
                        Toast.makeText(AccountMenuActivity.this, R.string.avatarChanged, Toast.LENGTH_LONG).show();
                    });
                }

                @Override
                public void apiError(int code, String message) {
                    runOnUiThread(() -> {
                        // The API's error message is shown with an OK button that cancels the
                        // dialog.
                        final AlertDialog alert = new AlertDialog.Builder(AccountMenuActivity.this).create();
                        alert.setMessage(message);
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialogInterface, which) -> {
                            alert.cancel();
                        });
                        alert.show();
                        // getButton returns null until the dialog is shown, which is why the
                        // colour is set after show().
                        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                    });
                }
            });
        } else {
            Toast.makeText(AccountMenuActivity.this, R.string.errorResizeImage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 102 from the deletion flow (request 2) is passed up to the caller and this screen
        // finishes. super still runs in every case.
        if(requestCode == 2 && resultCode == 102){
            setResult(102);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Scale down and rotate the local image, then write it back as PNG
     *
     * @return false if the image could not be read or written
     */
    private boolean resizeImage() {
        if (localImage == null) {
            return false;
        }

        // Decodes the file written by handleCropImageResult; if it cannot be decoded, the method
        // returns false.
        Bitmap bitmap = BitmapFactory.decodeFile(localImage.getAbsolutePath());
        if (bitmap == null) {
            return false;
        }

        int orientation;
        try {
            // Orientation is read from the file's EXIF data before the file is overwritten below,
            // and a read error aborts with false.
            ExifInterface ei = new ExifInterface(localImage.getAbsolutePath());
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        // scale down to at most 150 px on the longest side
        if (bitmap.getWidth() > 150 || bitmap.getHeight() > 150) {
            // The longer side picks the scaler. For example, 600x400 goes to scaleToFitWidth(150),
            // 100x300 and 400x400 go to scaleToFitHeight(150), and 120x140 is left as is.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                bitmap = BitmapScaler.scaleToFitWidth(bitmap, 150);
            } else {
                bitmap = BitmapScaler.scaleToFitHeight(bitmap, 150);
            }

        }

        // Rotation happens after scaling, so the smaller bitmap is rotated. Only the three
        // rotation tags act; flips and every other value leave the bitmap as it is.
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
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                break;
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(localImage);
            // Writes PNG data back into the same file even though its name ends in .jpg; the
            // quality value of 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        } finally {
            // A failed close is only printed, and the method still returns true.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }
    @Override
    protected boolean showReturnButton() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Clears the paused flag, then lets the parent process the permission result.
        setPaused(false);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Asks for confirmation first; only the positive button calls the API.
     */
    @Click
    public void deleteAvatar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.confirmDeleteAvatar))
                .setNegativeButton(getResources().getString(R.string.No), (dialog, which) -> dialog.dismiss())
                .setPositiveButton(getResources().getString(R.string.delete), (dialog, which) -> {

                    userApi.deleteAvatar(user, new ApiDelegate() {
                        @Override
                        public void apiResult(Object object) {
                            runOnUiThread(() -> {
                                // Repaints from the user field as it stands, without rereading
                                // UserUtils, then raises REFRESH_HOME.
                                paintAvatar();
                                Constants.REFRESH_HOME = true;
                                Toast.makeText(AccountMenuActivity.this, R.string.avatarDeleted, Toast.LENGTH_LONG).show();
                            });

                        }

                        @Override
                        public void apiError(int errorCode, String errorMessage) {
                            runOnUiThread(() -> {
                                final AlertDialog alert = new AlertDialog.Builder(AccountMenuActivity.this).create();
                                alert.setMessage(errorMessage);
                                alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialogInterface, which) -> {
                                    alert.cancel();
                                });
                                alert.show();
                                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                            });
                        }
                    });
                });

        // The dialog is built here but shown through runOnUiThread.
        runOnUiThread(builder::show);


    }
}

/*
 * Lets the signed-in user edit their profile: the bio text, a list of links to media platforms,
 * and the avatar image. init fills the views from the stored user and builds the media list and
 * the "add" menu from the platforms in Constants.ROUTINE_CONFIG. Each edit is sent through
 * UserApi; on success the callback updates the in-memory user, saves it through UserUtils and sets
 * Constants.REFRESH_HOME. Avatar changes go through a camera-permission request, then a square
 * crop, then a resize to at most 150 pixels and an upload. The bio is only sent from the
 * action-bar save item, and leaving with an unsent bio change asks for confirmation first.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanvoza.adapter.MediasAdapter;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.BottomSheetDialogMenuItem;
import com.lanvoza.model.Media;
import com.lanvoza.model.MediaPlatform;
import com.lanvoza.model.User;
import com.lanvoza.tools.BitmapScaler;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.RoundedTransformation;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.lanvoza.view.BottomSheetDialogMenu;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import butterknife.BindView;
import butterknife.OnClick;

public class EditProfilActivity extends CameraPermissionActivity {
    /**
     * Tag for the Log calls in the crop result handler, built from the runtime class name.
     */
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    private User user;
    private UserApi userApi = new UserApi();

    private BottomSheetDialogMenu bottomSheetDialogMenuAddMedias;
    private ArrayList<BottomSheetDialogMenuItem> bottomSheetDialogMenuItems;

    private MediasAdapter mediasAdapter;

    /**
     * Last cropped image written to app storage; resizeImage reads and rewrites this file, so
     * handleCropImageResult must set it before calling resizeImage.
     */
    private File localImage;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * AndroidX requires; results come back to onCropImageResult.
     */
    private final ActivityResultLauncher<CropImageContractOptions> cropImage = registerForActivityResult(new CropImageContract(), this::onCropImageResult);

    @BindView(R.id.nestedScrollViewProfile)
    NestedScrollView nestedScrollViewProfile;
    @BindView(R.id.lAvatar)
    LinearLayout lAvatar;

    @BindView(R.id.iAvatar)
    ImageView iAvatar;

    @BindView(R.id.iDefaultAvatar)
    ImageView iDefaultAvatar;

    @BindView(R.id.deleteAvatar)
    ImageView deleteAvatar;

    @BindView(R.id.tAvatar)
    TextView tAvatar;

    @BindView(R.id.editTextBio)
    EditText editTextBio;

    @BindView(R.id.bioWrapper)
    TextInputLayout bioWrapper;

    @BindView(R.id.linearProgressBarProfile)
    LinearLayout linearProgressBarProfile;
    @BindView(R.id.progressBarProfile)
    ProgressBar progressBarProfile;
    @BindView(R.id.textViewErrorProfile)
    TextView textViewErrorProfile;

    @BindView(R.id.cAvatar)
    ConstraintLayout cAvatar;

    @BindView(R.id.recyclerViewMedias)
    RecyclerView recyclerViewMedias;
    @BindView(R.id.linearLayoutMedias)
    LinearLayout linearLayoutMedias;
    @BindView(R.id.textViewMediaExemple)
    TextView textViewMediaExemple;
    @BindView(R.id.linearLayoutAddMedia)
    LinearLayout linearLayoutAddMedia;
    @BindView(R.id.textViewAddMedia)
    TextView textViewAddMedia;

    /**
     * Set to true once the bio text differs from the stored bio. Nothing sets it back to false, so
     * editing the text back to the original still counts as a change when leaving.
     */
    private boolean modif = false;

    @Override
    protected boolean showReturnButton() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user is loaded once here; later callbacks change this object and save it, and the
        // avatar upload reloads it.
        user = UserUtils.getInstance(this).getUser();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getSupportActionBar().setTitle(R.string.editProfile);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close__24);
    }

    void init() {
        paintAvatar();
        // Fills the bio field before the watcher is attached on the next lines, so this initial
        // setText does not set modif.
        editTextBio.setText(user.getProfile().getBio());
        nestedScrollViewProfile.setVisibility(View.VISIBLE);
        linearProgressBarProfile.setVisibility(View.GONE);

        editTextBio.addTextChangedListener(new ProfileTextWatcher(editTextBio));

        // Medias
        mediasAdapter = new MediasAdapter(this, user.getProfile().getMedias(), new MediasAdapter.OnItemClickListener() {
            @Override
            public void onItemEdit(Media item) {
                // Editing reuses the add form with the current URL filled in and isEdit true, so a
                // success updates the matching entry instead of adding a new one.
                openFormMedia(item.getMediaPlatform(), item.getUrl(), true);
            }

            @Override
            public void onItemDelete(Media item) {
                // Asks for confirmation first; only the positive button calls deleteMedia on the
                // server.
                AlertDialog builder = new AlertDialog.Builder(EditProfilActivity.this).create();
                builder.setTitle(getResources().getString(R.string.confirmDeleteMedia));

                builder.setButton(DialogInterface.BUTTON_NEGATIVE, EditProfilActivity.this.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());

                builder.setButton(DialogInterface.BUTTON_POSITIVE, EditProfilActivity.this.getString(R.string.delete), (dialog, which) -> userApi.deleteMedia(item.getId(), new ApiDelegate() {
                    @Override
                    public void apiResult(Object response) {
                        runOnUiThread(() -> {
                            // Removes every local media whose platform name matches the deleted
                            // item, not just the entry with that id. The adapter shares this same
                            // list, so notifyDataSetChanged is enough to refresh the rows.
                            Iterator iterator = user.getProfile().getMedias().iterator();
                            while (iterator.hasNext()) {
                                if (((Media) iterator.next()).getMediaPlatform().getName().equals(item.getMediaPlatform().getName())) {
                                    iterator.remove();
                                }
                            }
                            mediasAdapter.notifyDataSetChanged();
                            refreshListePlateformes();
                            Constants.REFRESH_HOME = true;
                            UserUtils.getInstance(App.getContext()).saveUser(user, false);
                            Toast.makeText(EditProfilActivity.this, getResources().getString(R.string.modificationSaved), Toast.LENGTH_SHORT).show();
                        });
                    }

                    @Override
                    public void apiError(int errorCode, String message) {
                        runOnUiThread(() -> {
                            AlertDialog builder = new AlertDialog.Builder(EditProfilActivity.this).create();
                            builder.setMessage(message);

                            builder.setButton(DialogInterface.BUTTON_POSITIVE, EditProfilActivity.this.getString(android.R.string.ok), (dialog, which) -> dialog.cancel());
                            builder.show();
                            builder.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                        });
                    }
                }));
                builder.show();
                builder.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
            }
        });
        // The adapter wraps the profile's own medias list, so the add, edit and delete callbacks
        // change that list directly and then only notify the adapter.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerViewMedias.setAdapter(mediasAdapter);
        recyclerViewMedias.setLayoutManager(mLayoutManager);

        // The media section stays hidden unless the routine config lists at least one allowed
        // platform. When it is hidden, the add menu and its item list are never created.
        linearLayoutMedias.setVisibility(View.GONE);
        if (Constants.ROUTINE_CONFIG != null) {
            if (Constants.ROUTINE_CONFIG.getAllowed_media_platforms() != null && Constants.ROUTINE_CONFIG.getAllowed_media_platforms().size() > 0) {
                bottomSheetDialogMenuAddMedias = new BottomSheetDialogMenu(this);
                bottomSheetDialogMenuItems = new ArrayList<>();
                // Builds the sample text as a comma-separated list of names: platforms named A and
                // B give "A, B". The separator is added only once the string is non-empty.
                String mediaPlatformExample = "";
                for (MediaPlatform mediaPlatform : Constants.ROUTINE_CONFIG.getAllowed_media_platforms()) {
                    if (!mediaPlatformExample.equals("")) {
                        mediaPlatformExample += ", ";
                    }
                    mediaPlatformExample += mediaPlatform.getName();
                    // Each menu item is titled with the platform name; refreshListePlateformes
                    // relies on this title to hide platforms the user already has. A click opens
                    // an empty add form for that platform and closes the menu.
                    bottomSheetDialogMenuItems.add(new BottomSheetDialogMenuItem(null, mediaPlatform.getIcon(), mediaPlatform.getName(), (item1, position) -> {
                        openFormMedia(mediaPlatform, null, false);
                        bottomSheetDialogMenuAddMedias.hide();
                    }));
                }
                textViewMediaExemple.setText(mediaPlatformExample);
                linearLayoutMedias.setVisibility(View.VISIBLE);
                bottomSheetDialogMenuAddMedias.setTitle(getResources().getString(R.string.add));
                bottomSheetDialogMenuAddMedias.setItems(bottomSheetDialogMenuItems);
                bottomSheetDialogMenuAddMedias.init(R.layout.bottom_sheet_menu);

                textViewAddMedia.setOnClickListener(view -> bottomSheetDialogMenuAddMedias.show());
                // Hides the platforms already linked and, if every platform is used, the add link.
                refreshListePlateformes();
            }
        }
    }

    /**
     * Marks the profile as changed when the bio text no longer equals the stored bio.
     */
    private class ProfileTextWatcher implements TextWatcher {

        private View view;

        public ProfileTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Only the bio field is handled; a watcher attached to any other view does nothing.
            switch (view.getId()) {
                case R.id.editTextBio:
                    if (!editable.toString().equals(user.getProfile().getBio())) {
                        modif = true;
                    }
                    break;
            }
        }
    }

    /**
     * Shows a bottom-sheet form for one platform's URL. url fills the field when it is not null,
     * and isEdit decides whether a success replaces an entry or adds one. The same addMedia call
     * is used for both creating and editing.
     */
    private void openFormMedia(MediaPlatform mediaPlatform, String url, boolean isEdit) {
        final BottomSheetDialog bottomSheetDialogForm = new BottomSheetDialog(EditProfilActivity.this);
        View sheetView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.routine_bottom_sheet_media, null);

        ImageView imageViewIcon = sheetView.findViewById(R.id.imageViewIcon);
        TextView textViewTitle = sheetView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(mediaPlatform.getName());
        EditText editTextUrl = sheetView.findViewById(R.id.editTextUrl);
        if (url != null) {
            editTextUrl.setText(url);
        }
        Button bsButtonCancel = sheetView.findViewById(R.id.buttonCancel);
        bsButtonCancel.setOnClickListener(view -> bottomSheetDialogForm.cancel());
        Button bsButtonSave = sheetView.findViewById(R.id.buttonSave);
        bsButtonSave.setOnClickListener(view -> {
            // The input is trimmed. An empty result, a URL that Tools.isValidURL rejects, a host
            // that is not allowed, or a parse exception all show the same invalidURL error on the
            // field.
            String newUrl = editTextUrl.getText().toString().trim();
            if (!newUrl.equals("")) {
                try {
                    if (Tools.isValidURL(newUrl)) {
                        boolean domainOk = true;
                        ArrayList<String> domains = mediaPlatform.getDomains();
                        // With no domain list, any valid URL is accepted. Otherwise the host must
                        // exactly equal one listed domain, so a host with an extra subdomain
                        // prefix does not match a bare domain in the list.
                        if (domains != null) {
                            domainOk = false;
                            for (String domain : mediaPlatform.getDomains()) {
                                // Parsing here can throw MalformedURLException or
                                // URISyntaxException, which the catch blocks below turn into the
                                // field error.
                                if (new URL(newUrl).toURI().getHost().equals(domain)) {
                                    domainOk = true;
                                }
                            }
                        }

                        if (domainOk) {
                            // Both buttons are disabled while the request runs so the form cannot
                            // be sent twice or closed midway. Both callbacks enable them again.
                            bsButtonSave.setEnabled(false);
                            bsButtonCancel.setEnabled(false);
                            Media media = new Media(user.getId(), mediaPlatform, newUrl);
                            userApi.addMedia(media, new ApiDelegate<Media>() {
                                @Override
                                public void apiResult(Media response) {
                                    runOnUiThread(() -> {
                                        // In edit mode the URL is updated in place on every local
                                        // media whose platform name matches the server response;
                                        // otherwise the returned Media is appended to the list.
                                        if (isEdit) {
                                            for (Media newMedia : user.getProfile().getMedias()) {
                                                if (newMedia.getMediaPlatform().getName().equals(response.getMediaPlatform().getName())) {
                                                    newMedia.setUrl(newUrl);
                                                }
                                            }
                                        } else {
                                            user.getProfile().getMedias().add(response);
                                        }
                                        mediasAdapter.notifyDataSetChanged();
                                        refreshListePlateformes();
                                        bottomSheetDialogForm.hide();
                                        bsButtonSave.setEnabled(true);
                                        bsButtonCancel.setEnabled(true);
                                        Constants.REFRESH_HOME = true;
                                        // Saves the changed user locally and sets REFRESH_HOME, in
                                        // the same way as the other successful edits in this
                                        // class.
                                        UserUtils.getInstance(App.getContext()).saveUser(user, false);
                                        Toast.makeText(EditProfilActivity.this, getResources().getString(R.string.modificationSaved), Toast.LENGTH_SHORT).show();
                                    });
                                }

                                @Override
                                public void apiError(int errorCode, String message) {
                                    runOnUiThread(() -> {
                                        AlertDialog builder = new AlertDialog.Builder(EditProfilActivity.this).create();
                                        builder.setMessage(message);

                                        builder.setButton(DialogInterface.BUTTON_POSITIVE, EditProfilActivity.this.getString(android.R.string.ok), (dialog, which) -> dialog.cancel());
                                        builder.show();
                                        builder.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                                        bsButtonSave.setEnabled(true);
                                        bsButtonCancel.setEnabled(true);
                                    });
                                }
                            });
                        } else {
                            editTextUrl.setError(getResources().getString(R.string.invalidURL));
                            editTextUrl.requestFocus();
                        }
                    } else {
                        editTextUrl.setError(getResources().getString(R.string.invalidURL));
                        editTextUrl.requestFocus();
                    }
                } catch (MalformedURLException e) {
                    editTextUrl.setError(getResources().getString(R.string.invalidURL));
                    editTextUrl.requestFocus();
                } catch (URISyntaxException e) {
                    editTextUrl.setError(getResources().getString(R.string.invalidURL));
                    editTextUrl.requestFocus();
                }
            } else {
                editTextUrl.setError(getResources().getString(R.string.invalidURL));
                editTextUrl.requestFocus();
            }
        });

        bottomSheetDialogForm.setContentView(sheetView);
        Picasso.get().load(mediaPlatform.getIcon()).fit().centerCrop().into(imageViewIcon);
        bottomSheetDialogForm.show();
    }

    /**
     * Syncs the add menu and the add link with the current medias. Every item is first unhidden,
     * then each item whose title equals a linked platform name is hidden again, so removed
     * platforms show up again.
     */
    private void refreshListePlateformes() {
        for (BottomSheetDialogMenuItem bottomSheetDialogMenuItem : bottomSheetDialogMenuItems) {
            bottomSheetDialogMenuItem.setHidden(false);
        }
        if (user.getProfile().getMedias() != null && user.getProfile().getMedias().size() > 0) {
            for (Media media : user.getProfile().getMedias()) {
                for (BottomSheetDialogMenuItem bottomSheetDialogMenuItem : bottomSheetDialogMenuItems) {
                    if (media.getMediaPlatform().getName().equals(bottomSheetDialogMenuItem.getTitle())) {
                        bottomSheetDialogMenuItem.setHidden(true);
                    }
                }
            }
        }
        bottomSheetDialogMenuAddMedias.getBottomSheetDialogMenuAdapter().notifyDataSetChanged();

        linearLayoutAddMedia.setVisibility(View.VISIBLE);
        // The add link is hidden when the number of medias equals the number of allowed platforms:
        // with 3 allowed and 3 linked there is nothing left to add.
        if (user.getProfile().getMedias() != null && user.getProfile().getMedias().size() == Constants.ROUTINE_CONFIG.getAllowed_media_platforms().size()) {
            linearLayoutAddMedia.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // With an unsent bio change, leaving needs a confirmation; OK runs the normal back action
        // and Cancel only closes the dialog.
        if (modif) {
            AlertDialog builder = new AlertDialog.Builder(this).create();
            builder.setTitle(getString(R.string.unsavedChangesTitle));
            builder.setMessage(getString(R.string.unsavedChangesMessage));

            builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
                super.onBackPressed();
            });

            builder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> {
                builder.cancel();
            });
            builder.show();
            builder.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
            builder.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.greyA0));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);

        MenuItem save = menu.findItem(R.id.save);
        SpannableString s = new SpannableString(getResources().getString(R.string.save));
        // Colors the whole save title with a span that runs from 0 to the string length.
        s.setSpan(new ForegroundColorSpan(getColor(R.color.rose)), 0, s.length(), 0);
        save.setTitle(s);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            // Returns false without sending anything when the bio is too long; validateBio has
            // already shown the error.
            if (validateBio() == false) {
                return false;
            }

            // The bio is trimmed again here, so the stored value matches the text that validateBio
            // checked.
            String newBio = editTextBio.getText().toString().trim();
            HashMap<String, Object> userMap = new HashMap<>();
            userMap.put("bio", newBio);
            userApi.editProfil(userMap, new ApiDelegate() {
                @Override
                public void apiResult(Object response) {
                    // The server reply is not read. The sent bio is copied into the user, saved,
                    // and the screen is closed.
                    user.getProfile().setBio(newBio);
                    Constants.REFRESH_HOME = true;
                    UserUtils.getInstance(App.getContext()).saveUser(user, false);
                    runOnUiThread(() -> Toast.makeText(EditProfilActivity.this, R.string.modificationSaved, Toast.LENGTH_LONG).show());
                    finish();
                }

                @Override
                public void apiError(int errorCode, String message) {
                    runOnUiThread(() -> {
                        AlertDialog builder = new AlertDialog.Builder(EditProfilActivity.this).create();
                        builder.setMessage(message);

                        builder.setButton(DialogInterface.BUTTON_POSITIVE, EditProfilActivity.this.getString(android.R.string.ok), (dialog, which) -> dialog.cancel());
                        builder.show();
                        builder.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                    });
                }
            });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.deleteAvatar)
    public void deleteAvatar() {
        // The positive button sends the avatar delete for the current user; on success the avatar
        // is redrawn from that same user object, and on failure the server message is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.confirmDeleteAvatar)).setNegativeButton(getResources().getString(R.string.No), (dialog, which) -> dialog.dismiss()).setPositiveButton(getResources().getString(R.string.delete), (dialog, which) -> userApi.deleteAvatar(user, new ApiDelegate() {
            @Override
            public void apiResult(Object response) {
                runOnUiThread(() -> {
                    paintAvatar();
                    Constants.REFRESH_HOME = true;
                    Toast.makeText(EditProfilActivity.this, R.string.avatarDeleted, Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void apiError(int errorCode, String message) {
                runOnUiThread(() -> {
                    AlertDialog builder1 = new AlertDialog.Builder(EditProfilActivity.this).create();
                    builder1.setMessage(message);

                    builder1.setButton(DialogInterface.BUTTON_POSITIVE, EditProfilActivity.this.getString(android.R.string.ok), (dialog, which) -> dialog.cancel());
                    builder1.show();
                    builder1.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                });
            }
        }));
        Objects.requireNonNull(builder);
        // The dialog is shown through runOnUiThread.
        runOnUiThread(() -> builder.show());
    }

    /**
     * Checks the trimmed bio against the TextInputLayout counter maximum. With a maximum of 150, a
     * trimmed text of 151 characters fails, while an empty bio always passes.
     */
    private boolean validateBio() {
        String newBio = editTextBio.getText().toString().trim();

        if (!newBio.isEmpty() && newBio.length() > bioWrapper.getCounterMaxLength()) {
            bioWrapper.setError(getResources().getQuantityString(R.plurals.errorBio, bioWrapper.getCounterMaxLength(), bioWrapper.getCounterMaxLength()));
            editTextBio.requestFocus();
            return false;
        }

        // Clears any previous length error once the text is valid.
        bioWrapper.setError("");
        return true;
    }

    @Override
    public void onCameraPermissionGranted() {
        // With the camera allowed, the crop picker offers both gallery and camera.
        startCrop(true, true);
    }

    @Override
    public void onCameraPermissionDeclined() {
        // When the permission is refused, the crop picker is still opened, but with the gallery
        // only.
        setPermissionDeniedOnce(false);
        startCrop(true, false);
    }

    @OnClick(R.id.cAvatar)
    void clickAddAvatar() {
        // Tapping the avatar asks for the camera permission first; the granted or declined
        // callback then opens the picker.
        requestCameraPermission();
    }

    /**
     * The first argument sets whether the gallery is offered and the second whether the camera is
     * offered.
     */
    private void startCrop(boolean imageCapture, boolean chooseGallery) {
        CropImageContractOptions cropImageContractOptions = new CropImageContractOptions(null, new CropImageOptions());
        // Locks the crop to a 1:1 ratio, so the avatar is always square.
        cropImageContractOptions.getCropImageOptions().aspectRatioX = cropImageContractOptions.getCropImageOptions().aspectRatioY = 1;
        cropImageContractOptions.getCropImageOptions().fixAspectRatio = true;
        cropImageContractOptions.getCropImageOptions().imageSourceIncludeGallery = imageCapture;
        cropImageContractOptions.getCropImageOptions().imageSourceIncludeCamera = chooseGallery;
        cropImage.launch(cropImageContractOptions);
    }

    public void onCropImageResult(CropImageView.CropResult result) {
        // Only a successful crop goes on to saving and upload; cancelling or failing is just
        // logged.
        if (result.isSuccessful()) {
            // use the cropped image URI
            Uri resultUri = result.getUriContent();
            handleCropImageResult(resultUri);
        } else if (result.equals(CropImage.CancelledResult.INSTANCE)) {
            Log.v(LOGTAG, "onCropImageResult: cropping image was cancelled by the user");
        } else {
            Log.v(LOGTAG, "onCropImageResult: cropping image failed");
        }
    }

    public void handleCropImageResult(Uri uri) {
        Bitmap originalImage = Tools.uriToBitmap(this, uri);
        // The file name uses whole seconds since the epoch, so two crops in the same second write
        // to the same file.
        String photoToken = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        File localImage = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photoToken + "_selectedImg.jpg");
        Tools.convertBitmapToFile(localImage, originalImage);
        // The local variable shadows the field, so it is copied into the field here for
        // resizeImage to read.
        this.localImage = localImage;

        // The upload only starts if the file was decoded, its orientation read, and then
        // rewritten; otherwise a resize error is shown.
        if (resizeImage()) {
            userApi.uploadAvatar(user, localImage, new ApiDelegate() {
                @Override
                public void apiResult(Object response) {
                    runOnUiThread(() -> {
                        // Re-reads the stored user, so paintAvatar draws the avatar from that copy
                        // and not from the user object held before the upload.
                        user = UserUtils.getInstance(EditProfilActivity.this).getUser();
                        paintAvatar();
                        Constants.REFRESH_HOME = true;
                        Toast.makeText(EditProfilActivity.this, R.string.avatarChanged, Toast.LENGTH_LONG).show();
                    });
                }

                @Override
                public void apiError(int errorCode, String message) {
                    runOnUiThread(() -> {
                        AlertDialog builder = new AlertDialog.Builder(EditProfilActivity.this).create();
                        builder.setMessage(message);

                        builder.setButton(DialogInterface.BUTTON_POSITIVE, EditProfilActivity.this.getString(android.R.string.ok), (dialog, which) -> dialog.cancel());
                        builder.show();
                        builder.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                    });
                }
            });
        } else {
            Toast.makeText(this, R.string.errorResizeImage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shrinks the image in localImage so its longer side is at most 150 pixels, turns it by its
     * EXIF orientation, and writes it back over the same file. It returns false when there is no
     * file, the file cannot be decoded, the EXIF read fails, or the write fails.
     */
    private boolean resizeImage() {
        if (localImage == null) {
            return false;
        }

        Bitmap bmp = BitmapFactory.decodeFile(localImage.getAbsolutePath());
        if (bmp == null) {
            return false;
        }

        int orientation;
        try {
            ExifInterface exif = new ExifInterface(localImage.getAbsolutePath());
            // The orientation is read from the file on disk before the bitmap is changed; the
            // bitmap is only rotated later.
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return false;
        }

        // The longer side decides the scale: a 600x400 image is scaled to fit a width of 150, and
        // a 300x900 one to fit a height of 150. Images already within 150 on both sides are left
        // at their size.
        int maxSize = 150;
        if (bmp.getWidth() > maxSize || bmp.getHeight() > maxSize) {
            if (bmp.getWidth() > bmp.getHeight()) {
                bmp = BitmapScaler.scaleToFitWidth(bmp, maxSize);
            } else {
                bmp = BitmapScaler.scaleToFitHeight(bmp, maxSize);
            }
        }

        // Only the 90, 180 and 270 degree rotation tags are applied; any other orientation value
        // leaves the bitmap as it is.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bmp = Tools.rotateImage(bmp, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                bmp = Tools.rotateImage(bmp, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                bmp = Tools.rotateImage(bmp, 270);
                break;
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(localImage);
            // The result overwrites localImage as PNG at quality 100, even though the file name
            // ends in .jpg.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out); // bmp is your Bitmap instance
            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Clears the paused flag before the base class handles the permission result.
        setPaused(false);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows the picture when there is an avatar URL, with the delete icon. Otherwise it shows the
     * letter in 48sp text, or the default icon when the letter is empty, over a circle filled with
     * the user's hex color.
     */
    private void paintAvatar() {
        if (user.getAvatar().getAvatar() != null) {
            tAvatar.setVisibility(View.GONE);
            iAvatar.setVisibility(View.VISIBLE);
            iDefaultAvatar.setVisibility(View.GONE);
            deleteAvatar.setVisibility(View.VISIBLE);

            // Both the network cache and the memory cache are skipped, so a new upload at the same
            // URL is loaded again and not taken from the cache.
            Picasso.get().load(user.getAvatar().getAvatar()).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE).transform(new RoundedTransformation()).into(iAvatar);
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

            // The background of lAvatar has to be a GradientDrawable for this cast, and the hex
            // string must be in a form Color.parseColor accepts.
            GradientDrawable drawable = (GradientDrawable) lAvatar.getBackground();
            drawable.setColor(Color.parseColor(user.getAvatar().getHexa()));
        }
    }
}

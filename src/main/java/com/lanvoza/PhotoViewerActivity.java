/*
 * Collects one product photo and one or more ingredient photos for the product whose EAN comes in
 * the launching intent, and lets the user preview or delete each photo. The collection lives in a
 * CollectionViewer that is saved to the "photos_viewer" preferences under a key built from the EAN
 * and the user id, so it survives leaving the screen. Product shots start CameraXActivity_, and
 * ingredient shots go through the crop contract into onCropImageResult. Each new file is shrunk
 * and rotated upright by resizeImage before it is added. The shared selectType and selectPosition
 * fields tell showPhoto and btClickTrash which photo is open. repaint recolours the indicators and
 * enables Valid only when both kinds of photo exist; Valid then opens the product sheet and may
 * start an upload.
 */
package com.lanvoza;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanvoza.adapter.PhotoViewerAdapter;
import com.lanvoza.api.PhotoApi;
import com.lanvoza.delegate.UploadDelegate;
import com.lanvoza.listener.UploadListener;
import com.lanvoza.tools.BitmapScaler;
import com.lanvoza.tools.CollectionViewer;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.PhotoViewer;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@EActivity(R.layout.activity_photo_viewer)
public class PhotoViewerActivity extends MasterActivity implements UploadDelegate, UploadListener {

    /**
     * Tag for every Log call here, built from the runtime class's simple name.
     */
    private final String LOGTAG             = "IB-" + this.getClass().getSimpleName();

    @ViewById
    public ImageView        imageViewTrash, imageViewPhotoProduit, imageViewPhoto;
    @ViewById
    TextView                textViewProduct, textViewIngredient, textViewHelpAddIngredientPhotoInfo, textViewHelpAddIngredientPhoto, textViewHelpAddProductPhoto;
    @ViewById
    ImageView               imageViewHelpAddIngredientPhoto, imageViewHelpAddProductPhoto;
    @ViewById
    Button                  buttonTakeAgain;
    @ViewById
    RecyclerView            recyclerViewIngredientPhotos;
    @ViewById
    ConstraintLayout        layoutPhoto;
    @ViewById
    LinearLayout            linearLayoutHelp;
    @ViewById
    Button                  buttonValid;

    /**
     * 0 means the product photo and 1 means an ingredient photo. It is set before a capture or
     * preview, and showPhoto, btClickTrash, onActivityResult and onRequestPermissionsResult branch
     * on it.
     */
    private int                  selectType;
    /**
     * The file of the most recent capture. It is set by createImageFile or onCropImageResult, and
     * resizeImage rewrites it in place.
     */
    private File                 localImage;
    private FirebaseAnalytics    mFirebaseAnalytics;
    private String               ean, id_marque_produit, topLevelCategory;
    private ArrayList<String>    eans = new ArrayList<String>();
    private PhotoViewerAdapter   photoViewerAdapter;
    /**
     * Adapter position of the ingredient photo being previewed. It is 0 while the product photo is
     * shown, and -1 when none is shown or after the product photo is deleted.
     */
    private Integer selectPosition   = -1;
    /**
     * Tracks whether the collection holds a product photo. repaint and the Valid checks read this
     * flag rather than asking the collection.
     */
    private Boolean hasPhotoProduct   = false;
    private CollectionViewer     collectionViewer;
    private SharedPreferences preferences;

    public PhotoViewerActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each saved collection is an entry in this private file, keyed "<ean>_<userId>" (see
        // init).
        this.preferences = this.getSharedPreferences("photos_viewer", MODE_PRIVATE);
        Intent intent = getIntent();
        // This replaces the empty list from the declaration, and it is null when the launching
        // intent has no "eans" extra. The list is only forwarded to FichePhotoActivity_ on
        // validation.
        this.eans = intent.getStringArrayListExtra("eans");
        this.ean = intent.getStringExtra("ean");
        this.id_marque_produit = intent.getStringExtra("id_marque_produit");
        this.topLevelCategory = intent.getStringExtra("topLevelCategory");
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("ean", this.ean);
        this.mFirebaseAnalytics.logEvent("show_viewer", bundle);
    }

    @Override
    public void start(){
    }

    @AfterViews
    public void init() {
        // Starts from an empty collection for this product. It is replaced below if a saved one
        // exists, and it stays in place if the saved JSON cannot be parsed.
        this.collectionViewer = new CollectionViewer(this.ean, this.id_marque_produit, this.topLevelCategory);
        buttonValid.setEnabled(false);

        ArrayList<Object> arr = new ArrayList<Object>();
        // The "add" tile stays last: photo files are inserted before it, and the click callback
        // tells the two apart by type (String or File).
        arr.add("add");
        // Every tap records type 1 and the tapped position, so a later trash action removes that
        // ingredient. The "add" String opens the cropper, and a File opens the preview.
        photoViewerAdapter   = new PhotoViewerAdapter(this, arr, (value, view, position) -> {
            selectType = 1;
            selectPosition = position;
            if (value instanceof String) {
                btClickAddPhoto(1);
            } else if(value instanceof File) {
                showPhoto(photoViewerAdapter.getItem(position));
            }
        });

        recyclerViewIngredientPhotos.setAdapter(photoViewerAdapter);
        recyclerViewIngredientPhotos.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // The key joins EAN and user id, so for EAN "123" and user id 7 the key is "123_7". Each
        // user therefore has a separate draft per product.
        String collectionPreferenceEncoded = preferences.getString(this.ean + "_" + UserUtils.getInstance(this).getUser().getId(), null);
        if(collectionPreferenceEncoded != null) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                // If parsing fails, the stack trace is printed and the fresh collection from above
                // is kept.
                this.collectionViewer = mapper.readValue(collectionPreferenceEncoded, new TypeReference<CollectionViewer>(){});
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(this.collectionViewer.getPhotoProduit() != null) {
                Picasso.get().load(this.collectionViewer.getPhotoProduit().getFile()).fit().centerCrop().into(imageViewPhotoProduit);
                hasPhotoProduct = true;
            }
            if(this.collectionViewer.getPhotoIngredients().size() > 0) {
                for (PhotoViewer photoViewer : this.collectionViewer.getPhotoIngredients()) {
                    photoViewerAdapter.addItem(photoViewer.getFile());
                }
                // Scrolls to the last item, which is the "add" tile, so the newest photos are in
                // view.
                recyclerViewIngredientPhotos.scrollToPosition(photoViewerAdapter.getItemCount() - 1);
            }
            // repaint also sets the help text, which is why only the branch without saved state
            // sets it directly. In that branch repaint is not called, so Valid stays disabled from
            // the start of init.
            repaint();
        } else {
            if(topLevelCategory != null && topLevelCategory.equals("detergent")) {
                this.textViewHelpAddIngredientPhotoInfo.setText(this.getResources().getString(R.string.helpAddIngredientPhotoInfoDetergent));
            } else {
                this.textViewHelpAddIngredientPhotoInfo.setText(this.getResources().getString(R.string.helpAddIngredientPhotoInfo));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A draft with no photos at all is removed from preferences, so an empty entry is not left
        // behind. A partial draft is kept.
        if(this.collectionViewer.getPhotoProduit() == null && this.collectionViewer.getPhotoIngredients().size() == 0) {
            this.collectionViewer.delete(preferences);
        }
        super.onBackPressed();
    }

    @Click({R.id.btCancelPhotoViewer})
    public void btClickCancel()
    {
        onBackPressed();
    }

    @Click({R.id.btValidPhotoViewer})
    public void btClickValid()
    {
        buttonValid.setEnabled(false);
        // The "allow_mobile_data_upload" setting of "0" combined with no Wi-Fi blocks validation
        // entirely. The dialog offers the settings screen, nothing is saved, and Valid is
        // re-enabled.
        if ((UserUtils.getInstance(this).getSettings("allow_mobile_data_upload").equals("0")) && !Tools.isWifi()){
            final AlertDialog wifiErrorDialogBuilder = new AlertDialog.Builder(this).create();
            wifiErrorDialogBuilder.setTitle(getString(R.string.titleDialogDataMobile));
            wifiErrorDialogBuilder.setMessage(getString(R.string.messageDialogDataMobile));
            wifiErrorDialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.settings), (dialog, which) -> {
                Intent settingsActivity = new Intent(this, ParametersActivity_.class);
                startActivity(settingsActivity);
            });
            wifiErrorDialogBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(android.R.string.cancel), (dialog, which) -> wifiErrorDialogBuilder.cancel());
            wifiErrorDialogBuilder.show();
            buttonValid.setEnabled(true);
        } else {
            ArrayList<String> errors = new ArrayList<String>();
            if (!this.hasPhotoProduct){
                errors.add(getString(R.string.missingProductPhoto));
            }
            // A count of 1 means the adapter holds only the "add" tile, so no ingredient photo was
            // taken.
            if (this.photoViewerAdapter.getItemCount() == 1){
                errors.add(getString(R.string.missingIngredientPhoto));
            }
            if (errors.size() > 0){
                final AlertDialog wifiErrorDialogBuilder = new AlertDialog.Builder(this).create();
                wifiErrorDialogBuilder.setMessage(TextUtils.join("\n", errors));
                wifiErrorDialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(android.R.string.ok), (dialog, which) -> wifiErrorDialogBuilder.cancel());
                wifiErrorDialogBuilder.show();
                buttonValid.setEnabled(true);
            } else {
                // The collection is saved before the next screen starts, so FichePhotoActivity_
                // and the upload see the final state.
                this.collectionViewer.savePreference(this.preferences);
                Constants.REFRESH_HOME = true;

                // LOG Firebase
                Bundle bundle = new Bundle();
                bundle.putString("ean", ean);
                mFirebaseAnalytics.logEvent("valid_viewer", bundle);

                Intent fichePhotoActivity = new Intent(getApplicationContext(), FichePhotoActivity_.class);
                Bundle extras = new Bundle();
                extras.putString("ean", ean);
                extras.putStringArrayList("eans", this.eans);
                fichePhotoActivity.putExtras(extras);
                // CLEAR_TOP brings an existing FichePhotoActivity_ in the back stack to the top
                // and drops the activities above it.
                fichePhotoActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(fichePhotoActivity);

                // Auto upload runs only when the "auto_upload" setting is "1" and offline mode is
                // off. This activity is passed as both the upload delegate and the listener.
                if ((UserUtils.getInstance(this).getSettings("auto_upload").equals("1")) && (!Tools.isOfflineModeEnabled(this))) {
                    PhotoApi api = new PhotoApi();
                    Log.v(LOGTAG, "api.upload");
                    api.upload(this, this, this.collectionViewer, this.preferences, this);
                    Constants.UPLOAD_IN_PROGRESS = true;
                }
                // Closes the viewer in every successful validation path, whether or not an upload
                // was started.
                finish();

            }
        }
    }

    @Click({R.id.imageViewPhotoProduit})
    public void btClickAddPhoto()
    {
        // Tapping the product tile previews the existing photo with type 0 and position 0;
        // otherwise it starts a new product capture.
        if(hasPhotoProduct) {
            selectType = 0;
            selectPosition = 0;
            showPhoto(collectionViewer.getPhotoProduit().getFile());
        } else {
            btClickAddPhoto(0);
        }
    }

    @Click({R.id.imageViewPhotoIngredient, R.id.tv_helpAddIngredientPhoto})
    public void btClickAddPhotoIngredient()
    {
        btClickAddPhoto(1);
    }

    @Click({R.id.buttonTakeAgainPhotoViewer})
    public void btClickTakeAgain()
    {
        btClickAddPhoto(0);
    }

    /**
     * The type is stored before the permission check, so onRequestPermissionsResult can repeat the
     * same request after the user grants access.
     */
    public void btClickAddPhoto(int selectType) {
        this.selectType = selectType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the only one onRequestPermissionsResult acts on.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            if(this.selectType == 0) {
                Intent cameraXActivity = new Intent(this, CameraXActivity_.class);
                startActivity(cameraXActivity);
            } else {
                // The cropper may use only the camera, not the gallery. Its result arrives in
                // onCropImageResult through the cropImage launcher.
                CropImageContractOptions options = new CropImageContractOptions(null, new CropImageOptions());
                options.getCropImageOptions().imageSourceIncludeGallery = false;
                options.getCropImageOptions().imageSourceIncludeCamera = true;
                cropImage.launch(options);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // An empty grantResults array, which occurs when the request is interrupted, is
            // treated as a denial and shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                btClickAddPhoto(selectType);
            } else {
                Toast.makeText(this, getString(R.string.permission_camera_denied), Toast.LENGTH_LONG).show();
            }
        }
    }

    private File createImageFile() throws IOException {
        // Produces a prefix "JPEG_<yyyyMMdd_HHmmss>_". createTempFile then adds a unique suffix
        // and ".jpg" inside the app-specific Pictures directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName,  ".jpg", storageDir);
        // Remembers the new file so resizeImage and onActivityResult work on it.
        this.localImage = new File(image.getAbsolutePath());
        return image;
    }

    private void showPhoto(File image) {
        // centerInside shows the whole image in the preview, while the product thumbnail uses
        // centerCrop.
        Picasso.get().load(image).fit().centerInside().into(this.imageViewPhoto);
        // Only a product photo can be retaken from the preview; ingredient photos can only be
        // deleted and added again.
        if (selectType == 0) {
            buttonTakeAgain.setVisibility(View.VISIBLE);
        } else {
            buttonTakeAgain.setVisibility(View.GONE);
        }
        layoutPhoto.setVisibility(View.VISIBLE);
        linearLayoutHelp.setVisibility(View.GONE);
    }

    @Click({R.id.imageViewTrashPhotoViewer})
    public void btClickTrash()
    {
        imageViewPhoto.setImageBitmap(null);
        // An ingredient is removed from both the collection and the adapter at the same index, so
        // the two lists stay aligned.
        if (this.selectType == 1) {
            collectionViewer.removePhotoIngredients(this.selectPosition);
            photoViewerAdapter.removeItem(this.selectPosition);
            recyclerViewIngredientPhotos.scrollToPosition(photoViewerAdapter.getItemCount() - 1);
        } else if (this.selectType == 0) {
            hasPhotoProduct = false;
            // For the product photo, the file is deleted from storage before the collection drops
            // its reference, and the tile returns to the add icon.
            this.collectionViewer.getPhotoProduit().getFile().delete();
            this.collectionViewer.removePhotoProduit();
            this.selectPosition = -1;
            imageViewPhotoProduit.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_pink__48px));
        }
        repaint();
        // The change is saved at once, so a deletion persists even if the user then leaves with
        // Back.
        this.collectionViewer.savePreference(this.preferences);
        layoutPhoto.setVisibility(View.GONE);
        linearLayoutHelp.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        // Only request code 1034 with RESULT_OK is handled; any other result is ignored.
        if ((requestCode == 1034) && (resultCode == Activity.RESULT_OK)) {
            if (this.selectType == 0){
                // A product photo is added only if resizeImage succeeded. On failure nothing is
                // saved and the tile is unchanged.
                if(this.resizeImage()) {
                    this.collectionViewer.addPhotoProduit(this.localImage);
                    this.collectionViewer.savePreference(this.preferences);
                    Picasso.get().load(this.localImage).fit().centerCrop().into(imageViewPhotoProduit);
                    hasPhotoProduct = true;
                    repaint();
                    // par prudence, on ne sait jamais ...
                    if(this.selectPosition > -1) {
                        showPhoto(this.localImage);
                    }
                }
            } else {
                Uri uriLocalImage;
                try {
                    // For other types, a content URI is built for localImage. If the FileProvider
                    // rejects the path, the VM policy is replaced with an empty one and a file URI
                    // is used instead.
                    uriLocalImage = FileProvider.getUriForFile(this, "com.lanvoza.fileprovider", this.localImage);
                    } catch (IllegalArgumentException e) {
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                        uriLocalImage = Uri.fromFile(this.localImage);
                }
            }
        }
    }

    public void onCropImageResult(CropImageView.CropResult result) {
        if (result.isSuccessful()) {
            // The cropped image is read from its content URI and copied into a file under the
            // app's Pictures directory. The file name is the current time in seconds followed by
            // "_selectedImg.jpg".
            Bitmap bitmap = Tools.uriToBitmap(this, result.getUriContent());
            String timeStamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();

            this.localImage = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), timeStamp + "_selectedImg.jpg");
            Tools.convertBitmapToFile(this.localImage, bitmap);
            // The same resize step as for product photos runs here. The collection, the
            // preferences and the adapter are updated only on success, which keeps their counts
            // equal.
            if(this.resizeImage()) {
                this.collectionViewer.addPhotoIngredients(this.localImage);
                this.collectionViewer.savePreference(this.preferences);
                photoViewerAdapter.addItem(this.localImage);
                recyclerViewIngredientPhotos.scrollToPosition(photoViewerAdapter.getItemCount() - 1);
                // rafraichir imageViewHelpAddIngredientPhoto
                repaint();
            }
        } else {
            // A cancel and a failure are both only logged, and the collection is left untouched.
            if (result.equals(CropImage.CancelledResult.INSTANCE)) {
                Log.v(LOGTAG, "onCropImageResult: cropping image was cancelled by the user");
            } else {
                Log.v(LOGTAG, "onCropImageResult: cropping image failed");
            }
        }
    }
    /**
     * The launcher is registered in a field initializer, so it exists before onCreate. The
     * Activity Result API requires registration before the activity is started.
     */
    private final ActivityResultLauncher<CropImageContractOptions> cropImage =
        registerForActivityResult(new CropImageContract(), this::onCropImageResult);

    /**
     * The product and ingredient rows each turn green with a check icon when filled and red with a
     * photo icon when empty.
     */
    private void repaint(){
        if(hasPhotoProduct) {
            imageViewHelpAddProductPhoto.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_green__24));
            textViewHelpAddProductPhoto.setTextColor(getResources().getColor(R.color.green));
            textViewProduct.setTextColor(getResources().getColor(R.color.green));
        } else {
            imageViewHelpAddProductPhoto.setImageDrawable(getResources().getDrawable(R.drawable.ic_photo_red__24));
            textViewHelpAddProductPhoto.setTextColor(getResources().getColor(R.color.red));
            textViewProduct.setTextColor(getResources().getColor(R.color.red));
        }
        if(this.collectionViewer.getPhotoIngredients().size() == 0) {
            imageViewHelpAddIngredientPhoto.setImageDrawable(getResources().getDrawable(R.drawable.ic_photo_red__24));
            textViewHelpAddIngredientPhoto.setTextColor(getResources().getColor(R.color.red));
            textViewIngredient.setTextColor(getResources().getColor(R.color.red));
        } else {
            imageViewHelpAddIngredientPhoto.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_green__24));
            textViewHelpAddIngredientPhoto.setTextColor(getResources().getColor(R.color.green));
            textViewIngredient.setTextColor(getResources().getColor(R.color.green));
        }
        if(topLevelCategory != null && topLevelCategory.equals("detergent")) {
            this.textViewHelpAddIngredientPhotoInfo.setText(this.getResources().getString(R.string.helpAddIngredientPhotoInfoDetergent));
        } else {
            this.textViewHelpAddIngredientPhotoInfo.setText(this.getResources().getString(R.string.helpAddIngredientPhotoInfo));
        }
        // Valid is enabled only when a product photo and at least one ingredient photo exist. Its
        // text colour follows the same state.
        if(hasPhotoProduct && this.collectionViewer.getPhotoIngredients().size() > 0) {
            this.buttonValid.setEnabled(true);
            this.buttonValid.setTextColor(getResources().getColor(R.color.rose));
        } else {
            this.buttonValid.setEnabled(false);
            this.buttonValid.setTextColor(getResources().getColor(R.color.veryDarkGrey));
        }
    }


    private boolean resizeImage() {
        boolean success = false;
        // Returns false without touching storage when no capture file is set.
        if (this.localImage == null){
            return false;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The file is decoded at half width and half height, so a 4000x3000 photo loads as
        // 2000x1500 and uses about a quarter of the memory.
        options.inSampleSize = 2;

        Bitmap rawTakenImage = BitmapFactory.decodeFile(this.localImage.getAbsolutePath(), options);

        // A file that cannot be decoded as an image makes the method return false.
        if (rawTakenImage == null) {
            return false;
        }
        int orientation;
        try {
            // EXIF orientation is read from the file before it is overwritten below. A read
            // failure is reported to Crashlytics and rejects the photo.
            ExifInterface ei = new ExifInterface(this.localImage.getAbsolutePath());
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        // The image is scaled only when either side exceeds 750, and the longer side selects the
        // method. For example, 2000x1500 goes through scaleToFitWidth with 750, and 1500x2000
        // through scaleToFitHeight.
        if ((rawTakenImage.getWidth() > 750) || (rawTakenImage.getHeight() > 750)) {
            if (rawTakenImage.getWidth() > rawTakenImage.getHeight()) {
                rawTakenImage = BitmapScaler.scaleToFitWidth(rawTakenImage, 750);
            } else {
                rawTakenImage = BitmapScaler.scaleToFitHeight(rawTakenImage, 750);
            }
        }

        // The EXIF rotation is applied to the pixels because Bitmap.compress writes no EXIF data.
        // The saved file therefore displays upright without its orientation tag. Undefined and
        // normal orientations leave the bitmap as it is.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rawTakenImage = Tools.rotateImage(rawTakenImage, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                rawTakenImage = Tools.rotateImage(rawTakenImage, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                rawTakenImage = Tools.rotateImage(rawTakenImage, 270);
                break;

            default:
                break;
        }

        FileOutputStream outStream = null;
        try {
            // The original file is overwritten in place with a quality-100 JPEG, so localImage
            // keeps its path.
            outStream = new FileOutputStream(this.localImage);
            rawTakenImage.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            // Success means compress ran without throwing. Any exception is reported to
            // Crashlytics and leaves the result false.
            success = true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            try {
                // The stream is closed in every path. A close failure is only printed and does not
                // change the returned result.
                if (outStream != null)
                    outStream.close();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }
    @Override
    public void reload(CollectionViewer collectionViewer) {
        Log.v(LOGTAG, "reload: ");
    }
}

/*
 * Reads an optional topic (JSON) and a theme id from the intent, fills the form once the views are
 * bound, then fetches the theme categories to fill the spinner. A picked image goes through the
 * cropper, is written to a file in the app's pictures folder and is kept in imageFile until
 * sending. send validates title and message, builds form parameters and calls putTopic when a
 * topic was given, addTopic otherwise. The sending flag blocks a second send and back navigation
 * until the call fails or the screen finishes, and each API callback does its view work through
 * runOnUiThread.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.adapter.ThemeAdapter;
import com.lanvoza.api.TopicApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.Comment;
import com.lanvoza.model.ProductComment;
import com.lanvoza.model.Theme;
import com.lanvoza.tools.Loader;
import com.lanvoza.tools.Tools;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Posts a new topic, or edits the one given as "productCommentJson": title, message, theme and an
 * optional image. The saved topic goes back as "productCommentJson" with RESULT_OK.
 */
public class AddTopicActivity extends MasterActivity {

    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    /**
     * Not assigned in this class, so they are null until bound; onPostCreate is the first place
     * that uses them.
     */
    ImageView imageViewTopic;
    LinearLayout linearLayoutImageTopic;
    EditText editTextTopicTitle;
    EditText editTextTopicMessage;
    ConstraintLayout constraintLayoutImageTopic;
    LinearLayout linearLayoutSpinner;
    View imageTopicSep;
    Spinner spinnerTheme;

    private TopicApi topicApi = new TopicApi();
    /**
     * Non-null means edit mode: it picks putTopic over addTopic and is the baseline the back check
     * compares against.
     */
    private ProductComment productComment;
    /**
     * Starts from the intent, is replaced by the edited topic's first theme, and is the theme sent
     * when no spinner list is available.
     */
    private String themeId;
    /**
     * Positions match the spinner adapter's, which send relies on to map the selected position
     * back to a theme id.
     */
    private ArrayList<Theme> themes = new ArrayList<>();
    /**
     * Only a newly cropped image; null means nothing new to upload.
     */
    private File imageFile;
    /**
     * Set only when an edited topic had an image and the user removed it.
     */
    private boolean imageDeleted = false;
    private boolean sending = false;
    /**
     * Null until onCreateOptionsMenu runs, hence the null checks before enabling or disabling it.
     */
    private MenuItem itemSend;
    private Loader loader;

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    private final ActivityResultLauncher<CropImageContractOptions> cropImage = registerForActivityResult(new CropImageContract(), this::onCropImageResult);

    @Override
    protected boolean showReturnButton() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String productCommentJson = getIntent().getStringExtra("productCommentJson");
        if (productCommentJson != null) {
            try {
                // A parse failure leaves productComment null, so the screen falls back to creating
                // a new topic.
                productComment = new ObjectMapper().readValue(productCommentJson, ProductComment.class);
            } catch (JsonProcessingException e) {
                productComment = null;
            }
        }
        themeId = getIntent().getStringExtra("themeId");
    }

    /**
     * The views are bound once onCreate returns, so the form is set up here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        loader = new Loader(this, null);

        if (productComment != null) {
            // Edit: the form starts from the topic as it is.
            editTextTopicTitle.setText(productComment.getNom_produit());
            Comment firstComment = productComment.getFirst_comment();
            if (firstComment != null && firstComment.getCommentaire() != null) {
                editTextTopicMessage.setText(firstComment.getCommentaire());
            }
            // Picasso loads the stored image asynchronously, while paintImage(true) shows the
            // image block at once.
            if (!productComment.getImage().equals("")) {
                Picasso.get().load(productComment.getImage()).into(imageViewTopic);
                paintImage(true);
            } else {
                paintImage(false);
            }
            // Only the first theme of the topic is used for preselection.
            if (!productComment.getThemes().isEmpty()) {
                themeId = productComment.getThemes().get(0);
            }
        } else {
            paintImage(false);
        }

        // Kept hidden until the themes arrive, so the user never sees an empty spinner.
        linearLayoutSpinner.setVisibility(View.GONE);
        loadThemes();
    }

    /**
     * The spinner offers the themes a topic can be posted in; the theme of the topic, or the one
     * the timeline showed, or the default one is selected.
     */
    private void loadThemes() {
        topicApi.getThemes(new ApiDelegate<ArrayList<ArrayList<Theme>>>() {
            @Override
            public void apiResult(ArrayList<ArrayList<Theme>> categories) {
                ArrayList<Theme> selectable = new ArrayList<>();
                // Flattens the categories in order, skipping null categories and keeping only
                // themes whose isSelector is true.
                for (ArrayList<Theme> category : categories) {
                    if (category == null) {
                        continue;
                    }
                    for (Theme theme : category) {
                        if (theme.isSelector()) {
                            selectable.add(theme);
                        }
                    }
                }

                runOnUiThread(() -> {
                    // The request may finish after the user has left; the views are then not
                    // touched.
                    if (isFinishing()) {
                        return;
                    }
                    themes = selectable;
                    // With no selectable theme the spinner stays hidden and send falls back to
                    // themeId.
                    if (themes.isEmpty()) {
                        linearLayoutSpinner.setVisibility(View.GONE);
                        return;
                    }
                    spinnerTheme.setAdapter(new ThemeAdapter(AddTopicActivity.this, themes));

                    // Selection order is the themeId match, then the first default theme, then
                    // position 0. For [A, B(default), C], themeId "C" gives 2, an unknown themeId
                    // gives 1, and with no default Math.max(-1, 0) gives 0.
                    int selected = -1;
                    for (int i = 0; i < themes.size(); i++) {
                        if (themes.get(i).getId().equals(themeId)) {
                            selected = i;
                            break;
                        }
                    }
                    if (selected == -1) {
                        for (int i = 0; i < themes.size(); i++) {
                            if (themes.get(i).isDefault()) {
                                selected = i;
                                break;
                            }
                        }
                    }
                    spinnerTheme.setSelection(Math.max(selected, 0));
                    linearLayoutSpinner.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void apiError(int code, String error) {
                // After a failure send can still pass themeId, since themes stays empty.
                runOnUiThread(() -> {
                    linearLayoutSpinner.setVisibility(View.GONE);
                    showDialog(error);
                });
            }
        });
    }

    /**
     * The false branch hides the container and separator, which takes the image view with it, and
     * shows the add-image block.
     */
    private void paintImage(boolean hasImage) {
        if (hasImage) {
            constraintLayoutImageTopic.setVisibility(View.VISIBLE);
            imageViewTopic.setVisibility(View.VISIBLE);
            imageTopicSep.setVisibility(View.VISIBLE);
            linearLayoutImageTopic.setVisibility(View.GONE);
        } else {
            constraintLayoutImageTopic.setVisibility(View.GONE);
            imageTopicSep.setVisibility(View.GONE);
            linearLayoutImageTopic.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no source uri and camera excluded, the cropper takes its image from the gallery only.
     */
    void clickAddImageTopic() {
        CropImageOptions cropImageOptions = new CropImageOptions();
        cropImageOptions.imageSourceIncludeGallery = true;
        cropImageOptions.imageSourceIncludeCamera = false;
        cropImage.launch(new CropImageContractOptions(null, cropImageOptions));
    }

    /**
     * Cancel and failure are only logged, so any previously chosen image stays in place.
     */
    public void onCropImageResult(CropImageView.CropResult result) {
        if (result.isSuccessful()) {
            handleCropImageResult(result.getUriContent());
        } else if (result.equals(CropImage.CancelledResult.INSTANCE)) {
            Log.v(LOGTAG, "onCropImageResult: cropping image was cancelled by the user");
        } else {
            Log.v(LOGTAG, "onCropImageResult: cropping image failed");
        }
    }

    private void handleCropImageResult(Uri uri) {
        Bitmap bitmap = Tools.uriToBitmap(this, uri);
        // An unreadable crop leaves imageFile and the preview unchanged.
        if (bitmap == null) {
            showDialog(getString(R.string.errorResizeImage));
            return;
        }

        // The file name is the current time in whole seconds followed by "_topicImg.jpg", in the
        // app's external pictures folder.
        String prefixTime = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), prefixTime + "_topicImg.jpg");
        Tools.convertBitmapToFile(file, bitmap);

        imageFile = file;
        // The preview is decoded from the written file, so it shows what will be uploaded.
        imageViewTopic.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        paintImage(true);
    }

    void delImageTopic() {
        // Removing the image of an edited topic is sent with the edit.
        if (productComment != null && !productComment.getImage().equals("")) {
            imageDeleted = true;
        }
        // Also drops a newly cropped image, not only the stored one.
        imageFile = null;
        imageViewTopic.setImageDrawable(null);
        paintImage(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_addtopic, menu);
        // If the menu resource has no send item, one is added so sending is always reachable.
        itemSend = menu.findItem(R.id.send);
        if (itemSend == null) {
            itemSend = menu.add(Menu.NONE, R.id.send, 0, R.string.send);
            itemSend.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send) {
            send();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void send() {
        if (sending) {
            return;
        }

        String title = editTextTopicTitle.getText().toString().trim();
        String message = editTextTopicMessage.getText().toString().trim();

        // Both fields are checked before returning, so both errors can show at once.
        boolean valid = true;
        if (title.isEmpty()) {
            editTextTopicTitle.setError(getString(R.string.topicTitleRequired));
            valid = false;
        }
        if (message.isEmpty()) {
            editTextTopicMessage.setError(getString(R.string.topicMessageRequired));
            valid = false;
        }
        if (!valid) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("title", title);
        params.put("message", message);
        // The selected position indexes themes directly; without a list, themeId is sent if set,
        // otherwise no theme key at all.
        if (!themes.isEmpty() && spinnerTheme.getSelectedItemPosition() >= 0) {
            params.put("theme", themes.get(spinnerTheme.getSelectedItemPosition()).getId());
        } else if (themeId != null) {
            params.put("theme", themeId);
        }

        // Only apiError clears this flag and re-enables the item, while success finishes the
        // screen.
        sending = true;
        if (itemSend != null) {
            itemSend.setEnabled(false);
        }
        Tools.hideSoftKeyboard(this, editTextTopicMessage);
        loader.show();

        ApiDelegate<ProductComment> delegate = new ApiDelegate<ProductComment>() {
            @Override
            public void apiResult(ProductComment result) {
                runOnUiThread(() -> {
                    loader.hide();
                    Intent data = new Intent();
                    // If serializing fails, RESULT_OK is still returned, but without the extra.
                    try {
                        data.putExtra("productCommentJson", new ObjectMapper().writeValueAsString(result));
                    } catch (JsonProcessingException e) {
                        Log.v(LOGTAG, "apiResult: topic not serializable");
                    }
                    setResult(RESULT_OK, data);
                    finish();
                });
            }

            @Override
            public void apiError(int code, String error) {
                runOnUiThread(() -> {
                    sending = false;
                    loader.hide();
                    if (itemSend != null) {
                        itemSend.setEnabled(true);
                    }
                    showDialog(error);
                });
            }
        };

        // For an edit, is_image_deleted is "1" only when the old image was removed and no new one
        // chosen; removing then picking a new image sends "0" with the file.
        if (productComment != null) {
            params.put("id", String.valueOf(productComment.getId()));
            params.put("is_image_deleted", imageDeleted && imageFile == null ? "1" : "0");
            topicApi.putTopic(params, imageFile, delegate);
        } else {
            topicApi.addTopic(params, imageFile, delegate);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a request is in flight.
        if (sending) {
            return;
        }
        // A new topic counts as changed with any non-blank text or a chosen image; an edit
        // compares trimmed text with the original title and first message, plus any image change.
        boolean changed;
        if (productComment == null) {
            changed = editTextTopicTitle.getText().toString().trim().length() > 0
                    || editTextTopicMessage.getText().toString().trim().length() > 0
                    || imageFile != null;
        } else {
            Comment firstComment = productComment.getFirst_comment();
            String message = firstComment != null && firstComment.getCommentaire() != null ? firstComment.getCommentaire() : "";
            changed = !editTextTopicTitle.getText().toString().trim().equals(productComment.getNom_produit().trim())
                    || !editTextTopicMessage.getText().toString().trim().equals(message.trim())
                    || imageFile != null || imageDeleted;
        }

        if (!changed) {
            super.onBackPressed();
            return;
        }

        // Leaving with typed text asks first.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.unsavedChangesTitle));
        alertDialog.setMessage(getString(R.string.unsavedChangesMessage));
        // OK discards the changes by finishing; Cancel only closes the dialog and stays on the
        // form.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> finish());
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> alertDialog.cancel());
        alertDialog.show();
    }

    private void showDialog(String message) {
        // Skips the dialog when the activity is already finishing and has no window to show it in.
        if (isFinishing()) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> alertDialog.cancel());
        alertDialog.show();

        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The button exists only after show(), so it is colored after that call.
        button.setTextColor(getResources().getColor(R.color.rose));
    }
}

/*
 * Lets the user edit a prediction's title, image, bio flag and category, then save it. onStart
 * reads the Prediction and a from_create flag from the launching intent and fills the form. The
 * category SearchView runs a debounced, paged autocomplete: results arrive at autoResult or
 * autoError, and picking one writes the category id and name into the shared predictionSource. An
 * image goes through the camera permission check and the crop picker, and is written to a JPEG
 * file kept in imageToSend. Saving copies the form into predictionSource, then either broadcasts
 * it inside the app and closes, or sends it to the prediction API and opens the results screen on
 * success.
 */
package com.lanvoza;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.lanvoza.adapter.AutocompleteAdapter;
import com.lanvoza.api.PredictionApi;
import com.lanvoza.api.SearchApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.AutocompleteDelegate;
import com.lanvoza.listener.DebouncedQueryTextListener;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.Autocomplete;
import com.lanvoza.model.CategoryAutocomplete;
import com.lanvoza.model.Prediction;
import com.lanvoza.tools.SearchBuilder;
import com.lanvoza.tools.Tools;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * The view fields with package visibility are only assigned by the subclass
 * AnalyseEditInfosActivity_ once it sets the layout, because this class never calls setContentView
 * itself.
 */
public class AnalyseEditInfosActivity extends CameraPermissionActivity implements AutocompleteDelegate, ApiDelegate<Prediction> {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    ConstraintLayout constraintLayoutImage;

    ImageView imageView, chooseImage;

    TextView deleteImage;

    EditText editTextTitle;

    Switch checkboxBio;

    SearchView searchViewCategory;

    private RecyclerViewScrollListener scrollListener;
    private PredictionApi predictionApi;
    private SearchApi searchApi;
    private AutocompleteAdapter autocompleteAdapter;
    private SearchBuilder searchAutocompleteBuilder;

    /**
     * The query that later pages continue with. Only submitSearchView sets it.
     */
    private String cQuery;
    /**
     * isLoadingMore tells autoResult whether to append to the current list or build a new adapter.
     * It stays true after a page loads until the next submitSearchView or autoError.
     * categoryJustSelected suppresses the debounced search that a programmatic setQuery would
     * otherwise start.
     */
    private boolean isLoadingMore, categoryJustSelected;

    FrameLayout frameLayoutProgressbar;

    RecyclerView recyclerViewResults;

    /**
     * Read from the from_create extra. It decides whether saving broadcasts the prediction or
     * calls the prediction API.
     */
    private boolean fromCreate;

    private boolean titleLoaded;

    private Prediction predictionSource;
    /**
     * Null until a crop succeeds, and reset by deleteImage. Saving attaches it only when it is
     * non-null.
     */
    private File imageToSend;

    private MenuItem menuSave;

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<CropImageContractOptions> cropImage =
            registerForActivityResult(new CropImageContract(), this::onCropImageResult);

    public AnalyseEditInfosActivity() {
        this.predictionApi = new PredictionApi();
        this.searchApi = new SearchApi();
        this.isLoadingMore = false;
        this.categoryJustSelected = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_prediction_edit, menu);
        menuSave = menu.findItem(R.id.save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            // Assumes the intent supplied a prediction. onStart leaves predictionSource null when
            // the extra is missing.
            predictionSource.setTitle(editTextTitle.getText().toString());
            if (imageToSend != null) {
                predictionSource.setImageToUpload(imageToSend);
            }
            // Only a blank box clears the category. Text typed without picking a suggestion leaves
            // the previous category id in place, and category_name is not touched here.
            if (searchViewCategory.getQuery().toString().trim().equals("")) {
                predictionSource.setCategory_id(null);
            }
            predictionSource.setFieldBio(checkboxBio.isChecked());

            if (fromCreate) {
                // setPackage limits delivery to receivers in this app. The action extra "assign"
                // and the prediction travel together.
                Intent intent = new Intent("com.lanvoza.UPDATE_PREDICTION");
                intent.putExtra("action", "assign");
                intent.putExtra("prediction", predictionSource);
                intent.setPackage(this.getPackageName());

                // Broadcast the intent
                sendBroadcast(intent);
                finish();
            } else {
                // This activity is passed as both further arguments. The reply arrives at
                // apiResult or apiError, and the screen stays open until then.
                predictionApi.analyse(predictionSource, this, this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchAutocompleteBuilder = new SearchBuilder();
        searchAutocompleteBuilder.setSearchType(SearchBuilder.CATEGORIES);
    }

    @Override
    protected void onStart() {
        super.onStart();

        getSupportActionBar().setTitle(getResources().getString(R.string.changeInformation));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close__24);

        Intent intent = getIntent();
        // onStart runs on every return to the foreground, so the prediction and the flag are read
        // from the intent again each time.
        predictionSource = (Prediction) intent.getSerializableExtra("prediction");
        fromCreate = intent.getBooleanExtra("from_create", false);

        if (predictionSource != null && predictionSource.getThumbnail() != null) {
            // Both Picasso caches are bypassed, so an image that changed behind the same address
            // is fetched again rather than served stale.
            Picasso.get().load(predictionSource.getThumbnail()).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE).into(imageView);
            deleteImage.setVisibility(View.VISIBLE);
        } else {
            deleteImage.setVisibility(View.GONE);
        }

        // Filled on the first start only. A null or empty title leaves the field's current text.
        if (!titleLoaded && predictionSource != null && predictionSource.getTitle() != null && !predictionSource.getTitle().equals("")) {
            editTextTitle.setText(predictionSource.getTitle());
        }
        titleLoaded = true;

        // The switch is only ever turned on here, never off. A later start therefore cannot undo a
        // check the user made.
        if (predictionSource != null && predictionSource.getFieldBio()) {
            checkboxBio.setChecked(true);
        }

        if (predictionSource != null && predictionSource.getCategory_id() != null) {
            // Showing the name only when an id exists keeps a name without a category from
            // appearing. Passing false means the text is not submitted.
            searchViewCategory.setQuery(predictionSource.getCategory_name(), false);
        }

        // Returning true consumes the close action, so the category box never collapses to its
        // icon.
        searchViewCategory.setOnCloseListener(() -> true);
        // The box is shown expanded but without focus, so opening the screen does not start typing
        // into the category field.
        searchViewCategory.setFocusable(false);
        searchViewCategory.setIconified(false);
        searchViewCategory.clearFocus();

        searchViewCategory.setOnQueryTextListener(new DebouncedQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change, including one from setQuery, clears the flag. The item click
                // therefore sets it again after setQuery.
                categoryJustSelected = false;
                // Resetting the builder query matters because submitSearchView skips a query equal
                // to the last one. Without the reset, retyping the same text after clearing would
                // not search.
                if (newText.equals("") && autocompleteAdapter != null) {
                    ArrayList<Object> items = new ArrayList<>();
                    autocompleteAdapter.setItems(items);
                    searchAutocompleteBuilder.setQuery("");
                }
                return super.onQueryTextChange(newText);
            }

            @Override
            public void onQueryDebounce(String query) {
                if (!categoryJustSelected) {
                    submitSearchView(query);
                }
            }

            @Override
            public void onQuerySubmit(String query) {
                // An explicit submit ignores categoryJustSelected and searches even right after a
                // pick.
                submitSearchView(query);
            }
        });
    }

    /**
     * Starts a fresh first-page search. It needs at least 2 characters and a query different from
     * the builder's current one: "a" does nothing, and "ab" twice in a row searches only once.
     * Clearing isLoadingMore makes autoResult replace the list instead of appending.
     */
    public void submitSearchView(String query) {
        if (!searchAutocompleteBuilder.getQuery().equals(query) && query.length() >= 2) {
            frameLayoutProgressbar.setVisibility(View.VISIBLE);

            this.cQuery = query;
            this.isLoadingMore = false;
            searchAutocompleteBuilder.setQuery(query);
            searchAutocompleteBuilder.setCursorMark("*");

            searchApi.autocomplete(query, this, searchAutocompleteBuilder, 24);
        }
    }

    @Override
    public void autoResult(Autocomplete autocomplete) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        runOnUiThread(() -> {
            // A new search builds a fresh adapter, layout manager and scroll listener. A page load
            // instead appends only the categories of the reply.
            if (!isLoadingMore) {
                autocompleteAdapter = new AutocompleteAdapter(this, autocomplete, searchAutocompleteBuilder.getSearchType(),
                        8, new AutocompleteAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Object item) {
                        if (item instanceof CategoryAutocomplete) {
                            CategoryAutocomplete categoryAutocomplete = (CategoryAutocomplete) item;
                            // Copies the pick into the prediction that saving will send. Nothing
                            // is copied if no prediction arrived.
                            if (predictionSource != null) {
                                predictionSource.setCategory_id(categoryAutocomplete.getIdentifier());
                                predictionSource.setCategory_name(categoryAutocomplete.getKeyword());
                            }
                            searchViewCategory.setQuery(categoryAutocomplete.getKeyword(), false);
                            // Set after setQuery, whose text-change callback just cleared the
                            // flag. This skips the debounced search for the picked keyword.
                            categoryJustSelected = true;
                            ArrayList<Object> items = new ArrayList<>();
                            // Emptying the list hides the suggestions once a category is chosen.
                            autocompleteAdapter.setItems(items);
                        }
                    }

                    @Override
                    public void onUpClick(Object item) {
                    }
                });
                recyclerViewResults.setAdapter(autocompleteAdapter);
                recyclerViewResults.setLayoutManager(linearLayoutManager);
                scrollListener = new RecyclerViewScrollListener(linearLayoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                        // An empty list never asks for a further page.
                        if (totalItemsCount == 0) {
                            return;
                        }
                        // Marks the next reply as a page to append. The builder is told to advance
                        // a page, and the trimmed cQuery from the first search is reused.
                        isLoadingMore = true;
                        searchAutocompleteBuilder.setPage(true);
                        searchApi.autocomplete(cQuery.toString().trim(), AnalyseEditInfosActivity.this,
                                searchAutocompleteBuilder);
                    }
                };
                recyclerViewResults.addOnScrollListener(scrollListener);
            } else {
                ArrayList<Object> items = new ArrayList<>();
                items.addAll(autocomplete.getCategories());

                autocompleteAdapter.addItems(items);
            }
            // Both outcomes hide the spinner and show the list.
            frameLayoutProgressbar.setVisibility(View.GONE);
            recyclerViewResults.setVisibility(View.VISIBLE);

        });
    }

    @Override
    public void autoError(int code, String error) {
        runOnUiThread(() -> {
            isLoadingMore = false;
            frameLayoutProgressbar.setVisibility(View.GONE);
            recyclerViewResults.setVisibility(View.VISIBLE);
            if (autocompleteAdapter != null) {
                ArrayList<Object> items = new ArrayList<>();
                autocompleteAdapter.addItems(items);
            }
        });
    }

    @Override
    public void apiResult(Prediction prediction) {
        // On success the returned prediction is passed to the results screen, and this editor
        // closes.
        Intent intent = new Intent(getApplicationContext(), AnalyseResultsActivity_.class);
        Bundle b = new Bundle();
        b.putSerializable("prediction", prediction);
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }

    @Override
    public void apiError(int code, String error) {
        // Only logs the error. The editor stays open, so the user can save again.
        Log.v(LOGTAG, "apiError: " + error);
    }

    /**
     * Shows the placeholder and drops any pending file. It flags the prediction's image for
     * deletion and clears its image and thumbnail references. It assumes predictionSource is set.
     */
    void deleteImage() {
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_bottles));
        deleteImage.setVisibility(View.GONE);
        imageToSend = null;
        predictionSource.setImageDelete(true);
        predictionSource.setImage(null);
        predictionSource.setThumbnail(null);
    }

    void clickImage() {
        // The outcome arrives at onCameraPermissionGranted or onCameraPermissionDeclined.
        requestCameraPermission();
    }

    @Override
    public void onCameraPermissionGranted() {
        // With permission, the picker offers both the camera and the gallery.
        startCrop(true, true);
    }

    @Override
    public void onCameraPermissionDeclined() {
        setPermissionDeniedOnce(false);
        // Without permission, the picker offers the gallery only.
        startCrop(true, false);
    }

    /**
     * The first argument sets imageSourceIncludeGallery and the second sets
     * imageSourceIncludeCamera. The output is always square, with its aspect ratio locked at 1:1.
     */
    private void startCrop(boolean isCamera, boolean isGallery) {
        CropImageOptions cropImageOptions = new CropImageOptions();
        CropImageContractOptions contractOptions = new CropImageContractOptions(null, cropImageOptions);
        cropImageOptions.aspectRatioX = cropImageOptions.aspectRatioY = 1;
        cropImageOptions.fixAspectRatio = true;
        cropImageOptions.imageSourceIncludeGallery = isCamera;
        cropImageOptions.imageSourceIncludeCamera = isGallery;
        cropImageOptions.skipEditing = true;
        cropImage.launch(contractOptions);
    }

    public void onCropImageResult(@NonNull CropImageView.CropResult result) {
        // Only a successful result updates the image. A cancel and an error are each only logged.
        if (result.isSuccessful()) {
            handleCropImageResult(result.getUriContent());
        } else if (result.equals(CropImage.CancelledResult.INSTANCE)) {
            Log.v(LOGTAG, "onCropImageResult: cropping image was cancelled by the user");
        } else {
            //An error occurred.
            Log.v(LOGTAG, "onCropImageResult: cropping image failed");
        }
    }

    /**
     * Shows the picked image at once, then writes it as a JPEG into the app's external Pictures
     * folder, named by the current time in whole seconds. Two picks in the same second share a
     * name, so the second file overwrites the first.
     */
    public void handleCropImageResult(Uri uri) {
        Picasso.get().load(uri).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE).into(imageView);
        deleteImage.setVisibility(View.VISIBLE);
        Bitmap selectedBitmap = Tools.uriToBitmap(this, uri);
        Long tsLong = System.currentTimeMillis()/1000;
        String ts = tsLong.toString();
        imageToSend = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), ts + "_selectedImg.jpg");
        Tools.convertBitmapToFile(imageToSend, selectedBitmap);

        // Clears any earlier delete flag so the new file replaces the image instead of removing
        // it.
        predictionSource.setImageDelete(false);
    }
}

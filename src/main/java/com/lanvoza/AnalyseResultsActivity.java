/*
 * Shows the result of an analysis held in a Prediction. The prediction is either fetched by id
 * through PredictionApi or taken as a serialized extra from the launching intent, and renderFiche
 * then fills the header, score, date and a single compositions page. API results come back through
 * the ApiDelegate callbacks, which post to the UI thread before touching views. The loaded flag
 * limits loading to one per intent, and onNewIntent clears it. Menu actions depend on
 * collection_id and fromTags, and showActions runs both on menu creation and on render because
 * either can happen first.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.adapter.ProductNavPagerAdapter;
import com.lanvoza.api.PredictionApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.ProductDelegate;
import com.lanvoza.model.Comment;
import com.lanvoza.model.Photo;
import com.lanvoza.model.Prediction;
import com.lanvoza.model.ProductDetail;
import com.lanvoza.model.User;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.Tools;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Vector;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * PredictionApi answers both the first fetch and a refresh through apiResult and apiError; the
 * ProductDelegate methods at the end have empty bodies.
 */
public class AnalyseResultsActivity extends MasterActivity implements ApiDelegate<Prediction>, ProductDelegate {

    /**
     * The view fields are assigned by AnalyseResultsActivity_.onViewChanged once the layout is
     * set, and are null before that.
     */
    FrameLayout frameLayoutProgressbar;

    LinearLayout linearLayoutContent;

    ImageView imageView;

    TextView textViewTitle;

    TextView textViewCategory;

    LinearLayout linearLayoutNoteSur20;

    TextView noteSur20;

    LinearLayout linearLayoutBio;

    ImageView imageViewWarning;

    ImageView imageViewDate;

    TextView textViewDateUpdated;

    LinearLayout linearLayoutNonNote;

    ViewPager2 viewPagerNav;

    /**
     * Formatted note from the prediction's getProductLight, set in apiResult; renderFiche shows it
     * only for a prediction linked to a collection.
     */
    private String noteActuelle;

    /**
     * The menu items stay null until onCreateOptionsMenu runs; showActions tests menuEditCompo for
     * null to detect this.
     */
    private MenuItem menuEditCompo;
    private MenuItem menuEditInfos;
    private MenuItem menuRefresh;
    private MenuItem menuDelete;

    /**
     * Current prediction: read from the "prediction" extra in onResume and replaced by each API
     * result.
     */
    private Prediction predictionSource;

    private PredictionApi predictionApi = new PredictionApi();

    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * Set only by apiResult, so a prediction passed directly in the intent leaves it false, and
     * every resume then re-reads the extra and renders again.
     */
    private boolean loaded = false;

    /**
     * Read from the "fromTags" extra; it sends both the editCompo action and back navigation to
     * AnalyseTagsActivity_.
     */
    private boolean fromTags = false;


    @Override
    public void apiResult(Prediction prediction) {
        loaded = true;
        // The ean, lines and collection of the previous prediction overwrite those of the incoming
        // one. On a fetch by id, the previous prediction is the intent extra, which may be null.
        if (predictionSource != null) {
            prediction.setEan(predictionSource.getEan());
            prediction.setLines(predictionSource.getLines());
            prediction.setCollection(predictionSource.getCollection());
        }
        predictionSource = prediction;
        // Without a productLight, noteActuelle keeps whatever value it held before.
        if (predictionSource.getProductLight() != null)
            noteActuelle = prediction.getProductLight().getNoteFormatted();
        // renderFiche changes views, so it is posted to the UI thread.
        runOnUiThread(this::renderFiche);
    }

    @Override
    public void apiError(int i, String s) {
        Log.v(LOGTAG, "apiError: " + s);
        // The load or refresh has ended, so the overlay goes and the message is shown.
        runOnUiThread(() -> {
            frameLayoutProgressbar.setVisibility(View.GONE);
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_prediction, menu);

        menuEditCompo = menu.findItem(R.id.editCompo);
        menuEditInfos = menu.findItem(R.id.editInfos);
        menuRefresh = menu.findItem(R.id.refresh);
        menuDelete = menu.findItem(R.id.delete);
        // A prediction rendered before the menu existed gets its actions here.
        showActions();
        return true;
    }

    /**
     * A prediction linked to a collection is read-only: only the composition editor stays, and
     * only when opened from the tags. Before the menu is created, nothing is done here.
     */
    private void showActions() {
        if (menuEditCompo == null) return;
        // Example: with collection_id 7 and fromTags false, all four items are hidden; with
        // fromTags true, only editCompo is shown. With collection_id null, all four are shown.
        boolean readOnly = predictionSource != null && predictionSource.getCollection_id() != null;
        menuEditCompo.setVisible(!readOnly || fromTags);
        menuEditInfos.setVisible(!readOnly);
        menuRefresh.setVisible(!readOnly);
        menuDelete.setVisible(!readOnly);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete: {
                // Asks for confirmation. On success, it broadcasts action "delete" with the id so
                // listeners in the app can drop the prediction, then closes this screen.
                AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.confirmDeleteComposition))
                        .setNegativeButton(getResources().getString(R.string.No), (dialog, arg1) -> dialog.dismiss())
                        .setPositiveButton(getResources().getString(R.string.delete), (dialog, which) -> predictionApi.deletePrediction(predictionSource.getId(), new ApiDelegate() {
                            @Override
                            public void apiResult(Object o) {
                                Intent intent = new Intent("com.lanvoza.UPDATE_PREDICTION");
                                intent.putExtra("action", "delete");
                                intent.putExtra("id_prediction", predictionSource.getId());
                                // setPackage limits delivery of the broadcast to receivers in this
                                // app.
                                intent.setPackage(getPackageName());
                                sendBroadcast(intent);
                                finish();
                            }

                            @Override
                            public void apiError(int i, String s) {

                            }
                        }));
                // The dialog is built here but shown through runOnUiThread.
                runOnUiThread(mAlertDialog::show);
                return true;
            }
            case R.id.editCompo:
                // When opened from the tags, the composition is edited again in
                // AnalyseTagsActivity_ with editCompo true; otherwise the prediction goes to
                // AnalyseCreateActivity_.
                if ( fromTags ) {
                    Intent intent = new Intent(getApplicationContext(), AnalyseTagsActivity_.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("prediction", predictionSource);
                    bundle.putBoolean("editCompo", true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), AnalyseCreateActivity_.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("prediction", predictionSource);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                return true;
            case R.id.editInfos:
                openEditInfos();
                return true;
            case R.id.refresh:
                // The overlay stays up until renderFiche or apiError hides it. The result of
                // analyse comes back through apiResult, which keeps ean, lines and collection.
                frameLayoutProgressbar.setVisibility(View.VISIBLE);
                predictionApi.analyse(predictionSource, this, this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Used both by the editInfos menu item and by tapping the placeholder image when there is no
     * thumbnail.
     */
    private void openEditInfos() {
        Intent intent = new Intent(getApplicationContext(), AnalyseEditInfosActivity_.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("prediction", predictionSource);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        getSupportActionBar().setTitle(getResources().getString(R.string.analysisResult));

        // Runs on the first resume and again after onNewIntent; while loaded is true, a resume
        // keeps what is already on screen.
        if (!loaded) {
            // Content is hidden behind the progress overlay until renderFiche shows it.
            linearLayoutContent.setVisibility(View.GONE);
            frameLayoutProgressbar.setVisibility(View.VISIBLE);
            Intent intent = getIntent();
            // 0 is the default when no "id_prediction" extra is present, and it selects the branch
            // that renders the "prediction" extra directly.
            Integer id_prediction = intent.getIntExtra("id_prediction", 0);
            predictionSource = (Prediction) intent.getSerializableExtra("prediction");
            fromTags = intent.getBooleanExtra("fromTags", false);
            // Rebuilds the menu so showActions sees the fromTags value and prediction just read.
            invalidateOptionsMenu();
            if (id_prediction != 0) {
                predictionApi.getPrediction(id_prediction, this, this);
            } else {
                renderFiche();
            }
        }
    }

    private void renderFiche() {
        // Every render broadcasts action "assign" with the full prediction inside the app package,
        // including the renders that follow a refresh.
        Intent intent = new Intent("com.lanvoza.UPDATE_PREDICTION");
        intent.putExtra("action", "assign");
        intent.putExtra("prediction", predictionSource);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        if (predictionSource.getThumbnail() != null) {
            // NetworkPolicy.NO_CACHE and MemoryPolicy.NO_CACHE make Picasso skip its caches, so
            // each render loads the thumbnail again.
            Picasso.get().load(predictionSource.getThumbnail()).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE).into(imageView);
            imageView.setOnClickListener(view -> {
                Intent intent1 = new Intent(this, MyPhotoActivity_.class);
                Bundle bundle = new Bundle();

                ObjectMapper mapper = new ObjectMapper();
                try {
                    // Jackson turns a Photo built from the full image into JSON under "photo". If
                    // that fails, the stack trace is printed and MyPhotoActivity_ still opens,
                    // without the extra.
                    bundle.putString("photo", mapper.writeValueAsString(new Photo(predictionSource.getImage())));
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }

                intent1.putExtras(bundle);
                startActivity(intent1);

            });
        } else {
            // Without a thumbnail, a placeholder image is shown and tapping it opens the info
            // editor.
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_bottles));
            imageView.setOnClickListener(view -> openEditInfos());
        }

        // A null or empty title both show the noTitle string.
        String product_title = (predictionSource.getTitle() == null || predictionSource.getTitle().equals("")) ? getResources().getString(R.string.noTitle) : predictionSource.getTitle();
        textViewTitle.setText(product_title);

        if (predictionSource.getCategory_name() != null) {
            textViewCategory.setText(predictionSource.getCategory_name());
            textViewCategory.setVisibility(View.VISIBLE);
        } else
            textViewCategory.setVisibility(View.GONE);


        // Affichage de la note /20
        if (predictionSource.isUnrated()) {
            // Unrated: the score block is swapped for the unrated block, and the warning icon
            // opens an explanation dialog.
            linearLayoutNoteSur20.setVisibility(View.GONE);
            linearLayoutNonNote.setVisibility(View.VISIBLE);
            imageViewWarning.setVisibility(View.VISIBLE);
            imageViewWarning.setOnClickListener(view -> {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getString(R.string.warning));
                alertDialog.setMessage(getString(R.string.warningUnratedTooMuchUnknowIngredients));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                        (dialog, which) -> alertDialog.cancel());
                alertDialog.show();
                // AlertDialog creates its buttons only when shown, so the button color is set
                // after show().
                Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setTextColor(getResources().getColor(R.color.rose));
            });
        } else {
            linearLayoutNoteSur20.setVisibility(View.VISIBLE);
            linearLayoutNonNote.setVisibility(View.GONE);
            imageViewWarning.setVisibility(View.GONE);
            // "0.#" keeps at most one decimal: a score of 14.0 shows as "14" and 12.56 as "12.6".
            DecimalFormat df = new DecimalFormat("0.#");
            String note20formatted = df.format(predictionSource.getScore());
            if (predictionSource.isApproximate_score()) {
                // An approximate score gets a " ±" prefix, e.g. " ±12.6", and the warning icon
                // explains the masked ingredient.
                note20formatted = " ±" + note20formatted;
                imageViewWarning.setVisibility(View.VISIBLE);
                imageViewWarning.setOnClickListener(view -> {
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle(getString(R.string.warning));
                    alertDialog.setMessage(getString(R.string.warningMasquedUnknownIngredient));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                            (dialog, which) -> alertDialog.cancel());
                    alertDialog.show();
                    Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    okButton.setTextColor(getResources().getColor(R.color.rose));
                });
            }
            noteSur20.setText(note20formatted);
            // The background is tinted with the color resource that Tools.getColorSur20 picks for
            // the score.
            linearLayoutNoteSur20.getBackground().setTint(getResources().getColor(Tools.getColorSur20(predictionSource.getScore())));
        }


        // Gestion Bio
        linearLayoutBio.setVisibility(View.GONE);
        // The block is hidden before this test because renderFiche can run again on the same
        // views.
        if (predictionSource.getFieldBio())
            linearLayoutBio.setVisibility(View.VISIBLE);

        // Affichage de la dernière notation en date
        LocalDateTime dateMaj = new LocalDateTime(predictionSource.getUpdated_at() * 1000);
        // getUpdated_at is taken as seconds and multiplied by 1000 for Joda's milliseconds, then
        // printed in short date-time form for LocaleHelper.LOCALE.
        textViewDateUpdated.setText(getResources().getString(R.string.ratingAsOfDate, dateMaj.toString(DateTimeFormat.shortDateTime().withLocale(LocaleHelper.LOCALE))));


        // The pager has a single page: a CompositionsFragment_ that receives a ProductDetail
        // holding only the prediction's compositions.
        final List<Fragment> fragmentList = new Vector<>();

        ProductDetail productDetail = new ProductDetail();
        productDetail.setInciCompositions(predictionSource.getCompositions());
        CompositionsFragment_ compositionsFragment = new CompositionsFragment_();
        compositionsFragment.setProduct(productDetail);
        fragmentList.add(compositionsFragment);

        // Each render installs a new adapter, which replaces the pages of the previous render.
        ProductNavPagerAdapter productNavPagerAdapter = new ProductNavPagerAdapter(getSupportFragmentManager(), getLifecycle());
        productNavPagerAdapter.addList(fragmentList, this);
        viewPagerNav.setAdapter(productNavPagerAdapter);
        // The offscreen limit equals the page count, so every page stays created.
        viewPagerNav.setOffscreenPageLimit(fragmentList.size());

        linearLayoutContent.setVisibility(View.VISIBLE);
        frameLayoutProgressbar.setVisibility(View.GONE);

        // Before the menu is created (opened from the info editor), onCreateOptionsMenu shows or
        // hides the actions instead.
        showActions();
        // Prediction linked to a collection: read-only estimated rating
        if (predictionSource != null && predictionSource.getCollection_id() != null) {
            // A prediction linked to a collection hides its category, date icon and bio block. If
            // a current note is known, the date line is replaced by that note next to an info
            // icon.
            getSupportActionBar().setTitle(getResources().getString(R.string.estimatedRating));

            textViewCategory.setVisibility(View.GONE);
            imageViewDate.setVisibility(View.GONE);
            linearLayoutBio.setVisibility(View.GONE);
            if (noteActuelle != null && !noteActuelle.equals("")) {
                textViewDateUpdated.setText(getResources().getString(R.string.actualRating) + " " + noteActuelle);
                imageViewDate.setImageDrawable(getResources().getDrawable(R.drawable.ic_info_grey__24));
                imageViewDate.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // onNewIntent is not called the first time the activity launchs
        super.onNewIntent(intent);
        // The next onResume reloads from getIntent(), which now returns this intent.
        setIntent(intent);
        // Forces the next onResume to load from the new intent.
        loaded = false;
    }

    @Override
    public void onBackPressed() {
        // When the screen was opened from the tags, back reopens AnalyseTagsActivity_ in edit mode
        // with the recrop upload flag cleared, and this activity is not finished.
        if ( fromTags ) {
            Intent intent = new Intent(getApplicationContext(), AnalyseTagsActivity_.class);
            predictionSource.setImageRecroppedToUpload(false) ;
            Bundle bundle = new Bundle();
            bundle.putSerializable("prediction", predictionSource);
            bundle.putBoolean("editCompo", true);
            intent.putExtras(bundle);
            startActivity(intent);
        } else
            super.onBackPressed();

    }


    /**
     * The ProductDelegate callbacks below do nothing on this screen.
     */
    @Override
    public void expandAppbar(boolean b) {

    }

    @Override
    public void takePhoto(View view) {

    }

    @Override
    public void onCreateFailComment(String msg) {

    }

    @Override
    public void onCreateDoneComment() {

    }

    @Override
    public void prepareReply(Comment comment, Comment comment1, boolean b) {

    }

    @Override
    public void prepareEdit(Comment comment) {

    }

    @Override
    public void cancel(Integer commentID) {

    }

    @Override
    public void onOpenProfile(User user) {

    }

    @Override
    public void connectButton() {

    }
}

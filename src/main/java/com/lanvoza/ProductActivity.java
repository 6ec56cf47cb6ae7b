/*
 * Shows the product sheet for one EAN and keeps it in step with the server and with the user's
 * actions. onCreate reads the intent extras and registers the broadcast receivers, and init then
 * hides every section, loads the product and records history. Each answer arrives through
 * apiResult or apiError and is handled on the UI thread. The first product builds the pager pages
 * once and later answers refresh them in place. The single product field is read by every render
 * method and changed in place by votes, favorites, subscription and comment counts, so those
 * handlers do nothing until a product has loaded.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanvoza.adapter.ProductNavPagerAdapter;
import com.lanvoza.api.CommentApi;
import com.lanvoza.api.FavoritesApi;
import com.lanvoza.api.HistoryApi;
import com.lanvoza.api.LikeApi;
import com.lanvoza.api.NotificationApi;
import com.lanvoza.api.ProductApi;
import com.lanvoza.api.RoutineApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.DetailsDelegate;
import com.lanvoza.delegate.FavoriteApiDelegate;
import com.lanvoza.delegate.FavoritesDelegate;
import com.lanvoza.delegate.ProductDelegate;
import com.lanvoza.delegate.SearchRoutineDelegate;
import com.lanvoza.model.Comment;
import com.lanvoza.model.History;
import com.lanvoza.model.LoginInterface;
import com.lanvoza.model.Photo;
import com.lanvoza.model.ProductDetail;
import com.lanvoza.model.ProductHeaderMessage;
import com.lanvoza.model.ProductInterface;
import com.lanvoza.model.ProductLight;
import com.lanvoza.model.ProductModify;
import com.lanvoza.model.Routine;
import com.lanvoza.model.StatCount;
import com.lanvoza.model.Suggestion;
import com.lanvoza.model.User;
import com.lanvoza.receiver.LoginBroadcastReceiver;
import com.lanvoza.receiver.ProductBroadcastReceiver;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.HFUtils;
import com.lanvoza.tools.SearchBuilder;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Product sheet for the EAN in the "ean" extra: header (photo, brand, name, /20 score), bottom
 * tabs paging through compositions, prices, similar products, comments and routines, the bottom
 * menu (share, favorite, change info, photos, details) and the comment send box.
 */
public class ProductActivity extends MasterActivity implements ApiDelegate<ProductDetail>, ProductDelegate,
        DetailsDelegate, FavoritesDelegate, ProductInterface, LoginInterface {

    /**
     * Log tag: "IB-" followed by the simple name of the runtime class.
     */
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    /**
     * Pull-to-refresh container whose listener is set in init; apiResult and apiError both stop
     * its spinner.
     */
    SwipeRefreshLayout productSwipeRefreshLayout;

    LinearLayout headerProduct;

    /**
     * Banner above the header, filled by renderHeaderMessage with either the server's header
     * message or the obsolete-photos notice.
     */
    LinearLayout layoutObsolete;
    ImageView imageViewObsolete;
    TextView textViewObsolete;

    ImageView imageProduit;
    TextView marqueProduit;
    TextView nomProduit;
    /**
     * Main score, alternative score and their labels. Only renderScore shows or hides them.
     */
    TextView noteSur20, noteSur20Alt, sur20Alt;
    LinearLayout linearLayoutNoteSur20, linearLayoutBackNoteSur20, linearLayoutBackNoteSur20Alt;
    LinearLayout linearLayoutUnrated;
    /**
     * Warning icon inside the unrated block; tapping it explains why there is no score.
     */
    ImageView getImageViewWarningUnrated;

    /**
     * Tab bar under the header. Each tab is a layout with an image and a label that paintTab
     * colours together.
     */
    LinearLayout linearLayoutButtons;
    LinearLayout layoutCompo;
    ImageView imageCompo;
    TextView buttonCompo;
    LinearLayout layoutBuy;
    ImageView imageBuy;
    TextView buttonBuy;
    LinearLayout layoutSimilar;
    ImageView imageSimilar;
    TextView buttonSimilar;
    LinearLayout layoutComment;
    ImageView imageComment;
    TextView buttonComment;
    LinearLayout layoutRoutines;
    ImageView imageRoutines;
    TextView buttonRoutines;

    /**
     * Pager holding the pages listed in fragments; it stays hidden while no product is shown.
     */
    ViewPager2 viewPagerNav;

    /**
     * Block shown by showNoProduct in place of the whole sheet, with its sentence and optional
     * action button.
     */
    LinearLayout layoutNoProduit;
    TextView textViewPhrase;
    Button buttonAction;

    ProgressBar progressBarImage;
    AppBarLayout appbar;

    TextView textViewLikeCount;
    TextView textViewDislikeCount;

    /**
     * Comment box views. Most of them are handed to CommentSendBox in init and driven by it
     * afterwards.
     */
    LinearLayout linearLayoutSendBox;
    EditText editTextComment;
    ImageView imageViewSend;
    ProgressBar progressBarSend;
    LinearLayout linearLayoutReplyTo;
    LinearLayout linearLayoutExpand;
    ImageView imageViewExpand;
    TextView textViewExpand;
    TextView textViewReplyTo;
    ImageView imageViewReplyTo;
    /**
     * Bell icon for comment notifications; subscribeTouch disables it while a request is pending.
     */
    ImageView imageViewSubsribe;
    LinearLayout linearLayoutConnectToComment;
    LinearLayout linearLayoutBanned;
    TextView textViewBanned;
    LinearLayout linearLayoutEditBox;
    LinearLayout linearLayoutAbo;

    /**
     * Bottom menu and floating buttons; renderMenu and renderPage decide which are visible.
     */
    ImageView imageViewWarning;
    FloatingActionButton floatingDetails;
    ImageView imageDetails;
    LinearLayout lineartMenuBottom;
    ImageView imagePhoto;
    ImageView imageUpdateInfo;
    ImageView imageFavorite;
    FloatingActionButton takePhoto;

    /**
     * Contribution question overlay, filled and timed by askContribution.
     */
    LinearLayout linearLayoutModalContrib;
    TextView textViewQuestion;
    Button buttonYes, buttonNo, buttonCancel;

    /**
     * Full-screen spinner, visible from init until the first answer or an error.
     */
    View progressBar;

    /**
     * Values read from the intent in onCreate; isEanFiable defaults to true and the other flags
     * default to false.
     */
    private String ean;
    private boolean isSearch;
    private boolean isEanFiable;
    private boolean noHistory;
    private boolean openComment;
    private String idCommentaire;
    private String notificationId;

    /**
     * Null until the first successful answer. After that it is replaced by each reload and mutated
     * in place by votes, favorites, subscription and comment counts.
     */
    private ProductDetail product;
    /**
     * Favorite record id; null means the product is not a favorite, and paintFavorite picks the
     * star from this alone.
     */
    private String idFavorites;
    /**
     * When true, the next takePhoto asks FichePhotoActivity to open the photo assistant, then
     * takePhoto clears it.
     */
    private boolean openSendPhotos = false;
    private boolean titleExpanded = false;
    /**
     * Ensures the view statistic and the contribution question happen at most once per screen,
     * even across reloads.
     */
    private boolean statSent = false;

    private UserUtils userUtils;
    /**
     * Each API object is created with the activity and reused for every call of its kind.
     */
    private ProductApi productApi = new ProductApi();
    private CommentApi commentApi = new CommentApi();
    private LikeApi likeApi = new LikeApi();
    private FavoritesApi favoritesApi = new FavoritesApi();
    private RoutineApi routineApi = new RoutineApi();

    /**
     * Pages of viewPagerNav and, at the same index, the tab that selects each page.
     */
    private List<Fragment> fragments;
    private List<LinearLayout> pageTabs;
    /**
     * Null until the first product arrives. apiResult uses this to choose between buildPages and
     * refreshPages.
     */
    private ProductNavPagerAdapter productNavPagerAdapter;
    /**
     * Direct references to the pages. similarsFragment stays null when the first product had no
     * similar list.
     */
    private CompositionsFragment compositionsFragment;
    private SimilarsFragment similarsFragment;
    private CommentFragment commentFragment;
    private RoutinesFragment routinesFragment;
    /**
     * Paging state shared with RoutinesFragment, so the fragment can request further pages from
     * where this activity's first request left off.
     */
    private SearchBuilder routinesSearchBuilder;
    /**
     * True once the routine request has been sent; an error sets it back so the next visit to the
     * tab retries.
     */
    private boolean routinesLoaded = false;

    /**
     * Non-null while the matching dialog is open. This blocks a second dialog, and the dismiss
     * callbacks clear it.
     */
    private FavoritesDialogFragment favoritesDialogFragment;
    private DetailsDialogFragment detailsDialogFragment;

    /**
     * Created in init; holds the comment being written, replied to or edited.
     */
    private CommentSendBox sendBox;

    private ProductBroadcastReceiver productBroadcastReceiver;
    private LoginBroadcastReceiver loginBroadcastReceiver;

    /**
     * Keeps the action bar return button; MasterActivity routes it to onBackPressed with the fade.
     */
    @Override
    protected boolean showReturnButton() {
        return true;
    }

    /**
     * Only reads extras and registers receivers here; views are touched in init, which needs them
     * bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing "ean" extra is handled in init, which then shows the not-analysed block.
        ean = intent.getStringExtra("ean");
        isSearch = intent.getBooleanExtra("is_search", false);
        isEanFiable = intent.getBooleanExtra("isEanFiable", true);
        noHistory = intent.getBooleanExtra("noHistory", false);
        openComment = intent.getBooleanExtra("open_comment", false);
        idCommentaire = intent.getStringExtra("id_commentaire");
        notificationId = intent.getStringExtra("notificationId");

        // UserUtils is used for login state, user id and settings throughout the screen.
        userUtils = UserUtils.getInstance(this);

        // Both receivers only take broadcasts from this app (RECEIVER_NOT_EXPORTED); they are
        // unregistered in onDestroy.
        productBroadcastReceiver = new ProductBroadcastReceiver(this);
        registerReceiver(productBroadcastReceiver, new IntentFilter("com.lanvoza.UPDATE_PRODUCT"), RECEIVER_NOT_EXPORTED);
        loginBroadcastReceiver = new LoginBroadcastReceiver(this);
        registerReceiver(loginBroadcastReceiver, new IntentFilter("com.lanvoza.REFRESH_AFTER_LOGIN"), RECEIVER_NOT_EXPORTED);
    }

    /**
     * Called by ProductActivity_ once every view is bound.
     */
    void init() {
        // Everything but the spinner starts hidden; apiResult or showNoProduct reveals the right
        // parts.
        progressBar.setVisibility(View.VISIBLE);
        headerProduct.setVisibility(View.GONE);
        linearLayoutButtons.setVisibility(View.GONE);
        layoutNoProduit.setVisibility(View.GONE);
        layoutObsolete.setVisibility(View.GONE);
        linearLayoutSendBox.setVisibility(View.GONE);
        lineartMenuBottom.setVisibility(View.GONE);
        linearLayoutModalContrib.setVisibility(View.GONE);
        floatingDetails.hide();
        takePhoto.hide();

        // Created before any page exists so that buildPages can hand the same builder to
        // RoutinesFragment.
        routinesSearchBuilder = new SearchBuilder();

        productSwipeRefreshLayout.setOnRefreshListener(() -> {
            // On the comments tab only the comments are reloaded, elsewhere the whole product.
            if (commentFragment != null && product != null && isCommentPage(viewPagerNav.getCurrentItem())) {
                commentFragment.setSwipeRefreshLayout(productSwipeRefreshLayout);
                commentFragment.refreshComments();
            } else {
                loadProduct();
            }
        });

        // The pager is passed to the send box along with its views; the last argument is null.
        sendBox = new CommentSendBox(this, userUtils, editTextComment, imageViewSend, progressBarSend, linearLayoutReplyTo, textViewReplyTo,
                linearLayoutEditBox, imageViewExpand, textViewExpand, linearLayoutConnectToComment, linearLayoutBanned, textViewBanned, viewPagerNav, null);

        // With no EAN, showNoProduct(null) falls to its last branch, because its middle branch
        // needs a non-empty EAN, and shows "not analysed".
        if (ean == null || ean.equals("")) {
            showNoProduct(null);
            return;
        }

        // The history and notification steps below run without waiting for this request.
        loadProduct();

        // History is recorded only when "disable_history" is "0": on the server for a signed-in
        // user, locally otherwise. Screens that already recorded the scan pass noHistory.
        if (!noHistory && userUtils.getSettings("disable_history").equals("0")) {
            if (userUtils.isConnect()) {
                Map<String, Object> body = new HashMap<>();
                body.put("userId", userUtils.getId());
                body.put("ean", ean);
                new HistoryApi().create(body);
            } else {
                HFUtils.getInstance(this).addHistory(new History(ean));
            }
        }

        // Opened from a notification: it is marked as seen.
        if (notificationId != null && userUtils.isConnect()) {
            ArrayList<String> ids = new ArrayList<>();
            ids.add(notificationId);
            new NotificationApi().putVues(ids);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Repaints the send box for the current user each time the screen starts. sendBox only
        // exists after init, so init must have run before the first onStart.
        sendBox.paintUser();
    }

    private void loadProduct() {
        // This activity is the delegate, so the answer reaches apiResult or apiError. Initial
        // load, pull-to-refresh, login refresh and a sent change all go through here.
        productApi.getProductDetail(this, ean, this);
    }

    public ProductDetail getProduct() {
        return product;
    }

    public void setOpenSendPhotos(boolean openSendPhotos) {
        this.openSendPhotos = openSendPhotos;
    }

    @Override
    public void apiResult(ProductDetail result) {
        // UI work is posted to the main thread, and a screen that is closing ignores late answers.
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            productSwipeRefreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);

            if (!statSent) {
                // The view is counted once, on the first answer. Photos are wanted when the
                // product is unknown or has no valid ingredient.
                statSent = true;
                Map<String, Object> body = new HashMap<>();
                body.put("ean", ean);
                body.put("is_mini_fiche", false);
                // require_photos is true for a null result or for valid_incis equal to 0.
                // Valid_incis 3 gives false, and a null valid_incis also gives false.
                body.put("require_photos", result == null || (result.getValid_incis() != null && result.getValid_incis() == 0));
                productApi.create(body);
                // Asked once per screen, after the first answer, whether or not a product was
                // found.
                askContribution();
            }

            if (result == null) {
                showNoProduct(null);
                return;
            }

            product = result;
            // The favorite state comes from the product, so a reload after login brings the user's
            // own state.
            idFavorites = product.getFavorites();

            layoutNoProduit.setVisibility(View.GONE);
            headerProduct.setVisibility(View.VISIBLE);
            linearLayoutButtons.setVisibility(View.VISIBLE);
            viewPagerNav.setVisibility(View.VISIBLE);

            renderHeader();

            // Pages are built once; later answers pass the new product to the existing fragments,
            // so the adapter and the pager position are kept.
            if (productNavPagerAdapter == null) {
                buildPages();
            } else {
                refreshPages();
            }
            // Tab colours and bottom bars depend on the product, so they are repainted even when
            // the page did not change.
            renderPage(viewPagerNav.getCurrentItem());
        });
    }

    @Override
    public void apiError(int code, String message) {
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            productSwipeRefreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            // A product already on screen stays there; the error is only shown.
            if (product != null) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                showNoProduct(message);
            }
        });
    }

    /**
     * With a message (an error) the message is shown alone. Without one the product is unknown:
     * a reliable scan asks for photos (or a login), anything else says it is not analysed.
     */
    private void showNoProduct(String message) {
        // Hides every product section, including the floating buttons, before showing the
        // no-product block.
        progressBar.setVisibility(View.GONE);
        headerProduct.setVisibility(View.GONE);
        linearLayoutButtons.setVisibility(View.GONE);
        viewPagerNav.setVisibility(View.GONE);
        lineartMenuBottom.setVisibility(View.GONE);
        linearLayoutSendBox.setVisibility(View.GONE);
        floatingDetails.hide();
        takePhoto.hide();
        layoutNoProduit.setVisibility(View.VISIBLE);

        if (message != null) {
            textViewPhrase.setText(message);
            buttonAction.setVisibility(View.GONE);
        } else if (!isSearch && isEanFiable && ean != null && !ean.equals("")) {
            textViewPhrase.setText(getString(R.string.helpUs));
            buttonAction.setText(userUtils.isConnect() ? getString(R.string.addPhoto) : getString(R.string.loginTitle));
            buttonAction.setVisibility(View.VISIBLE);
        } else {
            textViewPhrase.setText(getString(R.string.productNotAnalysed));
            buttonAction.setVisibility(View.GONE);
        }
    }

    /**
     * When the setting is on, the question the server suggests for this product shows for
     * Constants.CONTRIBUTION_ALERT_DURATION seconds; Yes or No sends the vote with the seconds
     * taken to answer.
     */
    private void askContribution() {
        // Needs the "show_contribution_alert" setting to equal "1". A duration of zero or less
        // turns the question off entirely.
        if (!userUtils.getSettings("show_contribution_alert").equals("1") || Constants.CONTRIBUTION_ALERT_DURATION <= 0) {
            return;
        }
        productApi.getContributionSuggestions(ean, "product", new ApiDelegate<Suggestion>() {
            @Override
            public void apiResult(Suggestion suggestion) {
                runOnUiThread(() -> {
                    // A missing or empty question shows nothing.
                    if (isFinishing() || suggestion == null || TextUtils.isEmpty(suggestion.getQuestion())) {
                        return;
                    }
                    // elapsedRealtime is monotonic, so the answer time is not affected by
                    // wall-clock changes.
                    long shownAt = SystemClock.elapsedRealtime();
                    Runnable close = () -> linearLayoutModalContrib.setVisibility(View.GONE);
                    View.OnClickListener vote = v -> {
                        // Yes sends 1 and No sends -1; an answer 2500 ms after display sends 2.5
                        // seconds.
                        productApi.contributionVote(ean, suggestion.getType(), suggestion.getId(), v == buttonYes ? 1 : -1, (SystemClock.elapsedRealtime() - shownAt) / 1000f);
                        close.run();
                    };
                    buttonYes.setOnClickListener(vote);
                    buttonNo.setOnClickListener(vote);
                    // Cancel only closes and sends no vote.
                    buttonCancel.setOnClickListener(v -> close.run());
                    textViewQuestion.setText(suggestion.getQuestion());
                    linearLayoutModalContrib.setVisibility(View.VISIBLE);
                    // With a duration of 10 the overlay closes after 10000 ms; if the user already
                    // answered, hiding it again changes nothing.
                    linearLayoutModalContrib.postDelayed(close, Constants.CONTRIBUTION_ALERT_DURATION * 1000L);
                });
            }

            @Override
            public void apiError(int code, String message) {
            }
        });
    }

    private void renderHeader() {
        marqueProduit.setText(product.getMarque_produit());
        nomProduit.setText(product.getNom_produit());

        // The full image is used when present, otherwise the miniature; if both are empty, the
        // nophoto drawable is shown.
        String image = (product.getImage() != null && !product.getImage().equals("")) ? product.getImage() : product.getMiniature();
        if (image != null && !image.equals("")) {
            progressBarImage.setVisibility(View.VISIBLE);
            // fit() sizes the image to the view and centerInside keeps the whole photo visible. On
            // failure the spinner is hidden and nophoto is used.
            Picasso.get().load(image).fit().centerInside().into(imageProduit, new Callback() {
                @Override
                public void onSuccess() {
                    progressBarImage.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    progressBarImage.setVisibility(View.GONE);
                    imageProduit.setImageDrawable(getResources().getDrawable(R.drawable.nophoto));
                }
            });
        } else {
            progressBarImage.setVisibility(View.GONE);
            imageProduit.setImageDrawable(getResources().getDrawable(R.drawable.nophoto));
        }

        // These three parts only read the product, so their order does not matter.
        renderScore();
        renderHeaderMessage();
        renderMenu();
    }

    /**
     * The score shows only for a product with valid ingredients. "0.#" keeps one decimal at most
     * (13.0 gives "13", 14.56 gives "14.6") and an approximate score gets a leading " ±".
     */
    private void renderScore() {
        imageViewWarning.setVisibility(View.GONE);
        // A null valid_incis counts as valid, so only an explicit 0 hides the scores.
        if (product.getIndice_sur20_incis() != null && (product.getValid_incis() == null || product.getValid_incis() > 0)) {
            DecimalFormat decimalFormat = new DecimalFormat("0.#");
            if (product.isUnrated()) {
                linearLayoutNoteSur20.setVisibility(View.GONE);
                linearLayoutUnrated.setVisibility(View.VISIBLE);
                // An unrated product hides the number and shows a warning icon instead.
                getImageViewWarningUnrated.setOnClickListener(view -> showWarning(getString(R.string.warningUnratedTooMuchUnknowIngredients)));
            } else {
                linearLayoutUnrated.setVisibility(View.GONE);
                linearLayoutNoteSur20.setVisibility(View.VISIBLE);
                String note = decimalFormat.format(product.getIndice_sur20_incis());
                if (product.isApproximative_note()) {
                    note = " \u00B1" + note;
                    imageViewWarning.setVisibility(View.VISIBLE);
                    imageViewWarning.setOnClickListener(view -> showWarning(getString(R.string.warningMasquedUnknownIngredient)));
                }
                noteSur20.setText(note);
                // The score background takes the colour Tools.getColorSur20 gives for the score.
                tint(linearLayoutBackNoteSur20, getResources().getColor(Tools.getColorSur20(product.getIndice_sur20_incis())));
            }

            // The alternative score is shown when present, unless the "newRate" beta flag is set
            // and the user is not a signed-in beta tester.
            if (product.getIndice_sur20_incis_alt() != null && !product.isUnrated()
                    && (!Constants.BETA.containsKey("newRate") || (userUtils.isConnect() && userUtils.getUser().hasRole("beta-testeur")))) {
                int colorSur20Alt = getResources().getColor(Tools.getColorSur20(product.getIndice_sur20_incis_alt()));
                String noteAlt = decimalFormat.format(product.getIndice_sur20_incis_alt());
                if (product.isApproximative_note()) noteAlt = " \u00B1" + noteAlt;
                noteSur20Alt.setText(noteAlt);
                noteSur20Alt.setTextColor(colorSur20Alt);
                sur20Alt.setTextColor(colorSur20Alt);
                Drawable background = linearLayoutBackNoteSur20Alt.getBackground();
                // Only a GradientDrawable background can take a stroke. The 2 dp width becomes
                // pixels through the screen density, so a density of 3 gives 6 px.
                if (background instanceof GradientDrawable) {
                    ((GradientDrawable) background.mutate()).setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()), colorSur20Alt);
                }
                linearLayoutBackNoteSur20Alt.setVisibility(View.VISIBLE);
            } else {
                linearLayoutBackNoteSur20Alt.setVisibility(View.GONE);
            }
        } else {
            linearLayoutNoteSur20.setVisibility(View.GONE);
            linearLayoutUnrated.setVisibility(View.GONE);
            linearLayoutBackNoteSur20Alt.setVisibility(View.GONE);
        }
    }

    private void tint(View view, int color) {
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // views built from the same resource.
        if (view.getBackground() != null) {
            view.getBackground().mutate().setTint(color);
        }
    }

    private void showWarning(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.warning));
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> alertDialog.cancel());
        alertDialog.show();
        // The button colour is set after show(), because AlertDialog.getButton returns the button
        // only once the dialog exists.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
    }

    private void showMessage(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> alertDialog.cancel());
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
    }

    /**
     * The banner shows the server's header message, which may be limited to scans (via_scan).
     * Without one, obsolete photos that the user may replace are announced instead.
     */
    private void renderHeaderMessage() {
        ProductHeaderMessage headerMessage = product.getHeaderMessage();
        // A message marked via_scan is hidden when the sheet was opened from a search. Any other
        // non-empty message is shown.
        if (headerMessage != null && !TextUtils.isEmpty(headerMessage.getMessage()) && !(Boolean.TRUE.equals(headerMessage.getVia_scan()) && isSearch)) {
            textViewObsolete.setText(headerMessage.getMessage());
            // The colours are parsed with Color.parseColor, which throws IllegalArgumentException
            // on a string it cannot read.
            try {
                if (!TextUtils.isEmpty(headerMessage.getText_color())) {
                    textViewObsolete.setTextColor(Color.parseColor(headerMessage.getText_color()));
                }
                if (!TextUtils.isEmpty(headerMessage.getBackground_color())) {
                    layoutObsolete.setBackgroundColor(Color.parseColor(headerMessage.getBackground_color()));
                }
            } catch (IllegalArgumentException ignored) {
                // An unreadable colour keeps the layout's own.
            }

            // getIdentifier returns 0 for an unknown name, and then the icon keeps its current
            // image.
            int iconId = TextUtils.isEmpty(headerMessage.getAndroid_icon_asset()) ? 0 : getResources().getIdentifier(headerMessage.getAndroid_icon_asset(), "drawable", getPackageName());
            if (headerMessage.isHide_icon()) {
                imageViewObsolete.setVisibility(View.GONE);
            } else {
                if (iconId != 0) {
                    imageViewObsolete.setImageResource(iconId);
                }
                imageViewObsolete.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(headerMessage.getOnclick())) {
                layoutObsolete.setOnClickListener(v -> Tools.clickUniversalLink(headerMessage.getOnclick(), this));
            } else {
                // Clearing the listener stops a click target from an earlier answer surviving a
                // reload.
                layoutObsolete.setOnClickListener(null);
            }
            layoutObsolete.setVisibility(View.VISIBLE);
        } else if (Boolean.TRUE.equals(product.getHasPhotoObsolete()) && product.can_add_photo()) {
            textViewObsolete.setText(getString(R.string.productPhotosObsolete));
            imageViewObsolete.setVisibility(View.VISIBLE);
            layoutObsolete.setOnClickListener(v -> {
                // Setting openSendPhotos lets takePhoto pass its can_list_photo check and opens
                // the assistant directly.
                openSendPhotos = true;
                takePhoto(v);
            });
            layoutObsolete.setVisibility(View.VISIBLE);
        } else {
            layoutObsolete.setVisibility(View.GONE);
        }
    }

    /**
     * Bottom menu and like/dislike/favorite states.
     */
    private void renderMenu() {
        // The photo button shows if the user may list photos or add them.
        imagePhoto.setVisibility(product.can_list_photo() || product.can_add_photo() ? View.VISIBLE : View.GONE);
        // The details button and the floating details button both depend on the information list
        // being non-empty.
        imageDetails.setVisibility(product.getInformation().size() > 0 ? View.VISIBLE : View.GONE);
        paintFavorite();
        paintLikes();
        paintSubscribe();
    }

    private void paintFavorite() {
        if (idFavorites != null) {
            imageFavorite.setImageDrawable(getDrawable(R.drawable.ic_star_filled_pink__24));
        } else {
            imageFavorite.setImageDrawable(getDrawable(R.drawable.ic_star_grey__24));
        }
    }

    /**
     * Missing counts are replaced by zeros in the product itself, so vote always finds counts to
     * snapshot and change.
     */
    private void paintLikes() {
        if (product.getLikeCount() == null) {
            product.setLikeCount(new StatCount(0));
        }
        if (product.getDislikeCount() == null) {
            product.setDislikeCount(new StatCount(0));
        }
        // addLikeCount and its siblings need a count to add to.
        if (product.getLikeCount().getCount() == null) {
            product.getLikeCount().setCount(0);
        }
        if (product.getDislikeCount().getCount() == null) {
            product.getDislikeCount().setCount(0);
        }
        // Active votes are rose and inactive ones grey.
        textViewLikeCount.setText(formatted(product.getLikeCount()));
        textViewLikeCount.setTextColor(getResources().getColor(product.isLike() ? R.color.rose : R.color.grey));
        textViewDislikeCount.setText(formatted(product.getDislikeCount()));
        textViewDislikeCount.setTextColor(getResources().getColor(product.isDislike() ? R.color.rose : R.color.grey));
    }

    private String formatted(StatCount statCount) {
        // The server's formatted text wins; with none, the raw count is used, so 12 gives "12".
        return statCount.getFormatted() != null ? statCount.getFormatted() : String.valueOf(statCount.getCount());
    }

    private void paintSubscribe() {
        if (product.isSubscribed()) {
            // A filled blue bell means subscribed, a plain filled bell means not subscribed.
            imageViewSubsribe.setImageDrawable(getDrawable(R.drawable.ic_bell_filled_blue__24));
        } else {
            imageViewSubsribe.setImageDrawable(getDrawable(R.drawable.ic_bell_filled__24));
        }
    }

    private void buildPages() {
        // Pages and tabs are appended in pairs by addPage, so an index into one list matches the
        // other.
        fragments = new Vector<>();
        pageTabs = new ArrayList<>();

        // Tab order: compositions, prices, similars if present, comments, routines. Without
        // similars, comments sit at index 2 and routines at 3.
        CompositionsFragment_ compositions = new CompositionsFragment_();
        compositions.setProduct(product);
        compositions.setSearch(isSearch);
        compositions.setEanFiable(isEanFiable);
        compositionsFragment = compositions;
        addPage(compositions, layoutCompo);

        PrixFragment_ prixFragment = new PrixFragment_();
        prixFragment.setEan(ean);
        addPage(prixFragment, layoutBuy);

        // SimilarsFragment needs a similar list, so the tab exists only when there is one.
        if (hasSimilars()) {
            SimilarsFragment_ similars = new SimilarsFragment_();
            similars.setProduct(product);
            similarsFragment = similars;
            addPage(similars, layoutSimilar);
            layoutSimilar.setVisibility(View.VISIBLE);
        } else {
            layoutSimilar.setVisibility(View.GONE);
        }

        // The comment page gets the comment id from the intent so it can scroll to that comment.
        commentFragment = new CommentFragment_();
        commentFragment.setProduct(product);
        commentFragment.setScrollToCommentId(idCommentaire);
        addPage(commentFragment, layoutComment);

        RoutinesFragment_ routines = new RoutinesFragment_();
        routines.setEan(ean);
        routines.setSearchBuilder(routinesSearchBuilder);
        routinesFragment = routines;
        addPage(routines, layoutRoutines);

        // The adapter is tied to this activity's fragment manager and lifecycle.
        productNavPagerAdapter = new ProductNavPagerAdapter(getSupportFragmentManager(), getLifecycle());
        productNavPagerAdapter.addList(fragments, this);
        viewPagerNav.setAdapter(productNavPagerAdapter);
        // Every page stays alive, so a tab's fragment is attached by the time it is selected.
        viewPagerNav.setOffscreenPageLimit(fragments.size());

        // Every page change repaints the tabs and bars and may trigger the routines request.
        viewPagerNav.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                renderPage(position);
            }
        });

        if (openComment) {
            // indexOf finds the comment tab whether or not the similars tab exists. The change is
            // immediate, with no scroll animation.
            viewPagerNav.setCurrentItem(pageTabs.indexOf(layoutComment), false);
        }
    }

    private void addPage(Fragment fragment, LinearLayout tab) {
        fragments.add(fragment);
        pageTabs.add(tab);
    }

    private boolean hasSimilars() {
        // True only when the similar block and its product list exist and the list is non-empty.
        return product.getSimilar() != null && product.getSimilar().getProducts() != null && product.getSimilar().getProducts().size() > 0;
    }

    /**
     * After a reload the pages keep their fragments and get the new product; the ones with a view
     * are drawn again.
     */
    private void refreshPages() {
        // init() is only called on pages whose view exists; a page without a view draws itself
        // when its view is created.
        compositionsFragment.setProduct(product);
        if (compositionsFragment.getView() != null) {
            compositionsFragment.init();
        }
        // The page set is fixed when it is built, so a similar list that appears only on a reload
        // adds no tab.
        if (similarsFragment != null && hasSimilars()) {
            similarsFragment.setProduct(product);
            if (similarsFragment.getView() != null) {
                similarsFragment.init();
            }
        }
        // The comment page receives the product but is not redrawn here; its list reloads through
        // refreshComments.
        commentFragment.setProduct(product);
    }

    private boolean isCommentPage(int position) {
        // The bounds check also covers a position before the pages exist (pageTabs null gives
        // false).
        return pageTabs != null && position >= 0 && position < pageTabs.size() && pageTabs.get(position) == layoutComment;
    }

    /**
     * Paints the tabs for the selected page. The comments tab swaps the bottom menu for the send
     * box; the routines are requested the first time their tab is shown.
     */
    private void renderPage(int position) {
        // Nothing is painted before a product and its pages exist.
        if (product == null || pageTabs == null) {
            return;
        }
        // An out-of-range position gives null, so every tab is painted grey.
        LinearLayout selected = (position >= 0 && position < pageTabs.size()) ? pageTabs.get(position) : null;

        paintTab(imageCompo, buttonCompo, selected == layoutCompo);
        paintTab(imageBuy, buttonBuy, selected == layoutBuy);
        paintTab(imageSimilar, buttonSimilar, selected == layoutSimilar);
        paintTab(imageRoutines, buttonRoutines, selected == layoutRoutines);
        paintCommentTab(selected == layoutComment);

        boolean isComment = selected == layoutComment;
        // On the comments tab the send box and subscription row replace the bottom menu.
        linearLayoutSendBox.setVisibility(isComment ? View.VISIBLE : View.GONE);
        linearLayoutAbo.setVisibility(isComment ? View.VISIBLE : View.GONE);
        lineartMenuBottom.setVisibility(isComment ? View.GONE : View.VISIBLE);

        // The photo button never shows on the comments tab, where it would cover the send box.
        if (!isComment && needsPhotos()) {
            takePhoto.show();
        } else {
            takePhoto.hide();
        }

        // The details button shows only on the compositions tab, only when there is information,
        // and never while the details sheet is open.
        if (selected == layoutCompo && product.getInformation().size() > 0 && detailsDialogFragment == null) {
            floatingDetails.show();
        } else {
            floatingDetails.hide();
        }

        if (selected == layoutRoutines && !routinesLoaded) {
            // The routines are requested on the first visit to their tab, not when the pages are
            // built.
            loadRoutines();
        }
    }

    private void paintTab(ImageView image, TextView text, boolean selected) {
        int color = getResources().getColor(selected ? R.color.rose : R.color.grey);
        image.setColorFilter(color);
        text.setTextColor(color);
    }

    private void paintCommentTab(boolean selected) {
        StatCount commentCount = product.getCommentCount();
        // A missing count is taken as 0 for the icon choice. The label shows the formatted count,
        // or the generic comments label when there is no count object.
        int count = (commentCount != null && commentCount.getCount() != null) ? commentCount.getCount() : 0;
        buttonComment.setText(commentCount != null ? formatted(commentCount) : getString(R.string.comments));
        // The rose bubbles mark either the selected tab or a product that has comments. Unselected
        // with 0 comments gives grey.
        if (selected || count > 0) {
            imageComment.setImageDrawable(getResources().getDrawable(R.drawable.ic_bubbles_rose__24));
        } else {
            imageComment.setImageDrawable(getResources().getDrawable(R.drawable.ic_bubbles_gray__24));
        }
        buttonComment.setTextColor(getResources().getColor(selected ? R.color.rose : R.color.grey));
    }

    /**
     * New photos are wanted when the user may add some and the photos are obsolete or the
     * product has no valid ingredient yet.
     */
    private boolean needsPhotos() {
        // For example, a product the user may add photos to with valid_incis 0 needs photos. With
        // valid_incis null and photos not obsolete, it does not.
        return product != null && product.can_add_photo()
                && (Boolean.TRUE.equals(product.getHasPhotoObsolete()) || (product.getValid_incis() != null && product.getValid_incis() == 0));
    }

    private void loadRoutines() {
        // The flag is set before the request, so switching tabs again does not send a second one.
        routinesLoaded = true;
        // The shared builder starts again from its first page for this EAN.
        routineApi.resetSearch(routinesSearchBuilder);
        // RoutinesFragment lists its own mRoutines, so the first page is handed to it before its
        // apiResult runs; later pages it asks for itself.
        routineApi.searchEan(routinesSearchBuilder, ean, new SearchRoutineDelegate() {
            @Override
            public void apiResult(ArrayList<Routine> routineList) {
                // The first page is stored in the fragment before it is drawn, as the comment
                // above explains.
                routinesFragment.setmRoutines(routineList);
                routinesFragment.apiResult(routineList);
            }

            @Override
            public void apiError(int code, String message) {
                // Cleared on error so the next visit to the tab asks again.
                routinesLoaded = false;
                routinesFragment.apiError(code, message);
            }
        });
    }

    private void selectPage(LinearLayout tab) {
        if (pageTabs == null) {
            return;
        }
        // A tab not in the list, such as similars when absent, gives -1 and the page stays put.
        int index = pageTabs.indexOf(tab);
        if (index >= 0) {
            viewPagerNav.setCurrentItem(index);
        }
    }

    /**
     * Tab clicks only move the pager; its callback then repaints through renderPage.
     */
    void buttonCompoClick() {
        selectPage(layoutCompo);
    }

    void buttonBuyClick() {
        selectPage(layoutBuy);
    }

    void buttonSimilarClick() {
        selectPage(layoutSimilar);
    }

    void setButtonCommentClick() {
        selectPage(layoutComment);
    }

    void setButtonRoutinesClick() {
        selectPage(layoutRoutines);
    }

    void seeAllTitle() {
        // Toggles between the full name and two lines ending in an ellipsis.
        titleExpanded = !titleExpanded;
        if (titleExpanded) {
            nomProduit.setMaxLines(Integer.MAX_VALUE);
            nomProduit.setEllipsize(null);
        } else {
            nomProduit.setMaxLines(2);
            nomProduit.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    void listenerShare() {
        // Nothing is shared without a product and a share link.
        if (product == null || TextUtils.isEmpty(product.getShare_link())) {
            return;
        }
        // Brand B and name N give "B - N"; with no brand the title is just N.
        String title = "";
        if (product.getMarque_produit() != null && !product.getMarque_produit().equals("")) {
            title = product.getMarque_produit() + " - ";
        }
        if (product.getNom_produit() != null) {
            title += product.getNom_produit();
        }
        // The message is the title, a blank line and the share link.
        String message = title + "\n\n" + product.getShare_link();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);
    }

    void listenerFavorite() {
        if (product == null) {
            return;
        }
        // Guests are sent to login instead of the favorites dialog.
        if (!userUtils.isConnect()) {
            connectButton();
            return;
        }
        // A second tap while the dialog is open is ignored.
        if (favoritesDialogFragment != null) {
            return;
        }
        favoritesDialogFragment = new FavoritesDialogFragment_();
        favoritesDialogFragment.setIdFavorites(idFavorites);
        // A missing category list is passed as an empty list.
        favoritesDialogFragment.setUserFavoriteCategories(product.getUserFavoriteCategories() != null ? product.getUserFavoriteCategories() : new ArrayList<>());
        favoritesDialogFragment.show(getSupportFragmentManager(), "favorites");
    }

    @Override
    public void validFavorite(ArrayList<Object> favorites) {
        // The server answers with the favorite id and its categories, and these replace the local
        // state.
        favoritesApi.create(userUtils.getId(), ean, favorites, new FavoriteApiDelegate<Object>() {
            @Override
            public void apiResult(String id, ArrayList<Integer> categories) {
                favoritesSaved(id, categories);
            }

            @Override
            public void apiError(int code, String message) {
                favoritesFailed(message);
            }
        });
    }

    @Override
    public void removeFromFavorites() {
        // With no favorite id there is nothing to delete, so the dialog just closes.
        if (idFavorites == null) {
            dismissFavorites();
            return;
        }
        favoritesApi.delete(idFavorites, new ApiDelegate<Object>() {
            @Override
            public void apiResult(Object result) {
                // A deletion is stored as a null id with no categories, which turns the star grey.
                favoritesSaved(null, new ArrayList<>());
            }

            @Override
            public void apiError(int code, String message) {
                favoritesFailed(message);
            }
        });
    }

    private void favoritesSaved(String id, ArrayList<Integer> categories) {
        // API answers may arrive off the main thread, so state and views change on the UI thread.
        runOnUiThread(() -> {
            idFavorites = id;
            if (product != null) {
                product.setUserFavoriteCategories(categories);
            }
            paintFavorite();
            dismissFavorites();
        });
    }

    private void favoritesFailed(String message) {
        runOnUiThread(() -> {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            dismissFavorites();
        });
    }

    private void dismissFavorites() {
        if (favoritesDialogFragment != null) {
            // dismissAllowingStateLoss also works when the answer arrives after the activity saved
            // its state.
            favoritesDialogFragment.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismissAlert() {
        // Clearing the field lets the next tap open a new dialog.
        favoritesDialogFragment = null;
        paintFavorite();
    }

    void changeInfo() {
        if (product == null) {
            return;
        }
        // The checks run in order: login, edit rights (with the server's reason if given), then a
        // pending change for this EAN.
        if (!userUtils.isConnect()) {
            connectButton();
            return;
        }
        if (!product.can_edit_info()) {
            if (!TextUtils.isEmpty(product.getCannot_edit_info_message())) {
                showMessage(product.getCannot_edit_info_message());
            }
            return;
        }
        // A change already sent for this EAN is waiting for review.
        if (Constants.EANS_MODIFY.contains(ean)) {
            showMessage(getString(R.string.modificationAlreadySent));
            return;
        }

        // Ids arrive as strings and become Integer through toInteger; any unreadable id becomes
        // null.
        ProductModify productModify = new ProductModify(toInteger(product.getId()), ean, product.getNom_produit(), product.getProductNames(), product.getImage(), product.can_edit_category(), product.isSearchable());
        Integer idMarque = toInteger(product.getId_marque_produit());
        // The brand is set when either its id or its name is known, and the category likewise
        // below.
        if (idMarque != null || !TextUtils.isEmpty(product.getMarque_produit())) {
            productModify.setMarque(idMarque, product.getMarque_produit());
        }
        Integer idCategorie = toInteger(product.getCategorie_id());
        if (idCategorie != null || !TextUtils.isEmpty(product.getCategorie_name())) {
            productModify.setCat(idCategorie, product.getCategorie_name());
        }

        try {
            Intent intent = new Intent(this, ProductModifyActivity_.class);
            intent.putExtra("productModifyJson", new ObjectMapper().writeValueAsString(productModify));
            // Request code 3 is the one onActivityResult reloads on when the result is 103.
            startActivityForResult(intent, 3);
        } catch (JsonProcessingException e) {
            // If serialising fails, the change screen is not opened and a toast is shown.
            Toast.makeText(this, getString(R.string.dataReceivedIsIncorrect), Toast.LENGTH_LONG).show();
        }
    }

    private Integer toInteger(String value) {
        // "12" gives 12, while "" or "12a" gives null.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    void zoomPhoto() {
        // Only the full image can be zoomed; a product with just a miniature does nothing.
        if (product == null || TextUtils.isEmpty(product.getImage())) {
            return;
        }
        Intent intent = new Intent(this, MyPhotoActivity_.class);
        try {
            intent.putExtra("photo", new ObjectMapper().writeValueAsString(new Photo(product.getImage())));
        } catch (JsonProcessingException e) {
            return;
        }
        startActivity(intent);
    }

    /**
     * Opens the product's photo collections (FichePhotoActivity). With openSendPhotos set, that
     * screen goes straight to the photo assistant. Guests are sent to login.
     */
    @Override
    public void takePhoto(View v) {
        if (!userUtils.isConnect()) {
            connectButton();
            return;
        }

        // With no product loaded, this check is skipped and the photo screen opens anyway.
        if (product != null && !product.can_list_photo() && !openSendPhotos) {
            if (!TextUtils.isEmpty(product.getCannot_list_photo_message())) {
                showMessage(product.getCannot_list_photo_message());
            }
            return;
        }

        ArrayList<String> eans = new ArrayList<>();
        // The product's EAN list is sent when it is non-empty; otherwise the list holds just the
        // screen's EAN.
        if (product != null && product.getEans() != null && product.getEans().size() > 0) {
            eans.addAll(product.getEans());
        } else {
            eans.add(ean);
        }

        Bundle bundle = new Bundle();
        bundle.putString("ean", ean);
        bundle.putStringArrayList("eans", eans);
        bundle.putBoolean("is_search", isSearch);
        bundle.putBoolean("isEanFiable", isEanFiable);
        bundle.putBoolean("openSendPhotos", openSendPhotos);
        if (product != null) {
            bundle.putString("id_marque_produit", product.getId_marque_produit());
            bundle.putBoolean("hasPhotoObsolete", Boolean.TRUE.equals(product.getHasPhotoObsolete()));
            bundle.putBoolean("can_add_photo", product.can_add_photo());
            bundle.putString("can_add_photo_message", product.getCannot_add_photo_message());
            bundle.putString("topLevelCategory", product.getTopLevelCategory());
            // The score is only sent when there is one to show.
            String note = currentNote();
            if (note != null) {
                bundle.putString("noteActuelle", note);
            }
        }
        // Reset once the bundle holds the value, so a later plain tap opens the collections
        // normally.
        openSendPhotos = false;

        Intent intent = new Intent(this, FichePhotoActivity_.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private String currentNote() {
        // Same format as renderScore, so 14.56 with an approximate score gives " ±14.6". No score
        // or an unrated product gives null.
        if (product.getIndice_sur20_incis() == null || product.isUnrated()) {
            return null;
        }
        String note = new DecimalFormat("0.#").format(product.getIndice_sur20_incis());
        return product.isApproximative_note() ? " \u00B1" + note : note;
    }

    void actionBtClick(View v) {
        // This is the no-product action button; its label in showNoProduct matches these two
        // branches.
        if (userUtils.isConnect()) {
            setOpenSendPhotos(true);
            takePhoto(v);
        } else {
            connectButton();
        }
    }

    @Override
    public void connectButton() {
        // Request code 2 is not matched in onActivityResult, so its result goes to the superclass.
        startActivityForResult(new Intent(this, LoginActivity_.class), 2);
    }

    void openBottomSheetDetails() {
        // Does nothing without a product, with no information, or while the sheet is already open.
        if (product == null || product.getInformation().size() == 0 || detailsDialogFragment != null) {
            return;
        }
        detailsDialogFragment = DetailsDialogFragment_.builder().build();
        detailsDialogFragment.setInformations(product.getInformation());
        detailsDialogFragment.show(getSupportFragmentManager(), "details");
        // The floating button is hidden while the sheet is open; onDismissDetails brings it back
        // through renderPage.
        floatingDetails.hide();
    }

    @Override
    public void onDismissDetails() {
        detailsDialogFragment = null;
        // renderPage decides whether the floating details button should show again.
        renderPage(viewPagerNav.getCurrentItem());
    }

    /**
     * Likes and dislikes exclude each other. Counts change at once and go back if the server
     * refuses.
     */
    void likeBtClick() {
        vote(true);
    }

    void dislikeBtClick() {
        vote(false);
    }

    /**
     * Shared by like and dislike. The state is changed locally first and the request is sent
     * after.
     */
    private void vote(boolean like) {
        if (product == null) {
            return;
        }
        if (!userUtils.isConnect()) {
            connectButton();
            return;
        }

        // A snapshot of the flags and counts, restored by apiError if the server refuses.
        final boolean wasLike = product.isLike();
        final boolean wasDislike = product.isDislike();
        final Integer likeCount = product.getLikeCount().getCount();
        final String likeFormatted = product.getLikeCount().getFormatted();
        final Integer dislikeCount = product.getDislikeCount().getCount();
        final String dislikeFormatted = product.getDislikeCount().getFormatted();

        ApiDelegate<Object> delegate = new ApiDelegate<Object>() {
            // On success the local change already matches, so nothing happens.
            @Override
            public void apiResult(Object result) {
            }

            @Override
            public void apiError(int code, String message) {
                runOnUiThread(() -> {
                    product.setLike(wasLike);
                    product.setDislike(wasDislike);
                    product.getLikeCount().setCount(likeCount);
                    product.getLikeCount().setFormattedCount(likeFormatted);
                    product.getDislikeCount().setCount(dislikeCount);
                    product.getDislikeCount().setFormattedCount(dislikeFormatted);
                    paintLikes();
                    Toast.makeText(ProductActivity.this, message, Toast.LENGTH_LONG).show();
                });
            }
        };

        // Tapping an active vote removes it with a delete. Otherwise the vote is turned on, the
        // opposite vote is turned off if set, and one create is sent; liking a disliked product
        // does all of this.
        if (like ? wasLike : wasDislike) {
            setVote(like, false);
            likeApi.delete(product.getId(), delegate);
        } else {
            setVote(like, true);
            if (like ? wasDislike : wasLike) {
                setVote(!like, false);
            }
            likeApi.create(product.getId(), like ? "like" : "dislike", delegate);
        }
        paintLikes();
    }

    /**
     * Sets the like (or dislike) flag and moves its count with it.
     */
    private void setVote(boolean like, boolean on) {
        if (like) {
            product.setLike(on);
            if (on) {
                product.addLikeCount();
            } else {
                product.deleteLikeCount();
            }
        } else {
            product.setDislike(on);
            if (on) {
                product.addDislikeCount();
            } else {
                product.deleteDislikeCount();
            }
        }
    }

    /**
     * The bell turns at once; the product flags change only when the server agrees. The view stays
     * disabled until the answer, so taps cannot pile up.
     */
    void subscribeTouch() {
        if (product == null) {
            return;
        }
        if (!userUtils.isConnect()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            // Guests get a dialog offering login instead of a direct redirect.
            alertDialog.setMessage(getString(R.string.loginForFollowComment));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.loginTitle), (dialog, which) -> connectButton());
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> alertDialog.cancel());
            alertDialog.show();
            return;
        }

        imageViewSubsribe.setEnabled(false);
        // The bell shows the expected new state before the answer arrives.
        imageViewSubsribe.setImageDrawable(getDrawable(product.isSubscribed() ? R.drawable.ic_bell_filled__24 : R.drawable.ic_bell_filled_blue__24));

        // If a reload replaced the product meanwhile, the flags of the new product are left as the
        // server sent them.
        final ProductDetail subscribing = product;
        // The same call is made to subscribe and to unsubscribe; on success the flags are flipped
        // from their current value.
        productApi.notification(product.getId(), new ApiDelegate() {
            @Override
            public void apiResult(Object result) {
                runOnUiThread(() -> {
                    // manualUnsubscribed records a hand-made unsubscribe, which sendComment reads to
                    // override the notification_comments setting.
                    if (product == subscribing) {
                        if (product.isSubscribed()) {
                            product.setSubscribed(false);
                            product.setManualUnsubscribed(true);
                        } else {
                            product.setSubscribed(true);
                            product.setManualUnsubscribed(false);
                        }
                    }
                    imageViewSubsribe.setEnabled(true);
                    paintSubscribe();
                });
            }

            @Override
            public void apiError(int code, String message) {
                runOnUiThread(() -> {
                    // On error the bell is repainted from the unchanged flags, which undoes the
                    // early change.
                    imageViewSubsribe.setEnabled(true);
                    paintSubscribe();
                    Toast.makeText(ProductActivity.this, message, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    void sendCommentBtClick() {
        if (product == null || commentFragment == null) {
            return;
        }
        // The send box passes the text to sendComment when it decides to send.
        sendBox.send(commentApi, commentFragment, this::sendComment);
    }

    private void sendComment(String comment) {
        // The subscription flags go to the send box, which builds the base values with them.
        final HashMap<String, Object> values = sendBox.values(comment, product.isSubscribed(), product.isManualUnsubscribed());
        values.put("id", product.getId());
        values.put("ean", ean);
        values.put("titre", product.getNom_produit());
        values.put("type", "produit");
        // commentFragment is passed as the delegate for this request.
        commentApi.create(values, commentFragment);
    }

    @Override
    public void onCreateDoneComment() {
        // an edit ends here too, and adds no comment to the count
        final int added = sendBox.sendDone() ? 0 : 1;
        runOnUiThread(() -> changeCommentCount(added));
    }

    /**
     * The send box leaves its sending state and the error is shown in a dialog.
     */
    @Override
    public void onCreateFailComment(String error) {
        sendBox.stopSending();
        runOnUiThread(() -> showMessage(error));
    }

    /**
     * Result 100 tells the comment lists that opened this sheet to reload.
     */
    private void changeCommentCount(int delta) {
        if (product == null) {
            return;
        }
        StatCount commentCount = product.getCommentCount();
        if (commentCount == null) {
            commentCount = new StatCount(0);
            product.setCommentCount(commentCount);
        }
        // The count is clamped at zero: 3 with a delta of -5 gives 0.
        int count = (commentCount.getCount() != null ? commentCount.getCount() : 0) + delta;
        commentCount.setCount(Math.max(count, 0));
        // The formatted text is replaced by plain digits so the tab label shows the new count.
        commentCount.setFormattedCount(String.valueOf(commentCount.getCount()));
        // Repaints the comment tab label and icon.
        renderPage(viewPagerNav.getCurrentItem());
        setResult(100);
    }

    @Override
    public void prepareReply(Comment replyTo, Comment comment, boolean privateToUser) {
        // Guests are sent to login instead of a reply box.
        if (userUtils.isConnect()) {
            runOnUiThread(() -> sendBox.prepareReply(replyTo, comment, privateToUser));
        } else {
            connectButton();
        }
    }

    @Override
    public void prepareEdit(Comment comment) {
        // Editing has no login check here.
        runOnUiThread(() -> sendBox.prepareEdit(comment));
    }

    /**
     * A comment was deleted: it and its replies leave the count.
     */
    @Override
    public void cancel(Integer nbChildComments) {
        // For example, a deleted comment with 2 replies lowers the count by 3. A null reply count
        // lowers it by 1.
        runOnUiThread(() -> {
            sendBox.cancelToClick();
            changeCommentCount(-(1 + (nbChildComments != null ? nbChildComments : 0)));
        });
    }

    @Override
    public void onOpenProfile(User user) {
        Intent intent = new Intent(this, FicheProfilActivity_.class);
        Bundle bundle = new Bundle();
        // The user goes in the bundle as a Serializable.
        bundle.putSerializable("profil", user);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void expandAppbar(boolean expand) {
        // Called from the comment page; the app bar changes on the UI thread.
        runOnUiThread(() -> appbar.setExpanded(expand));
    }

    public void cancelToClick() {
        sendBox.cancelToClick();
    }

    public void expandSendbox() {
        sendBox.expand();
    }

    /**
     * Photos were sent for this product (broadcast UPDATE_PRODUCT).
     */
    @Override
    public void updateProduct(ProductLight productLight) {
        // Ignored before a product has loaded or when the broadcast carries no product.
        if (product == null || productLight == null) {
            return;
        }
        // The flags are copied at once and the views are repainted on the UI thread.
        product.setHasPhotoObsolete(productLight.isHasPhotoObsolete());
        product.setCan_add_photo(productLight.isCan_add_photo());
        runOnUiThread(() -> {
            renderHeaderMessage();
            renderMenu();
            // renderPage also shows or hides the photo button, which depends on these flags.
            renderPage(viewPagerNav.getCurrentItem());
        });
    }

    /**
     * After a login the product is asked again, since likes, favorites and subscription are per
     * user.
     */
    @Override
    public void refreshAfterLogin() {
        runOnUiThread(() -> {
            sendBox.paintUser();
            if (ean != null && !ean.equals("")) {
                // When the no-product block is showing, the spinner takes its place during the
                // reload.
                if (product == null) {
                    progressBar.setVisibility(View.VISIBLE);
                    layoutNoProduit.setVisibility(View.GONE);
                }
                loadProduct();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3 is the change screen; 103 means a change was sent.
        if (requestCode == 3 && resultCode == 103) {
            loadProduct();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver registered in onCreate is unregistered here.
        if (productBroadcastReceiver != null) {
            unregisterReceiver(productBroadcastReceiver);
        }
        if (loginBroadcastReceiver != null) {
            unregisterReceiver(loginBroadcastReceiver);
        }
    }
}

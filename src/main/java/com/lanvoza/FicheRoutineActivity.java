/*
 * Shows one routine or bathroom and lets its owner or editors change it. It works out which
 * routine to show from intent extras or a deep link, and fetches it through RoutineApi when only
 * an id and hash are known. afterInit then builds the menus and click handlers from the current
 * routine and ends with refresh(), which paints every section; each server reload re-enters
 * afterInit, so handlers are rebuilt against the new object. Bathrooms have two layouts chosen by
 * currentCategory: a category list with expiring products, or one category's paginated products.
 * Edits update local state first, roll back in error callbacks, and broadcast UPDATE_ROUTINE on
 * success.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanvoza.adapter.BathroomUserAdapter;
import com.lanvoza.adapter.CommentPreviewAdapter;
import com.lanvoza.adapter.RecyclerMoveRowCallback;
import com.lanvoza.adapter.RoutineApercuAdapter;
import com.lanvoza.adapter.RoutineProductsAdapter;
import com.lanvoza.adapter.RoutineProductsCategoryAdapter;
import com.lanvoza.api.Api;
import com.lanvoza.api.CommentApi;
import com.lanvoza.api.RoutineApi;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.SearchRoutineDelegate;
import com.lanvoza.listener.RecyclerViewScrollListener;
import com.lanvoza.model.APICommentResponse;
import com.lanvoza.model.BannerImage;
import com.lanvoza.model.BannerImageInferface;
import com.lanvoza.model.BottomSheetDialogMenuItem;
import com.lanvoza.model.Comment;
import com.lanvoza.model.Filtre;
import com.lanvoza.model.HandleLinkClickInsideTextView;
import com.lanvoza.model.HistoryFavorites;
import com.lanvoza.model.LoginInterface;
import com.lanvoza.model.Media;
import com.lanvoza.model.PremiumInterface;
import com.lanvoza.model.ProductDetail;
import com.lanvoza.model.ProductItem;
import com.lanvoza.model.Routine;
import com.lanvoza.model.RoutineCategory;
import com.lanvoza.model.RoutineInferface;
import com.lanvoza.model.RoutineProduct;
import com.lanvoza.model.User;
import com.lanvoza.model.ValeurFiltre;
import com.lanvoza.receiver.LoginBroadcastReceiver;
import com.lanvoza.receiver.PremiumBroadcastReceiver;
import com.lanvoza.receiver.RoutineBroadcastReceiver;
import com.lanvoza.receiver.UnsplashImageBroadcastReceiver;
import com.lanvoza.tools.BitmapScaler;
import com.lanvoza.tools.BlurHashDecoder;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.IBLinearLayoutManager;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.RoundedTransformation;
import com.lanvoza.tools.SearchBuilder;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.lanvoza.view.BottomSheetDialogMenu;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

@EActivity(R.layout.activity_fiche_routine)
public class FicheRoutineActivity extends CameraPermissionActivity implements RoutineInferface, BannerImageInferface, LoginInterface, PremiumInterface {

    /**
     * Tag for the crop-result log lines. It is built from the runtime class, so the generated
     * subclass FicheRoutineActivity_ logs under its own name.
     */
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    @ViewById(R.id.loader)
    LinearLayout loader;
    @ViewById(R.id.nestedScrollView)
    NestedScrollView nestedScrollView;
    @ViewById(R.id.imageViewBack)
    ImageView imageViewBack;
    @ViewById(R.id.imageViewFavori)
    ImageView imageViewFavori;
    @ViewById(R.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;
    @ViewById(R.id.linearLayoutEdit)
    LinearLayout linearLayoutEdit;
    @ViewById(R.id.imageViewVisibility)
    ImageView imageViewVisibility;
    @ViewById(R.id.imageViewHeaderCollapsed)
    ImageView imageViewHeaderCollapsed;
    @ViewById(R.id.textViewTitle)
    TextView textViewTitle;
    @ViewById(R.id.textViewTitleCollapsed)
    TextView textViewTitleCollapsed;
    @ViewById(R.id.buttonAddBanner)
    Button buttonAddBanner;
    @ViewById(R.id.buttonAddDescription)
    Button buttonAddDescription;
    @ViewById(R.id.buttonEdit)
    Button buttonEdit;
    @ViewById(R.id.buttonEditCategory)
    Button buttonEditCategory;
    @ViewById(R.id.linearLayoutMedias)
    LinearLayout linearLayoutMedias;
    @ViewById(R.id.linearLayoutVisibility)
    LinearLayout linearLayoutVisibility;
    @ViewById(R.id.imageViewMoins)
    ImageView imageViewMoins;
    @ViewById(R.id.imageViewPlus)
    ImageView imageViewPlus;
    @ViewById(R.id.textViewLike)
    TextView textViewLike;
    @ViewById(R.id.linearLayoutPlusMoins)
    LinearLayout linearLayoutPlusMoins;
    @ViewById(R.id.linearLayoutEmptyDescription)
    LinearLayout linearLayoutEmptyDescription;
    @ViewById(R.id.expandableTextView)
    TextView expandableTextView;
    @ViewById(R.id.linearLayoutDate)
    LinearLayout linearLayoutDate;
    @ViewById(R.id.textViewDate)
    TextView textViewDate;
    @ViewById(R.id.horizontalScrollViewHashtags)
    HorizontalScrollView horizontalScrollViewHashtags;
    @ViewById(R.id.linearLayoutHashtags)
    LinearLayout linearLayoutHashtags;
    @ViewById(R.id.horizontalScrollViewButtons)
    HorizontalScrollView horizontalScrollViewButtons;
    @ViewById(R.id.linearLayoutPremium)
    LinearLayout linearLayoutPremium;
    @ViewById(R.id.imageViewPremium)
    ImageView imageViewPremium;
    @ViewById(R.id.linearLayoutInvites)
    LinearLayout linearLayoutInvites;
    @ViewById(R.id.linearLayoutInvite)
    LinearLayout linearLayoutInvite;
    @ViewById(R.id.linearLayoutCountComments)
    LinearLayout linearLayoutCountComments;
    @ViewById(R.id.linearLayoutNoProduct)
    LinearLayout linearLayoutNoProduct;
    @ViewById(R.id.linearLayoutProducts)
    LinearLayout linearLayoutProducts;
    @ViewById(R.id.recyclerViewProducts)
    RecyclerView recyclerViewProducts;
    @ViewById(R.id.buttonAddProduct)
    MaterialButton buttonAddProduct;
    /**
     * Full-size header. Its measured height drives the collapse arithmetic in the scroll listener
     * and the offset at which the collapsed title starts to rise.
     */
    @ViewById(R.id.constraintLayoutHeader)
    ConstraintLayout constraintLayoutHeader;
    /**
     * Compact bar that fades in over the full header while scrolling. refreshNavigation forces it
     * visible on category screens, where the animation is off.
     */
    @ViewById(R.id.constraintLayoutHeaderCollapsed)
    ConstraintLayout constraintLayoutHeaderCollapsed;
    @ViewById(R.id.textViewCountComments)
    TextView textViewCountComments;
    @ViewById(R.id.imageViewProducts)
    AppCompatImageView imageViewProducts;
    @ViewById(R.id.textViewCountVues)
    TextView textViewCountVues;
    @ViewById(R.id.textViewNoProduct)
    TextView textViewNoProduct;
    @ViewById(R.id.textViewPremium)
    TextView textViewPremium;
    @ViewById(R.id.textViewBecomePremium)
    TextView textViewBecomePremium;
    @ViewById(R.id.textViewPremiumInvite)
    TextView textViewPremiumInvite;
    @ViewById(R.id.textViewCountComments2)
    TextView textViewCountComments2;
    @ViewById(R.id.textViewCountProduits)
    TextView textViewCountProduits;
    @ViewById(R.id.textViewTranslate)
    TextView textViewTranslate;
    @ViewById(R.id.linearLayoutSameAuthor)
    LinearLayout linearLayoutSameAuthor;
    @ViewById(R.id.recyclerViewSameAuthor)
    RecyclerView recyclerViewSameAuthor;
    @ViewById(R.id.buttonPublish)
    Button buttonPublish;
    @ViewById(R.id.linearLayoutRefused)
    LinearLayout linearLayoutRefused;
    @ViewById(R.id.floatingAddProduct)
    ExtendedFloatingActionButton floatingAddProduct;
    @ViewById(R.id.constraintLayoutAddProduct)
    ConstraintLayout constraintLayoutAddProduct;
    @ViewById(R.id.recyclerViewComments)
    RecyclerView recyclerViewComments;
    @ViewById(R.id.linearLayoutComments)
    LinearLayout linearLayoutComments;
    @ViewById(R.id.linearLayoutTranslate)
    LinearLayout linearLayoutTranslate;
    @ViewById(R.id.linearLayoutShare)
    LinearLayout linearLayoutShare;
    @ViewById(R.id.imageViewDefaultAvatar)
    ImageView imageViewDefaultAvatar;
    @ViewById(R.id.imageViewAvatar)
    ImageView imageViewAvatar;
    @ViewById(R.id.textViewAvatar)
    TextView textViewAvatar;
    @ViewById(R.id.textViewUsername)
    TextView textViewUsername;
    @ViewById(R.id.linearLayoutAvatar)
    LinearLayout linearLayoutAvatar;
    @ViewById(R.id.linearLayoutTitleComments)
    LinearLayout linearLayoutTitleComments;
    @ViewById(R.id.textViewClickRefusedReasons)
    TextView textViewClickRefusedReasons;
    @ViewById(R.id.textViewRefused)
    TextView textViewRefused;
    @ViewById(R.id.linearLayoutUser)
    LinearLayout linearLayoutUser;
    @ViewById(R.id.recyclerViewSimilar)
    RecyclerView recyclerViewSimilar;
    @ViewById(R.id.linearLayoutSimilar)
    LinearLayout linearLayoutSimilar;
    @ViewById(R.id.linearLayoutImageCredits)
    LinearLayout linearLayoutImageCredits;
    @ViewById(R.id.textViewImageAuthor)
    TextView textViewImageAuthor;
    @ViewById(R.id.textViewImageSource)
    TextView textViewImageSource;
    @ViewById(R.id.imageViewBannerMenu)
    ImageView imageViewBannerMenu;
    @ViewById(R.id.imageViewHeader)
    ImageView imageViewHeader;
    @ViewById(R.id.linearLayoutRowStats)
    LinearLayout linearLayoutRowStats;

    /**
     * Identify the routine to fetch when no Routine object came in the intent. They come from
     * extras, or are overwritten by a /routine/ deep link.
     */
    private String id, hash;
    /**
     * Registered while the activity is being constructed, since the Activity Result API requires
     * registration before the activity starts. Every crop, from camera or gallery, reports back to
     * onCropImageResult.
     */
    private final ActivityResultLauncher<CropImageContractOptions> cropImage = registerForActivityResult(new CropImageContract(), this::onCropImageResult);
    /**
     * One-shot request from the intent. refresh() clicks the moderation banner once, so its
     * reasons open, then clears this flag.
     */
    private boolean openRefused;
    private RoutineApi routineApi = new RoutineApi();
    private CommentApi commentApi = new CommentApi();
    /**
     * Set when an invite link arrives while logged out. refreshAfterLogin checks it and retries
     * the join with idInvite and hashInvite.
     */
    private boolean joinInviteToDo = false;
    /**
     * Computed in afterInit from routine.canEdit(user). It gates banner and description editing,
     * the publish button, drag-and-drop and the moderation banner, and it turns off voting on the
     * routine for editors.
     */
    private boolean canEdit = false;
    /**
     * Passed to searchSameAuthor when the same-author row is filled for routine-type pages.
     */
    private SearchBuilder searchBuilder = new SearchBuilder();
    /**
     * refresh() clears it again once it has used it to force a new top-comments request.
     */
    private boolean fromPullToRefresh = false; //recoit true quand pull to refresh
    /**
     * Decides what the next tap on the translate row does: false translates, true goes back to the
     * original texts.
     */
    private boolean isTranslated = false; //recoit true quand les textes sont traduits
    /**
     * Read once in onCreate. refresh() passes it as the initial translate flag to
     * refreshTitleAndDescriptionAndProducts.
     */
    private boolean isAutoTranslate; //recoit settings.auto_translate_comments
    /**
     * Read by onCameraPermissionGranted. The camera menu entry sets camera-only before asking
     * permission.
     */
    private boolean withCamera = true, withGallery = true; //recoit selon bouton source cliqué, sera utilisé lorsque l'utilisateur aura accepté la permission
    /**
     * The copy written by handleCropImageResult. resizeImage overwrites this file in place with
     * the scaled and rotated bitmap.
     */
    private File localImage; //contient la dernière image sélectionnée par l'utilisateur avant le traitement de resize
    private LoginBroadcastReceiver loginBroadcastReceiver;
    private PremiumBroadcastReceiver premiumBroadcastReceiver;
    private RoutineBroadcastReceiver routineBroadcastReceiver;
    private UnsplashImageBroadcastReceiver unsplashImageBroadcastReceiver;
    /**
     * When present, onCreate opens the add-product editor for it straight away.
     */
    private ProductDetail product; //recoit produit s'il a été envoyé dans l'intent
    /**
     * Kept so the join can be retried in refreshAfterLogin after the login screen returns.
     */
    private String idInvite, hashInvite;
    private MenuItem menuFavorites, menuPublish;
    private UserUtils userUtils;
    /**
     * null means the routine-level screen. A value, which only arrives through the category extra,
     * turns a bathroom page into that category's product list: the header animation stops,
     * pull-to-refresh pages through callApiPage, and updateProduct becomes active.
     */
    private RoutineCategory currentCategory = null;
    /**
     * Last scrollY recorded by the header animation. refreshNavigation scrolls back to it after a
     * reload, so the list keeps its place.
     */
    private int currentScrollTop = 0;
    /**
     * isLoadingMore makes callApiPage append instead of replace. isPaginationEnabled is switched
     * on for category mode and by forcePaginationRefresh, and off when a page comes back empty,
     * which stops further load-more requests.
     */
    private boolean isLoadingMore = false;
    private boolean isPaginationEnabled = false;
    /**
     * Set by updateRoutine when a bathroom update arrives while this screen is not visible.
     * onResume then does the deferred reload.
     */
    private boolean pullToRefreshToDo = false;
    private Routine routine;
    private User user;
    private BottomSheetDialogMenu bottomSheetDialogMenuEdit, bottomSheetDialogMenuBannerSource, bottomSheetDialogMenuBannerEdit;
    private ProfileDialogFragment_ profilDialog;
    private BathroomUserAdapter bathroomUserAdapter;
    private RoutineProductsAdapter routineProductsAdapter;
    private RoutineProductsCategoryAdapter routineProductsCategoryAdapter;
    /**
     * null until the first top-comments response. refresh() only asks again while it is null or
     * after a pull-to-refresh.
     */
    private ArrayList<Comment> topComments;
    private CommentFragment commentFragment;
    /**
     * Category-mode scroll listener that requests further pages. forcePaginationRefresh resets it
     * before reloading page 1.
     */
    private RecyclerViewScrollListener recyclerViewScrollListener;
    /**
     * Created with the products adapter in refresh(). The category pagination listener is built on
     * it, so refresh must have run before refreshNavigation's category branch.
     */
    private LinearLayoutManager linearLayoutManager;
    /**
     * Comment id taken from a /c/ deep link and forwarded to the comments screen.
     */
    private String scrollToCommentId;

    /**
     * Reads every input before the views exist: extras, an optional deep link and an optional
     * product to add. It registers the four broadcast receivers, which onDestroy releases, and
     * caches the auto-translate setting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared user/session helper, used throughout for login state, the current user and
        // settings.
        userUtils = UserUtils.getInstance(this);

        Intent intent = getIntent();
        // null when the screen was opened by id and hash or by a link; init() then shows the
        // loader and fetches the routine.
        routine = (Routine) intent.getSerializableExtra("routine");
        // refreshNavigation opens category screens by passing both the routine and the tapped
        // category, so a non-null value here means a category page.
        currentCategory = (RoutineCategory) intent.getSerializableExtra("category"); //used for bathroom category case
        product = (ProductDetail) intent.getSerializableExtra("product");
        id = intent.getStringExtra("id");
        hash = intent.getStringExtra("hash");
        // Defaults to false, so the moderation details only open by themselves when the caller
        // asks for it.
        openRefused = intent.getBooleanExtra("openRefused", false);

        //UNIVERSAL LINK INTENT
        String uri_action = intent.getAction();
        // Deep links carry ACTION_VIEW and a data URI. Each pattern below scans the whole URI
        // string, and when a pattern matches several times the last match wins.
        Uri uri_data = intent.getData();
        if (uri_data != null && uri_action != null && uri_action.equals("android.intent.action.VIEW")) {
            // Example: a path containing /routine/123-ab9c gives group 1 "123-ab9c", which splits
            // into id "123" and hash "ab9c". The hash part cannot contain a hyphen, so the split
            // always yields exactly two parts.
            Pattern idPattern = Pattern.compile("/routine/([0-9]+-[0-9a-z]+)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = idPattern.matcher(uri_data.toString());
            while (matcher.find()) {
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    String[] tmp = matcher.group(i).split("-");
                    id = tmp[0];
                    hash = tmp[1];
                }
            }

            // A /c/NNN segment redirects to the comments screen for that comment. It runs after
            // the /routine/ match, so id already holds the routine id when both appear in one URL.
            // finish() does not stop the rest of onCreate, so the receivers below are still
            // registered and onDestroy still releases them.
            Pattern idPattern2 = Pattern.compile("/c/([0-9]+)", Pattern.CASE_INSENSITIVE);
            matcher = idPattern2.matcher(uri_data.toString());
            while (matcher.find()) {
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    scrollToCommentId = matcher.group(i);
                    //When ID comment is found, we redirect to CommentsRoutineActivity
                    Bundle bundle = new Bundle();
                    Intent secondIntent = new Intent(this, CommentsRoutineActivity_.class);
                    bundle.putString("id_commentaire", scrollToCommentId);
                    bundle.putString("id", id);
                    secondIntent.putExtras(bundle);
                    startActivity(secondIntent);
                    this.finish();
                }
            }

            // Invite links join at once when logged in. Otherwise the login screen opens and
            // joinInviteToDo is raised, so refreshAfterLogin can retry with the saved idInvite and
            // hashInvite.
            Pattern idPattern3 = Pattern.compile("/bathroom/invite/([0-9]+-[0-9a-z]+)", Pattern.CASE_INSENSITIVE);
            matcher = idPattern3.matcher(uri_data.toString());
            while (matcher.find()) {
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    String[] tmp = matcher.group(i).split("-");
                    idInvite = tmp[0];
                    hashInvite = tmp[1];
                    if (userUtils.isConnect()) {
                        joinInvite(idInvite, hashInvite);
                    } else {
                        Intent loginIntent = new Intent(FicheRoutineActivity.this, LoginActivity_.class);
                        startActivity(loginIntent);
                        joinInviteToDo = true;
                    }
                }
            }
        }

        //IF PRODUCT IS SENT VIA INTENT
        if (product != null) {
            // Only EANs, id, brand, name and thumbnail are copied. The thumbnail goes into the
            // product's image field.
            RoutineProduct routineProduct = new RoutineProduct();
            ProductItem productItem = new ProductItem();
            productItem.setEan(product.getEans());
            productItem.setId(product.getId());
            productItem.setMarque_produit(product.getMarque_produit());
            productItem.setNom_produit(product.getNom_produit());
            productItem.setImage_produit(product.getMiniature());
            routineProduct.setProductItem(productItem);
            Intent intentProduct = new Intent(this, EditProductRoutineActivity_.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("routine", routine);
            bundle.putSerializable("routineProduct", routineProduct);
            bundle.putInt("position", 0);
            bundle.putInt("mode", EditProductRoutineActivity.MODE_ADD);
            intentProduct.putExtras(bundle);
            startActivity(intentProduct);
        }

        // Each receiver gets this activity through an interface it implements. The interface
        // methods at the end of the class (updateRoutine, updateProduct, bannerImageSelected,
        // refreshAfterLogin, refreshAfterPremium) are where the app's broadcasts come back in.
        routineBroadcastReceiver = new RoutineBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanvoza.UPDATE_ROUTINE");
        intentFilter.addAction("com.lanvoza.UPDATE_ROUTINE_PRODUCT");
        // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts from this app. To match, every
        // broadcast this activity sends sets its own package.
        registerReceiver(routineBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        unsplashImageBroadcastReceiver = new UnsplashImageBroadcastReceiver(this);
        IntentFilter intentFilterUnsplash = new IntentFilter("com.lanvoza.IMAGE_SELECTED");
        registerReceiver(unsplashImageBroadcastReceiver, intentFilterUnsplash, Context.RECEIVER_NOT_EXPORTED);

        loginBroadcastReceiver = new LoginBroadcastReceiver(this);
        IntentFilter intentFilterLogin = new IntentFilter("com.lanvoza.REFRESH_AFTER_LOGIN");
        registerReceiver(loginBroadcastReceiver, intentFilterLogin, Context.RECEIVER_NOT_EXPORTED);

        premiumBroadcastReceiver = new PremiumBroadcastReceiver(this);
        IntentFilter intentFilterPremium = new IntentFilter("com.lanvoza.PREMIUM_ACTIVE");
        registerReceiver(premiumBroadcastReceiver, intentFilterPremium, Context.RECEIVER_NOT_EXPORTED);

        //SETTINGS
        isAutoTranslate = userUtils.getSettings("auto_translate_comments").equals("1");
    }

    /**
     * Runs once the views are injected. It installs the scroll listener that animates the header,
     * then shows the content: from a routine that came with the intent, or from one fetched by id.
     */
    @AfterViews
    void init() {
        // Goes through the normal back handling, so the activity simply finishes.
        imageViewBack.setOnClickListener(v -> FicheRoutineActivity.this.onBackPressed());
        // Favourite star and banner menu stay hidden until afterInit and paintBanner know the
        // routine and the edit rights.
        imageViewFavori.setVisibility(View.GONE);
        imageViewBannerMenu.setVisibility(View.GONE);
        // One listener drives two effects. The add-product button shrinks or extends with scroll
        // direction on bathrooms, and the header collapses on screens without a current category.
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {

            //FAB RECYCLERVIEW PRODUCTS (only for bathroom)
            if (routine.getType().equals("bathroom")) {
                // Scrolling down shrinks the extended button to its icon, scrolling up restores
                // the label, and an unchanged scrollY leaves it as it is.
                if (scrollY > oldScrollY) {
                    //scroll down
                    if (floatingAddProduct.isExtended()) {
                        floatingAddProduct.shrink();
                    }
                } else if (scrollY < oldScrollY) {
                    //scroll up
                    if (!floatingAddProduct.isExtended()) {
                        floatingAddProduct.extend();
                    }
                }
            }

            //BEGIN HEADER ANIMATION
            if (currentCategory == null) {
                currentScrollTop = scrollY;
                float headerCollapsedHeight = constraintLayoutHeaderCollapsed.getHeight();
                float headerCollapsedTitleHeight = textViewTitleCollapsed.getHeight();
                float headerHeight = constraintLayoutHeader.getHeight();

                // Clamps overscroll so negative scrollY values count as 0 in the fades and
                // offsets.
                float scrollYPositive = scrollY;
                if (scrollYPositive < 0) scrollYPositive = 0;

                // collapsedY is the top margin that centres the collapsed title vertically.
                // Example: bar 168px and title 56px give (168-56)/2 = 56.
                float collapsedY = (headerCollapsedHeight - headerCollapsedTitleHeight) / 2;
                // Scroll distance at which the collapsed title starts to rise: full header plus
                // 16px minus the bar height. With a 600px header and a 168px bar: 600+16-168 =
                // 448.
                float limitTitleCollapse = headerHeight + 16 - headerCollapsedHeight;

                // The collapsed title starts just below the bar (top margin = bar height) and
                // moves up one pixel per pixel scrolled past the limit. Example: scrollY 500 gives
                // 168-(500-448) = 116; scrollY 600 gives 16, which the next line raises back to
                // 56.
                float titleCollapsedY = headerCollapsedHeight;
                if (scrollYPositive > limitTitleCollapse) {
                    titleCollapsedY -= (scrollYPositive - limitTitleCollapse);
                }

                if (titleCollapsedY < collapsedY) titleCollapsedY = collapsedY;

                // Base start margin of the collapsed title is 16dp. The block below adds up to
                // 48dp more as the title moves up.
                int titleCollapsedDpToPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
                int titleDpToPx = 0;
                int dpToPx = 0;
                // Moves both titles to the right in proportion to how far the collapsed title has
                // risen. Example at density 3 with y = 116: translationY 52, distanceTotal 112,
                // shift 144px, pixelTarget 52*144/112 ≈ 66.9. The compound += on ints truncates,
                // so the full title gets start +66 and end -66, and the collapsed title 48+66 =
                // 114.
                if (titleCollapsedY < headerCollapsedHeight) {
                    float translationY = headerCollapsedHeight - titleCollapsedY; //espace restant par rapport à une position en tête du header
                    int shiftDpToPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
                    float distanceTotal = headerCollapsedHeight - collapsedY; //distance totale entre la position actuelle et la position finale
                    float pixelTarget = translationY * shiftDpToPx / distanceTotal; //valeur à appliquer en MarginStart
                    dpToPx += pixelTarget;
                    titleCollapsedDpToPx += pixelTarget;
                    titleDpToPx -= pixelTarget;
                }

                //alpha title and collapsed header
                float headerAlpha = scrollYPositive / (headerHeight - headerCollapsedHeight);
                // The full title stays opaque while the collapsed title is still at or below
                // 168-56 = 112, is fully transparent once it reaches its centred 56, and in
                // between fades as y/56-1 (y = 84 gives 0.5), so the two titles cross-fade.
                float titleAlpha;
                if (titleCollapsedY >= (headerCollapsedHeight - headerCollapsedTitleHeight)) {
                    titleAlpha = 1;
                } else if (titleCollapsedY <= collapsedY) {
                    titleAlpha = 0;
                } else {
                    titleAlpha = (titleCollapsedY / collapsedY) - 1;
                }

                constraintLayoutHeaderCollapsed.setAlpha(headerAlpha);

                ConstraintLayout.LayoutParams layoutParamsTitleCollapsed = (ConstraintLayout.LayoutParams) textViewTitleCollapsed.getLayoutParams();
                // The negative end margin on the full title matches its start margin, so the title
                // slides sideways instead of getting narrower.
                layoutParamsTitleCollapsed.topMargin = (int) titleCollapsedY;
                layoutParamsTitleCollapsed.setMarginStart(titleCollapsedDpToPx);
                textViewTitleCollapsed.setLayoutParams(layoutParamsTitleCollapsed);

                LinearLayout.LayoutParams layoutParamsTitle = (LinearLayout.LayoutParams) textViewTitle.getLayoutParams();
                layoutParamsTitle.setMarginStart(dpToPx);
                layoutParamsTitle.setMarginEnd(titleDpToPx);
                textViewTitle.setLayoutParams(layoutParamsTitle);
                textViewTitle.setAlpha(titleAlpha);

                // At the very top the collapsed bar is removed (GONE) instead of being left at
                // alpha 0.
                if (scrollYPositive > 0) {
                    constraintLayoutHeaderCollapsed.setVisibility(View.VISIBLE);
                } else {
                    constraintLayoutHeaderCollapsed.setVisibility(View.GONE);
                }
            }
            //END HEADER ANIMATION
        });

        // Without a routine the content stays hidden behind the loader until callApiGetAndRefresh
        // calls afterInit. If id is also null, no request is made and the loader stays.
        if (routine == null) {
            loader.setVisibility(View.VISIBLE);
            nestedScrollView.setVisibility(View.GONE);

            if (id != null)
                callApiGetAndRefresh(id, hash, false);
        } else {
            afterInit();
        }
    }

    /**
     * Request code 2 is the login screen opened by the favourite and vote buttons. Result 100 from
     * it reruns afterInit so user and canEdit reflect the new session; any other result goes to
     * the parent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 2 && resultCode == 100) {
            //Suite retour d'un login via requestCode = 2
            afterInit();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Needs routine to be set. It resolves the user and edit rights, blocks non-owners from
     * private routines, builds the favourite toggle, the three bottom-sheet menus, voting,
     * sharing, publishing and translation handlers, then calls refresh(). It runs again after
     * every server reload, so handlers always capture the current state.
     */
    private void afterInit() {
        // user stays null when logged out, and canEdit then keeps its current value.
        if (userUtils.isConnect()) {
            user = userUtils.getUser();
            if (routine.canEdit(user)) {
                canEdit = true;
            }
        }

        //DETECT IF IS A PRIVATE ROUTINE
        boolean isPrivate = false;
        // Owners always get in. Anyone else, logged-out visitors included since user is null for
        // them, is refused when the visibility filter's first selected value is "private".
        if (user == null || !user.getId().equals(routine.getUser().getId())) {
            //user is not owner
            for (Filtre filtre : routine.getOtherFilters()) {
                if (filtre.getKey().equals("visibility") && filtre.getValeursFiltreSelected().get(0).getValeur().equals("private")) {
                    isPrivate = true;
                }
            }
        }
        // OK, cancel and dismiss all finish the activity, so any way of closing the dialog leaves
        // the screen.
        if (isPrivate) {
            //privateRoutine
            AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
            alertDialog.setTitle(getString(R.string.unauthorizedAccess));
            alertDialog.setMessage(getString(R.string.privateRoutine));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog1, id1) -> {
                finish();
            });
            alertDialog.setOnCancelListener(dialog1 -> finish());
            alertDialog.setOnDismissListener(dialog1 -> finish());
            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
        } else {
            // The stat call is sent only for routine-type pages viewed by someone without edit
            // rights.
            if (routine.getType().equals("routine") && !canEdit) {
                routineApi.stat(routine.getId());
            }

            //BEGIN TOP MENU
            if (routine.is_favorite()) {
                imageViewFavori.setImageDrawable(getDrawable(R.drawable.ic_star_filled_pink__24));
                imageViewFavori.setColorFilter(getColor(R.color.yellow));
            } else {
                imageViewFavori.setImageDrawable(getDrawable(R.drawable.ic_star_grey__24));
                imageViewFavori.setColorFilter(getColor(R.color.white));
            }
            imageViewFavori.setVisibility(View.VISIBLE);
            // The star flips at once. The model flag changes only in apiResult, which touches no
            // view, and apiError restores the star on the UI thread and shows the server message.
            // Logged-out taps open login with request code 2.
            imageViewFavori.setOnClickListener(v -> {
                if (userUtils.isConnect()) {
                    if (routine.is_favorite()) {
                        //ROUTINE IS FAVORITE -> REMOVE FROM FAVORITES
                        imageViewFavori.setImageDrawable(getDrawable(R.drawable.ic_star_grey__24));
                        imageViewFavori.setColorFilter(getColor(R.color.white));

                        routineApi.deleteFavorite(routine.getId(), new ApiDelegate<Object>() {
                            @Override
                            public void apiResult(Object obj) {
                                routine.setIs_favorite(false);
                            }

                            @Override
                            public void apiError(int errorCode, String errorDesc) {
                                runOnUiThread(() -> {
                                    imageViewFavori.setImageDrawable(getDrawable(R.drawable.ic_star_filled_pink__24));
                                    imageViewFavori.setColorFilter(getColor(R.color.yellow));
                                    Toast.makeText(FicheRoutineActivity.this, errorDesc, Toast.LENGTH_LONG).show();
                                });
                            }
                        });
                    } else {
                        //ROUTINE IS NOT FAVORITE -> ADD TO FAVORITES
                        imageViewFavori.setImageDrawable(getDrawable(R.drawable.ic_star_filled_pink__24));
                        imageViewFavori.setColorFilter(getColor(R.color.yellow));

                        routineApi.addFavorite(routine.getId(), new ApiDelegate<Object>() {
                            @Override
                            public void apiResult(Object obj) {
                                routine.setIs_favorite(true);
                            }

                            @Override
                            public void apiError(int errorCode, String errorDesc) {
                                runOnUiThread(() -> {
                                    imageViewFavori.setImageDrawable(getDrawable(R.drawable.ic_star_grey__24));
                                    imageViewFavori.setColorFilter(getColor(R.color.white));
                                    Toast.makeText(FicheRoutineActivity.this, errorDesc, Toast.LENGTH_LONG).show();
                                });
                            }
                        });
                    }
                } else {
                    Intent intentLogin = new Intent(this, LoginActivity_.class);
                    startActivityForResult(intentLogin, 2);
                }
            });
            //END TOP MENU

            //BEGIN SOURCE BANNER MENU
            bottomSheetDialogMenuBannerSource = new BottomSheetDialogMenu(FicheRoutineActivity.this);

            ArrayList<BottomSheetDialogMenuItem> bottomSheetDialogMenuItems = new ArrayList<>();
            bottomSheetDialogMenuItems.add(new BottomSheetDialogMenuItem(getDrawable(R.drawable.ic_camera_white__24), null, getString(R.string.takePhoto), (bottomSheetDialogMenuItem, viewId) -> {
                withCamera = true;
                withGallery = false;
                requestCameraPermission();
                bottomSheetDialogMenuBannerSource.hide();
            }));
            bottomSheetDialogMenuItems.add(new BottomSheetDialogMenuItem(getDrawable(R.drawable.ic_picture__32), null, getString(R.string.chooseExistingImage), (bottomSheetDialogMenuItem, viewId) -> {
                startCrop(true, false);
                bottomSheetDialogMenuBannerSource.hide();
            }));
            bottomSheetDialogMenuItems.add(new BottomSheetDialogMenuItem(getDrawable(R.drawable.ic_search_grey__24), null, getString(R.string.searchUnsplash), (bottomSheetDialogMenuItem, viewId) -> {
                Intent intentUnsplash = new Intent(this, UnsplashActivity_.class);
                Bundle bundleUnsplash = new Bundle();
                bundleUnsplash.putSerializable("routine", routine);
                intentUnsplash.putExtras(bundleUnsplash);
                startActivity(intentUnsplash);
                bottomSheetDialogMenuBannerSource.hide();
            }));
            bottomSheetDialogMenuBannerSource.setTitle(getString(R.string.image));
            bottomSheetDialogMenuBannerSource.setItems(bottomSheetDialogMenuItems);
            bottomSheetDialogMenuBannerSource.init(R.layout.bottom_sheet_menu);
            buttonAddBanner.setOnClickListener(view -> {
                bottomSheetDialogMenuBannerSource.show();
            });
            //END SOURCE BANNER MENU

            //BEGIN EDIT BANNER MENU
            bottomSheetDialogMenuBannerEdit = new BottomSheetDialogMenu(FicheRoutineActivity.this);

            ArrayList<BottomSheetDialogMenuItem> bottomSheetDialogMenuBannerEditItems = new ArrayList<>();
            bottomSheetDialogMenuBannerEditItems.add(new BottomSheetDialogMenuItem(getDrawable(R.drawable.ic_edit__24), null, getString(R.string.modify), (bottomSheetDialogMenuItem, viewId) -> {
                bottomSheetDialogMenuBannerEdit.hide();
                bottomSheetDialogMenuBannerSource.show();
            }));
            bottomSheetDialogMenuBannerEditItems.add(new BottomSheetDialogMenuItem(getDrawable(R.drawable.ic_trash_red__36), null, getString(R.string.delete), (bottomSheetDialogMenuItem, viewId) -> {
                AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                alertDialog.setTitle(getResources().getString(R.string.confirmDeletePhoto));
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog1, id1) -> dialog1.dismiss());
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.delete), (dialog12, which) -> {
                    routineApi.deleteBanner(routine.getId(), new ApiDelegate<Object>() {
                        @Override
                        public void apiResult(Object obj) {
                            runOnUiThread(() -> {
                                routine.setBanner(null);
                                paintBanner(null);
                            });
                        }

                        @Override
                        public void apiError(int errorCode, String errorDesc) {
                            runOnUiThread(() -> {
                                AlertDialog alertDialog1 = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                                alertDialog1.setMessage(errorDesc);
                                alertDialog1.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, id) -> {
                                    alertDialog1.cancel();
                                });
                                alertDialog1.show();
                                alertDialog1.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                            });
                        }
                    });
                    // The sheet is hidden as soon as the request is sent, without waiting for the
                    // result.
                    bottomSheetDialogMenuBannerEdit.hide();
                });

                alertDialog.show();
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
            }, true));
            bottomSheetDialogMenuBannerEdit.setTitle(getString(R.string.image));
            bottomSheetDialogMenuBannerEdit.setItems(bottomSheetDialogMenuBannerEditItems);
            bottomSheetDialogMenuBannerEdit.init(R.layout.bottom_sheet_menu);
            imageViewBannerMenu.setOnClickListener(view -> {
                bottomSheetDialogMenuBannerEdit.show();
            });
            //END EDIT BANNER MENU

            //BEGIN MENU
            bottomSheetDialogMenuEdit = new BottomSheetDialogMenu(FicheRoutineActivity.this);

            ArrayList<BottomSheetDialogMenuItem> bottomSheetDialogMenuEditItems = new ArrayList<>();
            bottomSheetDialogMenuEditItems.add(new BottomSheetDialogMenuItem(getDrawable(R.drawable.ic_edit__24), null, getString(R.string.modify), (bottomSheetDialogMenuItem, viewId) -> {
                Intent intentEdit = new Intent(this, EditRoutineActivity_.class);
                Bundle bundleEdit = new Bundle();
                bundleEdit.putSerializable("routine", routine);
                intentEdit.putExtras(bundleEdit);
                startActivity(intentEdit);
                bottomSheetDialogMenuEdit.hide();
            }));
            bottomSheetDialogMenuEditItems.add(new BottomSheetDialogMenuItem(getDrawable(R.drawable.ic_edit_square_grey__32), null, getString(R.string.editDescription), (bottomSheetDialogMenuItem, viewId) -> {
                openActivityEditDescription(bottomSheetDialogMenuEdit);
            }));

            // The empty-description row, the add-description button and the menu entry all open
            // the same editor, which also hides the edit sheet.
            linearLayoutEmptyDescription.setOnClickListener(v -> {
                openActivityEditDescription(bottomSheetDialogMenuEdit);
            });
            buttonAddDescription.setOnClickListener(v -> {
                openActivityEditDescription(bottomSheetDialogMenuEdit);
            });

            // Opens the author's profile, passing the routine's user object.
            linearLayoutAvatar.setOnClickListener(v -> {
                Intent intentProfil = new Intent(this, FicheProfilActivity_.class);
                Bundle bundleProfil = new Bundle();
                bundleProfil.putSerializable("profil", routine.getUser());
                intentProfil.putExtras(bundleProfil);
                startActivity(intentProfil);
            });

            // The owner test comes first, so an owner who is also listed as a contributor gets
            // Delete, not Leave.
            if (userUtils.isConnect()) {
                if (routine.isProprietaire(userUtils.getUser())) {
                    // The confirmation text depends on the type. On success a DELETE_ROUTINE
                    // broadcast carries the id, limited to this app's package, and the screen
                    // closes; on failure a dialog shows the server message and the screen stays.
                    bottomSheetDialogMenuEditItems.add(new BottomSheetDialogMenuItem(getDrawable(R.drawable.ic_trash_red__36), null, getString(R.string.delete), (bottomSheetDialogMenuItem, viewId) -> {
                        int idString;
                        if (routine.getType().equals("bathroom")) {
                            idString = R.string.confirmDeleteBathroom;
                        } else {
                            idString = R.string.confirmDeleteRoutine;
                        }
                        AlertDialog confirmDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                        confirmDialog.setTitle(getResources().getString(idString));
                        confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog1, id1) -> dialog1.dismiss());
                        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.delete), (dialog13, which) -> {
                            bottomSheetDialogMenuEdit.hide();
                            routineApi.delete(routine.getId(), new ApiDelegate<Object>() {
                                @Override
                                public void apiResult(Object obj) {
                                    runOnUiThread(() -> {
                                        Intent intentDelete = new Intent("com.lanvoza.DELETE_ROUTINE");
                                        Bundle bundleDelete = new Bundle();
                                        bundleDelete.putString("routineId", routine.getId());
                                        intentDelete.putExtras(bundleDelete);
                                        intentDelete.setPackage(getPackageName());
                                        sendBroadcast(intentDelete);
                                        FicheRoutineActivity.this.finish();
                                    });
                                }

                                @Override
                                public void apiError(int errorCode, String errorDesc) {
                                    runOnUiThread(() -> {
                                        AlertDialog errorDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                                        errorDialog.setMessage(errorDesc);
                                        errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog2, id2) -> {
                                            errorDialog.cancel();
                                        });
                                        errorDialog.show();
                                        errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                                    });
                                }
                            });
                        });

                        confirmDialog.show();
                        confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));

                    }, true));
                } else if (routine.getType().equals("bathroom") && routine.isContributeur(userUtils.getUser())) {
                    // Leaves with the current user's id. user is set here because afterInit reads
                    // it whenever the session is connected. Success sends the same DELETE_ROUTINE
                    // broadcast as a deletion and closes the screen.
                    bottomSheetDialogMenuEditItems.add(new BottomSheetDialogMenuItem(getDrawable(R.drawable.ic_logout_red__32), null, getString(R.string.leaveBathroom), (bottomSheetDialogMenuItem, viewId) -> {
                        AlertDialog confirmDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                        confirmDialog.setTitle(getResources().getString(R.string.confirmLeaveBathroom));
                        confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog1, id1) -> dialog1.dismiss());
                        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), (dialog13, which) -> {
                            bottomSheetDialogMenuEdit.hide();
                            routineApi.leave(routine.getId(), user.getId(), new ApiDelegate<Object>() {
                                @Override
                                public void apiResult(Object obj) {
                                    runOnUiThread(() -> {
                                        Intent intentDelete = new Intent("com.lanvoza.DELETE_ROUTINE");
                                        Bundle bundleDelete = new Bundle();
                                        bundleDelete.putString("routineId", routine.getId());
                                        intentDelete.putExtras(bundleDelete);
                                        intentDelete.setPackage(getPackageName());
                                        sendBroadcast(intentDelete);
                                        FicheRoutineActivity.this.finish();
                                    });
                                }

                                @Override
                                public void apiError(int errorCode, String errorDesc) {
                                    runOnUiThread(() -> {
                                        AlertDialog errorDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                                        errorDialog.setMessage(errorDesc);
                                        errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog2, id2) -> {
                                            errorDialog.cancel();
                                        });
                                        errorDialog.show();
                                        errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                                    });
                                }
                            });
                        });

                        confirmDialog.show();
                        confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));

                    }, true));
                }
            }

            // The menu title is the routine title at the time afterInit ran; after an edit it is
            // refreshed by the next reload.
            bottomSheetDialogMenuEdit.setTitle(routine.getTitle());
            bottomSheetDialogMenuEdit.setItems(bottomSheetDialogMenuEditItems);
            bottomSheetDialogMenuEdit.init(R.layout.bottom_sheet_menu);
            buttonEdit.setOnClickListener(view -> {
                bottomSheetDialogMenuEdit.show();
            });
            //END MENU

            //BEGIN MENU CATEGORY
            buttonEditCategory.setOnClickListener(v -> {

                BottomSheetDialogMenu bottomSheetDialogMenuCategory = new BottomSheetDialogMenu(FicheRoutineActivity.this);
                ArrayList<BottomSheetDialogMenuItem> bottomSheetDialogMenuCategoryItems = new ArrayList<>();

                bottomSheetDialogMenuCategoryItems.add(new BottomSheetDialogMenuItem(getDrawable(R.drawable.ic_edit__24), null, getString(R.string.modify), (bottomSheetDialogMenuItem, viewId) -> {

                    // Both buttons get null listeners so that, after show(), the positive button
                    // can get its own OnClickListener. The dialog then no longer closes on every
                    // tap and only closes when the code cancels it.
                    AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                    alertDialog.setTitle(getString(R.string.categoryName));
                    final View view = getLayoutInflater().inflate(R.layout.dialog_add_category, null);
                    alertDialog.setView(view);
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.valid), (DialogInterface.OnClickListener) null);
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);

                    alertDialog.show();
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));

                    // Looked up after show(), because the dialog's content view only exists once
                    // it is shown. The field id comes from the dialog_add_category layout.
                    EditText editTextCategory = alertDialog.findViewById(R.id.editTextReportError);

                    editTextCategory.setText(currentCategory.getName());
                    editTextCategory.requestFocus();
                    // The keyboard is requested 200 ms after focus is given to the field.
                    editTextCategory.postDelayed(() -> {
                        Tools.showSoftKeyboard(FicheRoutineActivity.this, editTextCategory);
                    }, 200);

                    Button buttonSend = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    buttonSend.setTextColor(getColor(R.color.rose));
                    // The rename is applied at once: the model name and the collapsed title change
                    // and the dialog closes. On error both return to oldName with a toast; on
                    // success the whole routine is broadcast.
                    buttonSend.setOnClickListener((view1) -> {
                        buttonSend.setEnabled(false);
                        // Trimmed, so "  Soins " is sent as "Soins". A blank name returns early
                        // with the button disabled; the watcher below turns it back on once
                        // non-blank text is typed.
                        String newName = editTextCategory.getText().toString().trim();
                        if (newName.equals("")) {
                            return;
                        }

                        String oldName = currentCategory.getName();
                        routineApi.editCategory(currentCategory.getId(), newName, new ApiDelegate<Object>() {
                            @Override
                            public void apiResult(Object obj) {
                                runOnUiThread(() -> {
                                    sendBroadcastRoutine(routine);
                                });
                            }

                            @Override
                            public void apiError(int errorCode, String errorDesc) {
                                runOnUiThread(() -> {
                                    currentCategory.setName(oldName);
                                    textViewTitleCollapsed.setText(oldName);
                                    Toast.makeText(FicheRoutineActivity.this, errorDesc, Toast.LENGTH_LONG).show();
                                });
                            }
                        });

                        currentCategory.setName(newName);
                        textViewTitleCollapsed.setText(newName);
                        alertDialog.cancel();
                    });

                    Button buttonNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    buttonNegative.setOnClickListener(((view12) -> {
                        Tools.hideSoftKeyboard(FicheRoutineActivity.this, editTextCategory);
                        alertDialog.cancel();
                    }));

                    // Keeps the confirm button enabled only while the trimmed text is non-empty.
                    editTextCategory.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int sstart, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (editTextCategory.getText().toString().trim().equals("")) {
                                buttonSend.setEnabled(false);
                            } else {
                                buttonSend.setEnabled(true);
                            }
                        }
                    });

                    bottomSheetDialogMenuCategory.hide();
                }));
                // Deleting a category broadcasts the routine and closes this screen, which only
                // showed that category.
                bottomSheetDialogMenuCategoryItems.add(new BottomSheetDialogMenuItem(getDrawable(R.drawable.ic_trash_red__36), null, getString(R.string.delete), (bottomSheetDialogMenuItem, viewId) -> {
                    AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                    alertDialog.setTitle(getResources().getString(R.string.confirmDeleteCategory));
                    alertDialog.setMessage(getString(R.string.confirmDeleteBathroomCategoryMessage));
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog1, id1) -> dialog1.dismiss());
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.delete), (dialog12, which) -> {

                        routineApi.deleteCategory(currentCategory.getId(), new ApiDelegate<Object>() {
                            @Override
                            public void apiResult(Object obj) {
                                runOnUiThread(() -> {
                                    sendBroadcastRoutine(routine);
                                    FicheRoutineActivity.this.finish();
                                });
                            }

                            @Override
                            public void apiError(int errorCode, String errorDesc) {
                                runOnUiThread(() -> {
                                    AlertDialog alertDialog1 = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                                    alertDialog1.setMessage(errorDesc);
                                    alertDialog1.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog13, id1) -> {
                                        alertDialog1.cancel();
                                    });
                                    alertDialog1.show();
                                    alertDialog1.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                                });
                            }
                        });

                    });

                    alertDialog.show();
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                    bottomSheetDialogMenuCategory.hide();
                }, true));

                bottomSheetDialogMenuCategory.setSubtitle(getString(R.string.category));
                bottomSheetDialogMenuCategory.setTitle(currentCategory.getName());
                bottomSheetDialogMenuCategory.setItems(bottomSheetDialogMenuCategoryItems);
                bottomSheetDialogMenuCategory.init(R.layout.bottom_sheet_menu);
                bottomSheetDialogMenuCategory.show();
            });
            //END MENU CATEGORY

            if (canEdit) {
                imageViewPlus.setAlpha((float) 0.3);
                imageViewMoins.setAlpha((float) 0.3);
            } else {
                // Plus vote, applied locally first. Liked becomes neutral (-1), disliked becomes
                // liked (+2), neutral becomes liked (+1). Example: disliked with count 5 ends
                // liked with 7; if the request fails, revertVote gives back 5 and the dislike.
                imageViewPlus.setOnClickListener(view -> {
                    if (userUtils.isConnect()) {
                        final boolean wasLiked = routine.isLiked(), wasDisliked = routine.isDisliked();
                        int increment;
                        if (routine.isLiked()) {
                            routine.setLiked(false);
                            increment = -1;
                        } else if (routine.isDisliked()) {
                            routine.setDisliked(false);
                            routine.setLiked(true);
                            increment = 2;
                        } else {
                            routine.setLiked(true);
                            increment = 1;
                        }

                        routine.refreshVoteCount(increment);
                        refreshLikeDislike();

                        // Direction 1 is sent on every plus tap. The local state above does not
                        // depend on the response, which is ignored on success.
                        routineApi.vote(routine.getId(), 1, new ApiDelegate<Routine>() {
                            @Override
                            public void apiResult(Routine obj) {
                            }

                            @Override
                            public void apiError(int errorCode, String errorDesc) {
                                revertVote(wasLiked, wasDisliked, increment);
                            }
                        });
                    } else {
                        Intent intentLogin = new Intent(this, LoginActivity_.class);
                        startActivityForResult(intentLogin, 2);
                    }
                });
                // Minus vote mirrors the plus one. Disliked becomes neutral (+1), liked becomes
                // disliked (-2), neutral becomes disliked (-1); the same revert path applies on
                // error.
                imageViewMoins.setOnClickListener(view -> {
                    if (userUtils.isConnect()) {
                        final boolean wasLiked = routine.isLiked(), wasDisliked = routine.isDisliked();
                        int increment;
                        if (routine.isDisliked()) {
                            routine.setDisliked(false);
                            increment = 1;
                        } else if (routine.isLiked()) {
                            routine.setLiked(false);
                            routine.setDisliked(true);
                            increment = -2;
                        } else {
                            routine.setDisliked(true);
                            increment = -1;
                        }

                        routine.refreshVoteCount(increment);
                        refreshLikeDislike();

                        routineApi.vote(routine.getId(), -1, new ApiDelegate<Routine>() {
                            @Override
                            public void apiResult(Routine obj) {
                            }

                            @Override
                            public void apiError(int errorCode, String errorDesc) {
                                revertVote(wasLiked, wasDisliked, increment);
                            }
                        });
                    } else {
                        Intent intentLogin = new Intent(this, LoginActivity_.class);
                        startActivityForResult(intentLogin, 2);
                    }
                });
            }


            imageViewVisibility.setOnClickListener(view -> {
                openVisibility();
            });

            // Only the logged-in owner gets a click on the premium row, which opens the premium
            // screen.
            if (userUtils.isConnect() && routine.isProprietaire(user)) {
                linearLayoutPremium.setOnClickListener(v -> {
                    Intent intent = new Intent(this, PremiumActivity_.class);
                    startActivity(intent);
                });
            }

            linearLayoutCountComments.setOnClickListener(v -> {
                openComments(null);
            });

            // Editors of a private routine are sent to the visibility editor instead of sharing.
            // Everyone else shares plain text: the title, a blank line, then the share link. A
            // null or empty title leaves the subject empty and the text starts with two newlines.
            linearLayoutShare.setOnClickListener(view -> {
                boolean share = true;
                if (canEdit) {
                    for (Filtre filtre : routine.getOtherFilters()) {
                        if (filtre.getKey().equals("visibility") && filtre.getValeursFiltreSelected().get(0).getValeur().equals("private")) {
                            share = false;
                        }
                    }
                }
                if (share) {
                    String title = "";
                    if (routine.getTitle() != null && !routine.getTitle().equals("")) {
                        title = routine.getTitle();
                    }
                    String message = title + "\n\n" + routine.getShare_link();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);

                    startActivity(sendIntent);
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                    alertDialog.setMessage(getResources().getString(R.string.alertShareVisibility));
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, id) -> dialog.dismiss());
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.modify), (dialog, which) -> {
                        Intent intentVisibility = new Intent(this, EditRoutineActivity_.class);
                        Bundle bundleVisibility = new Bundle();
                        bundleVisibility.putSerializable("routine", routine);
                        bundleVisibility.putString("openFilter", "visibility");
                        intentVisibility.putExtras(bundleVisibility);
                        startActivity(intentVisibility);
                    });

                    alertDialog.show();
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                }
            });

            // Both the header invite row and the invite row in the users sheet use the same
            // bathroomInviteIntent helper.
            linearLayoutInvite.setOnClickListener(v -> {
                Tools.bathroomInviteIntent(this, user, routine);
            });

            buttonAddProduct.setOnClickListener(v -> {
                addProduct();
            });
            floatingAddProduct.setOnClickListener(v -> {
                addProduct();
            });
            linearLayoutTitleComments.setOnClickListener(v -> {
                openComments(null);
            });

            // The loader gives way to the content only now, after every handler is in place.
            loader.setVisibility(View.GONE);
            nestedScrollView.setVisibility(View.VISIBLE);

            // Hidden by default. refresh() shows it again for editors when the private visibility
            // is checked.
            buttonPublish.setVisibility(View.GONE);
            // Viewers lose every edit entry point. textViewNoProduct is shown so an empty list
            // reads as a message, not an invitation to add.
            if (!canEdit) {
                buttonAddBanner.setVisibility(View.GONE);
                imageViewBannerMenu.setVisibility(View.GONE);
                linearLayoutEmptyDescription.setVisibility(View.GONE);
                linearLayoutEdit.setVisibility(View.GONE);
                linearLayoutVisibility.setVisibility(View.GONE);
                buttonAddProduct.setVisibility(View.GONE);
                textViewNoProduct.setVisibility(View.VISIBLE);
            } else {
                // Validates for public visibility; a null or empty message means the routine can
                // be published. If publication rules with text exist and the user's accepted
                // version is empty or different (for example accepted "2" while the rules are at
                // "3"), the rules sheet must be accepted first; otherwise publish() runs at once.
                buttonPublish.setOnClickListener(view -> {
                    String errorMessage = routine.getPublishErrorMessage(this, "public");
                    if (errorMessage == null || errorMessage.equals("")) {
                        //routine config for CGU
                        if (Constants.ROUTINE_CONFIG != null && Constants.ROUTINE_CONFIG.getPublication_rules() != null && !TextUtils.isEmpty(Constants.ROUTINE_CONFIG.getPublication_rules().getText()) && (TextUtils.isEmpty(user.getCgu_routine()) || !user.getCgu_routine().equals(Constants.ROUTINE_CONFIG.getPublication_rules().getVersion()))) {
                            view.clearFocus();
                            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(FicheRoutineActivity.this);
                            LayoutInflater inflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View sheetView2 = inflater2.inflate(R.layout.fragment_accept_refuse_bottom_sheet, null);

                            TextView textView = sheetView2.findViewById(R.id.textViewTitle);
                            textView.setText(Constants.ROUTINE_CONFIG.getPublication_rules().getTitle());

                            TextView detailView = sheetView2.findViewById(R.id.textViewDetails);
                            detailView.setText(Constants.ROUTINE_CONFIG.getPublication_rules().getText());

                            Button buttonAccept = sheetView2.findViewById(R.id.buttonAccept);
                            buttonAccept.setText(getResources().getString(R.string.accept));
                            buttonAccept.setTextColor(getResources().getColor(R.color.green));
                            // Accept sends setCgu without waiting for its result, saves the user
                            // locally, closes the sheet and continues to publish(). Refuse only
                            // closes the sheet.
                            buttonAccept.setOnClickListener(v -> {
                                UserApi userApi = new UserApi();
                                userApi.setCgu(user, "cgu_routine", new ApiDelegate<User>() {
                                    @Override
                                    public void apiResult(User obj) {
                                    }

                                    @Override
                                    public void apiError(int errorCode, String errorDesc) {
                                    }
                                });
                                userUtils.saveUser(user, false);
                                bottomSheetDialog.cancel();
                                publish();
                            });

                            Button buttonRefuse = sheetView2.findViewById(R.id.buttonRefuse);
                            buttonRefuse.setText(getResources().getString(R.string.refuse));
                            buttonRefuse.setTextColor(getResources().getColor(R.color.red));
                            buttonRefuse.setOnClickListener(v -> {
                                bottomSheetDialog.cancel();
                            });

                            TextView textViewLink = sheetView2.findViewById(R.id.textViewLink);
                            textViewLink.setOnClickListener(v -> {
                                Tools.openCustomIntent(this, Constants.URL_CGU, false);
                            });

                            bottomSheetDialog.setContentView(sheetView2);
                            bottomSheetDialog.show();

                            // The sheet opens fully expanded, so the whole rules text is
                            // reachable.
                            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View) sheetView2.getParent());
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        } else {
                            publish();
                        }
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                        alertDialog.setMessage(errorMessage);
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, id) -> {
                        });
                        alertDialog.show();
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                    }
                });
            }

            //swipe-to-refresh
            swipeRefreshLayout.setOnRefreshListener(() -> {
                fromPullToRefresh = true;
                if (currentCategory == null) {
                    callApiGetAndRefresh(routine.getId(), routine.getHash(), false);
                } else {
                    forcePaginationRefresh();
                }
            });

            // Three cases. If already translated, the original texts come back. If translations
            // are missing, they are fetched and merged: title and description maps, and each
            // product's description matched on the first EAN. Otherwise the stored translations
            // are shown at once. The label switches between translate and original.
            linearLayoutTranslate.setOnClickListener(view -> {
                if (!isTranslated) {
                    if (routine.isMissingTranslation()) {
                        textViewTranslate.setText(getResources().getString(R.string.pleaseWait));
                        routineApi.translate(routine.getId(), LocaleHelper.getPersistedLang(this, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage())), new ApiDelegate<Routine>() {
                            @Override
                            public void apiResult(Routine routineTranslate) {
                                runOnUiThread(() -> {
                                    isTranslated = true;
                                    routine.setTitle_translations(routineTranslate.getTitle_translations());
                                    routine.setDescription_translations(routineTranslate.getDescription_translations());
                                    // Nested scan: every local product whose first EAN equals a
                                    // translated product's first EAN receives that description
                                    // map.
                                    if (routineTranslate.getProducts() != null && routineTranslate.getProducts().size() > 0) {
                                        for (RoutineProduct rpTrans : routineTranslate.getProducts()) {
                                            if (routine.getProducts() != null && routine.getProducts().size() > 0) {
                                                for (RoutineProduct rpOri : routine.getProducts()) {
                                                    if (rpTrans.getProductItem().getEan().get(0).equals(rpOri.getProductItem().getEan().get(0))) {
                                                        rpOri.setDescription_translations(rpTrans.getDescription_translations());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    textViewTranslate.setText(getResources().getString(R.string.original));
                                    refreshTitleAndDescriptionAndProducts(true);
                                });
                            }

                            @Override
                            public void apiError(int errorCode, String errorDesc) {
                                runOnUiThread(() -> {
                                    AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                                    alertDialog.setMessage(errorDesc);
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, id) -> {
                                    });
                                    alertDialog.show();
                                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                                });
                            }
                        });
                    } else {
                        refreshTitleAndDescriptionAndProducts(true);
                        isTranslated = true;
                        textViewTranslate.setText(getResources().getString(R.string.original));
                    }
                } else {
                    refreshTitleAndDescriptionAndProducts(false);
                    isTranslated = false;
                    textViewTranslate.setText(getResources().getString(R.string.translate));
                }
            });

            //Initial refresh
            refresh();
        }
    }

    /**
     * Sends the full serialized routine as UPDATE_ROUTINE to this app only. This activity's own
     * receiver is registered for the same action, so the broadcast can come back to it through
     * updateRoutine.
     */
    private void sendBroadcastRoutine(Routine routine) {
        Intent intent = new Intent("com.lanvoza.UPDATE_ROUTINE");
        Bundle bundle = new Bundle();
        bundle.putSerializable("routine", routine);
        intent.putExtras(bundle);
        intent.setPackage(getPackageName());
        FicheRoutineActivity.this.sendBroadcast(intent);
    }

    /**
     * Force pagination refresh (i.e.: after updating a product)
     */
    private void forcePaginationRefresh() {
        // Clearing isLoadingMore makes the page-1 response replace the list instead of appending,
        // and switching pagination back on cancels an earlier empty-page stop.
        this.isLoadingMore = false;
        this.isPaginationEnabled = true;
        if (recyclerViewScrollListener != null) {
            recyclerViewScrollListener.resetState();
        }
        callApiPage(1);
    }

    /**
     * Opens the routine editor straight on the visibility filter, the same screen the share prompt
     * offers.
     */
    private void openVisibility() {
        Intent intentVisibility = new Intent(this, EditRoutineActivity_.class);
        Bundle bundleVisibility = new Bundle();
        bundleVisibility.putSerializable("routine", routine);
        bundleVisibility.putString("openFilter", "visibility");
        intentVisibility.putExtras(bundleVisibility);
        startActivity(intentVisibility);
    }

    /**
     * Remembers the checked visibility, asks for confirmation, checks only "public", and sends the
     * routine. Success repaints from the changed model. Failure checks the remembered value again,
     * for example private, then offers premium on 402 or shows the error. If nothing was checked,
     * the rollback leaves every value unchecked.
     */
    private void publish() {
        String visibilitySelected = "";
        for (Filtre filtre : routine.getOtherFilters()) {
            if (filtre.getKey().equals("visibility")) {
                for (ValeurFiltre valeurFiltre : filtre.getValeurs()) {
                    if (valeurFiltre.isChecked()) {
                        visibilitySelected = valeurFiltre.getValeur(); //record private visibility to rollback if api error
                    }
                }
            }
        }
        // Effectively final copy so the error callback lambda can capture it.
        String finalVisibilitySelected = visibilitySelected;

        AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
        alertDialog.setTitle(getResources().getString(R.string.confirmPublishRoutine));
        alertDialog.setMessage(getResources().getString(R.string.confirmPublishRoutineMessage));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog1, id1) -> dialog1.dismiss());
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.publish), (dialog12, which) -> {

            //check only public visibility
            for (Filtre filtre : routine.getOtherFilters()) {
                if (filtre.getKey().equals("visibility")) {
                    for (ValeurFiltre valeurFiltre : filtre.getValeurs()) {
                        if (valeurFiltre.getValeur().equals("public")) {
                            valeurFiltre.setChecked(true);
                        } else {
                            valeurFiltre.setChecked(false);
                        }
                    }
                }
            }

            //start api call
            routineApi.publish(routine, new ApiDelegate<Routine>() {
                @Override
                public void apiResult(Routine obj) {
                    runOnUiThread(() -> {
                        // refresh() reads the filters that now have public checked, so the publish
                        // button disappears without a reload.
                        refresh();
                    });
                }

                @Override
                public void apiError(int errorCode, String errorDesc) {
                    runOnUiThread(() -> {
                        for (Filtre filtre : routine.getOtherFilters()) {
                            //rollback to old visibility setting
                            if (filtre.getKey().equals("visibility")) {
                                for (ValeurFiltre valeurFiltre : filtre.getValeurs()) {
                                    if (valeurFiltre.getValeur().equals(finalVisibilitySelected)) {
                                        valeurFiltre.setChecked(true);
                                    } else {
                                        valeurFiltre.setChecked(false);
                                    }
                                }
                            }
                        }

                        if (errorCode == 402) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this);
                            alertDialog.setMessage(errorDesc).setNegativeButton(getString(android.R.string.ok), (dialog, id) -> {
                                dialog.dismiss();
                            }).setPositiveButton(getResources().getString(R.string.becomePremium), (dialog, id) -> {
                                Intent intent = new Intent(FicheRoutineActivity.this, PremiumActivity_.class);
                                FicheRoutineActivity.this.startActivity(intent);
                            });
                            AlertDialog alertDialog2 = alertDialog.create();
                            alertDialog2.show();
                            alertDialog2.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                        } else {
                            AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                            alertDialog.setMessage(errorDesc);
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, id) -> {
                            });
                            alertDialog.show();
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                        }
                    });
                }
            });
        });

        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
    }

    /**
     * Needs currentCategory to be set. A non-empty page appends only when it is a load-more beyond
     * page 1, and otherwise replaces the list. A null or empty page turns pagination off and
     * leaves the list as it is. Errors only show a dialog.
     */
    private void callApiPage(int page) {
        routineApi.getCategoryPage(routine.getId(), page, currentCategory.getId(), new ApiDelegate<ArrayList<RoutineProduct>>() {
            @Override
            public void apiResult(ArrayList<RoutineProduct> routineProducts) {
                runOnUiThread(() -> {
                    // Stops any pull-to-refresh spinner, whichever page arrived.
                    swipeRefreshLayout.setRefreshing(false);
                    if (routineProducts != null && routineProducts.size() > 0) {
                        if (isLoadingMore && page != 1) {
                            routineProductsAdapter.addItems(routineProducts);
                        } else {
                            routineProductsAdapter.setItems(routineProducts);
                        }
                        routineProductsAdapter.notifyDataSetChanged();
                    } else {
                        isPaginationEnabled = false;
                    }
                });
            }

            @Override
            public void apiError(int errorCode, String errorDesc) {
                runOnUiThread(() -> {
                    AlertDialog alertDialog1 = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                    alertDialog1.setMessage(errorDesc);
                    alertDialog1.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog13, id1) -> {
                        alertDialog1.cancel();
                    });
                    alertDialog1.show();
                    alertDialog1.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                });
            }
        });

    }

    /**
     * Replaces the model with the server copy and keeps currentCategory on it, then reruns
     * afterInit, so menus, rights and the whole layout follow the new data. join is true only
     * after an accepted invite, and then adds an ADD_ROUTINE broadcast. On error, OK on the dialog
     * closes the screen.
     */
    private void callApiGetAndRefresh(String id, String hash, boolean join) {
        routineApi.get(id, hash, new ApiDelegate<Routine>() {
            @Override
            public void apiResult(Routine obj) {
                runOnUiThread(() -> {
                    swipeRefreshLayout.setRefreshing(false);
                    routine = obj;
                    routine.setCurrentCategory(currentCategory);
                    if (join) {
                        Intent intentAdd = new Intent("com.lanvoza.ADD_ROUTINE");
                        Bundle bundleAdd = new Bundle();
                        bundleAdd.putSerializable("routine", routine);
                        intentAdd.putExtras(bundleAdd);
                        intentAdd.setPackage(getPackageName());
                        FicheRoutineActivity.this.sendBroadcast(intentAdd);
                    }
                    afterInit();
                });
            }

            @Override
            public void apiError(int errorCode, String errorDesc) {
                runOnUiThread(() -> {
                    AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                    alertDialog.setMessage(errorDesc);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, id) -> {
                        FicheRoutineActivity.this.finish();
                    });
                    alertDialog.show();
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                });
            }
        });
    }

    /**
     * With a comment id the comments screen also receives id_commentaire. fromFicheRoutine always
     * tells it where it was opened from.
     */
    private void openComments(String commentId) {
        Intent intentComments = new Intent(this, CommentsRoutineActivity_.class);
        Bundle bundleComments = new Bundle();
        bundleComments.putSerializable("routine", routine);
        bundleComments.putBoolean("fromFicheRoutine", true);
        if (commentId != null) {
            bundleComments.putString("id_commentaire", commentId);
        }
        intentComments.putExtras(bundleComments);
        startActivity(intentComments);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public Routine getRoutine() {
        return routine;
    }

    /**
     * Replaces the model without repainting; the caller must call refresh() for the views to
     * follow.
     */
    public void setRoutine(Routine routine) {
        this.routine = routine;
    }

    /**
     * Owners get the product-limit message with a way to become premium. Other users get an
     * information-only message.
     */
    private void showAlertPremium() {
        if (routine.isProprietaire(user)) {
            AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
            alertDialog.setMessage(getString(R.string.alertNoPremiumProductsLimit));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, id) -> dialog.dismiss());
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.becomePremium), (dialog, which) -> {
                Intent intent = new Intent(this, PremiumActivity_.class);
                startActivity(intent);
            });

            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
            alertDialog.setMessage(getString(R.string.libellePremiumRoutineLimit));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, id) -> dialog.dismiss());

            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
        }
    }

    /**
     * The product limit depends on the owner's account, not the viewer's. Bathrooms check
     * isPremiumOrActiveBetaTest("bathroom"), routines check the premium.active permission, and at
     * or above ROUTINE_PRODUCTS_LIMIT products the premium alert replaces the search screen.
     */
    public void addProduct() {
        if (routine.getType().equals("bathroom") && routine.getCountProducts(null) >= Constants.ROUTINE_PRODUCTS_LIMIT && !routine.getUser().isPremiumOrActiveBetaTest("bathroom")) {
            showAlertPremium();
        } else if (routine.getType().equals("routine") && routine.getCountProducts(null) >= Constants.ROUTINE_PRODUCTS_LIMIT && !routine.getUser().hasPermission("premium.active")) {
            showAlertPremium();
        } else {
            Intent intent = new Intent(this, SearchProductRoutineActivity_.class);
            String afterId = null;
            if (routine.getType().equals("routine")) {
                //Forcer l'ajout du produit en dernier pour les routines
                if (routine.getProducts() != null && routine.getProducts().size() > 0)
                    afterId = routine.getProducts().get(routine.getProducts().size() - 1).getId();
                // Also runs for an empty routine with afterId null, which clears any afterId left
                // on the model earlier.
                routine.setAfterId(afterId);
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("routine", routine);
            bundle.putInt("mode", EditProductRoutineActivity.MODE_ADD);
            intent.putExtras(bundle);
            this.startActivity(intent);
        }
    }

    /**
     * Paints every section from the current model, in order: banner, author, date, visibility,
     * avatar, medias, stats, product list, title and description, publish and moderation state,
     * votes, hashtags, then type-specific parts. Rebuilt sections are cleared first, so repeated
     * calls do not stack views.
     */
    public void refresh() {
        // null means: draw from the routine's own banner, or the default image when there is none.
        paintBanner(null);

        textViewUsername.setText(routine.getUser().getUsername());
        //DATE
        String publishedDate = Tools.ilyaFull(routine.getPublished_at());

        if (publishedDate != null) {
            textViewDate.setText(publishedDate);
            linearLayoutDate.setVisibility(View.VISIBLE);
        } else {
            linearLayoutDate.setVisibility(View.GONE);
        }

        //VISIBILITY
        if (routine.getOtherFilters() != null) {
            for (Filtre filtre : routine.getOtherFilters()) {
                if (filtre.getKey().equals("visibility")) {
                    Picasso.get().load(filtre.getFiltreValeurSelectedImage()).fit().centerCrop().into(imageViewVisibility);
                }
            }
        }

        //AVATAR
        if (routine.getUser().getAvatar().getAvatar() != null) {
            textViewAvatar.setVisibility(View.GONE);
            imageViewAvatar.setVisibility(View.VISIBLE);
            imageViewDefaultAvatar.setVisibility(View.GONE);
            Picasso.get().load(routine.getUser().getAvatar().getAvatar()).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE).transform(new RoundedTransformation()).into(imageViewAvatar);
        } else {
            imageViewAvatar.setVisibility(View.GONE);
            if (!routine.getUser().getAvatar().getLettre().equals("")) {
                textViewAvatar.setVisibility(View.VISIBLE);
                textViewAvatar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                imageViewDefaultAvatar.setVisibility(View.GONE);
                textViewAvatar.setText(routine.getUser().getAvatar().getLettre());
            } else {
                textViewAvatar.setVisibility(View.GONE);
                imageViewDefaultAvatar.setVisibility(View.VISIBLE);
            }
            // mutate() gives this view its own drawable state, so the tint does not spread to
            // other views that share the background resource.
            GradientDrawable gradientDrawable = (GradientDrawable) linearLayoutAvatar.getBackground().mutate();
            gradientDrawable.setColor(Color.parseColor(routine.getUser().getAvatar().getHexa()));
        }

        //MEDIAS
        linearLayoutMedias.setVisibility(View.GONE);
        if (routine.getMedias() != null && routine.getMedias().size() > 0) {
            linearLayoutMedias.removeAllViews();

            final int mediaIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mediaIconSize, mediaIconSize);
            final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
            layoutParams.setMarginEnd(margin);
            layoutParams.setMarginStart(margin);
            for (Media media : routine.getMedias()) {
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(layoutParams);
                Picasso.get().load(media.getMediaPlatform().getIcon()).into(imageView);
                imageView.setOnClickListener(v -> {
                    Tools.clickUniversalLink(media.getUrl(), this);
                });
                linearLayoutMedias.addView(imageView);
            }
            linearLayoutMedias.setVisibility(View.VISIBLE);
        }

        //STATS
        linearLayoutCountComments.setVisibility(View.VISIBLE);
        // With comments disabled the count text is hidden but the comments row stays visible.
        if (routine.isComments_disabled()) {
            textViewCountComments.setVisibility(View.GONE);
        } else {
            textViewCountComments.setText(routine.getStats().get("commentaire").getFormatted());
            textViewCountComments.setVisibility(View.VISIBLE);
        }

        // The plural form is chosen from the raw count while the shown number is the formatted
        // one.
        if (routine.getStats() != null && routine.getStats().get("vues") != null) {
            textViewCountVues.setText(getResources().getQuantityString(R.plurals.viewCount, routine.getStats().get("vues").getCount(), routine.getStats().get("vues").getFormatted()));
            textViewCountVues.setVisibility(View.VISIBLE);
        } else {
            textViewCountVues.setVisibility(View.GONE);
        }

        //RECYCLERVIEW PRODUCTS
        if (routineProductsAdapter == null) {
            routineProductsAdapter = new RoutineProductsAdapter(this, routine.getProducts(), new RoutineProductsAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(RoutineProduct routineProduct) {
                    // Products without an id do not open. Otherwise the detail page is opened by
                    // the first EAN.
                    runOnUiThread(() -> {
                        if (routineProduct.getProductItem().getId() != null && !routineProduct.getProductItem().getId().equals("")) {
                            Intent intentProduct = new Intent(FicheRoutineActivity.this, ProductActivity_.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("ean", routineProduct.getProductItem().getEan().get(0));
                            bundle.putBoolean("is_search", true);
                            intentProduct.putExtras(bundle);
                            FicheRoutineActivity.this.startActivity(intentProduct);
                        }
                    });
                }

                @Override
                public void onItemSwitch(RoutineProduct routineProduct, int position) {
                    runOnUiThread(() -> {
                        Intent intentSwitch = new Intent(FicheRoutineActivity.this, SearchProductRoutineActivity_.class);
                        Bundle bundleSwitch = new Bundle();
                        bundleSwitch.putSerializable("routine", routine);
                        bundleSwitch.putSerializable("routineProduct", routineProduct);
                        bundleSwitch.putInt("position", position);
                        bundleSwitch.putInt("mode", EditProductRoutineActivity.MODE_REPLACE);
                        intentSwitch.putExtras(bundleSwitch);
                        FicheRoutineActivity.this.startActivity(intentSwitch);
                    });
                }

                @Override
                public void onItemEdit(RoutineProduct routineProduct, int position) {
                    runOnUiThread(() -> {
                        Intent intentEdit = new Intent(FicheRoutineActivity.this, EditProductRoutineActivity_.class);
                        Bundle bundleEdit = new Bundle();
                        bundleEdit.putSerializable("routine", routine);
                        bundleEdit.putSerializable("routineProduct", routineProduct);
                        bundleEdit.putInt("position", position);
                        bundleEdit.putInt("mode", EditProductRoutineActivity.MODE_EDIT);
                        intentEdit.putExtras(bundleEdit);
                        FicheRoutineActivity.this.startActivity(intentEdit);
                    });
                }

                @Override
                public void onItemDelete(RoutineProduct routineProduct, int position) {
                    runOnUiThread(() -> {
                        AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                        alertDialog.setTitle(getResources().getString(R.string.confirmDeleteProduct));
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog1, id1) -> dialog1.dismiss());
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.delete), (dialog, which) -> {
                            routineApi.deleteProduct(routine.getId(), routineProduct.getId(), new ApiDelegate<Object>() {
                                @Override
                                public void apiResult(Object obj) {
                                    runOnUiThread(() -> {

                                        if (currentCategory == null) {
                                            swipeRefreshLayout.setRefreshing(true);
                                            callApiGetAndRefresh(routine.getId(), routine.getHash(), false);
                                        } else {
                                            routineProductsAdapter.removeItem(routineProduct.getId());
                                            routine.getStats().get("produit").setCount(routine.getStats().get("produit").getCount() - 1);
                                            routine.setStat("produit", routine.getStats().get("produit").getCount());
                                            currentCategory.setCount(currentCategory.getCount() - 1);
                                            textViewCountProduits.setText(getResources().getQuantityString(R.plurals.countProducts, currentCategory.getCount(), currentCategory.getCount()));
                                            sendBroadcastRoutine(routine);
                                        }
                                    });
                                }

                                @Override
                                public void apiError(int errorCode, String errorDesc) {
                                    runOnUiThread(() -> {
                                        AlertDialog alertDialog1 = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                                        alertDialog1.setMessage(errorDesc);
                                        alertDialog1.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog12, id1) -> {
                                            alertDialog1.cancel();
                                        });
                                        alertDialog1.show();
                                        alertDialog1.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                                    });
                                }
                            });
                        });

                        alertDialog.show();
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                    });
                }

                @Override
                public void onItemOpen(RoutineProduct routineProduct, Long timestampSate, int position) {
                    routineApi.openProduct(routine, routineProduct, timestampSate, new ApiDelegate<Routine>() {
                        @Override
                        public void apiResult(Routine obj) {
                            runOnUiThread(() -> {
                                if (currentCategory == null) {
                                    swipeRefreshLayout.setRefreshing(true);
                                    callApiGetAndRefresh(routine.getId(), routine.getHash(), false);
                                } else {
                                    routineProductsAdapter.notifyDataSetChanged();
                                    sendBroadcastRoutine(routine);
                                }
                            });
                        }

                        @Override
                        public void apiError(int errorCode, String errorDesc) {
                            runOnUiThread(() -> {
                                AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                                alertDialog.setMessage(errorDesc);
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, id) -> {
                                    alertDialog.cancel();
                                });
                                alertDialog.show();
                                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                            });
                        }
                    });
                }

                @Override
                public void onItemRenew(RoutineProduct routineProduct, Long timestampSate, int position) {
                    runOnUiThread(() -> {
                        if (routine.getType().equals("bathroom") && routine.getCountProducts(null) >= Constants.ROUTINE_PRODUCTS_LIMIT && !routine.getUser().isPremiumOrActiveBetaTest("bathroom")) {
                            showAlertPremium();
                        } else if (routine.getType().equals("routine") && routine.getCountProducts(null) >= Constants.ROUTINE_PRODUCTS_LIMIT && !routine.getUser().hasPermission("premium.active")) {
                            showAlertPremium();
                        } else {
                            Intent intent = new Intent(FicheRoutineActivity.this, EditProductRoutineActivity_.class);
                            String afterId = routineProduct.getId(); //Forcer l'ajout du produit juste après celui renouvelé
                            routine.setAfterId(afterId);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("routine", routine);
                            bundle.putSerializable("routineProduct", routineProduct);
                            bundle.putSerializable("hidden_at", timestampSate);
                            bundle.putInt("mode", EditProductRoutineActivity.MODE_RENEW);
                            intent.putExtras(bundle);
                            FicheRoutineActivity.this.startActivity(intent);
                        }
                    });
                }

                @Override
                public void onItemDuplicate(RoutineProduct routineProduct, int position) {
                    runOnUiThread(() -> {
                        if (routine.getType().equals("bathroom") && routine.getCountProducts(null) >= Constants.ROUTINE_PRODUCTS_LIMIT && !routine.getUser().isPremiumOrActiveBetaTest("bathroom")) {
                            showAlertPremium();
                        } else if (routine.getType().equals("routine") && routine.getCountProducts(null) >= Constants.ROUTINE_PRODUCTS_LIMIT && !routine.getUser().hasPermission("premium.active")) {
                            showAlertPremium();
                        } else {
                            Intent intent = new Intent(FicheRoutineActivity.this, EditProductRoutineActivity_.class);
                            String afterId = routineProduct.getId(); //Forcer l'ajout du produit juste après celui dupliqué
                            routine.setAfterId(afterId);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("routine", routine);
                            bundle.putSerializable("routineProduct", routineProduct);
                            bundle.putInt("mode", EditProductRoutineActivity.MODE_DUPLICATE);
                            intent.putExtras(bundle);
                            FicheRoutineActivity.this.startActivity(intent);
                        }
                    });
                }

                @Override
                public void onItemHide(RoutineProduct routineProduct, Long timestampSate, int position) {
                    runOnUiThread(() -> {
                        if (routineProduct.getHidden_at() != null) {
                            AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                            alertDialog.setMessage(getResources().getString(R.string.cancelFinishProduct));
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog1, id1) -> dialog1.dismiss());
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), (dialog, which) -> {
                                hide(routineProduct, timestampSate);
                            });

                            alertDialog.show();
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                        } else {
                            hide(routineProduct, timestampSate);
                        }
                    });
                }
            });

            linearLayoutManager = new LinearLayoutManager(this);
            recyclerViewProducts.setAdapter(routineProductsAdapter);
            recyclerViewProducts.setLayoutManager(linearLayoutManager);

            // Bathrooms keep the layout's padding with clipToPadding off, so rows can scroll into
            // the padded area. Routines drop the padding entirely.
            if (routine.getType().equals("bathroom")) {
                recyclerViewProducts.setClipToPadding(false);
            } else {
                recyclerViewProducts.setClipToPadding(true);
                recyclerViewProducts.setPadding(0, 0, 0, 0);
            }

            //drag and drop products
            if (canEdit && !routine.getType().equals("bathroom")) {
                RecyclerMoveRowCallback recyclerMoveRowCallback = new RecyclerMoveRowCallback(routineProductsAdapter, RecyclerMoveRowCallback.VERTICAL);
                ItemTouchHelper itemTouchHelper = new ItemTouchHelper(recyclerMoveRowCallback);
                itemTouchHelper.attachToRecyclerView(recyclerViewProducts);
            }
        }

        //initial title and description refresh
        refreshTitleAndDescriptionAndProducts(isAutoTranslate);

        //PUBLISH BUTTON
        buttonPublish.setVisibility(View.GONE);
        linearLayoutRefused.setVisibility(View.GONE);
        if (canEdit) {
            if (routine.getOtherFilters() != null) {
                for (final Filtre filtre : routine.getOtherFilters()) {
                    if (filtre.getKey().equals("visibility")) {
                        for (final ValeurFiltre valeurFiltre : filtre.getValeurs()) {
                            if (valeurFiltre.getValeur().equals("private") && valeurFiltre.isChecked()) {
                                buttonPublish.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }

            //REFUSED LINEAR LAYOUT
            if ((routine.getStatus() != null && routine.getStatus().equals("pending_approval")) || routine.isBanned() || routine.isRefused()) {
                linearLayoutRefused.setVisibility(View.VISIBLE);
                linearLayoutRefused.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.red75)));
                textViewClickRefusedReasons.setVisibility(View.VISIBLE);
                RoutineAlerteDialogFragment_ alerteDialogFragment = new RoutineAlerteDialogFragment_();
                if (routine.getStatus() != null && routine.getStatus().equals("pending_approval")) {
                    linearLayoutRefused.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.blue75)));
                    textViewRefused.setText(getResources().getString(R.string.publicationUnderReview));
                    textViewClickRefusedReasons.setText(getResources().getString(R.string.modCheck));
                } else if (routine.isBanned()) {
                    textViewRefused.setText(getResources().getString(R.string.publicationLimited));
                    textViewClickRefusedReasons.setText(getResources().getString(R.string.clickHereForMoreInfo));
                    if (routine.getBan_reason() == null) {
                        textViewClickRefusedReasons.setVisibility(View.GONE);
                    } else {
                        linearLayoutRefused.setOnClickListener(v -> {
                            alerteDialogFragment.setTitle(getResources().getString(R.string.publicationLimited));
                            alerteDialogFragment.setReasons(routine.getBan_reason());
                            alerteDialogFragment.show(getSupportFragmentManager(), "AlerteDialog");
                        });
                    }
                    buttonPublish.setVisibility(View.GONE); //hide publish button if banned
                } else if (routine.isRefused()) {
                    textViewRefused.setText(getResources().getString(R.string.publicationRefused));
                    textViewClickRefusedReasons.setText(getResources().getString(R.string.clickHereForMoreInfo));
                    if (routine.getRefused_reasons() == null) {
                        textViewClickRefusedReasons.setVisibility(View.GONE);
                    } else {
                        linearLayoutRefused.setOnClickListener(v -> {
                            alerteDialogFragment.setTitle(getResources().getString(R.string.publicationRefused));
                            alerteDialogFragment.setReasons(routine.getRefused_reasons());
                            alerteDialogFragment.show(getSupportFragmentManager(), "AlerteDialog");
                        });
                    }
                }
            }
        }

        //PRODUCTS
        routineProductsAdapter.setItems(routine.getProducts());
        routineProductsAdapter.notifyDataSetChanged();
        if (routine.hasProducts()) {
            linearLayoutNoProduct.setVisibility(View.GONE);
            linearLayoutProducts.setVisibility(View.VISIBLE);
            if (canEdit) {
                buttonAddProduct.setVisibility(View.VISIBLE);
            } else {
                buttonAddProduct.setVisibility(View.GONE);
            }

            // With a current category only that category's products are counted.
            int countProducts = routine.getCountProducts(currentCategory);
            textViewCountProduits.setText(getResources().getQuantityString(R.plurals.countProducts, countProducts, countProducts));
            textViewCountProduits.setVisibility(View.VISIBLE);
        } else {
            linearLayoutNoProduct.setVisibility(View.VISIBLE);
            if (canEdit) {
                imageViewProducts.setImageDrawable(getDrawable(R.drawable.ic_cosmetic_products__64));
                buttonAddProduct.setVisibility(View.VISIBLE);
            } else {
                imageViewProducts.setImageDrawable(getDrawable(R.drawable.ic_sad__64));
                buttonAddProduct.setVisibility(View.GONE);
            }
            linearLayoutProducts.setVisibility(View.GONE);
            textViewCountProduits.setVisibility(View.GONE);

        }

        refreshLikeDislike();

        //HASHTAGS
        horizontalScrollViewHashtags.setVisibility(View.GONE);
        linearLayoutHashtags.removeAllViews();
        boolean hashtags = false;
        for (Filtre filtre : routine.getFilters()) {
            for (final ValeurFiltre filtreValeur : filtre.getValeursFiltreSelected()) {
                TextView textView = new TextView(this);
                textView.setText("#" + filtreValeur.getLabel().toLowerCase().replace(" ", "").replace("'", ""));
                textView.setTextColor(getColor(R.color.blue));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMarginEnd(16);
                textView.setLayoutParams(layoutParams);
                textView.setOnClickListener(v -> {
                    Intent intent = new Intent(this, SearchRoutineActivity_.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("valeurFiltreHashtag", filtreValeur);
                    intent.putExtras(bundle);
                    this.startActivity(intent);
                });
                linearLayoutHashtags.addView(textView);
                hashtags = true;
            }
        }
        if (hashtags) {
            horizontalScrollViewHashtags.setVisibility(View.VISIBLE);
        }

        //COMMENTS
        linearLayoutComments.setVisibility(View.GONE);
        linearLayoutTranslate.setVisibility(View.GONE);
        if (routine.getType().equals("routine")) {
            //REFRESH TOP COMMENTS
            if (!routine.isComments_disabled() && (topComments == null || fromPullToRefresh)) {
                if (fromPullToRefresh) {
                    fromPullToRefresh = false;
                }

                commentApi.getTop(Api.DEFAULT, routine.getId(), "routine", new ApiDelegate<APICommentResponse>() {
                    @Override
                    public void apiResult(APICommentResponse obj) {
                        runOnUiThread(() -> {
                            if (obj.getComments().size() > 0) {
                                IBLinearLayoutManager layoutManagerComment = new IBLinearLayoutManager(FicheRoutineActivity.this);

                                // More than three comments keeps the first two; three or fewer
                                // keeps them all. So 4 gives 2 and 3 gives 3.
                                if (obj.getComments().size() > 3) {
                                    topComments = new ArrayList<>(obj.getComments().subList(0, 2));
                                } else {
                                    topComments = new ArrayList<>(obj.getComments());
                                }

                                CommentPreviewAdapter topCommentAdapter = new CommentPreviewAdapter(FicheRoutineActivity.this, topComments, null, false, comment1 -> {
                                    openComments(comment1.getId());
                                });
                                recyclerViewComments.setAdapter(topCommentAdapter);
                                recyclerViewComments.setLayoutManager(layoutManagerComment);

                                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(FicheRoutineActivity.this, DividerItemDecoration.VERTICAL);
                                dividerItemDecoration.setDrawable(getDrawable(R.drawable.divider));
                                // The adapter is set again on each fetch, but the divider is added
                                // only once, so dividers do not stack.
                                if (recyclerViewComments.getItemDecorationCount() == 0) {
                                    recyclerViewComments.addItemDecoration(dividerItemDecoration);
                                }

                                textViewCountComments2.setText("(" + routine.getStats().get("commentaire").getFormatted() + ")");
                                linearLayoutComments.setVisibility(View.VISIBLE);
                                linearLayoutComments.setOnClickListener(v -> {
                                    openComments(null);
                                });
                            } else {
                                linearLayoutComments.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void apiError(int errorCode, String errorDesc) {
                        runOnUiThread(() -> {
                            linearLayoutComments.setVisibility(View.GONE);
                        });
                    }
                });
            }

            //SIMILAR ROUTINE
            routineApi.getSimilar(routine.getId(), routine.getHash(), new SearchRoutineDelegate() {
                @Override
                public void apiError(int errorCode, String errorDesc) {
                    runOnUiThread(() -> {
                        linearLayoutSimilar.setVisibility(View.GONE);
                    });
                }

                @Override
                public void apiResult(ArrayList<Routine> rs) {
                    runOnUiThread(() -> {
                        if (rs.size() > 0) {
                            RoutineApercuAdapter routineApercuAdapter = new RoutineApercuAdapter(FicheRoutineActivity.this, rs, routine -> {
                                Intent intent = new Intent(FicheRoutineActivity.this, FicheRoutineActivity_.class);
                                intent.putExtra("id", routine.getId());
                                intent.putExtra("hash", routine.getHash());
                                startActivity(intent);
                            });
                            recyclerViewSimilar.setAdapter(routineApercuAdapter);
                            recyclerViewSimilar.setLayoutManager(new LinearLayoutManager(FicheRoutineActivity.this, RecyclerView.HORIZONTAL, false));
                            linearLayoutSimilar.setVisibility(View.VISIBLE);
                        } else {
                            linearLayoutSimilar.setVisibility(View.GONE);
                        }
                    });
                }
            });

            //SAME AUTHOR
            routineApi.searchSameAuthor(searchBuilder, routine.getUser().getId(), routine.getId(), 7, new SearchRoutineDelegate() {
                @Override
                public void apiError(int errorCode, String errorDesc) {
                    runOnUiThread(() -> {
                        linearLayoutSameAuthor.setVisibility(View.GONE);
                    });
                }

                @Override
                public void apiResult(ArrayList<Routine> rs) {
                    runOnUiThread(() -> {
                        if (rs.size() > 0) {
                            RoutineApercuAdapter routineApercuAdapter = new RoutineApercuAdapter(FicheRoutineActivity.this, rs, routine -> {
                                Intent intent = new Intent(FicheRoutineActivity.this, FicheRoutineActivity_.class);
                                intent.putExtra("id", routine.getId());
                                intent.putExtra("hash", routine.getHash());
                                startActivity(intent);
                            });
                            recyclerViewSameAuthor.setAdapter(routineApercuAdapter);
                            recyclerViewSameAuthor.setLayoutManager(new LinearLayoutManager(FicheRoutineActivity.this, RecyclerView.HORIZONTAL, false));
                            linearLayoutSameAuthor.setVisibility(View.VISIBLE);
                        } else {
                            linearLayoutSameAuthor.setVisibility(View.GONE);
                        }
                    });
                }
            });

            // The translate row is only offered when the routine reports it can be translated.
            if (routine.canTranslate()) {
                linearLayoutTranslate.setVisibility(View.VISIBLE);
            }
        } else if (routine.getType().equals("bathroom")) {
            LinearLayout linearLayout = (LinearLayout) linearLayoutEdit.getParent();
            int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            linearLayout.setPadding(linearLayout.getPaddingStart(), paddingTop, linearLayout.getPaddingEnd(), linearLayout.getPaddingBottom());

            linearLayoutEmptyDescription.setVisibility(View.GONE);
            buttonPublish.setVisibility(View.GONE);
            imageViewFavori.setVisibility(View.GONE);
            linearLayoutUser.setVisibility(View.GONE);
            horizontalScrollViewHashtags.setVisibility(View.GONE);
            linearLayoutPlusMoins.setVisibility(View.GONE);
            linearLayoutTranslate.setVisibility(View.GONE);
            linearLayoutShare.setVisibility(View.GONE);
            if (routine.isProprietaire(user)) {
                linearLayoutInvite.setVisibility(View.VISIBLE);
            }
            if (routine.isProprietaire(user) && !user.isPremiumOrActiveBetaTest("bathroom")) {
                linearLayoutPremium.setVisibility(View.VISIBLE);
            } else if (routine.isContributeur(user) && !routine.getUser().isPremiumOrActiveBetaTest("bathroom")) {
                imageViewPremium.setVisibility(View.GONE);
                textViewPremium.setVisibility(View.GONE);
                textViewBecomePremium.setVisibility(View.GONE);
                textViewPremiumInvite.setVisibility(View.VISIBLE);
                linearLayoutPremium.setVisibility(View.VISIBLE);
            }

            refreshNavigation();
        }

        IBLinearLayoutManager linearLayoutManager = new IBLinearLayoutManager(this);
        recyclerViewSimilar.setLayoutManager(linearLayoutManager);

        //open refused bottom sheet?
        if (canEdit && openRefused && linearLayoutRefused.getVisibility() == View.VISIBLE) {
            linearLayoutRefused.performClick();
            this.openRefused = false;
        }
    }

    /**
     * On success the model becomes the server copy, the rows redraw and the change is broadcast.
     * Errors only show the message.
     */
    private void hide(RoutineProduct routineProduct, Long timestampSate) {
        routineApi.hideProduct(routine, routineProduct, timestampSate, new ApiDelegate<Routine>() {
            @Override
            public void apiResult(Routine obj) {
                runOnUiThread(() -> {
                    routine = obj;
                    routineProductsAdapter.notifyDataSetChanged();
                    sendBroadcastRoutine(routine);
                });
            }

            @Override
            public void apiError(int errorCode, String errorDesc) {
                runOnUiThread(() -> {
                    AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                    alertDialog.setMessage(errorDesc);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, id) -> {
                        alertDialog.cancel();
                    });

                    alertDialog.show();
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                });
            }
        });
    }

    /**
     * Bathroom navigation: categories when category is null, products of the current category otherwise
     */
    private void refreshNavigation() {
        // Routine-level bathroom: header, title, description and action buttons are shown again,
        // and the product area becomes expiring products followed by the category list.
        if (currentCategory == null) {
            imageViewBannerMenu.setVisibility(View.VISIBLE);
            constraintLayoutHeader.setVisibility(View.VISIBLE);

            textViewTitle.setText(routine.getTitle());
            textViewTitleCollapsed.setText(routine.getTitle());
            buttonEditCategory.setVisibility(View.GONE);
            textViewTitle.setVisibility(View.VISIBLE);
            if (routine.getDescription() != null && !routine.getDescription().equals("")) {
                expandableTextView.setVisibility(View.VISIBLE);
            }
            horizontalScrollViewButtons.setVisibility(View.VISIBLE);

            // Count label gets 16dp sides and 8dp bottom, and the product image loses the 64dp top
            // offset the category branch gives it.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textViewCountProduits.getLayoutParams();
            final int margin16 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            final int margin8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            layoutParams.setMargins(margin16, 0, margin16, margin8);
            textViewCountProduits.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) imageViewProducts.getLayoutParams();
            layoutParams2.setMargins(0, 0, 0, 0);
            imageViewProducts.setLayoutParams(layoutParams2);

            // The list starts with an empty-string row. A second one goes before the first
            // negative-id category, but only if some earlier category had products. Example: A(3),
            // B(0), then an id below 0 gives "", A, B, "", that category; when every earlier count
            // is 0 no second row is added.
            if (routine.getCountProducts(currentCategory) > 0) {
                textViewCountProduits.setText(getResources().getQuantityString(R.plurals.countProducts, routine.getCountProducts(currentCategory), routine.getCountProducts(currentCategory)));

                ArrayList<Object> objects = new ArrayList<>();
                objects.add("");
                boolean first = false, separator = false;
                for (RoutineCategory routineCategory : routine.getCategories()) {
                    if (first && !separator && routineCategory.getId() < 0) {
                        //add empty text before archive category
                        objects.add("");
                        separator = true;
                    }
                    objects.add(routineCategory);
                    if (routineCategory.getCount() > 0) first = true;
                }
                // Tapping a category sets it on the shared routine and opens a new screen with
                // both, which then runs the category branch below.
                routineProductsCategoryAdapter = new RoutineProductsCategoryAdapter(this, objects, routine, routineCategoryClicked -> {
                    routine.setCurrentCategory(routineCategoryClicked);
                    Intent intent = new Intent(this, FicheRoutineActivity_.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("routine", routine);
                    bundle.putSerializable("category", routineCategoryClicked);
                    intent.putExtras(bundle);
                    this.startActivity(intent);
                });

                //expiring products
                ArrayList<RoutineProduct> expiringProducts = new ArrayList<>();
                for (RoutineProduct routineProduct : routine.getProducts()) {
                    if (routineProduct.getExpiration() != null && (routineProduct.getExpiration().isWillExpire() || routineProduct.getExpiration().isExpired()) && routineProduct.getHidden_at() == null) {
                        expiringProducts.add(routineProduct);
                    }
                }

                ConcatAdapter concatAdapterProduct = new ConcatAdapter();
                routineProductsAdapter.setItems(expiringProducts);
                routineProductsAdapter.setModeNoAdd(true);
                routineProductsAdapter.setModeNoFirstSeparator(true);
                if (expiringProducts.size() > 0) {
                    concatAdapterProduct.addAdapter(routineProductsAdapter);
                }

                //categories
                concatAdapterProduct.addAdapter(routineProductsCategoryAdapter);

                recyclerViewProducts.setAdapter(concatAdapterProduct);
            }

            //scroll to old scroll position
            nestedScrollView.scrollTo(0, currentScrollTop);

            if (currentScrollTop == 0) {
                constraintLayoutHeaderCollapsed.setVisibility(View.GONE);
            }

            // Clears the offsets and fade the scroll animation may have left on the full title.
            LinearLayout.LayoutParams layoutParamsTitle = (LinearLayout.LayoutParams) textViewTitle.getLayoutParams();
            layoutParamsTitle.setMarginStart(0);
            layoutParamsTitle.setMarginEnd(0);
            textViewTitle.setLayoutParams(layoutParamsTitle);
            textViewTitle.setAlpha(1);

            //display users
            linearLayoutInvites.removeAllViews();
            if (routine.getAccess() != null && routine.getAccess().size() > 0) {
                Tools.showAvatarsInvites(FicheRoutineActivity.this, routine, true, linearLayoutInvites);
                linearLayoutInvites.setVisibility(View.VISIBLE);

                linearLayoutInvites.setOnClickListener(v -> {
                    boolean hasUserRightsToRemove = routine.isProprietaire(userUtils.getUser());
                    BottomSheetDialog bottomSheetDialog2 = new BottomSheetDialog(this);
                    LayoutInflater layoutInflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View sheetView2 = layoutInflater2.inflate(R.layout.bathroom_bottom_sheet_users, null);
                    TextView subtitle = sheetView2.findViewById(R.id.textViewSubtitle);
                    subtitle.setText(routine.getTitle());
                    TextView textViewTitle = sheetView2.findViewById(R.id.textViewTitle);
                    textViewTitle.setText(getResources().getQuantityString(R.plurals.usersBathroomAccess, routine.getAccess().size(), routine.getAccess().size()));
                    LinearLayout linearLayoutInvite = sheetView2.findViewById(R.id.linearLayoutInvite);
                    if (hasUserRightsToRemove) {
                        linearLayoutInvite.setVisibility(View.VISIBLE);
                    } else {
                        linearLayoutInvite.setVisibility(View.GONE);
                    }
                    linearLayoutInvite.setOnClickListener(vin -> {
                        Tools.bathroomInviteIntent(this, user, routine);
                    });

                    bathroomUserAdapter = new BathroomUserAdapter(FicheRoutineActivity.this, routine, new BathroomUserAdapter.OnItemClickListener() {
                        @Override
                        public void onItemRemove(User user) {
                            AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                            alertDialog.setTitle(getResources().getString(R.string.confirmDeleteInvite));
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog1, id1) -> dialog1.dismiss());
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.delete), (dialog, which) -> {
                                routineApi.leave(routine.getId(), user.getId(), new ApiDelegate() {
                                    @Override
                                    public void apiResult(Object o) {
                                        runOnUiThread(() -> {
                                            // Removing through the iterator avoids a
                                            // ConcurrentModificationException while walking the
                                            // list.
                                            Iterator<User> iterator = routine.getAccess().listIterator();
                                            while (iterator.hasNext()) {
                                                User user1 = iterator.next();
                                                if (user1.getId().equals(user.getId())) {
                                                    iterator.remove();
                                                }
                                            }
                                            bathroomUserAdapter.removeItem(user);
                                            refresh();
                                            // textViewTitle here is the sheet's own title view
                                            // declared above, which hides the activity field of
                                            // the same name.
                                            textViewTitle.setText(getResources().getQuantityString(R.plurals.usersBathroomAccess, routine.getAccess().size(), routine.getAccess().size()));
                                            if (routine.getAccess().size() == 0) {
                                                bottomSheetDialog2.dismiss();
                                            }
                                            sendBroadcastRoutine(routine);
                                        });
                                    }

                                    @Override
                                    public void apiError(int errorCode, String errorDesc) {
                                        runOnUiThread(() -> {
                                            AlertDialog alertDialog2 = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                                            alertDialog2.setMessage(errorDesc);
                                            alertDialog2.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog2, id2) -> {
                                            });
                                            alertDialog2.show();
                                            alertDialog2.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                                        });
                                    }
                                });
                            });

                            alertDialog.show();
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.rose));
                        }
                    });

                    IBLinearLayoutManager linearLayoutManager = new IBLinearLayoutManager(this);
                    RecyclerView recyclerViewUsers = sheetView2.findViewById(R.id.recyclerViewUsers);
                    recyclerViewUsers.setAdapter(bathroomUserAdapter);
                    recyclerViewUsers.setLayoutManager(linearLayoutManager);

                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
                    dividerItemDecoration.setDrawable(getDrawable(R.drawable.divider));
                    recyclerViewUsers.addItemDecoration(dividerItemDecoration);

                    Button buttonClose = sheetView2.findViewById(R.id.buttonClose);
                    buttonClose.setOnClickListener(vin -> {
                        bottomSheetDialog2.cancel();
                    });

                    bottomSheetDialog2.setContentView(sheetView2);
                    bottomSheetDialog2.show();
                });
            } else {
                linearLayoutInvites.setVisibility(View.GONE);
                linearLayoutInvites.setOnClickListener(null);
            }
        } else {
            //Mode produits de catégories
            isPaginationEnabled = true;

            ArrayList<RoutineProduct> routineProducts = new ArrayList<>();
            if (currentCategory != null) {
                for (RoutineCategory routineCategory : routine.getCategories()) {
                    if (routineCategory.getId().equals(currentCategory.getId()) && routineCategory.getProducts() != null && routineCategory.getProducts().size() > 0) {
                        for (RoutineProduct routineProduct : routineCategory.getProducts()) {
                            routineProducts.add(routineProduct);
                            Long hiddenAtTimestamp = routineProduct.getHidden_at();
                        }
                    }
                }
            }

            int count_total = routineProducts.size();
            if (currentCategory.getId().equals(-300)) {
                count_total = routineProducts.size();
            }

            imageViewBannerMenu.setVisibility(View.GONE);
            constraintLayoutHeader.setVisibility(View.GONE);

            textViewTitle.setText(currentCategory.getName());
            textViewTitleCollapsed.setText(currentCategory.getName());
            // Only ids above 0 can be renamed or deleted from this screen.
            if (currentCategory.getId() > 0) {
                buttonEditCategory.setVisibility(View.VISIBLE);
            }
            textViewTitle.setVisibility(View.GONE);
            expandableTextView.setVisibility(View.GONE);
            horizontalScrollViewButtons.setVisibility(View.GONE);

            // With the full header gone, the count label and empty-state image are pushed down
            // 64dp below the collapsed bar, which is forced visible further down.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textViewCountProduits.getLayoutParams();
            final int margin16 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            final int margin64 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
            layoutParams.setMargins(margin16, margin64, margin16, 0);
            textViewCountProduits.setLayoutParams(layoutParams);
            textViewCountProduits.setText(getResources().getQuantityString(R.plurals.countProducts, currentCategory.getCount(), currentCategory.getCount()));

            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) imageViewProducts.getLayoutParams();
            layoutParams2.setMargins(0, margin64, 0, 0);
            imageViewProducts.setLayoutParams(layoutParams2);

            // Modes are reset first because the adapter is shared with earlier calls. In this
            // branch currentCategory is set, so no-add mode ends up on, and archive mode only for
            // id -300.
            routineProductsAdapter.setItems(routineProducts);
            routineProductsAdapter.setModeNoAdd(false);
            routineProductsAdapter.setModeNoFirstSeparator(false);
            routineProductsAdapter.setModeArchive(false);
            if (currentCategory != null) {
                routineProductsAdapter.setModeNoAdd(true);
                if (currentCategory.getId().equals(-300)) {
                    routineProductsAdapter.setModeArchive(true);
                }
            }
            recyclerViewProducts.setAdapter(routineProductsAdapter);

            //initial recyclerView pagination display
            recyclerViewScrollListener = new RecyclerViewScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    if (isPaginationEnabled && totalItemsCount != 0) {
                        isLoadingMore = true;
                        callApiPage(page);
                    }
                }
            };

            recyclerViewProducts.addOnScrollListener(recyclerViewScrollListener);

            //drag and drop products
            RecyclerMoveRowCallback recyclerMoveRowCallback = new RecyclerMoveRowCallback(routineProductsAdapter, RecyclerMoveRowCallback.VERTICAL);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(recyclerMoveRowCallback);
            itemTouchHelper.attachToRecyclerView(null);

            // Category pages always open at the top with the collapsed bar shown, since the scroll
            // animation does not run here.
            nestedScrollView.scrollTo(0, 0);
            constraintLayoutHeaderCollapsed.setVisibility(View.VISIBLE);

            //misc. alignment adjusts
            ConstraintLayout.LayoutParams layoutParamsTitleCollapsed = (ConstraintLayout.LayoutParams) textViewTitleCollapsed.getLayoutParams();
            final int margin16DpToPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            // Centres the title in the bar when both heights are measured (168 and 56 give 56) and
            // otherwise falls back to 16dp, since on a first pass the views may not have been laid
            // out.
            layoutParamsTitleCollapsed.topMargin = constraintLayoutHeaderCollapsed.getHeight() > 0 && textViewTitleCollapsed.getHeight() > 0 ? (constraintLayoutHeaderCollapsed.getHeight() - textViewTitleCollapsed.getHeight()) / 2 : margin16DpToPx; // margin 16dp
            final int marginStartDpToPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
            layoutParamsTitleCollapsed.setMarginStart(marginStartDpToPx);
            textViewTitleCollapsed.setLayoutParams(layoutParamsTitleCollapsed);

            linearLayoutPremium.setVisibility(View.GONE);
        }

        // Resets the collapsed bar's background to the plain dark colour on every call.
        imageViewHeaderCollapsed.setBackgroundColor(getColor(R.color.veryDarkGrey));

        buttonAddProduct.setVisibility(View.GONE);
        floatingAddProduct.setVisibility(View.GONE);
        constraintLayoutAddProduct.setVisibility(View.GONE);
        // Add buttons appear on routine-level pages and on categories with a non-negative id;
        // negative ids such as -300 get none.
        if (currentCategory == null || (currentCategory.getId() != null && currentCategory.getId() >= 0)) {
            constraintLayoutAddProduct.setVisibility(View.VISIBLE);
            floatingAddProduct.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * translate true shows the stored translations for the persisted language when the maps exist,
     * and the originals otherwise; a language missing from a map yields null from get. It also
     * tells the product adapter which text to show. With auto-translate on and nothing missing,
     * the screen is marked translated.
     */
    private void refreshTitleAndDescriptionAndProducts(boolean translate) {
        //initial text refresh
        String title = "";
        String description = "";
        if (translate) {
            if (routine.getTitle_translations() != null) {
                title = routine.getTitle_translations().get(LocaleHelper.getPersistedLang(this, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage())));
            } else {
                title = routine.getTitle();
            }

            if (routine.getDescription_translations() != null) {
                description = routine.getDescription_translations().get(LocaleHelper.getPersistedLang(this, Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage())));
            } else if (routine.getDescription() != null && !routine.getDescription().equals("")) {
                description = routine.getDescription();
            }

            if (routineProductsAdapter != null) {
                routineProductsAdapter.setTranslated(true);
                routineProductsAdapter.notifyDataSetChanged();
            }

            if (isAutoTranslate && !routine.isMissingTranslation()) {
                textViewTranslate.setText(getResources().getString(R.string.original));
                isTranslated = true;
            }
        } else {
            title = routine.getTitle();
            if (routine.getDescription() != null && !routine.getDescription().equals("")) {
                description = routine.getDescription();
            }
            if (routineProductsAdapter != null) {
                routineProductsAdapter.setTranslated(false);
                routineProductsAdapter.notifyDataSetChanged();
            }
        }

        textViewTitle.setText(title);
        textViewTitleCollapsed.setText(title);

        //DESCRIPTION
        if (description != null && !description.equals("")) {
            expandableTextView.setText(description);
            expandableTextView.setVisibility(View.VISIBLE);
            linearLayoutEmptyDescription.setVisibility(View.GONE);
            String finalDescription = description;
            new Handler().postDelayed(() -> {
                expandableTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the post because visibility and layout can change
                        // during the delay.
                        if (expandableTextView.getVisibility() == View.VISIBLE && expandableTextView.getLineCount() > 4) {
                            int visibleEnd = expandableTextView.getLayout().getLineVisibleEnd(3);

                            expandableTextView.setMaxLines(4);

                            String suffix = " " + getString(R.string.seeMore);
                            String newDescription = finalDescription.substring(0, visibleEnd - suffix.length() - 3) + "..." + suffix;

                            SpannableString spannableString = new SpannableString(newDescription);

                            int spanPosition = newDescription.indexOf(getString(R.string.seeMore));
                            spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.rose)), spanPosition, getString(R.string.seeMore).length() + spanPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            expandableTextView.setText(spannableString);
                        }
                    }
                });
            }, 100);

            //BOTTOM SHEET FOR ROUTINE DESCRIPTION
            BottomSheetDialog bottomSheetDialog2 = new BottomSheetDialog(FicheRoutineActivity.this);
            LayoutInflater layoutInflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View sheetView2 = layoutInflater2.inflate(R.layout.routine_bottom_sheet_description, null);

            LinearLayout linearLayout = sheetView2.findViewById(R.id.linearLayout);
            // Minimum height of one screen, so the sheet content fills the screen.
            linearLayout.setMinimumHeight(Resources.getSystem().getDisplayMetrics().heightPixels);

            TextView textViewTitleSheet = sheetView2.findViewById(R.id.textViewTitle);
            textViewTitleSheet.setText(title);

            LinearLayout linearLayoutStats = sheetView2.findViewById(R.id.linearLayoutStats);
            if (routine.getType().equals("routine")) {
                TextView textViewStatsVues = sheetView2.findViewById(R.id.textViewStatsVues);
                if (routine.getStats() != null && routine.getStats().get("vues") != null) {
                    textViewStatsVues.setText(routine.getStats().get("vues").getFormatted());
                } else {
                    textViewStatsVues.setText(String.valueOf(0));
                }
                TextView textViewVues = sheetView2.findViewById(R.id.textViewVues);
                if (routine.getStats() != null && routine.getStats().get("vues") != null) {
                    textViewVues.setText(getResources().getQuantityString(R.plurals.viewStat, routine.getStats().get("vues").getCount(), routine.getStats().get("vues").getFormatted()));
                } else {
                    textViewVues.setText(String.valueOf(0));
                }

                TextView textViewStatsVotesPositive = sheetView2.findViewById(R.id.textViewStatsVotesPositive);
                if (routine.getStats() != null && routine.getStats().get("vote_plus") != null) {
                    textViewStatsVotesPositive.setText(routine.getStats().get("vote_plus").getFormatted());
                } else {
                    textViewStatsVotesPositive.setText(String.valueOf(0));
                }
                TextView textViewVotesPositive = sheetView2.findViewById(R.id.textViewVotesPositive);
                if (routine.getStats() != null && routine.getStats().get("vote_plus") != null) {
                    textViewVotesPositive.setText(getResources().getQuantityString(R.plurals.voteStat, routine.getStats().get("vote_plus").getCount(), routine.getStats().get("vote_plus").getFormatted()));
                } else {
                    textViewVotesPositive.setText(String.valueOf(0));
                }

                TextView textViewStatsVotesNegative = sheetView2.findViewById(R.id.textViewStatsVotesNegative);
                if (routine.getStats() != null && routine.getStats().get("vote_minus") != null) {
                    textViewStatsVotesNegative.setText(routine.getStats().get("vote_minus").getFormatted());
                } else {
                    textViewStatsVotesNegative.setText(String.valueOf(0));
                }
                TextView textViewVotesNegative = sheetView2.findViewById(R.id.textViewVotesNegative);
                if (routine.getStats() != null && routine.getStats().get("vote_minus") != null) {
                    textViewVotesNegative.setText(getResources().getQuantityString(R.plurals.voteStat, routine.getStats().get("vote_minus").getCount(), routine.getStats().get("vote_minus").getFormatted()));
                } else {
                    textViewVotesNegative.setText(String.valueOf(0));
                }

                linearLayoutStats.setVisibility(View.VISIBLE);
            } else {
                linearLayoutStats.setVisibility(View.GONE);
            }

            TextView textViewDateSheet = sheetView2.findViewById(R.id.textViewDate);
            // published_at holds seconds and LocalDate expects milliseconds, hence the factor of
            // 1000. A value of 0 hides the date.
            if (routine.getPublished_at() != 0) {
                LocalDate localDate = new LocalDate(routine.getPublished_at() * 1000L);
                String localDateString = localDate.toString(DateTimeFormat.longDate().withLocale(LocaleHelper.LOCALE));
                textViewDateSheet.setText(localDateString);
                textViewDateSheet.setVisibility(View.VISIBLE);
            } else {
                textViewDateSheet.setVisibility(View.GONE);
            }

            TextView textViewDescription = sheetView2.findViewById(R.id.textViewDescription);
            textViewDescription.setText(description);

            //clickable links in description
            if (routine.getUser().isPremiumOrActiveBetaTest("bathroom")) {
                Tools.setLinkclickEvent(textViewDescription, new HandleLinkClickInsideTextView() {
                    @Override
                    public void onLinkClicked(String link) {
                        Tools.clickUniversalLink(link, FicheRoutineActivity.this);
                    }
                });
            }

            Button buttonClose = sheetView2.findViewById(R.id.buttonClose);
            buttonClose.setOnClickListener(vin -> {
                bottomSheetDialog2.cancel();
            });

            bottomSheetDialog2.setContentView(sheetView2);

            //open bottom sheet if click on description
            expandableTextView.setOnClickListener(v -> {
                bottomSheetDialog2.show();
                bottomSheetDialog2.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            });

            //open bottom sheet if click on icon stats
            linearLayoutRowStats.setOnClickListener(v -> {
                bottomSheetDialog2.show();
            });
        } else {
            // Without a description the text view hides and only editors see the empty-description
            // prompt.
            expandableTextView.setVisibility(View.GONE);
            if (canEdit) {
                linearLayoutEmptyDescription.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A refused vote: the previous vote and count come back.
     */
    private void revertVote(boolean wasLiked, boolean wasDisliked, int increment) {
        // Applies -increment, so a +2 switch is undone with -2, and repaints. Done on the UI
        // thread because the vote error callbacks call it directly.
        runOnUiThread(() -> {
            routine.setLiked(wasLiked);
            routine.setDisliked(wasDisliked);
            routine.refreshVoteCount(-increment);
            refreshLikeDislike();
        });
    }

    /**
     * Icons follow the liked and disliked flags. The count shows the formatted vote stat, or "0"
     * when the routine has no stats.
     */
    public void refreshLikeDislike() {
        if (routine.isLiked()) {
            imageViewPlus.setImageDrawable(getDrawable(R.drawable.ic_plus_filled__24));
        } else {
            imageViewPlus.setImageDrawable(getDrawable(R.drawable.ic_plus_outlined_tertiary__24));
        }

        if (routine.isDisliked()) {
            imageViewMoins.setImageDrawable(getDrawable(R.drawable.ic_moins_filled__24));
        } else {
            imageViewMoins.setImageDrawable(getDrawable(R.drawable.ic_moins_outlined_tertiary__24));
        }

        if (routine.getStats() != null) {
            textViewLike.setText(routine.getStats().get("vote").getFormatted());
        } else {
            textViewLike.setText("0");
        }
    }

    /**
     * For bathrooms the passed object is ignored: routine-level pages reload from the server, or
     * defer to onResume when not visible, and category pages ignore it. Other types adopt the
     * passed routine and repaint.
     */
    @Override
    public void updateRoutine(Routine routine) {
        if (this.routine.getType().equals("bathroom")) {
            //we only refresh if current category is null
            if (currentCategory == null) {
                if (this.isActivityVisible()) {
                    swipeRefreshLayout.setRefreshing(true);
                    callApiGetAndRefresh(this.routine.getId(), this.routine.getHash(), false);
                } else {
                    pullToRefreshToDo = true;
                }
            }
        } else {
            this.routine = routine;
            this.refresh();
        }
    }

    /**
     * Only bathroom category pages react. Adds go into the list, with counts raised, when one of
     * the product's non-negative categories is this one; otherwise a toast names the last other
     * category found. Edits that move the product remove it with counts lowered; other edits
     * update the row in place. Renew reloads the pages; duplicate raises the counts, then reloads.
     */
    @Override
    public void updateProduct(RoutineProduct routineProduct, Integer mode) {
        if (this.routine.getType().equals("bathroom") && this.currentCategory != null) {
            boolean foundCategoryId = false;
            String stringAddedToFromCategory = "";
            if (mode.equals(EditProductRoutineActivity.MODE_ADD)) {
                if (routineProduct.getCategories() != null && routineProduct.getCategories().size() > 0) {
                    for (RoutineCategory routineCategory : routineProduct.getCategories()) {
                        if (routineCategory.getId() >= 0) {
                            if (routineCategory.getId().equals(currentCategory.getId())) {
                                foundCategoryId = true;
                            } else {
                                stringAddedToFromCategory = routineCategory.getName();
                            }
                        }
                    }
                }

                if (foundCategoryId) {
                    routineProductsAdapter.addItem(routineProduct);
                    // Raises the produit stat and the category count by one (5 becomes 6) and
                    // updates the header label.
                    routine.getStats().get("produit").setCount(routine.getStats().get("produit").getCount() + 1);
                    routine.setStat("produit", routine.getStats().get("produit").getCount());
                    currentCategory.setCount(currentCategory.getCount() + 1);
                    textViewCountProduits.setText(getResources().getQuantityString(R.plurals.countProducts, currentCategory.getCount(), currentCategory.getCount()));
                } else {
                    Toast.makeText(this, getString(R.string.productAddedToCategory, stringAddedToFromCategory), Toast.LENGTH_LONG).show();
                }
            } else if (mode.equals(EditProductRoutineActivity.MODE_EDIT)) {

                if (routineProduct.isMoveToDo(currentCategory)) {
                    if (routineProduct.getCategories() != null && routineProduct.getCategories().size() > 0) {
                        for (RoutineCategory routineCategory : routineProduct.getCategories()) {
                            if (routineCategory.getId() >= 0) {
                                if (routineCategory.getId().equals(currentCategory.getId())) {

                                } else {
                                    stringAddedToFromCategory = routineCategory.getName();
                                }
                            }
                        }
                    }
                    Toast.makeText(this, getString(R.string.productMovedToCategory, stringAddedToFromCategory), Toast.LENGTH_LONG).show();

                    routineProductsAdapter.removeItem(routineProduct.getId());
                    routine.getStats().get("produit").setCount(routine.getStats().get("produit").getCount() - 1);
                    routine.setStat("produit", routine.getStats().get("produit").getCount());
                    currentCategory.setCount(currentCategory.getCount() - 1);
                    textViewCountProduits.setText(getResources().getQuantityString(R.plurals.countProducts, currentCategory.getCount(), currentCategory.getCount()));
                } else {
                    routineProductsAdapter.updateItem(routineProduct);
                }
            } else if (mode.equals(EditProductRoutineActivity.MODE_RENEW)) {
                //renew is like a pull to refresh
                forcePaginationRefresh();
            } else if (mode.equals(EditProductRoutineActivity.MODE_DUPLICATE)) {
                routine.getStats().get("produit").setCount(routine.getStats().get("produit").getCount() + 1);
                routine.setStat("produit", routine.getStats().get("produit").getCount());
                currentCategory.setCount(currentCategory.getCount() + 1);
                textViewCountProduits.setText(getResources().getQuantityString(R.plurals.countProducts, currentCategory.getCount(), currentCategory.getCount()));

                forcePaginationRefresh();
            }
        }
    }

    /**
     * Sends the new position of a moved product (called from adapter)
     */
    public void updateProductPosition(int from, int to) {
        // Reads the ids at index to and to-1 from routine.getProducts(); from is not used. When to
        // is 0, beforeIdProduct stays the empty string. Errors only show a dialog.
        String afterIdProduct = routine.getProducts().get(to).getId();
        String beforeIdProduct = "";
        if ((to - 1) >= 0) {
            beforeIdProduct = routine.getProducts().get(to - 1).getId();
        }

        routineApi.updateProductPosition(routine.getId(), afterIdProduct, beforeIdProduct, new ApiDelegate() {
            @Override
            public void apiResult(Object o) {
            }

            @Override
            public void apiError(int errorCode, String errorDesc) {
                runOnUiThread(() -> {
                    AlertDialog alertDialog1 = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                    alertDialog1.setMessage(errorDesc);
                    alertDialog1.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog13, id1) -> {
                        alertDialog1.cancel();
                    });
                    alertDialog1.show();
                    alertDialog1.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                });
            }
        });
    }

    /**
     * Passes the routine to the description editor and hides the given sheet, whichever of the
     * three entry points was used.
     */
    public void openActivityEditDescription(BottomSheetDialogMenu bottomSheetDialogMenu) {
        Intent intent = new Intent(this, EditDescriptionRoutineActivity_.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("routine", routine);
        intent.putExtras(bundle);
        startActivity(intent);
        bottomSheetDialogMenu.hide();
    }

    /**
     * withGallery and withCamera select which sources the crop screen offers.
     */
    private void startCrop(boolean withGallery, boolean withCamera) {
        // No preset image URI is given, so the cropper asks the user for a source among those
        // allowed by the two flags.
        CropImageContractOptions cropImageContractOptions = new CropImageContractOptions(null, new CropImageOptions());
        cropImageContractOptions.getCropImageOptions().imageSourceIncludeGallery = withGallery;
        cropImageContractOptions.getCropImageOptions().imageSourceIncludeCamera = withCamera;
        cropImage.launch(cropImageContractOptions);
    }

    /**
     * Called when permission has been granted
     */
    @Override
    public void onCameraPermissionGranted() {
        // Uses the source chosen when permission was requested; the camera entry asked for camera
        // only.
        startCrop(this.withGallery, this.withCamera);
    }

    /**
     * Called when permission has been declined (camera)
     */
    @Override
    public void onCameraPermissionDeclined() {
        //re-init setPermissionDeniedOnce to allow to display grey UI
        setPermissionDeniedOnce(false);
        // A refused camera falls back to choosing from the gallery.
        startCrop(true, false);
    }

    /**
     * A successful crop goes to handleCropImageResult; cancelled and failed crops are only logged.
     */
    public void onCropImageResult(CropImageView.CropResult result) {
        if (result.isSuccessful()) {
            handleCropImageResult(result.getUriContent());
        } else {
            if (result.equals(CropImage.CancelledResult.INSTANCE)) {
                Log.v(LOGTAG, "onCropImageResult: cropping image was cancelled by the user");
            } else {
                Log.v(LOGTAG, "onCropImageResult: cropping image failed");
            }
        }
    }

    /**
     * Turns the cropped URI into a bitmap, writes it to the app's pictures folder named by epoch
     * seconds plus _selectedImg.jpg, and resizes that file in place. The local file is shown at
     * once and uploaded; success adopts the server routine and broadcasts it, error shows a dialog
     * and repaints from the routine's own banner.
     */
    public void handleCropImageResult(Uri cropImageUri) {
        Bitmap bitmap = null;
        bitmap = Tools.uriToBitmap(FicheRoutineActivity.this, cropImageUri);

        String prefixTime = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        File copyFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), prefixTime + "_selectedImg.jpg");
        //Store the file
        Tools.convertBitmapToFile(copyFile, bitmap);

        localImage = copyFile;

        if (resizeImage()) {
            //resize image and display if resize ok
            paintBanner(copyFile);

            routineApi.uploadBanner(routine, copyFile, new ApiDelegate() {
                @Override
                public void apiResult(Object o) {
                    runOnUiThread(() -> {
                        routine = (Routine) o;
                        sendBroadcastRoutine(routine);
                    });
                }

                @Override
                public void apiError(int errorCode, String errorDesc) {
                    runOnUiThread(() -> {
                        AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                        alertDialog.setMessage(errorDesc);
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, id) -> {
                            alertDialog.cancel();
                        });
                        alertDialog.show();
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                        localImage = null;
                        paintBanner(localImage);
                    });
                }
            });
        } else {
            Toast.makeText(FicheRoutineActivity.this, R.string.errorResizeImage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Three cases. A local file is drawn directly. A routine without a banner gets the default
     * image and the dark collapsed bar. A remote banner gets optional author credits, a
     * placeholder background and then the remote image. Banner controls are only touched for
     * editors.
     */
    private void paintBanner(File fileImage) {
        linearLayoutImageCredits.setVisibility(View.GONE);
        if (fileImage != null) {
            Picasso.get().load(fileImage).fit().centerCrop().into(imageViewHeader);
            if (canEdit) {
                buttonAddBanner.setVisibility(View.GONE);
                imageViewBannerMenu.setVisibility(View.VISIBLE);
            }
        } else if (routine.getBanner() == null) {
            Picasso.get().load(R.drawable.routine_banner).fit().centerCrop().into(imageViewHeader);
            imageViewHeaderCollapsed.setBackgroundColor(getColor(R.color.veryDarkGrey));
            if (canEdit) {
                buttonAddBanner.setVisibility(View.VISIBLE);
                imageViewBannerMenu.setVisibility(View.GONE);
            }
        } else {
            if (routine.getBanner().getAuthor() != null) {
                textViewImageAuthor.setText(routine.getBanner().getAuthor().getName());
                textViewImageSource.setText(routine.getBanner().getSource());
                textViewImageAuthor.setOnClickListener(view -> {
                    Tools.openCustomIntent(this, routine.getBanner().getAuthor().getLink(), false);
                });
                textViewImageSource.setOnClickListener(view -> {
                    Tools.openCustomIntent(this, routine.getBanner().getLink(), false);
                });
                linearLayoutImageCredits.setVisibility(View.VISIBLE);
            }

            // The placeholder sits behind the image until it loads: a blur hash decoded at the
            // placeholder's stated width and height, or a left-to-right gradient of its colours.
            // Without a placeholder the default image is loaded first.
            if (routine.getBanner().getPlaceholder() != null) {
                if (routine.getBanner().getPlaceholder().getBlur_hash() != null) {
                    Bitmap bitmap = BlurHashDecoder.INSTANCE.decode(routine.getBanner().getPlaceholder().getBlur_hash(), routine.getBanner().getPlaceholder().getBlur_hash_width(), routine.getBanner().getPlaceholder().getBlur_hash_height(), 1.0f, true);
                    BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
                    imageViewHeader.setBackground(background);
                    imageViewHeaderCollapsed.setBackground(background);
                } else if (routine.getBanner().getPlaceholder().getColors() != null && routine.getBanner().getPlaceholder().getColors().size() > 0) {
                    // GradientDrawable needs at least two colours, so a single colour is written
                    // twice: one colour c gives {c, c}, while three colours give an array of
                    // three.
                    int[] colors = new int[routine.getBanner().getPlaceholder().getColors().size() == 1 ? routine.getBanner().getPlaceholder().getColors().size() + 1 : routine.getBanner().getPlaceholder().getColors().size()];
                    int i = 0;
                    for (String color : routine.getBanner().getPlaceholder().getColors()) {
                        colors[i] = Color.parseColor(color);
                        i++;
                        if (routine.getBanner().getPlaceholder().getColors().size() == 1) {
                            colors[i] = Color.parseColor(color);
                        }
                    }

                    GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
                    imageViewHeader.setBackground(background);
                    imageViewHeaderCollapsed.setBackground(background);
                }
            } else {
                imageViewHeaderCollapsed.setBackgroundColor(getColor(R.color.veryDarkGrey));
                Picasso.get().load(R.drawable.routine_banner).fit().centerCrop().into(imageViewHeader);
            }

            // Loading the remote URL into the same ImageView replaces any earlier request for it,
            // so the default image loaded above only shows until this one arrives.
            Picasso.get().load(routine.getBanner().getUrl()).fit().centerCrop().into(imageViewHeader);

            if (canEdit) {
                buttonAddBanner.setVisibility(View.GONE);
                imageViewBannerMenu.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Scales localImage to fit within 1920x1080, turns it upright from its EXIF orientation and
     * writes it back over the same file. Returns false when there is no file, it cannot be
     * decoded, EXIF cannot be read, or the write fails; exceptions go to Crashlytics.
     */
    private boolean resizeImage() {
        if (localImage == null) return false;
        Bitmap selectedImageBitmap = BitmapFactory.decodeFile(localImage.getAbsolutePath());
        if (selectedImageBitmap == null) return false;

        int orientation;
        try {
            ExifInterface ei = new ExifInterface(localImage.getAbsolutePath());
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        // Scaling happens only when a side exceeds its bound. Wider than tall fits width 1920,
        // otherwise (square included) fits height 1080: 4000x3000 takes the width path, 1080x2400
        // and 2000x2000 the height path. Dimensions are taken before rotation.
        if (selectedImageBitmap.getWidth() > 1920 || selectedImageBitmap.getHeight() > 1080) {
            if (selectedImageBitmap.getWidth() > selectedImageBitmap.getHeight()) {
                selectedImageBitmap = BitmapScaler.scaleToFitWidth(selectedImageBitmap, 1920);
            } else {
                selectedImageBitmap = BitmapScaler.scaleToFitHeight(selectedImageBitmap, 1080);
            }
        }

        // Rotation follows the EXIF tag, so the saved pixels stand upright; other tags, including
        // undefined, leave the bitmap as it is.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                selectedImageBitmap = Tools.rotateImage(selectedImageBitmap, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                selectedImageBitmap = Tools.rotateImage(selectedImageBitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                selectedImageBitmap = Tools.rotateImage(selectedImageBitmap, 270);
                break;
            default:
                break;
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(localImage);
            // PNG is lossless, so the quality argument 100 has no effect here.
            selectedImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        } finally {
            // The stream is closed on every path; a failure to close is only printed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The edit flag as afterInit last computed it.
     */
    public boolean canEdit() {
        return canEdit;
    }

    /**
     * Selections for another routine id are ignored. The chosen image is shown at once, then
     * uploaded. Success adopts and broadcasts the server routine; failure shows the error and
     * falls back to no banner.
     */
    @Override
    public void bannerImageSelected(String routineId, BannerImage bannerImage) {
        if (routine.getId().equals(routineId)) {
            routine.setBanner(bannerImage);
            paintBanner(null);

            routineApi.uploadUnsplashBanner(routine, bannerImage, new ApiDelegate() {
                @Override
                public void apiResult(Object o) {
                    runOnUiThread(() -> {
                        routine = (Routine) o;
                        sendBroadcastRoutine(routine);
                    });
                }

                @Override
                public void apiError(int errorCode, String errorDesc) {
                    runOnUiThread(() -> {
                        AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                        alertDialog.setMessage(errorDesc);
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, id) -> {
                            alertDialog.cancel();
                        });
                        alertDialog.show();
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                        routine.setBanner(null);
                        paintBanner(null);
                    });
                }
            });
        }
    }

    /**
     * Releases each receiver registered in onCreate and dismisses the three menus, so no window
     * stays attached to the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (routineBroadcastReceiver != null) {
            unregisterReceiver(routineBroadcastReceiver);
        }

        if (unsplashImageBroadcastReceiver != null) {
            unregisterReceiver(unsplashImageBroadcastReceiver);
        }

        if (loginBroadcastReceiver != null) {
            unregisterReceiver(loginBroadcastReceiver);
        }

        if (premiumBroadcastReceiver != null) {
            unregisterReceiver(premiumBroadcastReceiver);
        }

        if (bottomSheetDialogMenuEdit != null) {
            bottomSheetDialogMenuEdit.dismiss();
        }

        if (bottomSheetDialogMenuBannerSource != null) {
            bottomSheetDialogMenuBannerSource.dismiss();
        }

        if (bottomSheetDialogMenuBannerEdit != null) {
            bottomSheetDialogMenuBannerEdit.dismiss();
        }
    }

    /**
     * On success the flag is cleared and the invite's own id and hash are used to load the routine
     * with join set, which also broadcasts ADD_ROUTINE. Errors only show a dialog.
     */
    private void joinInvite(String id, String hash) {
        routineApi.joinInvite(id, hash, new ApiDelegate() {
            @Override
            public void apiResult(Object o) {
                runOnUiThread(() -> {
                    joinInviteToDo = false;
                    callApiGetAndRefresh(id, hash, true);
                });
            }

            @Override
            public void apiError(int errorCode, String errorDesc) {
                runOnUiThread(() -> {
                    AlertDialog alertDialog = new AlertDialog.Builder(FicheRoutineActivity.this).create();
                    alertDialog.setMessage(errorDesc);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, id) -> {
                        alertDialog.cancel();
                    });
                    alertDialog.show();
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose));
                });
            }
        });
    }

    /**
     * Only acts when an invite link arrived while logged out; it then retries the join with the
     * saved id and hash.
     */
    @Override
    public void refreshAfterLogin() {
        //BEGIN JOIN INVITE IF LOGIN AFTER CLICK INVITATION
        if (joinInviteToDo) {
            joinInvite(idInvite, hashInvite);
        }
    }

    /**
     * Runs the reload that updateRoutine put off while the screen was hidden, then clears the
     * request.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (pullToRefreshToDo) {
            swipeRefreshLayout.setRefreshing(true);
            callApiGetAndRefresh(routine.getId(), routine.getHash(), false);
            pullToRefreshToDo = false;
        }
    }

    /**
     * Reloads the user first, so the premium state shown after the fetch is current. The routine
     * is then fetched again, which also covers any deferred reload.
     */
    @Override
    public void refreshAfterPremium() {
        user = userUtils.getUser();
        swipeRefreshLayout.setRefreshing(true);
        callApiGetAndRefresh(routine.getId(), routine.getHash(), false);
        pullToRefreshToDo = false;
    }

    @Override
    public void addRoutine(Routine routine) {
        //not used
    }

    @Override
    public void deleteRoutine(String id) {
        //not used
    }

    @Override
    public void favSelected(HistoryFavorites historyFavorites) {
        //not used
    }
}

/*
 * Builds the home screen from a RecyclerView action menu, a ViewPager carousel of banners with a
 * tab strip, an account and avatar header, and a background image. AndroidAnnotations injects the
 * views and then runs init. init creates both adapters and calls setupMenu, setupCarousel,
 * setupUser and setBackground. On each resume the activity re-enables the click targets, registers
 * its broadcast receiver and calls refresh when Constants.REFRESH_HOME is set. Menu taps are
 * dispatched on the item's action string, and most go through Tools.offlineModeAccess, whose
 * disable callback clears the adapter's clicked flag. The settings, profile and login screens
 * start through an ActivityResultLauncher, and a result code of 104 restarts the app.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanvoza.adapter.HashMapAdapter;
import com.lanvoza.adapter.HomeBandeauPagerAdapter;
import com.lanvoza.adapter.HomeMenuAdapter;
import com.lanvoza.model.BackgroundUrl;
import com.lanvoza.model.Bandeau;
import com.lanvoza.model.BandeauInfo;
import com.lanvoza.model.BandeauLanguage;
import com.lanvoza.model.Entite;
import com.lanvoza.model.HomeMenu;
import com.lanvoza.model.HomeMenuSection;
import com.lanvoza.model.MenuProItem;
import com.lanvoza.model.User;
import com.lanvoza.receiver.HomeBroadcastReceiver;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.RoundedTransformation;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.Tools.OfflineModeListener;
import com.lanvoza.tools.UserUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

@EActivity(R.layout.activity_home)
public class HomeActivity extends MasterActivity {

	private final String LOGTAG = "IB-" + getClass().getSimpleName();

	/**
	 * Re-read on every resume from the "offlineMode_enabled" key of the "settings" preferences.
	 */
	private boolean offlineMode = false;

	private SharedPreferences preferences;

	/**
	 * Holds HomeMenuSection headers, HomeMenu entries and empty strings placed between groups.
	 * setupMenu replaces the whole list on each rebuild and hands it to homeMenuAdapter.
	 */
	private ArrayList<Object> homeMenus = new ArrayList<>();

	private HomeMenuAdapter homeMenuAdapter;

	/**
	 * Holds one HomeBandeauFragment_ per entry of bandeaux, in the same order, so updateColor can
	 * find the fragment by pager position.
	 */
	private Vector fragments;

	private HomeBandeauPagerAdapter adapter;

	/**
	 * The banners currently shown, index-aligned with fragments and with the pager pages.
	 */
	private ArrayList<Bandeau> bandeaux = new ArrayList<>();

	/**
	 * Starts the settings, profile and login screens so that their result code reaches the
	 * callback registered in onCreate.
	 */
	private ActivityResultLauncher<Intent> homeActivityResultLauncher;

	/**
	 * Registered in onResume and unregistered in onPause, so it only receives broadcasts while the
	 * activity is in the foreground.
	 */
	private HomeBroadcastReceiver homeBroadcastReceiver;

	private UserUtils userUtils;

	private FirebaseAnalytics mFirebaseAnalytics;

	@ViewById(R.id.textViewAppNameBold)
	TextView textViewAppNameBold;

	@ViewById(R.id.textViewAppName)
	TextView textViewAppName;

	@ViewById(R.id.linearLayoutAccount)
	LinearLayout linearLayoutAccount;

	@ViewById(R.id.avatar)
	ConstraintLayout constraintLayoutAvatar;

	@ViewById(R.id.linearLayoutAvatar)
	LinearLayout linearLayoutAvatar;

	@ViewById(R.id.tAvatar)
	TextView tAvatar;

	@ViewById(R.id.iAvatar)
	ImageView iAvatar;

	@ViewById(R.id.iDefaultAvatar)
	ImageView iDefaultAvatar;

	@ViewById(R.id.textviewUsername)
	TextView textViewUsername;

	@ViewById(R.id.recyclerViewHomeMenu)
	RecyclerView recyclerViewHomeMenu;

	@ViewById(R.id.tabLayoutBandeau)
	TabLayout tabLayoutBandeau;

	@ViewById(R.id.linearLayoutBandeau)
	LinearLayout linearLayoutBandeau;

	@ViewById(R.id.imageButtonSettings)
	ImageButton imageButtonSettings;

	@ViewById(R.id.imageButtonAccount)
	ImageButton imageButtonAccount;

	@ViewById(R.id.viewPageBandeau)
	ViewPager viewPageBandeau;

	@ViewById(R.id.imageViewBackground)
	ImageView imageViewBackground;

	@ViewById(R.id.textViewCountNotif)
	TextView textViewCountNotif;

	@ViewById(R.id.textViewTitle)
	TextView textViewTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		userUtils = UserUtils.getInstance(HomeActivity.this);

		// Registered in onCreate because the Activity Result API requires registration before the
		// activity reaches STARTED.
		homeActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
			// Restart the whole app
			if (result.getResultCode() == 104) {
				// Relaunches the package's launch intent, finishes this activity and then ends the
				// process with System.exit. Static state such as the Constants fields is therefore
				// rebuilt on the next start.
				Intent i = getApplicationContext().getPackageManager().
						getLaunchIntentForPackage(getApplicationContext().getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
				System.exit(0);
			}
		});

		homeBroadcastReceiver = new HomeBroadcastReceiver(HomeActivity.this);
		// This "settings" file supplies the "offlineMode_enabled" and "barcode_scanner" keys that
		// this class reads.
		preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The click handlers disable these controls before opening another screen, and this block
		// re-enables them when the user comes back. It relies on init having already created
		// homeMenuAdapter.
		linearLayoutAccount.setEnabled(true);
		imageButtonAccount.setEnabled(true);
		imageButtonSettings.setEnabled(true);
		homeMenuAdapter.setItemClicked(false);
		offlineMode = preferences.getBoolean("offlineMode_enabled", false);

		IntentFilter filter = new IntentFilter("com.lanvoza.UPDATE_HOME_ACTIVITY_UI");
		// RECEIVER_NOT_EXPORTED limits delivery of this action to broadcasts sent from within the
		// app itself.
		registerReceiver(homeBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

		// REFRESH_HOME is a static flag, and refresh resets it, so one request causes one rebuild.
		if (Constants.REFRESH_HOME) {
			refresh();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registerReceiver call in onResume so the receiver is never left
		// registered while paused.
		if (homeBroadcastReceiver != null) {
			unregisterReceiver(homeBroadcastReceiver);
		}
	}

	/**
	 * Rebuilds the menu, header and carousel from the current user and Constants state, then
	 * clears REFRESH_HOME. Passing true to setupCarousel keeps it from calling into the freshly
	 * created banner fragments.
	 */
	public void refresh() {
		setupMenu();
		setupUser();
		setupCarousel(true);
		homeMenuAdapter.setHomeMenus(homeMenus);
		Constants.REFRESH_HOME = false;
	}

	@AfterViews
	protected void init() {

		//Appmenu
		String[] appName = getString(R.string.app_name).split(" ");
		// The app name is split on spaces: the first word goes in the bold view and the second
		// word in the regular view. For example, "Foo Bar" gives bold "Foo" and regular "Bar". A
		// one-word name hides the second view, and any words after the second are not shown.
		textViewAppNameBold.setText(appName[0]);
		if (appName.length == 1) {
			textViewAppName.setVisibility(View.GONE);
		} else {
			textViewAppName.setText(appName[1]);
			textViewAppName.setVisibility(View.VISIBLE);
		}

		//Menu
		homeMenuAdapter = new HomeMenuAdapter(HomeActivity.this, item -> {
			// The action strings here must match those set in setupMenu exactly, including the
			// mixed-case "HOW_IT_WORkS".
			switch (((HomeMenu) item).getAction()) {
				case "SCAN":
					mFirebaseAnalytics.logEvent("click_scan", null);

					// The ScanActivity_ scanner opens when Constants.SCANDIT is true. It also
					// opens for a connected user who has the "premium.active" permission and whose
					// "barcode_scanner" preference is "premium", which is the default. Every other
					// user gets ScanZxingActivity.
					if (Constants.SCANDIT || (userUtils.isConnect() && userUtils.getUser().hasPermission("premium.active") && preferences.getString("barcode_scanner", "premium").equals("premium"))) {
						startActivity(new Intent(HomeActivity.this, ScanActivity_.class));
					} else {
						startActivity(new Intent(HomeActivity.this, ScanZxingActivity.class));
					}
					break;
				case "ANALYSE":
					startActivity(new Intent(HomeActivity.this, AnalyseActivity_.class));
					break;
				case "SEARCH":
					// offlineModeAccess decides whether the action may run. callback performs the
					// action, and disable clears the clicked flag so the menu accepts taps again.
					Tools.offlineModeAccess(HomeActivity.this, new OfflineModeListener() {
						@Override
						public void callback() {
							mFirebaseAnalytics.logEvent("click_search", null);
							Intent intent = new Intent(HomeActivity.this, SearchActivity_.class);
							startActivity(intent);
						}

						@Override
						public void disable() {
							homeMenuAdapter.setItemClicked(false);
						}
					});
					break;
				case "BATHROOM":
					startActivity(new Intent(HomeActivity.this, BathroomActivity_.class));
					break;
				case "ROUTINE":
					startActivity(new Intent(HomeActivity.this, SearchRoutineActivity_.class));
					break;
				case "HISTORY_FAVORITES":
					Tools.offlineModeAccess(HomeActivity.this, new OfflineModeListener() {
						@Override
						public void callback() {
							mFirebaseAnalytics.logEvent("click_hf", null);
							Intent intent = new Intent(HomeActivity.this, HFActivity_.class);
							startActivity(intent);
						}

						@Override
						public void disable() {
							homeMenuAdapter.setItemClicked(false);
						}
					});
					break;
				case "LAST_TOPICS":
					Tools.offlineModeAccess(HomeActivity.this, new OfflineModeListener() {
						@Override
						public void callback() {
							mFirebaseAnalytics.logEvent("click_timeline", null);
							Intent intent = new Intent(HomeActivity.this, MansonryActivity_.class);
							startActivity(intent);
						}

						@Override
						public void disable() {
							homeMenuAdapter.setItemClicked(false);
						}
					});
					break;
				case "HOW_IT_WORkS":
					Tools.offlineModeAccess(HomeActivity.this, new OfflineModeListener() {
						@Override
						public void callback() {
							if (Constants.URL_FAQ != null) {
								mFirebaseAnalytics.logEvent("click_faq", null);
								Tools.openCustomIntent(HomeActivity.this, Constants.URL_FAQ, false);
								// For URL actions the clicked flag is cleared right after the URL
								// opens. Activity launches leave the flag to be cleared by
								// onResume.
								homeMenuAdapter.setItemClicked(false);
							}
						}

						@Override
						public void disable() {
							homeMenuAdapter.setItemClicked(false);
						}
					});
					break;
				case "OPEN":
					Tools.offlineModeAccess(HomeActivity.this, new OfflineModeListener() {
						@Override
						public void callback() {
							mFirebaseAnalytics.logEvent("click_open", null);
							Tools.openCustomIntent(HomeActivity.this, Constants.URL_OPEN, false);
							homeMenuAdapter.setItemClicked(false);
						}

						@Override
						public void disable() {
							homeMenuAdapter.setItemClicked(false);
						}
					});
					break;
				case "PREMIUM":
					Tools.offlineModeAccess(HomeActivity.this, new OfflineModeListener() {
						@Override
						public void callback() {
							// The dialog options are built conditionally, and OFFLINE_MODE is
							// always added. The click index m refers to this same list.
							AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
							final ArrayList<MenuProItem> menu = new ArrayList<>();
							if (Constants.URL_PREMIUM != null) {
								menu.add(new MenuProItem(getResources().getString(R.string.manageMySubscription), "SUBSCRIPTION"));
							}
							if (Constants.URL_OPEN_NOTE != null) {
								menu.add(new MenuProItem(getResources().getString(R.string.analysisWithoutBarcodes), "ANALYSIS"));
							}
							menu.add(new MenuProItem(getResources().getString(R.string.offlineMode), "OFFLINE_MODE"));

							builder.setAdapter(new HashMapAdapter(HomeActivity.this, menu), (dialog, m) -> {
								switch (menu.get(m).getAction()) {
									case "SUBSCRIPTION":
										mFirebaseAnalytics.logEvent("click_open", null);

										// setupMenu only adds the PREMIUM item when getPremiumPlan
										// is non-null, so the plan exists here. On a GMS device
										// with a "play_store" plan, the plan is serialized to JSON
										// under "planJson" for PremiumStatusActivity_. In every
										// other case the premium URL, with the session appended,
										// opens instead.
										if (Tools.isGMS(HomeActivity.this) && userUtils.getUser().getPremiumPlan().getStore().equals("play_store")) {
											ObjectMapper objectMapper = new ObjectMapper();

											Bundle bMapSub = new Bundle();
											try {
												bMapSub.putString("planJson", objectMapper.writeValueAsString(userUtils.getUser().getPremiumPlan()));
											} catch (JsonProcessingException e) {
												// If serialization fails, the tap returns without
												// opening anything.
												return;
											}

											Intent intent = new Intent(HomeActivity.this, PremiumStatusActivity_.class);
											intent.putExtras(bMapSub);
											startActivity(intent);
										} else {
											try {
												// appendUrlSession declares
												// UnsupportedEncodingException. When it is thrown,
												// nothing opens and the clicked flag stays set.
												String url = Tools.appendUrlSession(Constants.URL_PREMIUM);
												Tools.openCustomIntent(HomeActivity.this, url, false);
												homeMenuAdapter.setItemClicked(false);
											} catch (UnsupportedEncodingException e) {
											}
										}


										break;
									case "ANALYSIS":
										mFirebaseAnalytics.logEvent("click_open_note", null);
										try {
											String url = Tools.appendUrlSession(Constants.URL_OPEN_NOTE);
											Tools.openCustomIntent(HomeActivity.this, url, false);
											homeMenuAdapter.setItemClicked(false);
										} catch (UnsupportedEncodingException e) {
										}
										break;
									case "OFFLINE_MODE":
										Intent offlineModeIntent = new Intent(HomeActivity.this, ParametersOfflineActivity_.class);
										startActivity(offlineModeIntent);
										break;
									default:
										break;
								}
							});
							// Dismissing the dialog without choosing an option clears the clicked
							// flag, so the menu becomes tappable again.
							builder.setOnCancelListener((btd) -> {
								homeMenuAdapter.setItemClicked(false);
							});
							builder.create().show();
						}

						@Override
						public void disable() {
							homeMenuAdapter.setItemClicked(false);
						}
					});
					break;
				case "PRO":
					Tools.offlineModeAccess(HomeActivity.this, new OfflineModeListener() {
						@Override
						public void callback() {
							AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
							final ArrayList<MenuProItem> menu = new ArrayList<>();
							if (Constants.URL_OPEN != null) {
								menu.add(new MenuProItem(getResources().getString(R.string.home), "OPEN"));
							}

							// Uses the selected entity unless its type is "premium", and otherwise
							// falls back to the user's first non-premium entity. For example, a
							// selected premium entity plus one non-premium entity resolves to the
							// non-premium one.
							Entite entite = userUtils.getUser().getEntiteSelect();
							if (entite != null && entite.getType().equals("premium")) {
								entite = null;
							}
							if (entite == null && userUtils.getUser().hasNonPremiumEntite()) {
								entite = userUtils.getUser().getFirstNonPremiumEntite();
							}

							// Entity-specific options appear only when an entity was found.
							// Comments and plans also each need a permission, while ads only needs
							// its URL.
							if (entite != null) {

								if (Constants.URL_OPEN_PRO_COMMENTS != null && entite.hasPermission("plans.brands.manage")) {
									menu.add(new MenuProItem(getResources().getString(R.string.comments), "OPEN_PRO_COMMENT"));
								}
								if (Constants.URL_OPEN_PRO_ADS != null) {
									menu.add(new MenuProItem(getResources().getString(R.string.advertisements), "OPEN_PRO_ADS"));
								}

								if (Constants.URL_OPEN_PRO_PLANS != null && entite.hasPermission("billing.manage")) {
									menu.add(new MenuProItem(getResources().getString(R.string.openSubscriptions), "OPEN_PRO_PLANS"));
								}
							}

							// An effectively final copy for the lambda. It is non-null whenever an
							// OPEN_PRO_* option exists, because those options are only added
							// inside the entity branch.
							Entite finalEntite = entite;
							builder.setAdapter(new HashMapAdapter(HomeActivity.this, menu), (dialog, m) -> {
								switch (menu.get(m).getAction()) {
									case "OPEN":
										try {
											String url = Tools.appendUrlSession(Constants.URL_OPEN);
											Tools.openCustomIntent(HomeActivity.this, url, false);
											homeMenuAdapter.setItemClicked(false);
										} catch (UnsupportedEncodingException e) {
										}
										break;
									case "OPEN_PRO_ADS":
										try {
											// The entity id is appended to the base URL first,
											// then the session.
											String url = Tools.appendUrlSession(Tools.appendURLEntite(Constants.URL_OPEN_PRO_ADS, finalEntite.getId()));
											Tools.openCustomIntent(HomeActivity.this, url, false);
											homeMenuAdapter.setItemClicked(false);
										} catch (UnsupportedEncodingException e) {
										}
										break;
									case "OPEN_PRO_COMMENT":
										try {
											String url = Tools.appendUrlSession(Tools.appendURLEntite(Constants.URL_OPEN_PRO_COMMENTS, finalEntite.getId()));
											Tools.openCustomIntent(HomeActivity.this, url, false);
											homeMenuAdapter.setItemClicked(false);
										} catch (UnsupportedEncodingException e) {
										}
										break;
									case "OPEN_PRO_PLANS":
										try {
											String url = Tools.appendUrlSession(Tools.appendURLEntite(Constants.URL_OPEN_PRO_PLANS, finalEntite.getId()));
											Tools.openCustomIntent(HomeActivity.this, url, false);
											homeMenuAdapter.setItemClicked(false);
										} catch (UnsupportedEncodingException e) {
										}
										break;
									default:
										break;
								}
							});
							builder.setOnCancelListener((btd) -> {
								homeMenuAdapter.setItemClicked(false);
							});
							builder.create().show();
						}

						@Override
						public void disable() {
							homeMenuAdapter.setItemClicked(false);
						}
					});
					break;
				case "MANAGE_PHOTOS":
					Tools.offlineModeAccess(HomeActivity.this, new OfflineModeListener() {
						@Override
						public void callback() {
							Intent intent = new Intent(HomeActivity.this, ManagerPhotosActivity_.class);
							startActivity(intent);
						}

						@Override
						public void disable() {
							homeMenuAdapter.setItemClicked(false);
						}
					});
					break;
				case "DEBUG":
					// Opens FicheRoutineActivity_ with fixed "id" and "hash" extras.
					Intent intent = new Intent(HomeActivity.this, FicheRoutineActivity_.class);
					intent.putExtra("id", "11486");
					intent.putExtra("hash", "3ccfe4fb4844c366");
					startActivity(intent);
					break;
				default:
					break;
			}
		});
		recyclerViewHomeMenu.setAdapter(homeMenuAdapter);
		recyclerViewHomeMenu.setLayoutManager(new LinearLayoutManager(HomeActivity.this));

		// A vertical divider is drawn between rows using the divider drawable.
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
		dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
		recyclerViewHomeMenu.addItemDecoration(dividerItemDecoration);

		//Carousel
		adapter = new HomeBandeauPagerAdapter(getSupportFragmentManager());
		viewPageBandeau.setAdapter(adapter);

		viewPageBandeau.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// When the pager starts settling, the strip's background takes the color of
				// getCurrentItem. Passing false also has the page's fragment update its own
				// colors.
				if (state == ViewPager.SCROLL_STATE_SETTLING) {
					updateColor(viewPageBandeau.getCurrentItem(), false);
				}
			}
		});
		// The tabs mirror the pager pages; setupCarousel shows them only when there is more than
		// one banner.
		tabLayoutBandeau.setupWithViewPager(viewPageBandeau);

		// These calls must come after homeMenuAdapter and adapter are created above, because each
		// setup method writes into them.
		setupMenu();
		setupCarousel(true);
		setupUser();
		setBackground();
	}

	private static void cancelDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	private void setBackground() {
		// A bundled drawable is shown first and is replaced by a Picasso-loaded image only when
		// Constants supplies a random background.
		imageViewBackground.setImageDrawable(getResources().getDrawable(R.drawable.home_background1));
		if (Constants.getRandomBackground() != null) {
			BackgroundUrl background = Constants.getRandomBackground();
			Picasso.get()
					.load(background.getUrl())
					.into(imageViewBackground);
		}
	}

	private void setupMenu() {
		// A fresh list is created instead of clearing the old one, so the adapter receives a new
		// instance on each rebuild.
		homeMenus = new ArrayList<>();

		//Menu Section
		homeMenus.add(new HomeMenuSection(getString(R.string.homeAnalyseProductTitle)));

		homeMenus.add(new HomeMenu(R.drawable.ic_code_scanner_pink__48, getString(R.string.homeScanWithBarcodeTitle), getString(R.string.homeScanSubtitle), "SCAN"));

		// Guests and users without a plan see "premium members only"; connected users with a
		// premium plan see "premium members".
		String analyseWithoutBarcodeSubTitle = getString(R.string.premiumMembersOnly);
		if (userUtils.isConnect() && userUtils.getUser().getPremiumPlan() != null) {
			analyseWithoutBarcodeSubTitle = getString(R.string.premiumMembers);
		}
		homeMenus.add(new HomeMenu(R.drawable.ic_analyse__48, getString(R.string.homeScanWithoutBarcodeTitle), analyseWithoutBarcodeSubTitle, "ANALYSE"));

		homeMenus.add("");

		homeMenus.add(new HomeMenu(R.drawable.ic_search_pink__48, getString(R.string.search), getString(R.string.homeSearchSubtitle), "SEARCH"));

		// A feature listed in Constants.BETA is shown only to connected users with the
		// "beta-testeur" role, and then labelled "BETA". Bathroom is labelled "NEW" once it leaves
		// BETA, whereas routines then get no label.
		if (!Constants.BETA.containsKey("bathroom") || (userUtils.isConnect() && userUtils.getUser().hasRole("beta-testeur"))) {
			HomeMenu newMenu = new HomeMenu(R.drawable.ic_bathroom__48, getString(R.string.myBathroom), getString(R.string.homeBathroomSubtitle), "BATHROOM");
			if (Constants.BETA.containsKey("bathroom")) {
				newMenu.setStringNew("BETA");
			} else {
				newMenu.setStringNew("NEW");
			}
			homeMenus.add(newMenu);
		}

		if (!Constants.BETA.containsKey("routines") || (userUtils.isConnect() && userUtils.getUser().hasRole("beta-testeur"))) {
			HomeMenu newMenu = new HomeMenu(R.drawable.ic_product_calendar__48, getString(R.string.routines), getString(R.string.homeRoutinesSubtitle), "ROUTINE");
			if (Constants.BETA.containsKey("routines")) {
				newMenu.setStringNew("BETA");
			}
			homeMenus.add(newMenu);
		}

		// This uses the persisted app language, falling back to the device language. Languages in
		// RTL_LANGUAGES get mirrored icons.
		String currentLanguage = LocaleHelper.getPersistedLang(HomeActivity.this, Tools.convertOldISOLang(Locale.getDefault().getLanguage()));
		// Right-to-left languages get the mirrored icon; the same language check is reused below
		// for the FAQ icon.
		if (Constants.RTL_LANGUAGES.contains(currentLanguage)) {
			// Right-to-left
			homeMenus.add(new HomeMenu(R.drawable.ic_communication_mirror_144, getString(R.string.homeLastTopicsTitle), getString(R.string.homeLastTopicsSubtitle), "LAST_TOPICS"));
		} else {
			homeMenus.add(new HomeMenu(R.drawable.ic_communication_144, getString(R.string.homeLastTopicsTitle), getString(R.string.homeLastTopicsSubtitle), "LAST_TOPICS"));
		}

		homeMenus.add(new HomeMenu(R.drawable.ic_clock_pink__48, getString(R.string.homeHFTitle), getString(R.string.homeHFSubtitle), "HISTORY_FAVORITES"));

		if (Constants.RTL_LANGUAGES.contains(currentLanguage)) {
			// Right-to-left
			if (Constants.URL_FAQ != null) {
				// The FAQ entry is added only when URL_FAQ is set, in both icon variants.
				homeMenus.add(new HomeMenu(R.drawable.ic_home_menu_howitworks_pink_mirror__48, getString(R.string.howitworks), getString(R.string.homeHowItWorksSubtitle), "HOW_IT_WORkS"));
			}
		} else {
			if (Constants.URL_FAQ != null) {
				homeMenus.add(new HomeMenu(R.drawable.ic_home_menu_howitworks_pink__48, getString(R.string.howitworks), getString(R.string.homeHowItWorksSubtitle), "HOW_IT_WORkS"));
			}
		}

		// The second section appears only for connected users, and it starts with its own
		// empty-string separator.
		if (userUtils.isConnect()) {
			User user = userUtils.getUser();

			//Menu Section
			homeMenus.add("");

			// The pending-photo count is passed to the item and must be above zero for the item to
			// appear.
			if (user.getUploadPhotoCount() > 0) {
				homeMenus.add(new HomeMenu(R.drawable.ic_photo_pink__48, getResources().getString(R.string.photosReadyToSend), getResources().getString(R.string.pendingUploadPhotos), "MANAGE_PHOTOS", user.getUploadPhotoCount()));
			}

			if (user.getPremiumPlan() != null) {
				// This is the only place the PREMIUM action is added, so the PREMIUM dialog can
				// rely on a non-null plan.
				homeMenus.add(new HomeMenu(R.drawable.ic_home_menu_premium_pink_48, getResources().getString(R.string.myAccountType, "Premium"), user.getPremiumPlan().getInfo(HomeActivity.this), "PREMIUM"));
			}
		}

		homeMenuAdapter.setHomeMenus(homeMenus);
	}

	private void setupUser() {
		// runOnUiThread runs the block immediately when already on the main thread, and posts it
		// otherwise.
		runOnUiThread(() -> {
			if (userUtils.isConnect()) {
				User user = userUtils.getUser();

				textViewUsername.setText(user.getUsername());

				linearLayoutAccount.setVisibility(View.VISIBLE);
				textViewUsername.setVisibility(View.VISIBLE);
				constraintLayoutAvatar.setVisibility(View.VISIBLE);
				imageButtonAccount.setVisibility(View.GONE);

				// An avatar URL is loaded with both caches bypassed, so a changed avatar is
				// fetched again, and then rounded. Without a URL, the avatar letter is shown, or
				// the default icon if the letter is empty, on a circle colored from the hex value.
				if (user.getAvatar().getAvatar() != null) {
					tAvatar.setVisibility(View.GONE);
					iAvatar.setVisibility(View.VISIBLE);
					iDefaultAvatar.setVisibility(View.GONE);
					Picasso.get()
							.load(user.getAvatar().getAvatar())
							.networkPolicy(NetworkPolicy.NO_CACHE)
							.memoryPolicy(MemoryPolicy.NO_CACHE)
							.transform(new RoundedTransformation())
							.into(iAvatar);
				} else {
					iAvatar.setVisibility(View.GONE);
					if (!user.getAvatar().getLettre().equals("")) {
						tAvatar.setVisibility(View.VISIBLE);
						tAvatar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
						iDefaultAvatar.setVisibility(View.GONE);
						tAvatar.setText(user.getAvatar().getLettre());
					} else {
						tAvatar.setVisibility(View.GONE);
						iDefaultAvatar.setVisibility(View.VISIBLE);
					}
					// The cast requires the layout's background to be a GradientDrawable shape.
					GradientDrawable bgShape = (GradientDrawable) linearLayoutAvatar.getBackground();
					bgShape.setColor(Color.parseColor(user.getAvatar().getHexa()));
				}

				// The badge appears when pending photos plus notifications exceed zero. For
				// example, 0 photos and 2 notifications shows the badge.
				if ((user.getUploadPhotoCount() + user.getNotificationCount()) > 0) {
					textViewCountNotif.setVisibility(View.VISIBLE);
				} else {
					textViewCountNotif.setVisibility(View.GONE);
				}

				// The account pill switches to a separate background drawable while offline mode
				// is enabled.
				if (Tools.isOfflineModeEnabled(HomeActivity.this)) {
					linearLayoutAccount.setBackground(getResources().getDrawable(R.drawable.back_home_account_offline));
				} else {
					linearLayoutAccount.setBackground(getResources().getDrawable(R.drawable.back_home_account));
				}
			} else {
				// Logged-out users see only the account button, with no name, avatar or badge.
				linearLayoutAccount.setVisibility(View.GONE);
				textViewUsername.setVisibility(View.GONE);
				constraintLayoutAvatar.setVisibility(View.GONE);
				imageButtonAccount.setVisibility(View.VISIBLE);
				textViewCountNotif.setVisibility(View.GONE);
			}
		});
	}

	private void setupCarousel(boolean isInit) {
		bandeaux = new ArrayList<>();


		// In offline mode, the carousel holds a single locally built banner with action
		// "offlineAlert". Its text is keyed by the current locale's language, and server banners
		// from Constants.BANNERS are skipped. Outside offline mode, only banners whose conditions
		// are valid are kept.
		if (Tools.isOfflineModeEnabled(HomeActivity.this)) {
			BandeauInfo bandeauInfo = new BandeauInfo("1", getResources().getDrawable(R.drawable.ic_offline__24), "#eff0f1", "#6e737c");

			HashMap<String, BandeauLanguage> bandeauLanguageHashMap = new HashMap<>();
			bandeauLanguageHashMap.put(Tools.convertOldISOLang(LocaleHelper.LOCALE.getLanguage()),
					new BandeauLanguage(getResources().getString(R.string.offlineModeEnabled)));

			Bandeau bandeau = new Bandeau(bandeauInfo, bandeauLanguageHashMap, new ArrayList<>());
			bandeau.setAction("offlineAlert");
			bandeaux.add(bandeau);
		} else if (Constants.BANDEAUX.size() > 0) {
			for (Bandeau b : Constants.BANDEAUX) {
				if (b.getConditions().isValid()) {
					bandeaux.add(b);
				}
			}
		}

		// With no banners, the whole strip is hidden and the pager adapter keeps its previous
		// fragments.
		if (bandeaux.size() == 0) {
			runOnUiThread(() -> {
				linearLayoutBandeau.setVisibility(View.GONE);
			});
		} else {
			// Fragments are created on the UI thread in bandeaux order, so pager positions line up
			// with bandeaux indices.
			fragments = new Vector();

			runOnUiThread(() -> {
				for (Bandeau b : bandeaux) {
					HomeBandeauFragment_ homeBandeauView = new HomeBandeauFragment_();
					homeBandeauView.setBandeau(b);
					fragments.add(homeBandeauView);
				}

				adapter.setFragments(fragments);
				// Colors the strip for the first page; isInit decides whether that page's fragment
				// is asked to update its colors.
				updateColor(0, isInit);

				if (bandeaux.size() > 1) {
					tabLayoutBandeau.setVisibility(View.VISIBLE);
				} else {
					tabLayoutBandeau.setVisibility(View.GONE);
				}

				linearLayoutBandeau.setVisibility(View.VISIBLE);
			});
		}
	}

	private void updateColor(int position, boolean isInit) {
		// Positions outside the list are ignored. For example, with 2 banners, position 2 does
		// nothing.
		if (bandeaux != null && bandeaux.size() > 0 && position < bandeaux.size()) {
			Bandeau b = bandeaux.get(position);
			// A banner without a background color falls back to white.
			if (b.getBandeau().getBackground_color() != null) {
				linearLayoutBandeau.setBackgroundColor(Color.parseColor(b.getBandeau().getBackground_color()));
			} else {
				linearLayoutBandeau.setBackgroundColor(getResources().getColor(R.color.white));
			}

			if (!isInit) {
				// Reads the fragment at the same index as the banner, relying on fragments and
				// bandeaux being index-aligned.
				HomeBandeauFragment b_fragment = (HomeBandeauFragment) fragments.get(position);
				b_fragment.updateColor();
			}
		}
	}

	@Override
	public void finish() {
		// Fades out and finishes through MasterActivity's variant that applies no default
		// transition.
		overridePendingTransition(0, R.anim.fade_out);
		super.finishWithoutAnim();
	}

	@Override
	public void onBackPressed() {
		// Back presses get the same fade-out as finish.
		overridePendingTransition(0, R.anim.fade_out);
		super.onBackPressedWithoutAnim();
	}


	@Click({R.id.imageButtonSettings})
	void settingBtClick() {
		// The button stays disabled until the disable callback runs or onResume re-enables it,
		// which blocks repeated taps.
		imageButtonSettings.setEnabled(false);
		Tools.offlineModeAccess(HomeActivity.this, new OfflineModeListener() {
			@Override
			public void callback() {
				mFirebaseAnalytics.logEvent("click_settings", null);
				Intent intent = new Intent(HomeActivity.this, ParametersActivity_.class);
				intent.putExtra("isFromHome", true);
				// Started through the launcher so that a result code of 104 restarts the app.
				homeActivityResultLauncher.launch(intent);
			}

			@Override
			public void disable() {
				imageButtonSettings.setEnabled(true);
			}
		});
	}

	@Click({R.id.linearLayoutAccount, R.id.imageButtonAccount})
	void accountBtClick() {
		// Both account views are disabled, because either one triggers this handler.
		linearLayoutAccount.setEnabled(false);
		imageButtonAccount.setEnabled(false);
		Tools.offlineModeAccess(HomeActivity.this, new OfflineModeListener() {
			@Override
			public void callback() {
				mFirebaseAnalytics.logEvent("click_account", null);
				// A connected user opens the profile screen with the user serialized under
				// "profil"; otherwise the login screen opens. Both start through the launcher.
				if (UserUtils.getInstance(HomeActivity.this).isConnect()) {
					Intent intent = new Intent(getApplicationContext(), FicheProfilActivity_.class);
					Bundle b = new Bundle();
					b.putSerializable("profil", UserUtils.getInstance(HomeActivity.this).getUser());
					intent.putExtras(b);
					homeActivityResultLauncher.launch(intent);
				} else {
					Intent intent = new Intent(getApplicationContext(), LoginActivity_.class);
					homeActivityResultLauncher.launch(intent);
				}
			}

			@Override
			public void disable() {
				linearLayoutAccount.setEnabled(true);
				imageButtonAccount.setEnabled(true);
			}
		});
	}
}

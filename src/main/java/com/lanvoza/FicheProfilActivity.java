/*
 * Shows a user's profile page: avatar, badges, bio, member-since text, media links, follow, block
 * and report actions, and a five-tab pager of profile sections. onCreate reads the User passed as
 * the "profil" extra and asks UserApi for the full profile. init draws the avatar and name from
 * that extra as soon as the views are bound, and afterInit rebuilds everything else once the
 * fetched User arrives on the UI thread. The profil field is the shared state: follow and block
 * clicks flip its flags after the server confirms, refreshAvatar reads it, and each fragment is
 * handed it. A signed-in viewer on their own profile loses the action rows but keeps the account
 * tab; any other viewer keeps the actions and loses that tab.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.emoji.widget.EmojiAppCompatEditText;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.lanvoza.adapter.ProfilSectionViewPagerAdapter;
import com.lanvoza.api.CommentApi;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.model.Badge;
import com.lanvoza.model.Media;
import com.lanvoza.model.User;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.RoundedTransformation;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class FicheProfilActivity extends MasterActivity {
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();

    private UserUtils userUtils;
    /**
     * Starts as the "profil" intent extra. It is replaced by the fetched profile, or by the
     * signed-in user held in UserUtils when onResume refreshes.
     */
    private User profil;

    /**
     * These view fields are package-private and stay null until FicheProfilActivity_.onViewChanged
     * assigns them from the layout.
     */
    ConstraintLayout includeAvatar;

    TextView textViewAvatar;

    ImageView imageViewAvatar;

    ImageView imageViewDefaultAvatar;

    LinearLayout linearLayoutAvatar;

    LinearLayout linearLayoutBadges;

    TextView textViewUsername;

    TextView textViewBio;

    TextView textViewMemberSince;

    HorizontalScrollView horizontalScrollViewMedias;

    LinearLayout linearLayoutMedias;

    HorizontalScrollView horizontalScrollView;

    LinearLayout linearLayoutFollow;

    Button buttonFollow;

    LinearLayout linearLayoutBlock;

    Button buttonBlock;

    LinearLayout linearLayoutReport;

    Button buttonReport;

    TabLayout tabLayout;

    ViewPager2 viewPager;

    private ProfilSectionViewPagerAdapter viewPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must be present, because its id is used right away for the profile request.
        this.profil = (User) getIntent().getSerializableExtra("profil");


        // Both callbacks go through runOnUiThread, so views and profil are only touched on the
        // main thread.
        new UserApi().infoProfile(Integer.valueOf(profil.getId()), new ApiDelegate<User>() {
            @Override
            public void apiResult(User result) {
                FicheProfilActivity.this.runOnUiThread(() -> {
                    profil = result;
                    // afterInit runs only after a successful fetch. On error the page keeps what
                    // init drew from the extra and shows a toast.
                    afterInit();
                });
            }

            @Override
            public void apiError(int code, String errorMessage) {
                FicheProfilActivity.this.runOnUiThread(() -> Toast.makeText(FicheProfilActivity.this, errorMessage, Toast.LENGTH_SHORT).show());
            }
        });

        userUtils = UserUtils.getInstance(this);
    }

    /**
     * Runs once the views are bound and draws only what the intent extra already holds, so the
     * header is filled while the request is pending. Does nothing when profil is null.
     */
    void init() {
        if (this.profil != null) {
            refreshAvatar();

            this.textViewUsername.setText(this.profil.getUsername());
        }
    }

    /**
     * Can run more than once, after the fetch and again from onResume. Each dynamic container is
     * therefore cleared before it is refilled, and click listeners are set rather than added.
     */
    private void afterInit() {
        this.linearLayoutBadges.removeAllViews();
        if (profil.getBadges().size() > 0) {
            // Converts 16 dp to pixels for the screen density, and the int cast truncates. At
            // density 2.0 this gives 32 px icons with a 4 dp (8 px) end margin, and one
            // LayoutParams instance is shared by every badge.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            layoutParams.setMarginEnd((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));

            for (Badge badge : profil.getBadges()) {
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(layoutParams);
                String url = badge.getUri();
                Picasso.get().load(url).into(imageView);
                this.linearLayoutBadges.addView(imageView);
            }
            // The row is only made visible here. With no badges it keeps the visibility the layout
            // or an earlier pass left it.
            this.linearLayoutBadges.setVisibility(View.VISIBLE);
        }


        // Hidden first, so a missing, null or empty bio leaves nothing on screen.
        this.textViewBio.setVisibility(View.GONE);
        if (this.profil.getProfile() != null) {
            if ((this.profil.getProfile().getBio() != null) && (!this.profil.getProfile().getBio().equals(""))) {
                this.textViewBio.setText(this.profil.getProfile().getBio());
                this.textViewBio.setVisibility(View.VISIBLE);

                // Tapping the bio toggles between 3 lines and full text
                this.textViewBio.setOnClickListener(view -> {
                    if (this.textViewBio.getMaxLines() == 3) {
                        this.textViewBio.setMaxLines(Integer.MAX_VALUE);
                    } else {
                        this.textViewBio.setMaxLines(3);
                    }
                });
            }
        }

        // memberSince is called up to three times for the same date. The text is shown only when
        // the result is neither null nor empty; otherwise the view keeps its earlier visibility.
        if ((Tools.memberSince(profil.getCreated_at()) != null) && (!Tools.memberSince(profil.getCreated_at()).equals(""))) {
            this.textViewMemberSince.setText(Tools.memberSince(profil.getCreated_at()));
            this.textViewMemberSince.setVisibility(View.VISIBLE);
        }

        this.horizontalScrollViewMedias.setVisibility(View.GONE);
        if (profil.getProfile() != null && profil.getProfile().getMedias() != null) {
            if (profil.getProfile().getMedias().size() > 0) {
                this.linearLayoutMedias.removeAllViews();
                // Icons are 32 dp with 4 dp on each side. At density 1.5 that is 48 px icons with
                // 6 px margins.
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                layoutParams.setMarginEnd((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
                layoutParams.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
                for (Media media : profil.getProfile().getMedias()) {
                    ImageView imageView = new ImageView(this);
                    imageView.setLayoutParams(layoutParams);
                    Picasso.get().load(media.getMediaPlatform().getIcon()).into(imageView);

                    // Each lambda captures its own media, so each icon opens its own URL.
                    imageView.setOnClickListener(view -> {
                        Tools.clickUniversalLink(media.getUrl(), FicheProfilActivity.this);
                    });

                    this.linearLayoutMedias.addView(imageView);
                }
                this.horizontalScrollViewMedias.setVisibility(View.VISIBLE);
            }
        }

        // Every action row is reset to visible before the checks below hide some, because a rerun
        // may face a different viewer state.
        this.horizontalScrollView.setVisibility(View.VISIBLE);
        this.linearLayoutFollow.setVisibility(View.VISIBLE);
        this.linearLayoutBlock.setVisibility(View.VISIBLE);
        this.linearLayoutReport.setVisibility(View.VISIBLE);

        if (userUtils.isConnect()) {
            // The viewer is looking at their own profile, so follow, block and report are all
            // hidden.
            if (userUtils.getUser().getId().equals(this.profil.getId())) {
                this.horizontalScrollView.setVisibility(View.GONE);
                this.linearLayoutFollow.setVisibility(View.GONE);
                this.linearLayoutBlock.setVisibility(View.GONE);
                this.linearLayoutReport.setVisibility(View.GONE);
            } else {
                // The label comes from the fetched flag: a followed profile shows the unfollow
                // text.
                if (this.profil.isFollowed()) {
                    this.buttonFollow.setText(getResources().getString(R.string.unfollow));
                } else {
                    this.buttonFollow.setText(getResources().getString(R.string.follow));
                }

                this.buttonFollow.setOnClickListener(view -> {
                    // followUser carries no target state. On success the local flag is flipped
                    // from whatever profil held before the call, and the label and broadcast
                    // follow that flip.
                    new CommentApi().followUser(Integer.valueOf(profil.getId()), new ApiDelegate() {
                        @Override
                        public void apiResult(Object result) {
                            FicheProfilActivity.this.runOnUiThread(() -> {
                                // The broadcast carries the type, the user id and the new follow
                                // state. setPackage limits delivery to receivers inside this app.
                                Intent updateIntent = new Intent("com.lanvoza.UPDATE_COMMENT_UI");
                                updateIntent.putExtra("type", "follow");
                                updateIntent.putExtra("id_users", Integer.valueOf(profil.getId()));

                                if (profil.isFollowed()) {
                                    profil.setFollowed(false);
                                    buttonFollow.setText(getResources().getString(R.string.follow));
                                    updateIntent.putExtra("followed", false);
                                } else {
                                    profil.setFollowed(true);
                                    buttonFollow.setText(getResources().getString(R.string.unfollow));
                                    updateIntent.putExtra("followed", true);
                                }
                                updateIntent.setPackage(getPackageName());
                                sendBroadcast(updateIntent);
                            });
                        }

                        @Override
                        public void apiError(int code, String errorMessage) {
                            FicheProfilActivity.this.runOnUiThread(() -> Toast.makeText(FicheProfilActivity.this, errorMessage, Toast.LENGTH_SHORT).show());
                        }
                    });
                });

                if (this.profil.isBlocked()) {
                    this.buttonBlock.setText(getResources().getString(R.string.unblock));
                } else {
                    this.buttonBlock.setText(getResources().getString(R.string.block));
                }

                this.buttonBlock.setOnClickListener(view -> {
                    // Works like follow: blockUser carries no target state, and the local blocked
                    // flag is flipped only after the server accepts the request.
                    new CommentApi().blockUser(Integer.valueOf(profil.getId()), new ApiDelegate() {
                        @Override
                        public void apiResult(Object result) {
                            FicheProfilActivity.this.runOnUiThread(() -> {
                                Intent updateIntent = new Intent("com.lanvoza.UPDATE_COMMENT_UI");
                                updateIntent.putExtra("type", "block");
                                updateIntent.putExtra("block_type", "user");
                                updateIntent.putExtra("id_users", Integer.valueOf(profil.getId()));

                                if (profil.isBlocked()) {
                                    profil.setBlocked(false);
                                    buttonBlock.setText(getResources().getString(R.string.block));
                                    updateIntent.putExtra("blocked", false);
                                } else {
                                    profil.setBlocked(true);
                                    buttonBlock.setText(getResources().getString(R.string.unblock));
                                    updateIntent.putExtra("blocked", true);
                                }
                                updateIntent.setPackage(getPackageName());
                                // refreshAvatar hides the picture of a blocked profile, so the
                                // avatar is redrawn once the flag changes.
                                refreshAvatar();
                                sendBroadcast(updateIntent);
                            });
                        }

                        @Override
                        public void apiError(int code, String errorMessage) {
                            FicheProfilActivity.this.runOnUiThread(() -> Toast.makeText(FicheProfilActivity.this, errorMessage, Toast.LENGTH_SHORT).show());
                        }
                    });
                });
            }
        } else {
            // Signed-out viewers keep the report row but cannot follow or block.
            this.linearLayoutFollow.setVisibility(View.GONE);
            this.linearLayoutBlock.setVisibility(View.GONE);
        }

        this.buttonReport.setOnClickListener(view -> {
            AlertDialog customAlertDialog = new AlertDialog.Builder(this).create();
            customAlertDialog.setTitle(getString(R.string.reportUser));
            customAlertDialog.setView(getLayoutInflater().inflate(R.layout.dialog_report_error, null));
            // The listener is null here because getButton returns a usable button only after
            // show(). The real listener is attached below.
            customAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.send), (DialogInterface.OnClickListener) null);
            customAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> {
                customAlertDialog.cancel();
            });

            customAlertDialog.show();

            customAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(R.color.rose));

            // The field lives in the inflated dialog layout and can only be found once the dialog
            // is shown.
            EmojiAppCompatEditText editTextInfos = customAlertDialog.findViewById(R.id.editTextReportError);
            editTextInfos.requestFocus();
            // The keyboard is requested 200 ms after focus, once the dialog is on screen.
            editTextInfos.postDelayed(() -> Tools.showSoftKeyboard(this, editTextInfos), 200);


            // Replaces the default listener so the dialog stays open until the report is sent
            Button bt = customAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            bt.setTextColor(getResources().getColor(R.color.rose));
            bt.setOnClickListener(v -> {
                // The button is disabled while a report is in flight, so repeated taps cannot send
                // duplicates. A message that is empty after trimming re-enables it and sends
                // nothing.
                bt.setEnabled(false);
                String message = editTextInfos.getText().toString().trim();
                if (message.equals("")) {
                    bt.setEnabled(true);
                } else {
                    new UserApi().reportUser(Integer.valueOf(profil.getId()), message, new ApiDelegate() {
                        @Override
                        public void apiResult(Object result) {
                            FicheProfilActivity.this.runOnUiThread(() -> {
                                AlertDialog sendDialog = new AlertDialog.Builder(FicheProfilActivity.this).create();
                                sendDialog.setTitle(getString(R.string.reportUser));
                                sendDialog.setMessage(getString(R.string.reportUserSent));
                                sendDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
                                    sendDialog.dismiss();
                                });
                                sendDialog.show();

                                sendDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                        .setTextColor(getResources().getColor(R.color.rose));

                                // The input dialog closes only on success. On error, the toast
                                // below shows and the button is re-enabled so the same text can be
                                // retried.
                                customAlertDialog.dismiss();
                            });
                        }

                        @Override
                        public void apiError(int code, String errorMessage) {
                            FicheProfilActivity.this.runOnUiThread(() -> {
                                Toast.makeText(FicheProfilActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                bt.setEnabled(true);
                            });
                        }
                    });
                }
            });
        });

        /*
        DECLARATION DU VIEWPAGE
         */
        this.viewPagerAdapter = new ProfilSectionViewPagerAdapter(getSupportFragmentManager(), getLifecycle());

        // Fragments are added in the order the tab positions assume: 0 account, 1 activities, 2
        // topics, 3 routines, 4 stats. Each is handed profil as it stands at this point.
        ProfilAccountFragment_ profilAccountFragment = new ProfilAccountFragment_();
        profilAccountFragment.setUser(this.profil);
        viewPagerAdapter.addFragment(profilAccountFragment);

        ProfilActivitiesFragment_ profilActivitiesFragment = new ProfilActivitiesFragment_();
        profilActivitiesFragment.setUser(this.profil);
        viewPagerAdapter.addFragment(profilActivitiesFragment);

        ProfilTopicsFragment_ profilTopicsFragment = new ProfilTopicsFragment_();
        profilTopicsFragment.setUser(this.profil);
        viewPagerAdapter.addFragment(profilTopicsFragment);

        ProfilRoutinesFragment_ profilRoutinesFragment = new ProfilRoutinesFragment_();
        profilRoutinesFragment.setUser(this.profil);
        viewPagerAdapter.addFragment(profilRoutinesFragment);

        ProfilStatsFragment_ profilStatsFragment = new ProfilStatsFragment_();
        profilStatsFragment.setUser(this.profil);
        viewPagerAdapter.addFragment(profilStatsFragment);

        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        viewPager.setAdapter(this.viewPagerAdapter);
        // Swiping is disabled, so pages change only through the tabs.
        viewPager.setUserInputEnabled(false);

        // Listeners left by an earlier afterInit pass are removed, so a selection reaches only
        // this pass's fragments.
        this.tabLayout.clearOnTabSelectedListeners();
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();

                // Positions 1 to 3 ask their fragment to show its content. Positions 0 and 4 do
                // nothing extra on selection.
                switch (pos) {
                    case 1:
                        profilActivitiesFragment.showFragment();
                        break;
                    case 2:
                        profilTopicsFragment.showFragment();
                        break;
                    case 3:
                        profilRoutinesFragment.showFragment();
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                // The tab strip is made visible as soon as any tab is configured.
                tabLayout.setVisibility(View.VISIBLE);
                switch (position) {
                    case 0:
                        tab.setText(getString(R.string.account));
                        break;
                    case 1:
                        tab.setText(getString(R.string.activity));
                        break;
                    case 2:
                        tab.setText(getString(R.string.topics));
                        break;
                    case 3:
                        tab.setText(getString(R.string.routines));
                        break;
                    case 4:
                        tab.setText(getString(R.string.statistics));
                        break;
                    default:
                        break;
                }
            }
        }).attach();


        // The account tab is only shown on the connected user's own profile
        if (!userUtils.isConnect() || !userUtils.getUser().getId().equals(this.profil.getId())) {
            // Selecting position 1 moves the pager off the hidden page and fires onTabSelected,
            // which shows the activities fragment.
            tabLayout.getTabAt(0).view.setVisibility(View.GONE);
            tabLayout.getTabAt(1).select();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The action bar shows no title on this screen.
        getSupportActionBar().setTitle("");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only when Constants.REFRESH_HOME is set and the page shows the signed-in user.
        // profil is replaced by the user held in UserUtils and the page is redrawn without a
        // fetch. The flag is read here but not reset.
        if (Constants.REFRESH_HOME) {
            if (userUtils.isConnect() &&
                    (userUtils.getUser().getId().equals(this.profil.getId()))) {
                this.profil = UserUtils.getInstance(this).getUser();

                init();
                afterInit();
            }
        }
    }

    /**
     * Shows the picture only when an avatar URL exists and the profile is not blocked. Otherwise
     * it shows the letter, or the default image when the letter is empty, on a coloured
     * background.
     */
    public void refreshAvatar() {
        if ((this.profil.getAvatar().getAvatar() != null) && (!this.profil.isBlocked())) {
            this.textViewAvatar.setVisibility(View.GONE);
            this.imageViewAvatar.setVisibility(View.VISIBLE);
            this.imageViewDefaultAvatar.setVisibility(View.GONE);

            // Network and memory caches are skipped, so a changed avatar at the same URL is
            // downloaded again.
            Picasso.get().load(this.profil.getAvatar().getAvatar())
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .transform(new RoundedTransformation()).into(this.imageViewAvatar);
        } else {
            this.imageViewAvatar.setVisibility(View.GONE);

            if (!this.profil.getAvatar().getLettre().equals("")) {
                this.textViewAvatar.setVisibility(View.VISIBLE);
                this.textViewAvatar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);

                this.imageViewDefaultAvatar.setVisibility(View.GONE);

                textViewAvatar.setText(this.profil.getAvatar().getLettre());
            } else {
                this.textViewAvatar.setVisibility(View.GONE);
                this.imageViewDefaultAvatar.setVisibility(View.VISIBLE);
            }

            // The layout background must be a GradientDrawable for this cast. Color.parseColor
            // accepts forms such as #RRGGBB and throws IllegalArgumentException otherwise.
            GradientDrawable drawableAvatarBackground = (GradientDrawable) this.linearLayoutAvatar.getBackground();
            drawableAvatarBackground.setColor(Color.parseColor(this.profil.getAvatar().getHexa()));
        }
    }
}

/*
 * Shows one banner (a Bandeau) on the home screen: its title, optional action button, logo, icon
 * and colours, and handles taps on it. The caller sets the data with setBandeau.
 * HomeBandeauFragment_ assigns the view fields and then calls init(), which draws only while the
 * fragment is attached to a HomeActivity and a bandeau is set. clickAction opens the banner URL,
 * adding the user's survey key for survey banners, then reports the click through SearchApi. For
 * the offlineAlert action, a tap anywhere on the banner instead offers to turn offline mode off
 * and refresh the home screen.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.lanvoza.api.SearchApi;
import com.lanvoza.model.Bandeau;
import com.lanvoza.model.Sondage;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

class HomeBandeauFragment extends Fragment {

    /**
     * The view fields are package-visible so HomeBandeauFragment_ can assign them; they are null
     * before the view exists and after onDestroyView.
     */
    ImageView imageViewLogo;

    ImageView imageViewIcon;

    TextView textViewTitle;

    /**
     * Although typed as a MaterialButton, it carries the action text, and its click is bound to
     * clickAction.
     */
    MaterialButton textViewAction;

    LinearLayout linearLayoutBanner;

    /**
     * Set only when the host Context is a HomeActivity; init and clickAction do nothing while it
     * is null.
     */
    HomeActivity homeActivity;
    private Bandeau bandeau;

    public HomeBandeauFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the stored bandeau, across configuration changes
        // instead of recreating it.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivity) {
            homeActivity = (HomeActivity) context;
        }
    }

    public void setBandeau(Bandeau bandeau) {
        this.bandeau = bandeau;
    }

    /**
     * Reached from HomeBandeauFragment_.onViewChanged after the lookups, so the views are bound;
     * an earlier call would dereference null fields.
     */
    public void init() {
        if (homeActivity != null && bandeau != null) {
            textViewTitle.setText(bandeau.getText());
            // A null or empty button_text hides the button, so a bandeau whose button_text is ""
            // shows only its title.
            if (bandeau.getButton_text() != null && !bandeau.getButton_text().equals("")) {
                textViewAction.setText(bandeau.getButton_text());
                textViewAction.setVisibility(View.VISIBLE);
            } else {
                textViewAction.setVisibility(View.GONE);
            }
            if (bandeau.getBandeau().getLogo() != null) {
                Picasso.get()
                        .load(bandeau.getBandeau().getLogo())
                        .fit()
                        .centerInside()
                        .into(imageViewLogo, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception e) {
                                // The load may finish after onDestroyView has nulled the field,
                                // hence the check before hiding the logo.
                                if (imageViewLogo != null) {
                                    imageViewLogo.setVisibility(View.GONE);
                                }
                            }
                        });
            } else {
                imageViewLogo.setVisibility(View.GONE);
            }
            if (bandeau.getBandeau().getIcon() != null) {
                imageViewIcon.setBackground(bandeau.getBandeau().getIcon());
                imageViewIcon.setVisibility(View.VISIBLE);
            } else {
                imageViewIcon.setVisibility(View.GONE);
            }
            // Only the offlineAlert action gets a banner-wide listener; every other action relies
            // on the action button alone.
            if (bandeau.getAction().equals("offlineAlert")) {
                linearLayoutBanner.setOnClickListener(v -> {
                    AlertDialog alertOnline = new AlertDialog.Builder(homeActivity).create();
                    alertOnline.setTitle(homeActivity.getString(R.string.offlineModeEnabled));
                    alertOnline.setMessage(homeActivity.getString(R.string.offlineModeAskDisable));
                    alertOnline.setButton(AlertDialog.BUTTON_POSITIVE, homeActivity.getString(R.string.disable), (dialog, which) -> {
                        // Turns offline mode off, sets the shared REFRESH_HOME flag, then calls
                        // homeActivity.onResume directly instead of waiting for a lifecycle event.
                        Tools.setOfflineModeEnabled(homeActivity, false);
                        Constants.REFRESH_HOME = true;
                        homeActivity.onResume();
                    });
                    alertOnline.setButton(AlertDialog.BUTTON_NEGATIVE, homeActivity.getString(android.R.string.no), (dialog, which) -> alertOnline.cancel());
                    alertOnline.show();
                });
            }
            // Colours are applied last, after text and visibility are settled.
            updateColor();
        }
    }

    /**
     * Uses the stored bandeau with no null check, so it must follow setBandeau.
     */
    public void updateColor() {
        updateColor(bandeau);
    }

    void clickAction() {
        // Only the URL is null-checked; replaceURLSession rewrites it before any survey key is
        // added.
        if (homeActivity != null && bandeau.getUrl() != null) {
            String url = Tools.replaceURLSession(bandeau.getUrl());
            if (bandeau.getBandeau().getType().equals("sondage") && bandeau.getBandeau().getSondageId() != null) {
                UserUtils userUtils = UserUtils.getInstance(App.getContext());
                if (userUtils.isConnect()) {
                    Sondage sondage = userUtils.getUser().getSondage(bandeau.getBandeau().getSondageId());
                    // If the user is not connected or has no survey with that id, the URL is
                    // opened unchanged.
                    if (sondage != null) {
                        String user_key = sondage.getUser_key();
                        // Exactly one separator results either way: "s/" with key "k1" gives
                        // "s/k1", and "s" also gives "s/k1".
                        if (url.endsWith("/")) {
                            url = url + user_key;
                        } else {
                            url = url + "/" + user_key;
                        }
                    }
                }
            }
            Tools.openCustomIntent(homeActivity, url, false);
            // The click is reported after the URL is opened, with the banner id as the only
            // request field; the result of clickBanner is not used here.
            final SearchApi searchApi = new SearchApi();
            Map<String, Object> req = new HashMap<>();
            req.put("id", bandeau.getBandeau().getId());
            searchApi.clickBanner(req);
        }
    }

    /**
     * Each colour string must be in a form Color.parseColor accepts, such as "#RRGGBB", or it
     * throws IllegalArgumentException; a null value falls back to the black, rose or white
     * resource.
     */
    public void updateColor(Bandeau bandeau) {
        if (bandeau.getBandeau().getText_color() != null) {
            textViewTitle.setTextColor(Color.parseColor(bandeau.getBandeau().getText_color()));
        } else {
            textViewTitle.setTextColor(App.getContext().getResources().getColor(R.color.black));
        }
        if (bandeau.getBandeau().getButton_background_color() != null) {
            // Tints the button's existing background drawable instead of replacing it, so its
            // shape is kept.
            textViewAction.getBackground().setTint(Color.parseColor(bandeau.getBandeau().getButton_background_color()));
        } else {
            textViewAction.getBackground().setTint(App.getContext().getResources().getColor(R.color.rose));
        }
        if (bandeau.getBandeau().getButton_text_color() != null) {
            textViewAction.setTextColor(Color.parseColor(bandeau.getBandeau().getButton_text_color()));
        } else {
            textViewAction.setTextColor(App.getContext().getResources().getColor(R.color.white));
        }
    }
}

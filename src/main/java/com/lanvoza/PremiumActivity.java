/*
 * Screen that sells a yearly premium subscription through the Purchases SDK and records it on the
 * app's server. Where Tools.isGMS reports false, onCreate opens the premium web page instead and
 * closes. onStart loads the current offering and enables the action button with the annual
 * package's price; onResume switches between that button and a login prompt, and closes the screen
 * for users who already hold premium. A tap on the action starts a chain of asynchronous calls:
 * SDK logIn, PlanApi.initPremiumPlan, purchasePackage, PlanApi.enablePremiumPlan, UserApi.getInfo.
 * The actionActive flag and the button's enabled state block repeat taps while the chain runs, and
 * each failure path restores both.
 */
package com.lanvoza;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvoza.api.PlanApi;
import com.lanvoza.api.UserApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.delegate.UserDelegate;
import com.lanvoza.model.User;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.LogInCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreTransaction;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.ViewById;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class PremiumActivity extends MasterActivity {

    private final String LOGTAG = "IB-"+getClass().getSimpleName();
    /**
     * Set only when the current offering contains the package "$rc_annual"; it supplies the price
     * sent to the server and the package that is bought.
     */
    private Package mPackage;
    private UserUtils userUtils;
    /**
     * Refreshed in onStart and again in clickAction; the purchase delegates read it for the app
     * user id.
     */
    private User user;
    private final PlanApi planApi = new PlanApi();

    @ViewById(R.id.textViewAction)
    Button textViewAction;

    @ViewById(R.id.textViewLogin)
    TextView textViewLogin;

    @ViewById(R.id.buttonLogin)
    Button buttonLogin;

    /**
     * Gate for clickAction: true once an annual package is loaded or after a failure, false while
     * the purchase chain is in flight.
     */
    boolean actionActive = false;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calling finish() inside onCreate makes the system skip onStart and onResume. An
        // UnsupportedEncodingException from building the URL skips opening the page, but the
        // screen still closes.
        if (!Tools.isGMS(this)) {
            try {
                String url = Tools.appendUrlSession(Constants.URL_PREMIUM);
                Tools.openCustomIntent(this, url, false);
            } catch ( UnsupportedEncodingException ex ) {}

            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        getSupportActionBar().setTitle("");

        userUtils = UserUtils.getInstance(this);
        if (userUtils.isConnect()) {
            user = userUtils.getUser();
            // Configures the SDK once per process; later onStart calls reuse the shared instance,
            // which keeps the app user id given at the first configure.
            if (!Purchases.isConfigured()) {
                Purchases.configure(new PurchasesConfiguration.Builder(this, "REVENUECAT_API_KEY").appUserID(user.getRevenueCatAppUserId()).build());
            }
            // Fetches offerings asynchronously; nothing enables the action until this callback
            // finds the annual package.
            Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
                @Override
                public void onReceived(Offerings offerings) {
                    if (offerings.getCurrent() != null) {
                        // Every package of the current offering is scanned, but only "$rc_annual"
                        // shows its formatted price and enables the action. If no package matches,
                        // the button and actionActive keep their previous state.
                        for (Package p: offerings.getCurrent().getAvailablePackages()) {
                            if (p.getIdentifier().equals("$rc_annual")) {
                                mPackage = p;

                                textViewAction.setText(getString(R.string.CTAYearlySubscription, mPackage.getProduct().getPrice().getFormatted()));
                                actionActive = true;
                                textViewAction.setEnabled(true);
                                textViewAction.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // No current offering is handled like a fetch error: the action is hidden,
                        // disabled and marked inactive.
                        textViewAction.setText(getString(R.string.serviceTemporarilyUnavailable));
                        actionActive = false;
                        textViewAction.setEnabled(false);
                        textViewAction.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(PurchasesError error) {
                    textViewAction.setText(getString(R.string.serviceTemporarilyUnavailable));
                    actionActive = false;
                    textViewAction.setEnabled(false);
                    textViewAction.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        userUtils = UserUtils.getInstance(this);

        if (userUtils.isConnect()) {
            // A connected user with the "premium.active" permission has nothing to buy, so the
            // screen closes at once.
            if (userUtils.getUser().hasPermission("premium.active")) {
                finish();
            } else {
                // Shows the action with the active background but leaves its enabled state alone;
                // that state comes from the offerings callback in onStart.
                textViewAction.setBackground(getResources().getDrawable(R.drawable.button_product_actif));
                textViewAction.setVisibility(View.VISIBLE);

                textViewLogin.setVisibility(View.GONE);
                buttonLogin.setEnabled(false);
                buttonLogin.setVisibility(View.GONE);
            }
        } else {
            // Logged-out state: the action is hidden and the login button is shown, labelled with
            // the login and registration strings joined by " / ".
            textViewAction.setBackground(getResources().getDrawable(R.drawable.button_inactif));
            textViewAction.setVisibility(View.GONE);

            textViewLogin.setVisibility(View.VISIBLE);
            buttonLogin.setEnabled(true);
            buttonLogin.setText(getResources().getString(R.string.connexion) + " / " + getResources().getString(R.string.registration));
            buttonLogin.setVisibility(View.VISIBLE);
        }
    }

    @Click(R.id.buttonLogin)
    void clickLogin() {
        startActivity(new Intent(this, LoginActivity_.class));
    }

    @Click(R.id.textViewCGU)
    void clickCGU() {
        Tools.openCustomIntent(this, Constants.URL_CGU, false);
    }

    @Click(R.id.textViewPrivacy)
    void clickPrivacy() {
        Tools.openCustomIntent(this, Constants.URL_PRIVACY, false);
    }

    @Click(R.id.textViewAction)
    void clickAction() {
        // Ignores taps until an annual package is loaded or while a purchase is under way, and
        // ignores them if the user has logged out since the screen opened.
        if (!actionActive) {
            return;
        }
        if (!userUtils.isConnect()) {
            return;
        }
        user = userUtils.getUser();

        // Disabled before any asynchronous call, so further taps do nothing until a failure path
        // re-enables the action.
        actionActive = false;
        textViewAction.setEnabled(false);

        // Sends the app's own user id as an attribute before logIn switches the SDK to this user's
        // app user id.
        Purchases.getSharedInstance().setAttributes(new HashMap<String, String>() {{
            put("user_id", user.getId());
        }});
        Purchases.getSharedInstance().logIn(user.getRevenueCatAppUserId(), new LogInCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo, boolean created) {
                HashMap<String, String> webhookData = new HashMap<>();
                // Price converted from micros: 4990000 micros divided by 1000000 gives 4.99, sent
                // as "4.99".
                webhookData.put("price",  String.valueOf((double) mPackage.getProduct().getPrice().getAmountMicros() / 1000000));
                webhookData.put("currency_code",  mPackage.getProduct().getPrice().getCurrencyCode());
                webhookData.put("store",  "play_store");
                webhookData.put("revenuecat_app_user_id",  user.getRevenueCatAppUserId());
                // The store purchase does not start here; it begins in delegateInitPremiumPlan,
                // and only if this server call succeeds.
                planApi.initPremiumPlan(webhookData, delegateInitPremiumPlan);
            }

            @Override
            public void onError(PurchasesError error) {
                Toast.makeText(PremiumActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();

                actionActive = true;
                textViewAction.setEnabled(true);
            }
        });
    }

    /**
     * Second step of the chain: after the server accepts the planned purchase, it asks the store
     * to buy mPackage. If the server call fails, it shows the server's message and re-enables the
     * action.
     */
    private final ApiDelegate<Object> delegateInitPremiumPlan = new ApiDelegate<Object>() {
        @Override
        public void apiResult (Object object) {
            Purchases.getSharedInstance().purchasePackage(PremiumActivity.this, mPackage, new PurchaseCallback() {
                @Override
                public void onError(@NonNull PurchasesError error, boolean userCancelled) {
                    // Toast and view changes are posted with runOnUiThread so they happen on the
                    // UI thread.
                    runOnUiThread(() -> {
                        // When the user cancels, no message is shown, but the action is still
                        // re-enabled.
                        if (!userCancelled) {
                            Toast.makeText(PremiumActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        }

                        actionActive = true;
                        textViewAction.setEnabled(true);
                    });
                }

                @Override
                public void onCompleted(@NonNull StoreTransaction storeTransaction, @NonNull CustomerInfo customerInfo) {
                    EntitlementInfo premiumEntitlementInfo = customerInfo.getEntitlements().get("premium");

                    // The purchase is reported to the server only if the "premium" entitlement is
                    // active. The end and purchase times are sent in seconds: 5000 ms divided by
                    // 1000 gives 5.
                    if (customerInfo.getEntitlements().get("premium").isActive()) {
                        planApi.enablePremiumPlan(new HashMap<String, Object>() {{
                            put("price",  String.valueOf((double) mPackage.getProduct().getPrice().getAmountMicros() / 1000000));
                            put("currency_code",  mPackage.getProduct().getPrice().getCurrencyCode());
                            put("store",  "play_store");
                            put("revenuecat_app_user_id",  user.getRevenueCatAppUserId());
                            put("end_at",  premiumEntitlementInfo.getExpirationDate().getTime() / 1000);
                            put("purchased_at",  premiumEntitlementInfo.getOriginalPurchaseDate().getTime() / 1000);
                        }}, delegateEnablePremiumPlan);
                    } else {
                        // An inactive entitlement after a completed purchase only re-enables the
                        // action, with no message.
                        actionActive = true;
                        textViewAction.setEnabled(true);
                    }
                }
            });
        }
        
        @Override
        public void apiError(int code, String code_message) {
            runOnUiThread(() -> {
                Toast.makeText(PremiumActivity.this, code_message, Toast.LENGTH_LONG).show();
                actionActive = true;
                textViewAction.setEnabled(true);
            });
        }
    };

    /**
     * Last step: the "code" field of the server reply selects the path. 200 refreshes the user and
     * confirms with a dialog; 204 just closes with a home refresh; for any other code neither
     * branch runs.
     */
    private final ApiDelegate<JsonNode> delegateEnablePremiumPlan = new ApiDelegate<JsonNode>() {
        @Override
        public void apiResult (JsonNode result) {
            if (result.get("code").asInt() == 200) {
                UserApi userApi = new UserApi();
                userApi.getInfo(user, new UserDelegate() {
                    @Override
                    public void apiResult(User user) {
                        // Stores the refreshed user so that later isConnect and permission checks
                        // see the new premium state.
                        userUtils.saveUser(user, false);

                        runOnUiThread(() -> {
                            final AlertDialog alertDialog = new AlertDialog.Builder(PremiumActivity.this).create();
                            alertDialog.setMessage(result.get("message").toString());
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
                                // Pressing OK flags the home screen for refresh, sends the
                                // PREMIUM_ACTIVE broadcast limited to this app's package by
                                // setPackage, then closes the screen.
                                Constants.REFRESH_HOME = true;

                                Intent intent = new Intent("com.lanvoza.PREMIUM_ACTIVE");
                                intent.setPackage(getPackageName());
                                sendBroadcast(intent);

                                finish();
                            });
                            alertDialog.show();

                            ((Button)alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)).setTextColor(getResources().getColor(R.color.rose));
                            // With both cancel paths turned off, OK is the only way to close the
                            // dialog, so its broadcast and finish always run.
                            alertDialog.setCancelable(false);
                            alertDialog.setCanceledOnTouchOutside(false);
                        });
                    }

                    @Override
                    public void apiError(String code_message) {
                        // If the refreshed user cannot be fetched, the local session is removed
                        // and the screen closes with the home screen flagged for refresh.
                        UserUtils.getInstance(PremiumActivity.this).removeUserSession();
                        Constants.REFRESH_HOME = true;
                        finish();
                    }
                });
            } else if (result.get("code").asInt() == 204) {
                Constants.REFRESH_HOME = true;
                finish();
            }
        }

        @Override
        public void apiError(int code, String code_message) {
            runOnUiThread(() -> {
                // Shows a fixed activation-failed message rather than the server's, then lets the
                // user try again.
                Toast.makeText(PremiumActivity.this, getString(R.string.premiumActivationFailed), Toast.LENGTH_LONG).show();

                actionActive = true;
                textViewAction.setEnabled(true);
            });
        }
    };

    @Override
    protected boolean showReturnButton() {
        return true;
    }
}

/*
 * Shows the status of a premium subscription plan and links to the store's subscription management
 * and help pages. onCreate reads the plan from the "planJson" intent extra with Jackson and closes
 * the screen if parsing fails. onStart then fills the title, yearly price, status badge,
 * information label, action button and help row according to the plan's status string. The view
 * fields are assigned by PremiumStatusActivity_.onViewChanged during onCreate, so onStart can use
 * them. clickAction asks the Purchases SDK for customer info to build the subscriptions page
 * address, and clickHelp picks a help page from the status.
 */
package com.lanvoza;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.model.Plan;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.Tools;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

import java.io.IOException;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class PremiumStatusActivity extends MasterActivity {

    /**
     * Built from the runtime class, so an instance of the PremiumStatusActivity_ subclass logs
     * under "IB-PremiumStatusActivity_".
     */
    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    /**
     * Set once in onCreate; onStart and clickHelp read it.
     */
    private Plan plan;

    /**
     * Package-private so PremiumStatusActivity_ in the same package can assign them when the
     * layout is bound.
     */
    TextView textViewTitle;
    TextView textViewPrice;
    Button buttonStatus;
    TextView textViewInformationLabel;
    Button textViewAction;
    LinearLayout linearLayoutHelp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String j = getIntent().getStringExtra("planJson");
        ObjectMapper om = new ObjectMapper();
        try {
            // The anonymous TypeReference subclass gives Jackson the target type; malformed or
            // mismatched JSON raises an IOException.
            this.plan = om.readValue(j, new TypeReference<Plan>() {
            });
        } catch (IOException e) {
            // On a parse failure the screen closes instead of staying open with no plan.
            this.finish();
        }
    }

    @Override
    protected boolean showReturnButton() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the action bar title; the plan name is shown in textViewTitle instead.
        getSupportActionBar().setTitle("");
        textViewTitle.setText(getString(R.string.planName, "premium"));
        textViewPrice.setText(Tools.formatPrice(plan.getYearly_price(), plan.getCurrency_code(), this));
        // The cast requires the status button's background to be a GradientDrawable; each branch
        // below recolours its 1-pixel stroke to match the text.
        GradientDrawable sd = (GradientDrawable) this.buttonStatus.getBackground();

        // A switch on a String throws NullPointerException if the status is null.
        switch (plan.getStatus()) {
            // Pending plans show only the grey activation message, with no action button and no
            // help row.
            case "pending":
                buttonStatus.setText(getString(R.string.planStatusPending));
                buttonStatus.setTextColor(Color.parseColor("#6c757d"));
                sd.setStroke(1, Color.parseColor("#6c757d"));

                textViewInformationLabel.setTextColor(getResources().getColor(R.color.grey));
                textViewInformationLabel.setText(getString(R.string.premiumActivationFailed));
                textViewInformationLabel.setVisibility(View.VISIBLE);
                textViewAction.setVisibility(View.GONE);
                linearLayoutHelp.setVisibility(View.GONE);
                break;
            // Past-due plans point the action at payment methods and show the help row; clickHelp
            // opens a separate page for this status.
            case "past_due":
                buttonStatus.setText(getString(R.string.planStatusPastDue));
                buttonStatus.setTextColor(Color.parseColor("#dc3545"));
                sd.setStroke(1, Color.parseColor("#dc3545"));
                textViewInformationLabel.setTextColor(getResources().getColor(R.color.red));
                textViewInformationLabel.setText(getString(R.string.planStatusPastDueInfo));
                textViewInformationLabel.setVisibility(View.VISIBLE);
                textViewAction.setText(getString(R.string.paymentMethods));
                textViewAction.setVisibility(View.VISIBLE);
                linearLayoutHelp.setVisibility(View.VISIBLE);
                break;
            case "cancelling":
                buttonStatus.setText(getString(R.string.planStatusCancelling));
                buttonStatus.setTextColor(Color.parseColor("#ffc107"));
                sd.setStroke(1, Color.parseColor("#ffc107"));
                // end_at is in seconds. The 1000L multiplier gives milliseconds in long
                // arithmetic, so it cannot overflow even if end_at is an int. A value of zero or
                // less hides the label.
                if (plan.getEnd_at() > 0) {
                    LocalDate endDate = new LocalDate(plan.getEnd_at() * 1000L);
                    textViewInformationLabel.setTextColor(getResources().getColor(R.color.grey));
                    // The short-date text, in LocaleHelper.LOCALE, is passed through
                    // Tools.concatDateRTL into the cancelling message, with the continue-enjoying
                    // line added after a newline.
                    String text =
                            getString(R.string.planStatusCancellingInfo, Tools.concatDateRTL(this, endDate.toString(DateTimeFormat.shortDate().withLocale(LocaleHelper.LOCALE)))) + '\n' +
                                    getString(R.string.planCanContinueEnjoyBenfitsUntilDate);
                    textViewInformationLabel.setText(text);
                    textViewInformationLabel.setVisibility(View.VISIBLE);
                } else {
                    textViewInformationLabel.setVisibility(View.GONE);
                }
                textViewAction.setText(getString(R.string.manageMySubscription));
                textViewAction.setVisibility(View.VISIBLE);
                linearLayoutHelp.setVisibility(View.GONE);
                break;
            // Every status other than the three above, including unrecognised ones, is shown as
            // active in green.
            default:
                buttonStatus.setText(getString(R.string.planStatusActive));
                buttonStatus.setTextColor(Color.parseColor("#28a745"));
                sd.setStroke(1, Color.parseColor("#28a745"));
                if (plan.getEnd_at() > 0) {
                    LocalDate endDate = new LocalDate(plan.getEnd_at() * 1000L);
                    textViewInformationLabel.setTextColor(getResources().getColor(R.color.grey));
                    textViewInformationLabel.setText(getString(R.string.planStatusActiveInfo, Tools.concatDateRTL(this, endDate.toString(DateTimeFormat.shortDate().withLocale(LocaleHelper.LOCALE)))));
                    textViewInformationLabel.setVisibility(View.VISIBLE);
                } else {
                    textViewInformationLabel.setVisibility(View.GONE);
                }
                // Only the label differs by status; clickAction opens the same subscriptions page
                // for every status.
                textViewAction.setText(getString(R.string.planCancelMySubscription));
                textViewAction.setVisibility(View.VISIBLE);
                linearLayoutHelp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from the action button's click listener, set in PremiumStatusActivity_.onViewChanged.
     */
    void clickAction() {
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                String storeUrl;
                // When entitlements are null or have no "premium" entry, a fixed product
                // identifier is used; otherwise the entitlement's own product identifier goes into
                // the sku parameter.
                if (customerInfo.getEntitlements() != null) {
                    EntitlementInfo premium = customerInfo.getEntitlements().get("premium");
                    if (premium != null) {
                        storeUrl = "https://play.google.com/store/account/subscriptions?sku=" + premium.getProductIdentifier() + "&package=com.lanvoza";
                    } else {
                        storeUrl = "https://play.google.com/store/account/subscriptions?sku=" + "lanvoza_premium_1500_1y" + "&package=com.lanvoza";
                    }
                } else {
                    storeUrl = "https://play.google.com/store/account/subscriptions?sku=" + "lanvoza_premium_1500_1y" + "&package=com.lanvoza";
                }
                Tools.openCustomIntent(PremiumStatusActivity.this,
                        storeUrl,
                        false);
            }

            @Override
            public void onError(PurchasesError error) {
                // On failure the error is only logged at verbose level and no page opens.
                Log.v(LOGTAG, "onError: ");
            }
        });
    }

    void clickHelp() {
        String helpUrl;
        // Uses one help page for "past_due" and another for every other status.
        if (plan.getStatus().equals("past_due")) {
            helpUrl = "https://support.google.com/googleplay/answer/1267137?co=GENIE.Platform%3DAndroid";
        } else {
            helpUrl = "https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid";
        }
        Tools.openCustomIntent(PremiumStatusActivity.this,
                helpUrl,
                false);
    }
}

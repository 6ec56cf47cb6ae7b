/*
 * Maps a subscription plan from JSON and turns it into a localized status line in getInfo. That
 * method checks trial first, then gift, then a paid plan with an end date, and falls back to the
 * plan name. Each dated case converts end_at from seconds to a LocalDate, formats it in the short
 * style of LocaleHelper.LOCALE and passes it through Tools.concatDateRTL before inserting it into
 * a string resource. setStatus can replace status, which changes which paid message getInfo picks.
 */
package com.lanvoza.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvoza.R;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.Tools;

import java.io.Serializable;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

public class Plan implements Serializable {

    @JsonProperty("name")
    private String name;

    @JsonProperty("is_premium")
    private boolean premium;


    @JsonProperty("is_gift")
    private boolean gift;


    @JsonProperty("is_trial")
    private boolean trial;

    /**
     * Seconds since the epoch; 0 when the key is missing, which getInfo treats as no end date.
     */
    @JsonProperty("end_at")
    private long end_at;

    @JsonProperty("entite_id")
    private String entite_id;

    @JsonProperty("plan_id")
    private String plan_id;

    @JsonProperty("store")
    private String store;

    @JsonProperty("status")
    private String status;

    @JsonProperty("currency_code")
    private String currency_code;


    @JsonProperty("manageBillingUrl")
    private String manageBillingUrl;

    @JsonProperty("manageSubscriptionUrl")
    private String manageSubscriptionUrl;



    /**
     * Boxed, so it stays null when the key is missing.
     */
    @JsonProperty("yearly_price")
    private Float yearly_price;

    public String getName(){
        return this.name;
    }

    public boolean isPremium(){
        return this.premium;
    }

    public boolean isGift(){
        return this.gift;
    }

    public boolean isTrial(){
        return this.trial;
    }

    public String getEntite_id(){
        return this.entite_id;
    }

    public String getPlan_id(){
        return this.plan_id;
    }

    public long getEnd_at(){
        return this.end_at;
    }

    public String getInfo(Context context){
        if(this.trial){
            //Petite sécurité, si jamais la date n'était pas précisée
            if(this.end_at > 0) {
                // Multiplying by 1000 gives milliseconds, e.g. 86400 becomes 86400000; the
                // LocalDate takes the day in the default time zone.
                LocalDate localDate = new LocalDate( this.end_at * 1000L);
                return context.getResources().getString(R.string.trialUntil, Tools.concatDateRTL(context, localDate.toString(DateTimeFormat.shortDate().withLocale(LocaleHelper.LOCALE))));

            }
            else{
                return context.getString(R.string.trial);
            }



            ///Abonnements gratuits
        }
        else if(this.gift){
            if(this.end_at > 0) {
                LocalDate localDate = new LocalDate( this.end_at * 1000L);
                return context.getResources().getString(R.string.planGiftedUntil,Tools.concatDateRTL(context, localDate.toString(DateTimeFormat.shortDate().withLocale(LocaleHelper.LOCALE))));



            }
            else{
                return context.getString(R.string.planGifted);
            }



        }

        //Abonnements payants
        else if(this.end_at > 0) {
            LocalDate localDate = new LocalDate(this.end_at * 1000L);

            if (this.status.equals("cancelling")) {
                return context.getResources().getString(R.string.planCancellationOn, Tools.concatDateRTL(context,localDate.toString(DateTimeFormat.shortDate().withLocale(LocaleHelper.LOCALE))));
            } else {

                return context.getResources().getString(R.string.planRenewingAt, Tools.concatDateRTL(context, localDate.toString(DateTimeFormat.shortDate().withLocale(LocaleHelper.LOCALE))));


            }

        }
        // Reached when neither trial nor gift is set and end_at is 0 or negative.
        return context.getString(R.string.planName, this.name);
    }

    public String getStore() {
        return store;
    }

    public String getStatus() {
        return status;
    }

    public Float getYearly_price() {
        return yearly_price;
    }

    public String getCurrency_code() {
        return currency_code;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getManageBillingUrl() {
        return manageBillingUrl;
    }

    public String getManageSubscriptionUrl() {
        return manageSubscriptionUrl;
    }


}

/*
 * Builds the app's settings screen from the preference XML. All values are stored in the
 * "settings" shared-preferences file. onCreate wires the language and country pickers to
 * LocaleHelper and fills the country and retention lists from resource arrays. For a connected
 * user it sets the switches from the parameters UserUtils holds. It removes categories and items
 * the current user should not see: offline mode and the scanner for non-premium users, several
 * sections for anonymous users, and links whose URL constant is null. onStart then hides the
 * language picker unless ParametersActivity says the screen was opened from home.
 */
package com.lanvoza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.lanvoza.api.HistoryApi;
import com.lanvoza.model.Parameter;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.HFUtils;
import com.lanvoza.tools.IBListPreference;
import com.lanvoza.tools.LocaleHelper;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import java.util.HashMap;

/**
 * Preference Fragment
 *
 */
public class MyPreferenceFragment extends PreferenceFragment {

    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    /**
     * Root preference screen, kept as a field because onStart removes the language item from it
     * after onCreate.
     */
    private PreferenceScreen preference;
    /**
     * Kept as a field for the same reason: onStart needs it to remove the language picker.
     */
    private IBListPreference language;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before addPreferencesFromResource so the inflated preferences read and
        // write the "settings" file instead of the default shared preferences.
        getPreferenceManager().setSharedPreferencesName("settings");
        addPreferencesFromResource(R.xml.preference);

        // A single UserUtils instance decides connected versus anonymous behavior, both here and
        // later inside the delete-history click listener.
        UserUtils userUtils = UserUtils.getInstance(getActivity());

        preference = (PreferenceScreen) findPreference("preference");

        PreferenceCategory prefSend = (PreferenceCategory) findPreference("send_preference");
        PreferenceCategory prefNotif = (PreferenceCategory) findPreference("notification");
        PreferenceCategory prefGeneral = (PreferenceCategory) findPreference("general");
        PreferenceCategory prefOffline = (PreferenceCategory) findPreference("offline_mode");


        SwitchPreference prefSynthesisFamilies = (SwitchPreference) findPreference("synthesis_families");
        SwitchPreference prefScanGotoProductDescription = (SwitchPreference) findPreference("scan_goto_product_description");
        SwitchPreference prefAutoTranslateComment = (SwitchPreference) findPreference("auto_translate_comments");
        SwitchPreference prefShowContribution = (SwitchPreference) findPreference("show_contribution_alert");
        IBListPreference prefBarcodeScanner = (IBListPreference) findPreference("barcode_scanner");
        SwitchPreference prefHidePremium = (SwitchPreference) findPreference("hide_premium_badge");

        SwitchPreference prefAutoUploadPicture = (SwitchPreference) findPreference("auto_upload");
        SwitchPreference prefAllowMobileDataUpload = (SwitchPreference) findPreference("allow_mobile_data_upload");
        SwitchPreference prefAllowPushNotification = (SwitchPreference) findPreference("allow_push_notification");
        SwitchPreference prefInAppCommentNotification = (SwitchPreference) findPreference("notification_comments");

        SwitchPreference prefDisableHistory = (SwitchPreference) findPreference("disable_history");
        language = (IBListPreference) findPreference("language");
        IBListPreference country = (IBListPreference) findPreference("country");
        IBListPreference prefTime = (IBListPreference) findPreference("notification_retention_periods");
        SwitchPreference prefAllowMobileDataOffline = (SwitchPreference) findPreference("allow_mobile_data_offline_sync");

        // Applying the locale immediately through LocaleHelper means the choice takes effect
        // without waiting for the preference to be read back elsewhere.
        language.setOnPreferenceChangeListener((preference, newValue) -> {
            Activity context = getActivity();
            String languageCode = (String) newValue;
            // "_default_" follows the device locale. Its language code passes through
            // Tools.convertOldISOLang, and an empty result falls back to "en".
            if (languageCode.equals("_default_")) {
                String lng = Tools.convertOldISOLang(Resources.getSystem().getConfiguration().locale.getLanguage());
                if (lng.equals("")) lng = "en";
                LocaleHelper.setLanguage(context, lng);
            } else {
                LocaleHelper.setLanguage(context, languageCode);
            }

            // Returning true lets the ListPreference persist the newly selected value.
            return true;
        });
        String[] mCountriesValue;
        // countriesValue and countriesLabel are parallel arrays, so index i of one pairs with
        // index i of the other. The labels array must be at least as long as the values array or
        // the loop below goes out of bounds.
        mCountriesValue = getResources().getStringArray(R.array.countriesValue);
        String[] mCountriesLabel = getResources().getStringArray(R.array.countriesLabel);
        HashMap<String, String> map = new HashMap<>();
        // If a value code appears twice, the later label overwrites the earlier one, so each code
        // ends up with one entry.
        for (int i = 0; i < mCountriesValue.length; i++) {
            map.put(mCountriesValue[i].toString(), mCountriesLabel[i].toString());
        }
        // The order of the map returned by Tools.sortByValue becomes the display order. keySet and
        // values of one map iterate in the same order, so entries and entry values stay paired.
        HashMap<String, String> mapSorted = Tools.sortByValue(map);
        CharSequence[] mSortedCountriesValue = mapSorted.keySet().toArray(new CharSequence[0]);
        CharSequence[] mSortedCountriesLabel = mapSorted.values().toArray(new CharSequence[0]);
        country.setEntryValues(mSortedCountriesValue);
        country.setEntries(mSortedCountriesLabel);

        // Mirrors the language listener: "_default_" takes the country from the system locale, and
        // any other value is passed to LocaleHelper as is.
        country.setOnPreferenceChangeListener((preference, newValue) -> {
            Activity context = getActivity();
            String countryCode = (String) newValue;
            if (countryCode.equals("_default_")) {
                LocaleHelper.setCountry(context, Resources.getSystem().getConfiguration().locale.getCountry());
            } else {
                LocaleHelper.setCountry(context, countryCode);
            }

            return true;
        });
        // Retention periods use the resource arrays in their given order, unsorted. These arrays
        // must also be the same length.
        String[] mPeriodsValue = getResources().getStringArray(R.array.notificationRetentionPeriodsValue);
        String[] mPeriodsLabel = getResources().getStringArray(R.array.notificationRetentionPeriodsLabel);
        prefTime.setEntryValues(mPeriodsValue);
        prefTime.setEntries(mPeriodsLabel);

        Preference prefDeleteHistory = findPreference("delete_history");


        // Connected users get a confirmation dialog, and only the Erase button triggers
        // HistoryApi.clearHistory. Anonymous users have HFUtils.clearHistory called at once with
        // no confirmation.
        prefDeleteHistory.setOnPreferenceClickListener((preference) -> {
            if (userUtils.isConnect()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.confirmDeleteHistory))
                        .setNegativeButton(getResources().getString(R.string.No), (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(getResources().getString(R.string.erase), (dialog, which) -> {
                            HistoryApi historyApi = new HistoryApi();
                            historyApi.clearHistory();
                        }).show();
            } else {
                HFUtils.getInstance(getActivity()).clearHistory();
            }
            // Returning false reports the click as not handled, so default preference click
            // handling still runs.
            return false;
        });

        // Switch states come from the user's parameters, not from the shared-preferences file. A
        // parameter value of exactly "1" means checked, and any other value unchecks the switch.
        if (userUtils.isConnect()) {
            for (Parameter param : userUtils.getParameters()) {

               // Parameter names with no matching case are ignored. The retention period is the
               // only parameter copied as a raw list value rather than a boolean.
               switch (param.getName()){
                   case "synthesis_families":
                       prefSynthesisFamilies.setChecked(param.getValue().equals("1"));
                       break;
                   case "show_contribution_alert":
                       prefShowContribution.setChecked(param.getValue().equals("1"));
                       break;
                   case "auto_translate_comments":
                       prefAutoTranslateComment.setChecked(param.getValue().equals("1"));
                       break;
                   case "auto_upload":
                       prefAutoUploadPicture.setChecked(param.getValue().equals("1"));
                       break;
                   case "allow_mobile_data_upload":
                       prefAllowMobileDataUpload.setChecked(param.getValue().equals("1"));
                       break;
                   case "allow_push_notification":
                       prefAllowPushNotification.setChecked(param.getValue().equals("1"));
                       break;
                   case "notification_retention_periods":
                       prefTime.setValue(param.getValue());
                       break;
                    case "disable_history":
                       prefDisableHistory.setChecked(param.getValue().equals("1"));
                       break;
                   case "hide_premium_badge":
                       prefHidePremium.setChecked(param.getValue().equals("1"));
                       break;
                   case "scan_goto_product_description":
                       prefScanGotoProductDescription.setChecked(param.getValue().equals("1"));
                       break;
                   case "notification_comments":
                       prefInAppCommentNotification.setChecked(param.getValue().equals("1"));
                       break;
                   case "allow_mobile_data_offline_sync":
                       prefAllowMobileDataOffline.setChecked(param.getValue().equals("1"));
                       break;
               }
            }
            // The offline sync parameters entry gets its click handler only on this connected
            // branch. Users without the "premium.active" permission then lose the whole offline
            // category and the barcode scanner choice.
            Preference prefParametersOffline = findPreference("offline_mode_sync_parameters");
            prefParametersOffline.setOnPreferenceClickListener((preference) -> {
                startActivity(new Intent(getActivity(), ParametersOfflineActivity_.class));
                return false;
            });
            // Is premium user ?
            if(!userUtils.getUser().hasPermission("premium.active")){
                // remove cat
                preference.removePreference(prefOffline);
                // remove scanner pref
                prefGeneral.removePreference(prefBarcodeScanner);

            }
        } else {
            // Anonymous users lose the send and notification categories, the hide-premium switch,
            // the offline category and the scanner choice.
            preference.removePreference(prefSend);
            preference.removePreference(prefNotif);
            // Removed hidePremium
            prefGeneral.removePreference(prefHidePremium);
            // remove cat
            preference.removePreference(prefOffline);
            // remove scanner pref
            prefGeneral.removePreference(prefBarcodeScanner);

        }

        //// LINKS ////
        Preference privacy = findPreference("privacy");
        // Each link item opens only when its Constants URL is set. A null URL removes the item
        // from the root screen instead.
        if(Constants.URL_PRIVACY != null) {
            privacy.setOnPreferenceClickListener((preference) -> {
                Tools.openCustomIntent(getActivity(), Constants.URL_PRIVACY,false);
                return false;
            });
        }
        else {
            preference.removePreference(privacy);
        }

        Preference cgu = findPreference("cgu");
        if(Constants.URL_CGU != null) {
            cgu.setOnPreferenceClickListener((preference) -> {
                Tools.openCustomIntent(getActivity(), Constants.URL_CGU, false);
                return false;
            });
        }
        else {
            preference.removePreference(cgu);
        }

        Preference faq = findPreference("faq");
        if(Constants.URL_FAQ != null) {
            faq.setOnPreferenceClickListener((preference) -> {
                Tools.openCustomIntent(getActivity(), Constants.URL_FAQ, false);
                return false;
            });
        }
        else {
            preference.removePreference(faq);
        }

        Preference version = findPreference("version");
        // Summary is the literal version, a dash and LocaleHelper.localeToString(). The trailing
        // "" adds nothing.
        version.setSummary(String.format("%s-%s%s", "1.42.1", LocaleHelper.localeToString(), ""));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cast requires the host activity to be ParametersActivity.
        boolean fromHome = ((ParametersActivity) getActivity()).isFromHome();
        if(!fromHome){
            // Outside the home entry point the language picker is hidden. Removal runs on every
            // onStart, after onCreate has already attached its listener.
            preference.removePreference(language);
        }
    }
}

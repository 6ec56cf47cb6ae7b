package com.lanvoza.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * App language and country chosen in the settings, kept apart from the device locale. LOCALE is
 * the locale the app runs in: the persisted language and country, each falling back to the device.
 */
public class LocaleHelper {

    private static final String PREFERENCES = "locale_preferences";
    private static final String SELECTED_LANGUAGE = "language";
    private static final String SELECTED_COUNTRY = "country";

    public static Locale LOCALE = Locale.getDefault();

    /**
     * Applies the persisted locale: sets LOCALE and the default locale, updates the resources of the
     * given context and returns a context configured with that locale (for attachBaseContext).
     */
    public static Context onAttach(Context context) {
        Locale system = systemLocale();
        String lang = getPersistedLang(context, Tools.convertOldISOLang(system.getLanguage()));
        String country = getPersistedCountry(context, system.getCountry());
        return applyLocale(context, new Locale(lang, country));
    }

    public static String getPersistedLang(Context context, String defaultLanguage) {
        return preferences(context).getString(SELECTED_LANGUAGE, defaultLanguage);
    }

    public static String getPersistedCountry(Context context, String defaultCountry) {
        return preferences(context).getString(SELECTED_COUNTRY, defaultCountry);
    }

    public static void setLanguage(Context context, String language) {
        preferences(context).edit().putString(SELECTED_LANGUAGE, language).apply();
        applyLocale(context, new Locale(language, LOCALE.getCountry()));
    }

    public static void setCountry(Context context, String country) {
        preferences(context).edit().putString(SELECTED_COUNTRY, country).apply();
        applyLocale(context, new Locale(LOCALE.getLanguage(), country));
    }

    /**
     * Language code of LOCALE, with old ISO codes replaced (iw gives he).
     */
    public static String getLanguage() {
        return Tools.convertOldISOLang(LOCALE.getLanguage());
    }

    /**
     * LOCALE as language_COUNTRY, for example "fr_FR", or the language alone without a country.
     */
    public static String localeToString() {
        String country = LOCALE.getCountry();
        return country.isEmpty() ? getLanguage() : getLanguage() + "_" + country;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("deprecation")
    private static Locale systemLocale() {
        Locale locale = Resources.getSystem().getConfiguration().locale;
        return locale != null ? locale : Locale.getDefault();
    }

    private static Context applyLocale(Context context, Locale locale) {
        LOCALE = locale;
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = updateResources(resources, locale);

        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null && applicationContext.getResources() != resources) {
            updateResources(applicationContext.getResources(), locale);
        }

        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Configuration updateResources(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return configuration;
    }
}

/*
 * Restricts by the device's language and country, as reported by LocaleHelper. Each list limits
 * only when it is non-empty.
 */
package com.lanvoza.model;

import com.lanvoza.tools.LocaleHelper;

import java.util.ArrayList;

class HomeCarouselLocaleCondition implements HomeCarouselConditionsInterface {

    private ArrayList<String> languages;
    private ArrayList<String> countries;

    public HomeCarouselLocaleCondition(ArrayList<String> languages, ArrayList<String> countries) {
        this.languages = languages;
        this.countries = countries;
    }

    @Override
    public boolean isValid() {

        // An empty languages list skips this check, so only the country list can reject.
        if (this.languages.size() > 0 && !this.languages.contains(LocaleHelper.getLanguage())) {
            return false;
        }

        // Passes when no countries are listed or when the locale's country code is in the list.
        return this.countries.size() <= 0 || this.countries.contains(LocaleHelper.LOCALE.getCountry());
    }
}

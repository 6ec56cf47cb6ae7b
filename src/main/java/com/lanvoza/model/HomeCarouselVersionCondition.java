/*
 * Compares the app's version with a configured version through a comparison operator that Version
 * interprets.
 */
package com.lanvoza.model;

import com.lanvoza.tools.Version;

class HomeCarouselVersionCondition implements HomeCarouselConditionsInterface {
    private String comparison_operator;
    private String version;

    public HomeCarouselVersionCondition(String version_operator, String version) {
        this.comparison_operator = version_operator;
        this.version = version;
    }

    public boolean isValid() {
        // The current version is a fixed literal, so the result depends only on the operator and
        // the configured version.
        final Version currentVersion = new Version("1.42.1");
        return currentVersion.isVersion(this.comparison_operator, this.version);
    }
}

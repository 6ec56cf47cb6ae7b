/*
 * Builds a bandeau's display rule tree from JSON and gives its text, button label and URL in the
 * current app language. The JSON creator constructor turns the raw condition maps into
 * HomeCarouselConditions. The result is a root AND group holding a locale condition from
 * BandeauInfo's languages and countries, followed by an OR group with one AND group per condition
 * entry. Language lookups go through LocaleHelper on each call, and action starts as url until
 * setAction changes it.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvoza.tools.LocaleHelper;

import java.util.ArrayList;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Bandeau {

    private BandeauInfo bandeau;
    private HashMap<String, BandeauLanguage> languages;
    private String action = "url";
    HomeCarouselConditions conditions;

    /**
     * Both bandeau and the condition list must be non-null, since the body reads bandeau.languages
     * and loops over bandeauConditions. The casts rely on Jackson's untyped mapping of JSON
     * objects to LinkedHashMap, arrays to ArrayList and true or false to Boolean.
     */
    @JsonCreator
    public Bandeau(@JsonProperty("bandeau") BandeauInfo bandeau, @JsonProperty("languages") HashMap<String, BandeauLanguage> languages, @JsonProperty("conditions") ArrayList<HashMap<String, Object>> bandeauConditions) {

        this.bandeau = bandeau;
        this.languages = languages;

        this.conditions = new HomeCarouselConditions("and");
        // The locale condition is always the root's first child, whatever the condition list
        // holds.
        HomeCarouselLocaleCondition localeCondition = new HomeCarouselLocaleCondition(bandeau.languages, bandeau.countries);
        this.conditions.appendConditions(localeCondition);

        HomeCarouselConditions conditionsGroup = new HomeCarouselConditions("or");
        // Example: [{is_connected: true, sondage_id: s1}, {}] gives root AND(locale,
        // OR(AND(signed-in true, sondage s1))). The empty second entry yields no children and is
        // dropped.
        for (HashMap<String, Object> bandeauCondition : bandeauConditions) {
            HomeCarouselConditions condition = new HomeCarouselConditions("and");
            // version_android must be an object holding operator and number strings.
            if (bandeauCondition.containsKey("version_android")) {
                HashMap<String, String> conditionData = (HashMap<String, String>) bandeauCondition.get("version_android");
                condition.appendConditions(new HomeCarouselVersionCondition(conditionData.get("operator"), conditionData.get("number")));
            }

            //is_connected
            if (bandeauCondition.containsKey("is_connected")) {
                condition.appendConditions(new HomeCarouselSignedInCondition((Boolean) bandeauCondition.get("is_connected")));
            }

            //sondage_id
            if (bandeauCondition.containsKey("sondage_id")) {
                condition.appendConditions(new HomeCarouselSondageCondition((String) bandeauCondition.get("sondage_id")));
            }

            //OR ou AND
            String rolePermissionLabel = bandeauCondition.containsKey("OR") ? "OR" : (bandeauCondition.containsKey("AND") ? "AND" : "");
            // When an entry has both OR and AND keys, only OR is read. With neither, the label is
            // empty and roles and permissions are skipped.
            if (!rolePermissionLabel.isEmpty()) {

                HomeCarouselConditions conditionRolePermissionsGroup = rolePermissionLabel.equals("OR") ? new HomeCarouselConditions("or") : new HomeCarouselConditions("and");
                HashMap<String, Object> conditionRolePermission = (HashMap<String, Object>) bandeauCondition.get(rolePermissionLabel);

                //ROLE
                if (conditionRolePermission.containsKey("roles")) {
                    HashMap<String, Object> conditionRole = (HashMap<String, Object>) conditionRolePermission.get("roles");
                    // roles must carry an operator, since toString on a missing one throws a
                    // NullPointerException; the exclude and include lists are optional.
                    HomeCarouselRoleCondition roleCondition = new HomeCarouselRoleCondition(conditionRole.get("operator").toString());
                    if (conditionRole.containsKey("exclude")) {
                        roleCondition.setExclude_slug((ArrayList<String>) conditionRole.get("exclude"));
                    }
                    if (conditionRole.containsKey("include")) {
                        roleCondition.setInclude_slug((ArrayList<String>) conditionRole.get("include"));
                    }
                    conditionRolePermissionsGroup.appendConditions(roleCondition);
                }
                //PERMISSION
                if (conditionRolePermission.containsKey("permissions")) {
                    HashMap<String, Object> conditionPermission = (HashMap<String, Object>) conditionRolePermission.get("permissions");
                    // permissions follows the same shape and rules as roles.
                    HomeCarouselPermissionCondition permissionCondition = new HomeCarouselPermissionCondition(conditionPermission.get("operator").toString());
                    if (conditionPermission.containsKey("exclude")) {
                        permissionCondition.setExclude_slug((ArrayList<String>) conditionPermission.get("exclude"));
                    }
                    if (conditionPermission.containsKey("include")) {
                        permissionCondition.setInclude_slug((ArrayList<String>) conditionPermission.get("include"));
                    }
                    conditionRolePermissionsGroup.appendConditions(permissionCondition);
                }

                // Empty groups are never appended, here and below, so an entry whose keys are all
                // unknown adds nothing to the tree.
                if (conditionRolePermissionsGroup.getConditions().size() > 0) {
                    condition.appendConditions(conditionRolePermissionsGroup);
                }
            }

            if (condition.getConditions().size() > 0) {
                conditionsGroup.appendConditions(condition);
            }
        }

        // With no usable entries, the root holds only the locale condition.
        if (conditionsGroup.getConditions().size() > 0) {
            this.conditions.appendConditions(conditionsGroup);
        }
    }

    public HomeCarouselConditions getConditions() {
        return conditions;
    }

    /**
     * Returns an empty string when the current language has no entry in languages; getButton_text
     * and getUrl follow the same rule.
     */
    public String getText() {
        if (languages.containsKey(LocaleHelper.getLanguage())) {
            return languages.get(LocaleHelper.getLanguage()).getText();
        } else {
            return "";
        }
    }

    public String getButton_text() {
        if (languages.containsKey(LocaleHelper.getLanguage())) {
            return languages.get(LocaleHelper.getLanguage()).getButton_text();
        } else {
            return "";
        }
    }

    public String getUrl() {
        if (languages.containsKey(LocaleHelper.getLanguage())) {
            return languages.get(LocaleHelper.getLanguage()).getUrl();
        } else {
            return "";
        }
    }

    public BandeauInfo getBandeau() {
        return bandeau;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}

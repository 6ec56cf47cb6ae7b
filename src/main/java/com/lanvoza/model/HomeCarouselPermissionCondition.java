/*
 * Checks the signed-in user's permissions against excluded and included slug lists, combined by
 * "AND" or "OR", to decide whether a carousel applies. Users who are not connected always fail,
 * and so does a condition with neither list set.
 */
package com.lanvoza.model;

import com.lanvoza.App;
import com.lanvoza.tools.UserUtils;

import java.util.ArrayList;

class HomeCarouselPermissionCondition implements HomeCarouselConditionsInterface {
    private String operator;
    private ArrayList<String> exclude_slug;
    private ArrayList<String> include_slug;

    public HomeCarouselPermissionCondition(String operator) {
        this.operator = operator;
    }

    public void setExclude_slug(ArrayList<String> exclude_slug) {
        this.exclude_slug = exclude_slug;
    }

    public void setInclude_slug(ArrayList<String> include_slug) {
        this.include_slug = include_slug;
    }

    public boolean isValid() {
        final UserUtils userUtils = UserUtils.getInstance(App.getContext());

        if (!userUtils.isConnect()) {
            return false;
        }

        final User current_user = userUtils.getUser();

        if (this.exclude_slug == null && this.include_slug == null) {
            return false;
        }

        // Fallback result when no branch returns early: true for "AND", false for "OR" and any
        // other operator.
        boolean response = this.operator.equals("AND");

        // Under "AND" this fails only if the user holds every excluded slug, and an empty exclude
        // list also fails, because hasPermission stays false. Under "OR" it passes at once if the
        // user holds none of them. Example with "OR", exclude [a] and include [b], for a user with
        // both: the exclude check does not pass, so b decides and the result is true.
        if (this.exclude_slug != null) {
            boolean hasPermission = !response;
            for (String slug : this.exclude_slug) {
                boolean userHasPermission = current_user.hasPermission(slug);
                if (this.operator.equals("AND") && !userHasPermission) {
                    hasPermission = true;
                    break;

                } else if (this.operator.equals("OR") && userHasPermission) {
                    hasPermission = false;
                    break;
                }
            }

            if (this.operator.equals("AND") && !hasPermission) {
                return false;
            } else if (this.operator.equals("OR") && hasPermission) {
                return true;
            }
        }

        // Under "AND" the first slug the user lacks fails the check. Under "OR" the first one the
        // user holds passes it.
        if (this.include_slug != null) {
            for (String slug : this.include_slug) {
                boolean hasPermission = current_user.hasPermission(slug);
                if (this.operator.equals("AND") && !hasPermission) {
                    return false;

                } else if (this.operator.equals("OR") && hasPermission) {
                    return true;
                }
            }
        }

        return response;
    }
}

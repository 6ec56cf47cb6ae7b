/*
 * Checks the signed-in user's roles against excluded and included slug lists, combined by "AND" or
 * "OR", to decide whether a carousel applies. Users who are not connected fail, and so does a
 * condition with neither list set.
 */
package com.lanvoza.model;

import com.lanvoza.App;
import com.lanvoza.tools.UserUtils;

import java.util.ArrayList;

class HomeCarouselRoleCondition implements HomeCarouselConditionsInterface {
    private String operator;
    private ArrayList<String> exclude_slug;
    private ArrayList<String> include_slug;

    public HomeCarouselRoleCondition(String operator) {
        this.operator = operator;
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

        // True for "AND" and false otherwise. It is returned if neither loop settles the result.
        boolean response = this.operator.equals("AND");

        // Under "AND" this rejects when the user has every excluded role, or when the list is
        // empty, since hasRole then stays false. Under "OR", having no excluded role at all passes
        // immediately. Example with "AND", exclude [admin, editor], for a user with only admin:
        // editor is missing, so hasRole becomes true and evaluation continues to the include list.
        if (this.exclude_slug != null) {
            boolean hasRole = !response;
            for (String slug : this.exclude_slug) {
                boolean userHasRole = current_user.hasRole(slug);
                if (this.operator.equals("AND") && !userHasRole) {
                    hasRole = true;
                    break;

                } else if (this.operator.equals("OR") && userHasRole) {
                    hasRole = false;
                    break;
                }
            }

            if (this.operator.equals("AND") && !hasRole) {
                return false;
            } else if (this.operator.equals("OR") && hasRole) {
                return true;
            }
        }

        // "AND" needs every included role and "OR" needs any one of them. With an empty or absent
        // list, the result falls back to response.
        if (this.include_slug != null) {
            for (String slug : this.include_slug) {
                boolean hasRole = current_user.hasRole(slug);
                if (this.operator.equals("AND") && !hasRole) {
                    return false;

                } else if (this.operator.equals("OR") && hasRole) {
                    return true;
                }
            }
        }

        return response;
    }

    public void setExclude_slug(ArrayList<String> exclude_slug) {
        this.exclude_slug = exclude_slug;
    }

    public void setInclude_slug(ArrayList<String> include_slug) {
        this.include_slug = include_slug;
    }
}

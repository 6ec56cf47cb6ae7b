/*
 * Combines child conditions under one operator, "and" or "or", to decide whether a home carousel
 * applies. Children can be leaf conditions or further HomeCarouselConditions, so groups can nest
 * into a tree that is evaluated recursively.
 */
package com.lanvoza.model;

import java.util.ArrayList;

public class HomeCarouselConditions implements HomeCarouselConditionsInterface {
    private String condition_operator;

    private ArrayList<HomeCarouselConditionsInterface> conditions = new ArrayList<>();

    public HomeCarouselConditions(String condition_operator) {
        this.condition_operator = condition_operator;
    }

    /**
     * An empty group passes. Under "and" it stops false at the first failing child, and under "or"
     * it stops true at the first passing one. If no early return happens, the result is true only
     * for "and": "or" with every child false gives false, and any other operator string also gives
     * false.
     */
    public boolean isValid() {
        if (conditions.size() == 0) {
            return true;
        }

        boolean valid = condition_operator.equals("and");

        for (HomeCarouselConditionsInterface condition: this.conditions) {
            boolean valid_condition = condition.isValid();
            if (condition_operator.equals("and") && !valid_condition) {
                return false;
            } else if (condition_operator.equals("or") && valid_condition) {
                return true;
            }
        }

        return valid;
    }

    public void appendConditions(HomeCarouselConditionsInterface condition) {
        this.conditions.add(condition);
    }

    public ArrayList<HomeCarouselConditionsInterface> getConditions() {
        return this.conditions;
    }
}

/*
 * Callback for a bathroom category load: the category with its products, or an error code and
 * message.
 */
package com.lanvoza.delegate;

import com.lanvoza.model.RoutineCategory;
import com.lanvoza.model.RoutineProduct;

import java.util.ArrayList;

public interface BathroomCategoryPageDelegate {
    void apiResult(RoutineCategory routineCategory, ArrayList<RoutineProduct> routineProducts);
    void apiError(int code, String message);
}

/*
 * Receives an action string with a list of product ids, or an error code and message.
 */
package com.lanvoza.delegate;

import java.util.ArrayList;

public interface FavoriteApiDelegate<T> {
    void apiResult(String action, ArrayList<Integer> productIds);
    void apiError(int code, String message);
}

/*
 * Receives a User or an error message; apiRequireUserName does nothing unless the implementer
 * overrides it.
 */
package com.lanvoza.delegate;

import com.lanvoza.model.User;

public interface UserDelegate {
    void apiResult(User user);
    void apiError(String message);
    default void apiRequireUserName(String message) {}
}

/*
 * Callback contract that delivers either a typed result or an error code with its message.
 */
package com.lanvoza.delegate;

public interface ApiDelegate<T> {
    void apiResult(T result);
    void apiError(int code, String message);
}

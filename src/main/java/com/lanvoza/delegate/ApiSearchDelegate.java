/*
 * Typed result callback that also carries a page number, paired with an error callback.
 */
package com.lanvoza.delegate;

public interface ApiSearchDelegate<T> {
    void apiResult(T result, Integer page);
    void apiError(int code, String message);
}

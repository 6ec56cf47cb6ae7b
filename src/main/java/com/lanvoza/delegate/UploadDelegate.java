/*
 * Single no-argument callback, start, for the implementer to act on.
 */
package com.lanvoza.delegate;

public interface UploadDelegate {
    void start();
}

/*
 * Single no-argument callback, onDismissDetails, for the implementer to act on.
 */
package com.lanvoza.delegate;

public interface DetailsDelegate {
    void onDismissDetails();
}

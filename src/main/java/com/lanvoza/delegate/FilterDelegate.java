/*
 * Single no-argument callback, finishFilter, for the implementer to act on.
 */
package com.lanvoza.delegate;

public interface FilterDelegate {
    void finishFilter();
}

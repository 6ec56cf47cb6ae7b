/*
 * Single no-argument callback, backMultiComposition, for the implementer to act on.
 */
package com.lanvoza.delegate;

public interface CompositionDelegate {
    void backMultiComposition();
}

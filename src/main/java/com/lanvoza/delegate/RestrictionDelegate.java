/*
 * Single callback passing an integer count to the implementer.
 */
package com.lanvoza.delegate;

public interface RestrictionDelegate {
    void updateCount(int count);
}

/*
 * Callback that receives the text of a clicked link span.
 */
package com.lanvoza.model;

public interface HandleLinkClickInsideTextView {
    public void onLinkClicked(String span);
}

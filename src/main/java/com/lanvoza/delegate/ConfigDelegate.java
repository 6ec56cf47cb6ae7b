/*
 * Reports one of three configuration outcomes: init, error with a message, or maintenance with a
 * reason.
 */
package com.lanvoza.delegate;

public interface ConfigDelegate {
    void init();
    void error(String message);
    void maintenance(String reason);
}

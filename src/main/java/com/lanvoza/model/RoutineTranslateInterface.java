/*
 * Two checks asking whether text can be translated and whether its translation is still missing.
 */
package com.lanvoza.model;

public interface RoutineTranslateInterface {
    boolean canTranslate();
    boolean isMissingTranslation();
}

/*
 * One rule a home carousel checks before it is shown.
 */
package com.lanvoza.model;

public interface HomeCarouselConditionsInterface {
    boolean isValid();
}

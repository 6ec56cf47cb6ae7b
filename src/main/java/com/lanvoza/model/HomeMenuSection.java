/*
 * Holds the title of a home menu section heading.
 */
package com.lanvoza.model;

public class HomeMenuSection {
    private String title;

    public HomeMenuSection(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

}

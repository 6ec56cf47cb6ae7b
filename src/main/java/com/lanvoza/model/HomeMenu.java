/*
 * Describes one home menu entry: an icon reference, title and subtitle text, an action string, and
 * an optional count. It also carries an extra string that callers can set after construction.
 */
package com.lanvoza.model;

public class HomeMenu {
    private int icon;
    private String title;
    private String subtitle;
    private String action;
    /**
     * Stays null when built with the four-argument constructor, so callers must handle a missing
     * count.
     */
    private Integer count;
    /**
     * Defaults to "" rather than null, so reading it is valid before setStringNew is called.
     */
    private String stringNew = "";

    public HomeMenu(int icon, String title, String subtitle, String action) {
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.action = action;
    }

    public HomeMenu(int icon, String title, String subtitle, String action, Integer count) {
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.action = action;
        this.count = count;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;}

    public String getAction() {
        return action;
    }

    public Integer getCount() {
        return count;
    }

    public String getStringNew() {
        return stringNew;
    }

    public void setStringNew(String stringNew) {
        this.stringNew = stringNew;
    }
}

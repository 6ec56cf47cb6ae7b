/*
 * Models one row of a menu list. A row is either a MENU entry with a label, icon, action and
 * count, or a HEADER with only a label.
 */
package com.lanvoza.tools;

public class ItemMenu {
    public static final int MENU = 0;
    public static final int HEADER = 1;

    private int type;
    private String label;
    private Integer icon;
    private String action;
    private String count;

    public ItemMenu(String label, Integer icon, String action) {
        this.label = label;
        this.icon = icon;
        this.action = action;
        // The count defaults to "0" when none is given.
        this.count = "0";
        this.type = this.MENU;
    }

    public ItemMenu(String label, Integer icon, String action, String count) {
        this.label = label;
        this.icon = icon;
        this.action = action;
        this.count = count;
        this.type = this.MENU;
    }

    /**
     * A header leaves icon, action and count null, so callers must check getType() before using
     * them.
     */
    public ItemMenu(String label) {
        this.label = label;
        this.type = this.HEADER;
    }

    public String getLabel() {
        return label;
    }

    public Integer getIcon() {
        return icon;
    }

    public String getAction() {
        return action;
    }

    public String getCount() {
        return count;
    }

    public int getType() {
        return this.type;
    }

    public void setCount(String count) {
        this.count = count;
    }
}

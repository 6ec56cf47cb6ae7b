package com.lanvoza.model;

/**
 * Entry of a home menu dialog: the label shown and the action run when it is picked.
 */
public class MenuProItem {

    private String label;
    private String action;

    public MenuProItem(String label, String action) {
        this.label = label;
        this.action = action;
    }

    public String getLabel() {
        return label;
    }

    public String getAction() {
        return action;
    }
}

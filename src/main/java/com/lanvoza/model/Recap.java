package com.lanvoza.model;

/**
 * Row of the summary shown before a product change is sent. An empty new value means the field
 * is removed; old_value stays null when there was none.
 */
public class Recap {

    private String label;
    private String new_value;
    private String old_value;

    public Recap(String label, String new_value) {
        this.label = label;
        this.new_value = new_value;
    }

    public String getLabel() {
        return label;
    }

    public String getNew_value() {
        return new_value;
    }

    public void setNew_value(String new_value) {
        this.new_value = new_value;
    }

    public String getOld_value() {
        return old_value;
    }

    public void setOld_value(String old_value) {
        this.old_value = old_value;
    }
}

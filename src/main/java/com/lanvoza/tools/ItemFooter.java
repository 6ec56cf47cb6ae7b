/*
 * Holds a note and a valid string. Calling either setter, even with null, sets enabled, and
 * nothing resets it to false.
 */
package com.lanvoza.tools;

public class ItemFooter {
    private String note;
    private String valid;
    private boolean enabled = false;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
        this.enabled = true;
    }

    public String getValid() {
        return valid;
    }

    public void setValid(String valid) {
        this.valid = valid;
        this.enabled = true;
    }

    public Boolean getEnabled() {
        return enabled;
    }
}

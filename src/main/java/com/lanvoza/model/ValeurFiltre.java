/*
 * Represents one selectable choice. It has a label, a value, an optional summary, an icon resource
 * id or remote image, a checked state, an "all" marker, and an enabled flag with a message for
 * when it is disabled. Jackson fills label, valeur, summary, image, count and checked, which it
 * reads from "isSelected". The other fields are set only in code. clone gives a shallow field
 * copy.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvoza.App;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ValeurFiltre implements Serializable, Cloneable {
    private final String LOGTAG = "IB-" + getClass().getSimpleName();
    @JsonProperty("label")
    private String label;
    @JsonProperty("valeur")
    private String valeur;
    @JsonProperty("summary")
    private String summary;
    /**
     * The JSON name is "isSelected" while the field is checked, so both reading and writing use
     * "isSelected".
     */
    @JsonProperty("isSelected")
    private boolean checked;
    private boolean isAll = false;
    private Integer drawable;
    @JsonProperty("image")
    private String image;
    private boolean isEnabled = true;
    private String disabled_message;
    /**
     * WRITE_ONLY lets Jackson read count from JSON but never write it out; with no setter, JSON is
     * the only way it gets a value.
     */
    @JsonProperty(value = "count", access = JsonProperty.Access.WRITE_ONLY)
    private int count;

    public ValeurFiltre() {
    }

    public ValeurFiltre(String label, String valeur, String summary, boolean checked, Integer drawable) {
        this.label = label;
        this.valeur = valeur;
        this.summary = summary;
        this.checked = checked;
        this.drawable = drawable;
    }

    public ValeurFiltre(String label) {
        this.label = label;
    }

    public ValeurFiltre(String label, String valeur, boolean checked) {
        this.label = label;
        this.valeur = valeur;
        this.checked = checked;
    }

    /**
     * Builds the "all" entry, which has a label but a null valeur.
     */
    public ValeurFiltre(String label, boolean isAll) {
        this.label = label;
        this.isAll = isAll;
    }

    public ValeurFiltre(String label, String valeur, String summary, boolean checked) {
        this.label = label;
        this.valeur = valeur;
        this.summary = summary;
        this.checked = checked;
    }

    /**
     * Object.clone copies each field shallowly and does not throw here because the class
     * implements Cloneable; it is protected, so only this package and subclasses can call it.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getLabel() {
        return label;
    }

    public String getValeur() {
        return valeur;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isAll() {
        return isAll;
    }

    public void setAll(boolean all) {
        isAll = all;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setValeur(String valeur) {
        this.valeur = valeur;
    }

    public Integer getDrawable() {
        return drawable;
    }

    public void setDrawable(Integer drawable) {
        this.drawable = drawable;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Adds a size hint from the screen density rounded to the nearest integer. For example,
     * density 2.625 rounds to 3 and gives image + "?s=3x". A null image returns "" with no hint.
     */
    public String getImage() {
        if (image == null) return "";
        float density = App.getContext().getResources().getDisplayMetrics().density;
        String sizeNetwork = "" + Math.round(density);
        return image + "?s=" + sizeNetwork + "x";
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public String getDisabled_message() {
        return disabled_message;
    }

    public void setDisabled_message(String disabled_message) {
        this.disabled_message = disabled_message;
    }

    public int getCount() {
        return count;
    }
}

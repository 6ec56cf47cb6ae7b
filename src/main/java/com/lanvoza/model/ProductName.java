/*
 * Holds one localized product title with flags read from JSON for the current locale, the default
 * locale and a title that was empty. setTitle sets the modif flag on every call, even when the
 * text is unchanged. equals compares only the title field and ignores the locale and all flags.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductName implements Serializable{

    @JsonProperty("locale")
    private String locale;

    @JsonProperty("title")
    private String title;

    @JsonProperty("current")
    private boolean current;

    @JsonProperty("modif")
    private boolean modif;

    @JsonProperty("wasEmpty")
    private boolean wasEmpty;

    @JsonProperty("default")
    private boolean defaultLocal;

    public String getLocale() {
        return locale;
    }

    public String getTitle() {
        // A missing title reads as "" here, although equals uses the raw field.
        return title == null ? "" : title;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setTitle(String title) {
        this.title = title;
        modif = true;
    }

    public boolean isModif() {
        return modif;
    }

    public boolean isWasEmpty() {
        return wasEmpty;
    }

    public boolean isDefaultLocal() {
        return defaultLocal;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof ProductName){
            ProductName objProductName = (ProductName) obj;
            return this.title.equals(objProductName.title);
        }
        return false;
    }
}

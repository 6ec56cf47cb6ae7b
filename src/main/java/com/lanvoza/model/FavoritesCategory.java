package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Category of favorites. Id -1 stands for all categories and 0 for none. checked and added are
 * local: added marks a category typed by the user that the server has yet to create.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FavoritesCategory {

    @JsonProperty("id")
    private Integer id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("count")
    private Integer count;

    @JsonIgnore
    private boolean checked = false;

    @JsonIgnore
    private boolean added = false;

    public FavoritesCategory() {
    }

    public FavoritesCategory(int id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCount() {
        return count;
    }

    @JsonIgnore
    public boolean isChecked() {
        return checked;
    }

    @JsonIgnore
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @JsonIgnore
    public boolean isAdded() {
        return added;
    }

    @JsonIgnore
    public void setAdded(boolean added) {
        this.added = added;
    }

    /**
     * Categories match by id. A category without an id (not yet created) only matches itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof FavoritesCategory) || id == null)
            return false;
        return id.equals(((FavoritesCategory) obj).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}

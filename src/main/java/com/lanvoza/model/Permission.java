/*
 * Wraps a permission slug read from JSON. Two instances are equal exactly when their slugs are
 * equal, and hashCode follows the slug too, so permissions work as set and map keys.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

public class Permission implements Serializable {

    @JsonProperty("slug")
    private String slug;

    public Permission() {}

    public Permission(String slug) {
        this.slug = slug;
    }

    public String getSlug() {
        return this.slug;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof Permission ? this.slug.equals(((Permission) obj).slug) : false;
    }

    @Override
    public int hashCode() {
        // A null slug hashes to 0.
        return this.slug == null ? 0 : this.slug.hashCode();
    }
}

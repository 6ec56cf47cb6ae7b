/*
 * Represents a user role identified by its slug, with equality and hashing based only on the slug.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Role implements Serializable {

    @JsonProperty("slug")
    private String slug;

    public Role() {

    }

    public Role(String slug) {
        this.slug = slug;
    }

    public String getSlug() {
        return slug;
    }

    @Override
    public boolean equals(Object obj){
        if(obj == null || !(obj instanceof Role))
            return false;
        else
            return slug.equals(((Role) obj).slug);
    }

    @Override
    public int hashCode() {
        // Matches equals: roles with the same slug get the same hash, so they collapse into one
        // entry as set members or map keys, and a null slug hashes to 0.
        return slug == null ? 0 : slug.hashCode();
    }
}

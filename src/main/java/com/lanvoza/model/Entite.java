/*
 * Jackson-mapped entity with an id, type, name, roles, permissions and the brands it can reply as.
 * hasRole and hasPermission scan their lists in order for an exact slug match.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Entite implements Serializable {
    @JsonProperty("id")
    private String id;
    @JsonProperty("type")
    private String type;
    @JsonProperty("name")
    private String name;
    @JsonProperty("roles")
    private ArrayList<Role> roles;
    @JsonProperty("permissions")
    private ArrayList<Permission> permissions;
    @JsonProperty("brands")
    private ArrayList<BrandReplyAs> brandReplyAs;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public ArrayList<BrandReplyAs> getBrandReplyAs() {
        // Absent brands give a fresh empty list, which is not stored.
        return brandReplyAs == null ? new ArrayList<>() : brandReplyAs;
    }

    public boolean hasPermission(String slug) {
        // Requires a non-null permissions list, and returns at the first slug equal to the
        // argument.
        for (Permission permission : permissions) {
            if (permission.getSlug().equals(slug)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasRole(String slug) {
        // The same scan over roles; the roles list must be non-null.
        for (Role role : roles) {
            if (role.getSlug().equals(slug)) {
                return true;
            }
        }
        return false;
    }
}

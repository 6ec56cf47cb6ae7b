/*
 * Setting that Jackson reads and writes; only value can change after construction, and equality
 * and hashing use the name alone.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * User setting. Type is "switch" (value "1" or "0") or "select". Settings match by name, so
 * new Parameter(name) finds one in a list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Parameter implements Serializable {

    @JsonProperty("name")
    private String name;

    @JsonProperty("type")
    private String type;

    @JsonProperty("value")
    private String value;

    public Parameter() {
    }

    public Parameter(String name) {
        this.name = name;
    }

    public Parameter(String name, String type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        // A Parameter with a null name equals nothing, not even itself, so contains or indexOf
        // can't find it.
        if (!(obj instanceof Parameter) || name == null)
            return false;
        return name.equals(((Parameter) obj).name);
    }

    @Override
    public int hashCode() {
        // Null names hash to 0; this agrees with equals, since equal parameters share a non-null
        // name.
        return name != null ? name.hashCode() : 0;
    }
}

/*
 * Holds an id and a page number mapped to the JSON keys "id" and "page". The empty constructor
 * lets Jackson build instances, while the two-argument one fills both values through the setters.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

public class PageItem {

    @JsonProperty("id")
    private String id;

    @JsonProperty("page")
    private Integer page;

    public PageItem() {
    }

    public PageItem(String id, Integer page) {
        setId(id);
        setPage(page);
    }

    public String getId() {
        return this.id;
    }

    public Integer getPage() {
        return this.page;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPage(Integer page) {
        this.page = page;
    }
}

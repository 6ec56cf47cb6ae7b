/*
 * Carries read-only paging metadata from JSON as the total, total_pages, count, per_page and
 * current_page values. Each is a boxed Integer that stays null when its key is absent, so callers
 * must check before unboxing. No setters exist, so only Jackson fills them.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)


public class Pagination {

    @JsonProperty("total")
    private Integer total;

    @JsonProperty("total_pages")
    private Integer total_pages;

    @JsonProperty("count")
    private Integer count;

    @JsonProperty("per_page")
    private Integer per_page;

    @JsonProperty("current_page")
    private Integer current_page;


    public Integer getTotal(){
        return this.total;
    }

    public Integer getCount(){
        return this.count;
    }

    public Integer getPer_page(){
        return this.per_page;
    }

    public Integer getCurrent_page(){
        return this.current_page;
    }

    public Integer getTotal_pages(){
        return this.total_pages;
    }
}

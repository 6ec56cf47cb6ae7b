/*
 * Generic Jackson-mapped response envelope: T is the type of the results field and C the type of
 * the categories field, alongside a cursor mark, code, message, status and match count. results
 * and categories can also be replaced through their setters. An absent code reads as 0, while an
 * absent numFound stays null.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HFApiResult<T, C>
{
    @JsonProperty("results") private T results;
    @JsonProperty("cursorMark") private String cursorMark;
    @JsonProperty("code") private int code;
    @JsonProperty("message") private String message;
    @JsonProperty("status") private String status;
    @JsonProperty("numFound") private Integer numFound;
    @JsonProperty("categories") private C categories;

    public T getResults() { return results; }

    public String getCursorMark()
    {
        return cursorMark;
    }

    public int getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    public String getStatus()
    {
        return status;
    }

    public Integer getNumFound() {
        return numFound;
    }

    public C getCategories() {
        return categories;
    }

    public void setCategories(C categories) {
        this.categories = categories;
    }

    public void setResults(T results) {
        this.results = results;
    }
  
}

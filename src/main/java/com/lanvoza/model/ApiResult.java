/*
 * Generic wrapper for an API reply. The payload sits in results as whatever type T the caller
 * deserializes into, next to status fields (code, message, status) and search extras (cursorMark,
 * numFound, searchSuggestion). Each value is read from JSON only, since there are no setters.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiResult<T> {

    @JsonProperty("results")
    private T results;

    @JsonProperty("cursorMark")
    private String cursorMark;

    /**
     * A primitive int, so a reply without code reads as 0, while numFound stays null when it is
     * absent.
     */
    @JsonProperty("code")
    private int code;

    @JsonProperty("message")
    private String message;

    @JsonProperty("status")
    private String status;

    @JsonProperty("numFound")
    private Integer numFound;

    @JsonProperty("searchSuggestion")
    private String searchSuggestion;

    public ApiResult() {
    }

    public T getResults() {
        return results;
    }

    public String getCursorMark() {
        return cursorMark;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public Integer getNumFound() {
        return numFound;
    }

    public String getSearchSuggestion() {
        return searchSuggestion;
    }
}

/*
 * Brand or category suggestion from autocomplete JSON: a keyword and an Integer depth that stays
 * null when the key is missing. Both values are read-only after parsing.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BrandsCategories {

    @JsonProperty("keyword")
    private String keyword;

    @JsonProperty("depth")
    private Integer depth;

    public BrandsCategories() {
    }

    public String getKeyword() {
        return keyword;
    }

    public Integer getDepth() {
        return depth;
    }
}

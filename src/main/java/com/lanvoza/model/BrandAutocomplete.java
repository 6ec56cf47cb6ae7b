/*
 * Brand suggestion from autocomplete JSON: the keyword text and an Integer identifier, which is
 * null when the reply omits it. Both values are read-only after parsing.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BrandAutocomplete {

    @JsonProperty("keyword")
    private String keyword;

    @JsonProperty("identifier")
    private Integer identifier;

    public BrandAutocomplete() {
    }

    public String getKeyword() {
        return keyword;
    }

    public Integer getIdentifier() {
        return identifier;
    }
}

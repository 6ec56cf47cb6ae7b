/*
 * Read-only holder for one autocomplete entry that Jackson fills from JSON: an identifier, a
 * keyword and a depth. Unknown JSON fields are ignored, and the Integer fields stay null when
 * absent.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CategoryAutocomplete
{
    @JsonProperty("identifier") private Integer identifier;
    @JsonProperty("keyword") private String keyword;
    @JsonProperty("depth") private Integer depth;


    public String getKeyword()
    {
        return keyword;
    }

    public Integer getIdentifier()
    {
        return identifier;
    }

    public Integer getDepth()
    {
        return depth;
    }
}

/*
 * Count paired with its display text, read from JSON or built from an int.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StatCount implements Serializable {
    public StatCount() {
        super();
    }
    /**
     * Fills the text with the plain decimal form, so 1200 gives "1200"; values from JSON may carry
     * other formatting.
     */
    public StatCount(int count) {
        super();
        this.count = count;
        this.formattedCount = String.valueOf(count);
    }

    @JsonProperty("count")
    private Integer count;

    @JsonProperty("formattedCount")
    private String formattedCount;

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getFormatted() {
        return formattedCount;
    }

    public void setFormattedCount(String formattedCount) {
        this.formattedCount = formattedCount;
    }
}

/*
 * Jackson-mapped result holding a list of InciComposant entries and two string fields,
 * new_secure_data and lines. The string fields are public and are also exposed through getters,
 * and unknown JSON fields are ignored.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CompositionMatching implements Serializable {
    @JsonProperty("incis") private ArrayList<InciComposant> incis;
    @JsonProperty("new_secure_data") public String new_secure_data;
    @JsonProperty("lines") public String lines;

    public ArrayList<InciComposant> getIncis() {
        return incis;
    }

    public String getNewSecureData() {
        return new_secure_data;
    }

    public String getLines() {
        return lines;
    }
}

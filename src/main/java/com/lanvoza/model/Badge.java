/*
 * Serializable badge with a uri and slug from JSON, whose getUri adds a screen-density suffix on
 * each call.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvoza.App;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Badge implements Serializable {

    @JsonProperty("uri")
    private String uri;

    @JsonProperty("slug")
    private String slug;

    public Badge() {
    }

    //on ajoute la valeur de la densité de l'écran
    public String getUri() {
        // The density is read from the app context each time and rounded to a whole number, for
        // example 2.625 becomes 3.
        String ratio = "" + Math.round(App.getContext().getResources().getDisplayMetrics().density);
        // For uri icon and density 3 this returns icon@3x.
        return uri + "@" + ratio + "x";
    }
}

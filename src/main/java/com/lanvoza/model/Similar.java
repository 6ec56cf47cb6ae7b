/*
 * Serializable JSON wrapper around a list of products read from the "products" key; the list stays
 * null when that key is missing.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Similar implements Serializable {

    public Similar() {
        super();
    }

    @JsonProperty("products")
    private ArrayList<ProductItem> products;

    public ArrayList<ProductItem> getProducts() {
        return products;
    }
}

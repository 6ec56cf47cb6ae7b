/*
 * Holds one named value from a prediction's field list. The value is untyped, so Jackson stores
 * whatever JSON type it finds, such as a Boolean for true or false. getValueAsBoolean casts it
 * back, returning null for a null value and throwing ClassCastException for other types.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

public class PredictionField implements Serializable {

    @JsonProperty("field")
    private String field;

    @JsonProperty("value")
    private Object value;


    public String getField() {
        return field;
    }

    public Object getValue(){
        return value;
    }



    public Boolean getValueAsBoolean(){
        return (Boolean)value;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

/*
 * Empty package-private JSON model with no fields, only a no-argument constructor.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class BandeauCondition {
    
    public BandeauCondition() {
    }
}

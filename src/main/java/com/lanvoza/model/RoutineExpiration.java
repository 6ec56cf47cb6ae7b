/*
 * Jackson-mapped expiration state with a timestamp, expired and will-expire flags, a label and a
 * percent. It is read through getters only, with values filled in by deserialization.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RoutineExpiration implements Serializable {
    /**
     * The boxed Long and Integer stay null when absent and are then left out on write, while the
     * primitive booleans read as false.
     */
    @JsonProperty("expire_at")
    private Long expire_at;
    @JsonProperty("is_expired")
    private boolean is_expired;
    @JsonProperty("will_expire")
    private boolean will_expire;
    @JsonProperty("label")
    private String label;
    @JsonProperty("percent")
    private Integer percent;

    public Long getExpire_at() {
        return expire_at;
    }

    public String getLabel() {
        return label;
    }

    public Integer getPercent() {
        return percent;
    }

    public boolean isExpired() {
        return is_expired;
    }
    public boolean isWillExpire() {
        return will_expire;
    }
}

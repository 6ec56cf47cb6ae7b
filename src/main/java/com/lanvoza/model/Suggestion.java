package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Contribution question about a product. Its type and id go back unchanged with the vote, as the
 * text that ProductApi.contributionVote takes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Suggestion {
    @JsonProperty("id")
    private String id;

    @JsonProperty("type")
    private String type;

    @JsonProperty("question")
    private String question;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getQuestion() {
        return question;
    }
}

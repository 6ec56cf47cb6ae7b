package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Contribution question about a product. Its caller reads none of its fields, so every key is
 * skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Suggestion {
}

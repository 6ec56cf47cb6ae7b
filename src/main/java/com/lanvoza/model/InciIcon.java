/*
 * Carries an icon's URL and label as read from JSON. Unknown properties are skipped on input and
 * null fields are left out on output.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InciIcon implements Serializable {

	@JsonProperty("url")
	private String url;

	@JsonProperty("label")
	private String label;

	public String getUrl() {
		return url;
	}

	public String getLabel() {
		return label;
	}

}

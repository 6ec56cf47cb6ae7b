/*
 * Holds one typed entry of an information value, with a value, extra value text and an image
 * string, exactly as deserialized from JSON. It exposes read-only getters.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InformationData implements Serializable
{

	@JsonProperty("type")
	private String type;

	@JsonProperty("value")
	private String value;

	@JsonProperty("value_info")
	private String value_info;

	@JsonProperty("image")
	private String image;



	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String getValue_info() {
		return value_info;
	}

	public String getImage() {
		return image;
	}

}

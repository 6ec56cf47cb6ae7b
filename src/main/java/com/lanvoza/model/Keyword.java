/*
 * Wraps a single keyword string read from JSON, ignoring unknown properties during
 * deserialization.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Keyword
{

	@JsonProperty("keyword")
	private String keyword;

	public String getKeyword()
	{
		return keyword;
	}

}

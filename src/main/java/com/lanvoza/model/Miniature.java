/*
 * Holds thumbnail strings for sizes 100, 150 and 300, mapped from JSON keys with those names.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Miniature {

	@JsonProperty("100")
	private String miniature100;

	@JsonProperty("150")
	private String miniature150;

	@JsonProperty("300")
	private String miniature300;

	public String getMiniature(Integer size)
	{
		// Any size other than 150 or 300 returns the 100 version. A null size throws when unboxed.
		switch(size) {
			case 100:
				return miniature100;
			case 150:
				return miniature150;
			case 300:
				return miniature300;
			default:
				return miniature100;
		}
	}


}

/*
 * Describes one named block of information values read from JSON, with a display type and a header
 * flag.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Information implements Serializable
{
	@JsonProperty("name")
	private String name;

	@JsonProperty("values")
	private ArrayList<InformationValue> informationValues = new ArrayList<>();

	@JsonIgnoreProperties("has_header")
	private boolean has_header = false;

	@JsonProperty("display_type")
	private String display_type;

	public String getName()
	{
		return name;
	}

	public ArrayList<InformationValue> getInformationValues()
	{
		// A null list gives a fresh empty list on each call, so items added to the result are not
		// stored.
		if(this.informationValues == null)
		{
			return new ArrayList<>();
		}
		return this.informationValues;

	}

	public void setInformationValues(ArrayList<InformationValue> informationValues)
	{
		this.informationValues = informationValues;
	}

	public String getDisplay_type() {
		// A null display type becomes an empty string, so callers can compare it without a null
		// check.
		return (this.display_type == null) ? "" : this.display_type;
	}

	public boolean isHas_header() {
		return has_header;
	}
}

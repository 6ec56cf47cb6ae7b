/*
 * Represents one item within an information block: name, image, descriptions, link and nested data
 * entries. Getters turn null text into empty strings and a null data list into an empty list.
 */
package com.lanvoza.model;

import android.content.Context;
import android.util.DisplayMetrics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvoza.App;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InformationValue implements Serializable
{
	@JsonProperty("name")
	private String name;

	@JsonProperty("image")
	private String image;

	@JsonProperty("description")
	private String description;

	@JsonProperty("description_summary")
	private String description_summary;

	@JsonProperty("link")
	private String link;

	@JsonProperty("data")
	private ArrayList<InformationData> informationData;

	public String getName()
	{
		return this.name;
	}

	public String getDescription_summary()
	{
		return this.description_summary;
	}

	/**
	 * Appends the rounded screen density as a size hint, so density 2.625 rounds to 3 and gives
	 * image + "?s=3x". It reads the display metrics through App's context on each call.
	 */
	public String getImage()
	{
		if (this.image == null) {
			return "";
		}
		Context context = App.getContext();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		String pixelValue = "" + Math.round(metrics.density);
		return this.image + "?s=" + pixelValue + "x";
	}

	public String getDescription()
	{
		return this.description == null ? "" : this.description;
	}

	public String getLink() {
		return this.link == null ? "" : this.link;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The empty list returned for null is new on each call and is not stored.
	 */
	public ArrayList<InformationData> getInformationData() {
		if (this.informationData == null) {
			return new ArrayList<>();
		}
		return this.informationData;
	}
}

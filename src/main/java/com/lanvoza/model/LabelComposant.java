/*
 * Describes a label with an icon, text and numeric value, which can nest child labels under
 * categories.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvoza.R;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LabelComposant
{

	@JsonProperty("icon")
	private String icon;

	@JsonProperty("label")
	private String label;

	@JsonProperty("value")
	private Integer value;

	@JsonProperty("categories")
	private ArrayList<LabelComposant> categories;

	public ArrayList<LabelComposant> getCategories()
	{
		// A null categories field gives a fresh empty list, so callers can iterate without a null
		// check.
		if(this.categories == null)
		{
			return new ArrayList<>();
		}
		return categories;
	}

	public String getIcon()
	{
		return icon;
	}

	public String getLabel()
	{
		return label;
	}

	public Integer getFleur_produit()
	{
		// Uses the same value-to-drawable mapping as InciFamille: value 4 gives inci_orange_4, and
		// 7 falls to inci_vert. A null value throws when unboxed.
		switch(this.value) {
			case -2:
				return R.drawable.inci_gris;
			case -1:
				return R.drawable.inci_no;
			case 3: case 2:
			return R.drawable.inci_jaune;
			case 4:
				return R.drawable.inci_orange_4;
			case 5:
				return R.drawable.inci_orange;
			case 10:
				return R.drawable.inci_rouge;
			default:
				return R.drawable.inci_vert;
		}
	}
}

/*
 * Holds one family or summary bucket: an id, a name, a danger level and a running count, either
 * read from JSON or built by InciComposition. compareTo orders entries by danger, then by count,
 * and getFleur_produit turns the danger into an icon resource.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvoza.R;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InciFamille implements Comparable<InciFamille>, Serializable
{

	@JsonProperty("id")
	private String id;

	@JsonProperty("name")
	private String name;

	@JsonProperty("danger")
	private Integer danger;

	@JsonProperty("libelle")
	private String libelle= "";

	@JsonProperty("in_solr")
	private boolean inSolr;

	@JsonProperty("is_hidden")
	private boolean hidden;

	private Integer count = 0;

	private boolean checked = false;

	/**
	 * Used for summary buckets. The empty libelle makes getLibelle fall back to name.
	 */
	public InciFamille(String id, String name, Integer danger, Integer count)
	{
		this.id = id;
		this.name = name;
		this.danger = danger;
		this.count = count;
		this.libelle = "";
		this.inSolr = true;
	}

	public InciFamille()
	{

	}

	public void setCount(Integer count)
	{
		this.count = count;
	}

	public int getCount()
	{
		return count;
	}

	public Integer getDanger()
	{
		return danger;
	}


	public String getName()
	{
		return name;
	}

	@Override
	public int compareTo(InciFamille o)
	{
		// Higher danger sorts first, so danger 10 comes before danger 5. Equal dangers fall back
		// to ascending count, so count 1 comes before count 3.
		if(this.getDanger().equals(o.getDanger()))
		{
			return (Integer.compare(this.getCount(), o.getCount()));
		}
		else
		{
			return (Integer.compare(o.getDanger(), this.getDanger()));
		}
	}

	public String getId()
	{
		return id;
	}

	public boolean getChecked()
	{
		return this.checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}

	public Integer getFleur_produit()
	{
		// Dangers -2, -1, 2 to 3, 4, 5 and 10 each pick a drawable, and any other value falls back
		// to inci_vert. The switch unboxes danger, so a null danger throws NullPointerException.
		switch(this.danger) {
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

	public String getLibelle()
	{
		if (libelle.equals("")) {
			return name;
		} else {
			return libelle;
		}
	}

	public boolean isInSolr()
	{
		return inSolr;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setDanger(Integer danger) {
		this.danger = danger;
	}
}

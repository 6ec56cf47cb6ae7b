/*
 * Holds a natural extract's id, name and Latin name from JSON. InciComposition matches the id
 * against the user's NATURAL_EXTRACT restrictions and puts the name in the restriction text.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NaturalExtract implements Serializable
{

	@JsonProperty("id")
	private Integer id;

	@JsonProperty("nom_latin")
	private String nom_latin;

	@JsonProperty("nom")
	private String nom;

	public Integer getId()
	{
		return id;
	}

	public String getNom()
	{
		return nom;
	}

	public String getNom_latin() {
		return nom_latin;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public void setNom_latin(String nom_latin) {
		this.nom_latin = nom_latin;
	}
}

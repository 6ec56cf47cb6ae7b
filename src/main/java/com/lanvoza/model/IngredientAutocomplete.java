/*
 * Models an ingredient suggestion with a keyword, a numeric identifier and an active flag.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IngredientAutocomplete implements Comparable<IngredientAutocomplete>
{

	@JsonProperty("keyword")
	private String keyword;

	@JsonProperty("identifier")
	private Integer identifier;

	@JsonProperty("active")
	private boolean active = false;

	public String getKeyword()
	{
		return this.keyword;
	}

	public Integer getIdentifier()
	{
		return this.identifier;
	}

	public void setKeyword(String keyword)
	{
		this.keyword = keyword;
	}

	public void setIdentifier(Integer identifier)
	{
		this.identifier = identifier;
	}

	public boolean isActive()
	{
		return this.active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}

		final IngredientAutocomplete c = (IngredientAutocomplete) obj;
		// Equality and hashCode depend only on identifier. Two suggestions with the same id but
		// different keywords therefore count as one in hash sets.
		return (this.identifier.equals(c.getIdentifier()));
	}

	@Override
	public int hashCode() {
		return (this.identifier == null ? 0 : this.identifier.hashCode());
	}

	@Override
	public int compareTo(IngredientAutocomplete o) {
		// Sorts by keyword alone using the case-sensitive String.compareTo. Two entries with the
		// same keyword compare as 0 even when their identifiers differ, and neither keyword may be
		// null.
		return (keyword.compareTo(o.getKeyword()));
	}
}

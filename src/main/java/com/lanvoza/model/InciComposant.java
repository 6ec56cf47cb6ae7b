/*
 * Models one ingredient as read from JSON by Jackson, plus presentation helpers that turn its
 * danger level, names, families and alert into drawables and small HTML snippets. The annotated
 * constructor fills the core fields and replaces missing values with empty strings, empty lists or
 * zero. The HTML and name methods depend on those defaults because they call equals on the strings
 * and iterate the families list directly. The unannotated fields (restriction, concentration and
 * the brand details) are filled only through their setters. Filters call isMemberOfFamille and
 * isMemberOfColor with string keys that come from the UI.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvoza.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Unknown JSON keys are skipped, and null fields are left out when the object is serialized.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InciComposant implements Serializable {
    @JsonProperty("id")
    private Integer id;
    @JsonProperty("nom")
    private String nom;
    @JsonProperty("nom_inci")
    private String nom_inci;
    @JsonProperty("nom_lang")
    private String nom_lang;
    @JsonProperty("alerte_lang")
    private String alerte_lang;
    @JsonProperty("familles")
    private ArrayList<InciFamille> familles;
    @JsonProperty("danger")
    private Integer danger;
    @JsonProperty("facultatif")
    private boolean facultatif;
    @JsonProperty("maycontain")
    private boolean maycontain;
    /**
     * No JSON property is mapped to this field, so it stays false until setRestricted is called;
     * the restriction checks in both membership methods read it.
     */
    private boolean restricted;
    private String typeRestricted;
    @JsonProperty("active")
    private boolean active = false;
    @JsonProperty("nano")
    private boolean nano;
    @JsonProperty("match")
    private boolean match;
    @JsonProperty("ignore")
    private boolean ignore;
    @JsonProperty("additif")
    private String additif;
    @JsonProperty("icons")
    private ArrayList<InciIcon> icons;
    @JsonProperty("naturalExtract")
    private NaturalExtract naturalExtracts;
    @JsonProperty("synonyms")
    private ArrayList<String> synonyms;
    @JsonProperty("suggestions")
    private ArrayList<InciComposant> suggestions;
    private int synthese;

    private Double concentration;
    private String brandDescription;
    /**
     * Starts as an empty list so addBrandOrigine can be called without a prior setBrandOrigines.
     */
    private ArrayList<InciComposantDetail.Origine> brandOrigines = new ArrayList<>();
    private String brandFile;

    /**
     * Leaves nom_lang, alerte_lang, additif, familles and danger null; the empty-value defaults
     * applied by the other constructor do not happen here.
     */
    public InciComposant() {
    }

    /**
     * Jackson builds instances through this constructor and then sets the remaining annotated
     * properties, such as nom_inci, maycontain, synonyms and suggestions, through their fields.
     */
    @JsonCreator
    public InciComposant(@JsonProperty("id") Integer id, @JsonProperty("nom") String nom, @JsonProperty("nom_lang") String nom_lang, @JsonProperty("alerte_lang") String alerte_lang, @JsonProperty("familles") ArrayList<InciFamille> familles, @JsonProperty("danger") Integer danger, @JsonProperty("facultatif") boolean facultatif, @JsonProperty("nano") boolean nano, @JsonProperty("additif") String additif, @JsonProperty("icons") ArrayList<InciIcon> icons, @JsonProperty("active") boolean active) {
        this.id = id;
        this.nom = nom;

        this.nom_lang = nom_lang;
        if(nom_lang == null) {
            this.nom_lang = "";
        }

        this.alerte_lang = alerte_lang;
        if(alerte_lang == null) {
            this.alerte_lang = "";
        }

        this.familles = familles;
        if(familles == null) {
            this.familles = new ArrayList<InciFamille>();
        }

        this.danger = danger;
        if(danger == null) {
            this.danger = 0;
        }

        this.facultatif = facultatif;
        this.nano = nano;
        this.active = active;

        this.additif = additif;
        if(additif == null) {
            this.additif = "";
        }

        this.icons = icons;
        if(icons == null) {
            this.icons = new ArrayList<>();
        }
    }

    public ArrayList<InciFamille> getFamilles() {
        return this.familles;
    }

	/**
	 * Returns true as soon as one family is not hidden; a null list, an empty list or a list of
	 * only hidden families gives false.
	 */
	public boolean asFamille() {
		if(this.familles != null) {
			for (InciFamille famille: this.familles) {
				if(!famille.isHidden()) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
    public Integer getDanger() {
        return this.danger;
    }

    public boolean getFacultatif() {
        return this.facultatif;
    }

    /**
     * Maps the danger level to a drawable: 10 gives inci_rouge, 5 gives inci_orange, 4 gives
     * inci_orange_4, 3 and 2 give inci_jaune, -1 gives inci_no and -2 gives inci_gris. Any other
     * value, such as 1 or 7, falls back to inci_vert, the same as 0.
     */
    public Integer getFleur_produit() {
        switch(this.danger) {
            case 10:
                return R.drawable.inci_rouge;
            case 5:
                return R.drawable.inci_orange;
            case 4:
                return R.drawable.inci_orange_4;
            case 3:
            case 2:
                return R.drawable.inci_jaune;
            case 0:
                return R.drawable.inci_vert;
            case -1:
                return R.drawable.inci_no;
            case -2:
                return R.drawable.inci_gris;
            default:
                return R.drawable.inci_vert;
        }
    }

	/**
	 * Wraps the raw nom, not the localized name, in upper case inside a font tag. For example,
	 * danger 4 gives #dd6600. Levels 0, 1 and the negative levels stay black.
	 */
	public String getHtmlName() {
		String color = "#000";
		switch(this.danger) {
			case 10:
				color = "#ff0000";
				break;
			case 5:
			case 4:
				color = "#dd6600";
				break;
			case 3:
			case 2:
				color = "#ffc824";
				break;
			default:
				color = "#000";
				break;
		}
		StringBuilder out = new StringBuilder();
	    out.append("<font color=\"").append(color).append("\">");

		out.append(this.nom.toUpperCase());

        out.append("</font>");

		return out.toString();
	}

	/**
	 * Builds "nom_lang / additif | families" followed by an optional alert line. For example,
	 * nom_lang "Water", additif "E100", visible families A and B and alert X give "Water / E100 |
	 * <strong>A</strong>, <strong>B</strong><br><font color="#F44336">X</font>".
	 */
	public String getHtmlSynthese() {
		StringBuilder out = new StringBuilder();

		if(!this.nom_lang.equals("") && !this.additif.equals("")) {
			out.append(this.nom_lang).append(" / ").append(this.additif);
		} else if(!this.nom_lang.equals("")) {
			out.append(this.nom_lang);
		} else if(!this.additif.equals("")) {
			out.append(this.additif);
		}

		// The separator is added only when there is both a visible family and some text before it,
		// so an ingredient with only families starts directly with the bold names.
		if(this.asFamille() && (!this.nom_lang.equals("") || !this.additif.equals(""))) {
			out.append(" | ");
		}
		ArrayList<InciFamille> familleVisibles = new ArrayList<InciFamille>();
		for(InciFamille famille: this.familles) {
			if(famille.isHidden()) {
				continue;
			}
			familleVisibles.add(famille);
		}

		if(familleVisibles.size() > 0) {
			for (InciFamille famille : familleVisibles) {
				// A comma is written before every family except the first, using its position in
				// the filtered list.
				if(familleVisibles.indexOf(famille) > 0) {
					out.append(", ");
				}
				out.append("<strong>").append(famille.getName()).append("</strong>");
			}
		}

		// Alerte ----------------------------------------------------------------------------------
		if(!this.alerte_lang.equals("")){
			out.append("<br><font color=\"#F44336\">")
					.append(this.alerte_lang)
					.append("</font>");
		}

		return out.toString();
	}

    /**
     * Checks three matches: the family id itself, the key "0" for any ingredient at danger 10, and
     * the key "restriction" for restricted ingredients. All three are checked inside the family
     * loop, so an ingredient with an empty family list returns false for every key.
     */
    public boolean isMemberOfFamille(String famille_id) {
        for (InciFamille famille : this.familles) {
            if(famille.getId().equals(famille_id) || (famille_id.equals("0") && this.danger == 10) || (famille_id.equals("restriction") && isRestricted())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Buckets both values into ranges [10, ∞), [4, 10), [2, 4) and [0, 2). For example, key "5"
     * matches danger 7 because both fall in [4, 10). Negative keys such as "-2" match only an
     * equal danger. Any key other than "restriction" that is not an integer makes parseInt throw
     * NumberFormatException.
     */
    public boolean isMemberOfColor(String color_nom) {
        if(color_nom.equals("restriction")) {
            return isRestricted();
        } else {
            Integer color_id = Integer.parseInt(color_nom);

            if(color_id >= 10 && this.danger >= 10) {
                return true;
            } else if(color_id >= 4 && color_id < 10 && this.danger >= 4 && this.danger < 10) {
                return true;
            } else if(color_id >= 2 && color_id < 4 && this.danger >= 2 && this.danger < 4) {
                return true;
            } else if(color_id >= 0 && color_id < 2 && this.danger >= 0 && this.danger < 2) {
                return true;
            } else if(color_id.equals(this.danger)) {
                return true;
            }
            return false;
        }
    }

    public Integer getId() {
        return id;
    }

    public ArrayList<InciIcon> getIcons() {
        // Returns a fresh empty list instead of null, so callers can iterate without checking;
        // additions to that list are not kept.
        if(this.icons == null) { return new ArrayList<>(); }
        return icons;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Prefers the localized name and falls back to nom when nom_lang is the empty string that the
     * constructor substitutes for null.
     */
    public String getNom() {
        if(this.nom_lang.equals("")) {
            return nom;
        } else {
            return this.nom_lang;
        }
    }

    public String getNom_inci() {
        return this.nom_inci;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public NaturalExtract getNaturalExtracts() {
        return naturalExtracts;
    }

    public String getTypeRestricted() {
        return typeRestricted;
    }

    public void setTypeRestricted(String typeRestricted) {
        this.typeRestricted = typeRestricted;
    }

    public Double getConcentration() {
        return concentration;
    }

    public void setConcentration(Double concentration) {
        this.concentration = concentration;
    }

    public String getBrandDescription() {
        return brandDescription;
    }

    public void setBrandDescription(String brandDescription) {
        this.brandDescription = brandDescription;
    }

    public ArrayList<InciComposantDetail.Origine> getBrandOrigines() {
        return this.brandOrigines;
    }

    public void setBrandOrigines(ArrayList<InciComposantDetail.Origine> origines) {
        this.brandOrigines = origines;
    }

    /**
     * Appends to the current list, which may be one supplied earlier through setBrandOrigines.
     */
    public void addBrandOrigine(InciComposantDetail.Origine origine) {
        this.brandOrigines.add(origine);
    }

    public String getBrandFile() {
        return brandFile;
    }

    public void setBrandFile(String brandFile) {
        this.brandFile = brandFile;
    }

    public boolean isNano() {
        return nano;
    }

    public boolean isMatch() {
        return match;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public void setMatch(boolean match) {
        this.match = match;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    public ArrayList<InciComposant> getSuggestions() {
        return suggestions;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public void setDanger(Integer danger) {
        this.danger = danger;
    }

    public void setFacultatif(boolean facultatif) {
        this.facultatif = facultatif;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setNano(boolean nano) {
        this.nano = nano;
    }

    public void setNom_lang(String nom_lang) {
        this.nom_lang = nom_lang;
    }

    public void setAlerte_lang(String alerte_lang) {
        this.alerte_lang = alerte_lang;
    }

    public void setFamilles(ArrayList<InciFamille> familles) {
        this.familles = familles;
    }

    public void setNaturalExtracts(NaturalExtract naturalExtracts) {
        this.naturalExtracts = naturalExtracts;
    }

    public ArrayList<String> getSynonyms() {
        return synonyms;
    }

    public boolean isMaycontain() {
        return maycontain;
    }
}

/*
 * Collects the ingredients of a product's composition and tallies them into summary buckets for
 * display. Each addComposants call puts one component in the optional, active or regular list. It
 * also counts the component in the _synthese map under a family id, a danger-level key or the
 * "restriction" key, and checks the connected user's family, ingredient and natural-extract
 * restrictions. buildSynthese then copies the non-hidden buckets into the sorted synthese list, so
 * it belongs after the last addComposants call. The indice, title, note and composition values are
 * plain fields that Jackson or callers fill in.
 */
package com.lanvoza.model;

import android.content.Context;
import android.content.res.Resources;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.tools.UserUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InciComposition extends Product implements Serializable
{

	@JsonProperty("composition")
	private String composition;

	private String composition_source;

	@JsonProperty("ignored_terms")
	private ArrayList<String> ignored_terms;

	@JsonProperty("index")
	private Integer index;

	private Float indiceInci;

	private Float indiceInciSur20;

	private String titreInci;
	private String noteInci;
	private Integer validIncis;

	public Integer getValidIncis()
	{
		return validIncis;
	}

	private Float indiceInciSur20Alt;

	private boolean hasFacultatifInci = false;
	private boolean hasSynthese = false;
	/**
	 * Summary buckets keyed by family id, by a danger key ("-1", "0", "2", "5", "10") or by
	 * "restriction". Only addComposants writes here and only buildSynthese reads it.
	 */
	private HashMap<String, InciFamille> _synthese = new HashMap<>();
	/**
	 * Filled only by buildSynthese from _synthese, so it stays empty until that call.
	 */
	private ArrayList<InciFamille> synthese = new ArrayList<>();
	private ArrayList<InciComposant> inciComposants = new ArrayList<>();
	private ArrayList<InciComposant> inciComposantsActif = new ArrayList<>();
	private ArrayList<InciComposant> inciComposantsFacultatif = new ArrayList<>();
	/**
	 * Components matched by at least one of the user's restrictions, each held once.
	 */
	private ArrayList<InciComposant> inciRestricted = new ArrayList<>();

	public ArrayList<InciFamille> getSynthese()
	{
		return synthese;
	}

	public ArrayList<InciComposant> getInciComposants()
	{
		return inciComposants;
	}

	public ArrayList<InciComposant> getInciComposantsActif()
	{
		return inciComposantsActif;
	}

	public ArrayList<InciComposant> getinciComposantsFacultatif()
	{
		return inciComposantsFacultatif;
	}

	public ArrayList<InciComposant> getInciRestricted()
	{
		// A null field gives a fresh empty list, so additions to that result are not kept.
		if(inciRestricted == null) return new ArrayList<>();
		return inciRestricted;
	}

	public String getTitreInci()
	{
		return titreInci;
	}

	public Float getIndiceInci()
	{
		return indiceInci;
	}

	public String getNoteInci()
	{
		return noteInci;
	}

	public Integer getIndex()
	{
		return index;
	}

	public String getComposition()
	{
		return composition;
	}

	public String getComposition_source() {
		return composition_source;
	}

	public void setNoteInci(String noteInci)
	{
		this.noteInci = noteInci;
	}

	public void setTitreInci(String titreInci)
	{
		this.titreInci = titreInci;
	}

	public void setIndiceInci(Float indiceInci)
	{
		this.indiceInci = indiceInci;
	}

	public void setIndiceInciSur20(Float indiceInciSur20)
	{
		this.indiceInciSur20 = indiceInciSur20;
	}

	public void setValidIncis(Integer validIncis)
	{
		this.validIncis = validIncis;
	}

	public void setInciComposants(ArrayList<InciComposant> inciComposants)
	{
		this.inciComposants = inciComposants;
	}

	public void setComposition(String composition)
	{
		this.composition = composition;
	}

	/**
	 * byFamille picks the bucket scheme. true counts the component once per visible family, plus
	 * the controversial bucket. false counts it once under a danger-level key. List placement and
	 * restriction checks run the same way in both modes.
	 */
	public void addComposants(InciComposant composant, Boolean byFamille)
	{
		Context context = App.getContext();
		Resources ressources = context.getResources();
		// hashKey stays "0" for any danger that reaches the default case, such as 0 or 1.
		String hashKey = "0";
		String label = "";

		if (byFamille) {
			for (InciFamille famille : composant.getFamilles()) {
				// Hidden families are not counted here, but the restriction loop below still
				// checks them.
				if (famille.isHidden()) continue;
				String familleId = famille.getId();
				// An existing bucket gains one count and keeps the highest danger seen. For
				// example, a family met first with danger 2 and then with danger 5 ends with count
				// 2 and danger 5.
				if (this._synthese.containsKey(familleId)) {
					this._synthese.get(familleId).setCount(this._synthese.get(familleId).getCount() + 1);
					if (composant.getDanger() > this._synthese.get(familleId).getDanger()) {
						this._synthese.get(familleId).setDanger(composant.getDanger());
					}
				} else {
					this._synthese.put(familleId, new InciFamille(familleId, famille.getName(), composant.getDanger(), 1));
				}
			}
			// Components with danger 10 or more are also counted in bucket "0". That bucket is
			// created at danger 10 and raised when a higher danger arrives.
			if (composant.getDanger() >= 10) {
				if (this._synthese.containsKey("0")) {
					this._synthese.get("0").setCount(this._synthese.get("0").getCount() + 1);
					if (composant.getDanger() > this._synthese.get("0").getDanger()) {
						this._synthese.get("0").setDanger(composant.getDanger());
					}
				} else {
					String familleId = "0";
					this._synthese.put(familleId, new InciFamille(familleId, ressources.getString(R.string.componnents_controversial_component), 10, 1));
				}
			}
		} else {
			// Maps danger to a bucket key: 4 and 5 share "5", 2 and 3 share "2", 10 uses "10" and
			// -1 uses "-1".
			switch(composant.getDanger()) {
				case -2:
					label = ressources.getString(R.string.unknown_ingredient);
					hashKey = "-2";
					break;
				case -1:
					label = ressources.getString(R.string.hidden_ingredient);
					hashKey = "-1";
					break;
				case 5: case 4:
				label = ressources.getString(R.string.not_terrible);
				hashKey = "5";
				break;
				case 3: case 2:
				label = ressources.getString(R.string.satisfactory);
				hashKey = "2";
				break;
				case 10:
					label = ressources.getString(R.string.at_risk);
					hashKey = "10";
					break;
				default:
					label = ressources.getString(R.string.good);
					break;
			}
			// Danger -2 gets a label and key above but is excluded here, so in this mode unknown
			// ingredients never get a bucket.
			if (composant.getDanger() > -2) {
				if (this._synthese.containsKey(hashKey)) {
					this._synthese.get(hashKey).setCount(this._synthese.get(hashKey).getCount() + 1);
				} else {
					this._synthese.put(hashKey, new InciFamille(hashKey, label, composant.getDanger(), 1));
				}
			}
		}

		// Optional components go only to the optional list, whatever isActive returns. The rest
		// split into the active and regular lists.
		if (!composant.getFacultatif()) {
			if(composant.isActive())
			{
				inciComposantsActif.add(composant);
			}
			else
			{
				inciComposants.add(composant);
			}
		} else {
			inciComposantsFacultatif.add(composant);
		}


		// Restrictions come from the user's map under the keys "FAMILLE", "INGREDIENT" and
		// "NATURAL_EXTRACT". Nothing is checked when no user is connected or the map is null.
		UserUtils userUtils = UserUtils.getInstance(context);

		// RESTRICTIONS
		if(userUtils.isConnect())
		{
			User user = userUtils.getUser();
			if (user.getRestrictions() != null) {
				if(user.getRestrictions().get("FAMILLE") != null && user.getRestrictions().get("FAMILLE").size() > 0) {
					for (InciFamille familleRestriction : composant.getFamilles()) {
						// Family ids are strings passed through Integer.valueOf, which throws
						// NumberFormatException for a non-numeric id. The inciRestricted check
						// makes the first matching rule win: its type text stays, and the
						// component counts once in the "restriction" bucket.
						if(user.getRestrictions().get("FAMILLE").contains(Integer.valueOf(familleRestriction.getId()))) {
							if(!inciRestricted.contains(composant)) {
								composant.setRestricted(true);
								composant.setTypeRestricted(context.getString(R.string.family_colon) + " " + familleRestriction.getName());
								inciRestricted.add(composant);
								if (this._synthese.containsKey("restriction")) {
									this._synthese.get("restriction").setCount(this._synthese.get("restriction").getCount() + 1);
								} else {
									// The restriction bucket has danger 15, above the 10 used
									// elsewhere, so compareTo puts it first in synthese.
									this._synthese.put("restriction", new InciFamille("restriction", context.getString(R.string.restrictions), 15, 1));
								}
							}
						}
					}
				}
				if(user.getRestrictions().get("INGREDIENT") != null && user.getRestrictions().get("INGREDIENT").size() > 0 && user.getRestrictions().get("INGREDIENT").contains(composant.getId())) {
					if(!inciRestricted.contains(composant)) {
						composant.setRestricted(true);
						composant.setTypeRestricted(context.getString(R.string.ingredient));
						inciRestricted.add(composant);
						if (this._synthese.containsKey("restriction")) {
							this._synthese.get("restriction").setCount(this._synthese.get("restriction").getCount() + 1);
						} else {
							this._synthese.put("restriction", new InciFamille("restriction", context.getString(R.string.restrictions), 15, 1));
						}
					}
				}
				// Checking getNaturalExtracts for null lets components without an extract pass
				// this test without failing.
				if(user.getRestrictions().get("NATURAL_EXTRACT") != null && user.getRestrictions().get("NATURAL_EXTRACT").size() > 0 && composant.getNaturalExtracts() != null && user.getRestrictions().get("NATURAL_EXTRACT").contains(composant.getNaturalExtracts().getId())) {
					if(!inciRestricted.contains(composant)) {
						composant.setRestricted(true);
						composant.setTypeRestricted(context.getString(R.string.plant_colon) + " " + composant.getNaturalExtracts().getNom());
						inciRestricted.add(composant);
						if (this._synthese.containsKey("restriction")) {
							this._synthese.get("restriction").setCount(this._synthese.get("restriction").getCount() + 1);
						} else {
							this._synthese.put("restriction", new InciFamille("restriction", context.getString(R.string.restrictions), 15, 1));
						}
					}
				}
			}
		}
	}


	public void buildSynthese()
	{
		// Only non-hidden buckets are copied. Entries are appended, so a second call adds every
		// bucket again.
		for (InciFamille inciFamille : this._synthese.values()) {
			if (!inciFamille.isHidden()) {
				this.synthese.add(inciFamille);
			}
		}
		// hasSynthese records whether any bucket passed the hidden filter.
		if (synthese.size() == 0) {
			hasSynthese = false;
		} else {
			hasSynthese = true;
			Collections.sort(this.synthese);
		}
	}


	/**
	 * Returns the lowest danger among regular components, never above 0 because of the starting
	 * value. For example, dangers 3, -1 and 5 give -1, and all-positive dangers give 0. Active and
	 * optional components are not looked at.
	 */
	public int isMasquedIngredients()
	{
		int dangerMax = 0;
		if(inciComposants == null) {
			return dangerMax;
		}
		for (InciComposant composant : inciComposants) {
			dangerMax = Math.min(dangerMax, composant.getDanger());
		}
		return dangerMax;
	}

	/**
	 * Returns the same indiceInciSur20 value that setIndiceInciSur20 stores.
	 */
	public Float getIndice_sur20_incis()
	{
		return indiceInciSur20;
	}


	public Float getIndiceInciSur20Alt() {
		return indiceInciSur20Alt;
	}

	public void setIndiceInciSur20Alt(Float indiceInciSur20Alt) {
		this.indiceInciSur20Alt = indiceInciSur20Alt;
	}

	public void setComposition_source(String composition_source) {
		this.composition_source = composition_source;
	}


	public void setIgnored_terms(ArrayList<String> ignored_terms) {
		this.ignored_terms = ignored_terms;
	}

	public ArrayList<String> getIgnored_terms() {
		return ignored_terms;
	}
}

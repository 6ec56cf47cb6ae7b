/*
 * Jackson-mapped search filter: a key, a field name, a type, a list of ValeurFiltre options and a
 * dependency map, plus a hidden flag. Checked options drive the summaries: getStringValeurs and
 * getFiltreValeursLabelSelectedToString join labels with ", ", and getFiltreValeurSelectedImage
 * takes the first selected option's image. clone copies the option list, so checking values on a
 * copy leaves the original alone.
 */
package com.lanvoza.model;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvoza.App;
import com.lanvoza.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Filtre implements Serializable, Cloneable
{
    public static String AGE_ID = "22";
    public static String PERIOD_ID = "47";
    public static String BODY_PARTS_ID = "49";

    @JsonProperty("key") private String key;
    @JsonProperty("champ") private String champ;
    @JsonProperty("type") private String type;
    @JsonProperty("valeurs") private ArrayList<ValeurFiltre> valeurs;
    /**
     * Parsed from JSON and read only through getDependency here.
     */
    @JsonProperty("dependency") private Map<String, ArrayList<String>> dependency;
    private boolean isHidden = false;

    public Filtre() {}

    public Filtre(String champ, String type, ArrayList<ValeurFiltre> valeurs, String key)
    {
        this.champ = champ;
        this.type = type;
        this.valeurs = valeurs;
        this.key = key;
    }


    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone is shallow, so the dependency map and the strings stay shared. Only valeurs
        // is rebuilt, with each ValeurFiltre cloned, and valeurs must be non-null.
        Filtre f = (Filtre) super.clone();
        ArrayList<ValeurFiltre> valeurs = new ArrayList<>();
        for(ValeurFiltre valeurFiltre : this.valeurs)
        {
            valeurs.add((ValeurFiltre) valeurFiltre.clone());
        }
        f.valeurs = valeurs;

        return f;
    }

    public String getChamp() {
        return champ;
    }

    public String getType() {
        return type;
    }

    public ArrayList<ValeurFiltre> getValeurs() {
        // Returns a fresh empty list, which is not stored, when valeurs is absent.
        return valeurs == null ? new ArrayList<>() : valeurs;
    }

    public void setValeurs(ArrayList<ValeurFiltre> valeurs) {
        this.valeurs = valeurs;
    }

    public String getStringValeurs()
    {
        ArrayList<String> strings = new ArrayList<>();
        for(ValeurFiltre valeurFiltre : getValeurs())
        {
            if(valeurFiltre.isChecked())
            {
                strings.add(valeurFiltre.getLabel());
            }
        }

        // Checked labels A and B give "A, B". With no checked option, an autocomplete filter shows
        // an empty string and any other type shows the localized "all" text from App's context.
        if(strings.size() > 0)        {
            return TextUtils.join(", ", strings);
        } else if(type != null && type.equals("autocomplete")) {
            return "";
        }
        return App.getContext().getString(R.string.all);
    }

    public String getKey() {
        return key;
    }

    /**
     * An empty typeClasses returns a new empty list. Otherwise result is a copy of valeurs, so the
     * removal leaves this filter's own values as they are.
     */
    public ArrayList<ValeurFiltre> filterValues(String  typeClasses)
    {
        // typeClasses must be non-null. The loop removes only the option at index 2: after the
        // removal i moves on to 3, so the element that shifted into index 2 is kept. E.g. [a, b,
        // c, d] gives [a, b, d], and lists shorter than 3 come back as full copies.
        ArrayList<ValeurFiltre> result = new ArrayList<>();
        if(!typeClasses.equals(""))
        {
            result = new ArrayList<>(this.valeurs);
            for(int i=0;i<result.size();i++)
            {
                if (i == 2) {
                    result.remove(i);
                }
            }
        }

        return result;
    }

    public ArrayList<ValeurFiltre> getValeursFiltreSelected()
    {
        ArrayList<ValeurFiltre> result = new ArrayList<>();

        for (ValeurFiltre valeur :  this.getValeurs())
        {

            // Unlike getStringValeurs, an option also needs a non-null value to count as selected.
            if (valeur.getValeur() != null && valeur.isChecked()) {
                result.add(valeur);
            }
        }

        return result;
    }

    public String getFiltreValeursLabelSelectedToString(Context context)
    {
        String result = "";
        // Labels are separated by ", " only between entries, and no selection gives an empty
        // string.
        if (getValeursFiltreSelected().size() > 0)
        {
            for (ValeurFiltre valeur : getValeursFiltreSelected()) {
                if (!result.equals("")) {
                    result += ", ";
                }
                result += valeur.getLabel();
            }
        }

        return result;
    }

    public String getFiltreValeurSelectedImage() {
        Iterator<ValeurFiltre> iterator = getValeursFiltreSelected().iterator();
        // Only the first selected option's image is used; with none selected the result is an
        // empty string.
        if (iterator.hasNext()) {
            return iterator.next().getImage();
        }

        return "";
    }

    public Map<String, ArrayList<String>> getDependency()
    {
        return dependency;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

}

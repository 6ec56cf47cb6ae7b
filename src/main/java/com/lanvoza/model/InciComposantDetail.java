/*
 * Builds a flat display list from a JSON ingredient record that Jackson binds into the nested Info
 * object, the list fields and the small static classes. Brand data is not in that JSON: callers
 * set it through the brand setters, and they must do so before buildInfoArray runs, since that
 * method reads those fields only once. buildInfoArray then appends section headers (ItemMenu),
 * label entries (LabelComposant) and InfoList rows to infos in a fixed order, and callers read the
 * mixed result through getInfos. The getters that read from info assume the record carried an info
 * object.
 */
package com.lanvoza.model;

import android.content.res.Resources;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.tools.InfoList;
import com.lanvoza.tools.ItemMenu;
import com.lanvoza.tools.LocaleHelper;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Unknown JSON keys are skipped when reading, and null fields are left out when writing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InciComposantDetail {
    @JsonProperty("info")
    private Info info;

    @JsonProperty("dangers")
    private ArrayList<LabelComposant> dangers;

    @JsonProperty("bonus")
    private ArrayList<LabelComposant> bonus;

    @JsonProperty("penalites")
    private ArrayList<LabelComposant> penalites;

    @JsonProperty("mentions")
    private ArrayList<LabelComposant> mentions;

    @JsonProperty("familles")
    private ArrayList<InciFamille> familles;

    @JsonProperty("origines")
    private ArrayList<Origine> origines;

    @JsonProperty("actus")
    private ArrayList<Actu> actus;

    @JsonProperty("fonctions")
    private ArrayList<Fonctions> fonctions;

    @JsonProperty("other_ingredients")
    private ArrayList<InciComposant> other_ingredients;

    /**
     * These brand fields carry no JSON property, so deserialization never fills them; the setters
     * below do, and buildInfoArray reads them.
     */
    private ArrayList<Origine> brandOrigines;
    private String brandDescription;
    private String brandFile;

    /**
     * Holds ItemMenu headers, LabelComposant entries and InfoList rows together, which is why the
     * element type is Object.
     */
    private ArrayList<Object> infos;

    /**
     * Starts brandOrigines and infos as empty lists so that addBrandOrigines and buildInfoArray
     * can call add and size on them before any setter runs.
     */
    public InciComposantDetail() {
        this.brandOrigines = new ArrayList<>();
        this.infos = new ArrayList<>();
    }

    /**
     * Writes into the deserialized info object, so it must be called only after info has been
     * bound from JSON.
     */
    public void setDanger(Integer d) {
        info.danger = d;
    }

    public void setBrandDescription(String brandDescription) {
        this.brandDescription = brandDescription;
    }

    /**
     * buildInfoArray calls size on this list, so pass an empty list rather than null when there
     * are no brand origins.
     */
    public void setBrandOrigines(ArrayList<InciComposantDetail.Origine> brandOrigines) {
        this.brandOrigines = brandOrigines;
    }
    public void addBrandOrigines(InciComposantDetail.Origine o) {
        this.brandOrigines.add(o);
    }
    public void setBrandFile(String brandFile) {
        this.brandFile = brandFile;
    }

    public String getNomInci() {
        return info.nom_inci;
    }

    public String getBioReference() {
        return info.bio_reference;
    }

    public boolean isDescriptionAutoTranslated() {
        return info.descriptionAutoTranslated;
    }

    public String getImageInci() {
        return info.image;
    }

    public ArrayList<Object> getInfos() {
        return infos;
    }

    // Maps the ingredient danger level to its flower drawable
    public Integer getFleur_produit() {
        // For example, danger 3 falls into the shared 2/3 case and gives inci_jaune, while 0, 1 or
        // any value not listed falls through to inci_vert.
        switch (info.danger) {
            case -2:
            case -1:
                return R.drawable.inci_no;
            case 2:
            case 3:
                return R.drawable.inci_jaune;
            case 4:
                return R.drawable.inci_orange_4;
            case 5:
                return R.drawable.inci_orange;
            case 10:
                return R.drawable.inci_rouge;
        }
        return R.drawable.inci_vert;
    }

    /**
     * Appends to infos and never clears it, so a second call adds every entry again. The brand
     * section comes first, then the label lists, then the ingredient detail rows, and finally the
     * other ingredients.
     */
    public void buildInfoArray() {
        Resources res = App.getContext().getResources();

        // The brand section appears only if at least one of the three brand fields holds data, and
        // it is framed by two headers.
        if (this.brandOrigines.size() > 0
                || !TextUtils.isEmpty(this.brandDescription)
                || !TextUtils.isEmpty(this.brandFile)) {
            ItemMenu m = new ItemMenu(res.getString(R.string.INCIBrandInformation));
            this.infos.add(m);
            if (!TextUtils.isEmpty(this.brandDescription))
                this.infos.add(new InfoList("", this.brandDescription, 0));

            if (!TextUtils.isEmpty(this.brandFile)) {
                // The brand file goes in the fourth argument and gets a PDF icon, so this row
                // leads to the attached document instead of showing plain text.
                InfoList attachedDocument = new InfoList("", res.getString(R.string.attachedDocument), 5, this.brandFile, null);
                attachedDocument.setIcon(R.drawable.ic_pdf__24);
                this.infos.add(attachedDocument);
            }

            if (this.brandOrigines.size() > 0) {
                ArrayList<String> array = new ArrayList<>();
                for (InciComposantDetail.Origine o : this.brandOrigines) {
                    array.add(o.getName());
                }
                this.infos.add(new InfoList(res.getString(R.string.origine_sing_or_plu), TextUtils.join(", ", array), 10));
            }

            // This general header closes the brand block, so every entry added after it falls
            // under general information. Without brand data, no header comes before those entries.
            ItemMenu mm = new ItemMenu(res.getString(R.string.INCIGeneralInformation));
            this.infos.add(mm);
        }

        // The four label lists are added element by element in the order mentions, dangers, bonus,
        // penalties, and each one may be null or empty.
        if (this.mentions != null && this.mentions.size() > 0) {
            this.infos.addAll(this.mentions);
        }

        if (this.dangers != null && this.dangers.size() > 0) {
            this.infos.addAll(this.dangers);
        }

        if (this.bonus != null && this.bonus.size() > 0) {
            this.infos.addAll(this.bonus);
        }

        if (this.penalites != null && this.penalites.size() > 0) {
            this.infos.addAll(this.penalites);
        }

        // Newlines become <br> for HTML display. For example, "a\nb" with a wiki link gives
        // "a<br>b<br><br>" followed by the source label and the link. The label says the text was
        // auto-translated only when the flag is set.
        if (this.info.description_lang != null && !this.info.description_lang.equals("")) {
            String info = this.info.description_lang.replace("\n", "<br>");
            if (this.info.descriptionAutoTranslated && this.info.lien_wiki != null && !this.info.lien_wiki.equals("")) {
                info += "<br><br>" + res.getString(R.string.sourceAutoTranslatedDoubleDot) + " " + this.info.lien_wiki;
            } else if (this.info.lien_wiki != null && !this.info.lien_wiki.equals("")) {
                info += "<br><br>" + res.getString(R.string.sourceDoubleDot) + " " + this.info.lien_wiki;
            }
            this.infos.add(new InfoList("", info, 0));
        }

        if (this.info.nom_lang != null && !this.info.nom_lang.equals("")) {
            String typeNom = "";
            // Chooses a label for the name row, written in the language of the current locale
            // string. Any locale not listed keeps the empty label.
            switch (LocaleHelper.localeToString()) {
                case "ar_MA":
                    typeNom = "الاسم العربي";
                    break;
                case "bg_BG":
                    typeNom = "българско име";
                    break;
                case "cs_CZ":
                    typeNom = "Český název";
                    break;
                case "de_DE":
                    typeNom = "Deutscher Name";
                    break;
                case "en_GB":
                    typeNom = "English name";
                    break;
                case "es_ES":
                    typeNom = "Nombre español";
                    break;
                case "fr_FR":
                    typeNom = "Nom français";
                    break;
                case "he_IL":
                    typeNom = "שם עברי";
                    break;
                case "hr_HR":
                    typeNom = "Hrvatski naziv";
                    break;
                case "hu_HU":
                    typeNom = "Magyar név";
                    break;
                case "it_IT":
                    typeNom = "Nome italiano";
                    break;
                case "ja_JP":
                    typeNom = "日本の名前";
                    break;
                case "ko_KR":
                    typeNom = "한국 이름";
                    break;
                case "nl_NL":
                    typeNom = "Nederlandse naam";
                    break;
                case "pl_PL":
                    typeNom = "Polska nazwa";
                    break;
                case "pt_PT":
                    typeNom = "Nome Português";
                    break;
                case "ro_RO":
                    typeNom = "Nume românesc";
                    break;
                case "sk_SK":
                    typeNom = "Slovenské meno";
                    break;
                case "sr_RS":
                    typeNom = "Српско име";
                    break;
                case "tr_TR":
                    typeNom = "Türkçe adı";
                    break;
            }

            // The row is added even when typeNom stayed empty, so for locales not in the switch
            // the name shows without a label.
            this.infos.add(new InfoList(typeNom, this.info.nom_lang, 5));
        }

        if (this.info.chemical_iupac_name != null && !this.info.chemical_iupac_name.equals("")) {
            this.infos.add(new InfoList(res.getString(R.string.name_chemical), this.info.chemical_iupac_name, 10));
        }

        if (this.info.cas != null && !this.info.cas.equals("")) {
            this.infos.add(new InfoList(res.getString(R.string.number_cas), this.info.cas, 15));
        }

        if (this.info.additif != null && !this.info.additif.equals("")) {
            this.infos.add(new InfoList(res.getString(R.string.food_additive), this.info.additif, 23));
        }

        // When brand origins exist, they were already shown in the brand section, so this general
        // origins row is skipped to avoid listing origins twice.
        if (this.origines != null && this.origines.size() > 0 && this.brandOrigines.size() == 0) {
            ArrayList<String> array = new ArrayList<>();
            for (InciComposantDetail.Origine o : this.origines) {
                array.add(o.getName());
            }
            this.infos.add(new InfoList(res.getString(R.string.origine_sing_or_plu), TextUtils.join(", ", array), 25));
        }

        // Unlike the neighbouring fields, this one is checked only for null, so an empty string
        // still adds a row.
        if (this.info.bio_reference != null) {
            this.infos.add(new InfoList(res.getString(R.string.bioCompatible), this.info.bio_reference, 27));
        }

        if (this.familles != null && this.familles.size() > 0) {
            ArrayList<String> array = new ArrayList<>();
            // Family names are colored according to their danger level
            for (InciFamille f : this.familles) {
                Integer danger = f.getDanger();
                if (danger == 2 || danger == 3) {
                    array.add("<font color=\"#ffc824\">" + f.getName() + "</font>");
                } else if (danger == 4 || danger == 5) {
                    array.add("<font color=\"#dd6600\">" + f.getName() + "</font>");
                } else if (danger == 10) {
                    array.add("<font color=\"#ff0000\">" + f.getName() + "</font>");
                } else {
                    array.add(f.getName());
                }
            }
            // Names are joined with ", ". The family names may contain font tags, so the row text
            // is HTML.
            String info = "" + TextUtils.join(", ", array);
            this.infos.add(new InfoList(res.getString(R.string.classified_in), info, 30));
        }

        if (this.info.reglementation_lang != null && !this.info.reglementation_lang.equals("")) {
            String info = "" + this.info.reglementation_lang.replace("\n", "<br>");
            // The fourth argument is passed as an empty string here, unlike the plain
            // three-argument rows.
            this.infos.add(new InfoList(res.getString(R.string.restrictionInEurope), info, 35, "", null));
        }

        if (this.fonctions != null && this.fonctions.size() > 0) {
            ArrayList<String> array = new ArrayList<>();
            for (InciComposantDetail.Fonctions f : this.fonctions) {
                array.add("• " + f.getName_lang() + " : " + f.getDesc_lang());
            }
            this.infos.add(new InfoList(res.getString(R.string.functions_inci), TextUtils.join("<br>", array), 40));
        }

        // The overall percentage and each category percentage must be strings that
        // Double.parseDouble accepts. With HALF_UP and at most two fraction digits, "0.125" is
        // formatted as 0.13 in a locale that uses a period as the decimal separator.
        if (this.info.pourcentage != null && this.info.presenceCat != null && !this.info.pourcentage.equals("") && this.info.presenceCat.size() > 0) {
            ArrayList<String> array = new ArrayList<>();
            NumberFormat nf = NumberFormat.getNumberInstance(LocaleHelper.LOCALE);
            nf.setMaximumFractionDigits(2);
            nf.setGroupingUsed(true);
            nf.setRoundingMode(RoundingMode.HALF_UP);
            for (InciComposantDetail.PresenceCat pc : this.info.presenceCat) {
                array.add("• " + pc.nom_cat + " (" + nf.format(Double.parseDouble(pc.pourcentage)) + " %)");
            }
            // The plural form of the title depends on the number of categories, and the overall
            // percentage, formatted the same way, is inserted into it.
            this.infos.add(new InfoList(res.getQuantityString(R.plurals.presenceCatTitle, this.info.presenceCat.size(), nf.format(Double.parseDouble(this.info.pourcentage))), TextUtils.join("<br>", array), 43));
        }

        if (this.info.reference_lang != null && !this.info.reference_lang.equals("")) {
            this.infos.add(new InfoList(res.getString(R.string.reference_sing_or_plu), this.info.reference_lang.replace("\n", "<br>"), 45));
        }

        if (this.actus != null && this.actus.size() > 0) {
            ArrayList<String> array = new ArrayList<>();
            for (InciComposantDetail.Actu a : this.actus) {
                array.add(a.getTitle() + " - " + a.getUrl());
            }

            // The plural form of the title follows the number of news items. Each item reads
            // "title - url", and items are separated by a blank line.
            this.infos.add(new InfoList(App.getContext().getResources().getQuantityString(R.plurals.news, array.size()), TextUtils.join("<br><br>", array), 50));
        }

        // Each other ingredient gets its own row under an extra header, and its id is passed so
        // the row can refer to that ingredient.
        if (this.other_ingredients != null && this.other_ingredients.size() > 0) {
            ItemMenu m = new ItemMenu(res.getString(R.string.otherIngredients));
            this.infos.add(m);

            for (InciComposant c : this.other_ingredients) {
                String nomInci = c.getNom_inci();
                // The second name is added on a new line only when it exists and differs from the
                // INCI name. For example, an INCI name "AQUA" with name "Water" shows
                // "AQUA<br>Water".
                if (c.getNom() != null && !nomInci.equals(c.getNom())) {
                    nomInci += "<br>" + c.getNom();
                }
                this.infos.add(new InfoList("", nomInci, 60, "", c.getId()));
            }
        }
    }

    /**
     * Never returns null. When there are no dangers it returns a new empty list each time, so
     * items added to that list are not kept.
     */
    public ArrayList<LabelComposant> getDangers() {
        return this.dangers == null ? new ArrayList<LabelComposant>() : this.dangers;
    }

    /**
     * The core fields of the ingredient record. Only the enclosing class reads them, through its
     * getters and buildInfoArray.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public class Info {
        @JsonProperty("image")
        private String image;

        @JsonProperty("bio")
        private String bio;

        @JsonProperty("bio_reference")
        private String bio_reference;

        @JsonProperty("description_lang")
        private String description_lang;

        /**
         * Chooses between the two source labels in buildInfoArray.
         */
        @JsonProperty("is_description_auto_translated")
        private boolean descriptionAutoTranslated;

        @JsonProperty("nom_inci")
        private String nom_inci;

        @JsonProperty("lien_wiki")
        private String lien_wiki;

        @JsonProperty("nom_lang")
        private String nom_lang;

        @JsonProperty("chemical_iupac_name")
        private String chemical_iupac_name;

        @JsonProperty("cas")
        private String cas;

        @JsonProperty("additif")
        private String additif;

        @JsonProperty("pourcentage")
        private String pourcentage;

        @JsonProperty("reglementation_lang")
        private String reglementation_lang;

        @JsonProperty("cosmetic_restriction")
        private String cosmetic_restriction;

        @JsonProperty("reference_lang")
        private String reference_lang;

        /**
         * Uses the boxed Integer type, so it is null when the JSON has no danger value;
         * getFleur_produit unboxes it in its switch.
         */
        @JsonProperty("danger")
        private Integer danger;

        @JsonProperty("alerte_lang")
        private String alerte_lang;

        @JsonProperty("presenceCat")
        private ArrayList<PresenceCat> presenceCat;

        /**
         * Keeps the flag false when the JSON does not contain it.
         */
        public Info() {
            this.descriptionAutoTranslated = false;
        }
    }

    /**
     * One product category the ingredient appears in, with its share given as a numeric string.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class PresenceCat {
        @JsonProperty("count")
        private Integer count;

        @JsonProperty("nom_cat")
        private String nom_cat;

        @JsonProperty("pourcentage")
        private String pourcentage;
    }

    /**
     * The name and description of one function, shown as a bullet line "• name : description".
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Fonctions {
        @JsonProperty("name_lang")
        private String name_lang;

        @JsonProperty("desc_lang")
        private String desc_lang;

        public String getName_lang() {
            return name_lang;
        }

        public String getDesc_lang() {
            return desc_lang;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Actu {
        /**
         * The JSON key "titre" is read into title.
         */
        @JsonProperty("titre")
        private String title;

        @JsonProperty("url")
        private String url;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Used for both the JSON origines and the brand origins; only the name is read, and names are
     * joined with ", ".
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Origine {
        @JsonProperty("name")
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}

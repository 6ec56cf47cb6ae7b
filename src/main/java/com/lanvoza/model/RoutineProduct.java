/*
 * Client-side model of one product placed in a routine, mapped to and from JSON by Jackson.
 * Unknown keys are ignored and null fields are left out when written. The constructor builds
 * default choice lists for the recurring period and the week days from app resources and the
 * current locale. JSON values can then replace those defaults. The class also answers translation
 * questions for its description, and compares its current categories with a saved earlier set to
 * tell whether it has left a given category.
 */
package com.lanvoza.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.tools.LocaleHelper;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RoutineProduct implements Serializable, RoutineTranslateInterface {
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();
    @JsonProperty("id")
    private String id;
    /**
     * The JSON key "step" is stored here as the product's position.
     */
    @JsonProperty("step")
    private int    position;
    @JsonProperty("frequencyType")
    private Filtre frequency_type;
    @JsonProperty("frequencyRecurringValue")
    private Integer frequency_recurring_value;
    @JsonProperty("frequencyRecurringPeriod")
    private Filtre frequency_recurring_period;
    @JsonProperty("frequencyDays")
    private Filtre frequency_days;
    @JsonProperty("categories")
    ArrayList<RoutineCategory> categories;
    @JsonProperty("pao")
    private int pao;
    /**
     * As a primitive, this stays 0 when the JSON carries no "ddm", while opened_at below stays
     * null in that case.
     */
    @JsonProperty("ddm")
    private long ddm;
    @JsonProperty("opened_at")
    private Long opened_at;
    @JsonProperty("product")
    private ProductItem productItem;
    @JsonProperty("language_description")
    private String detected_language_description;
    @JsonProperty("description")
    private String description;
    @JsonProperty("description_translations")
    private HashMap<String, String> description_translations;
    @JsonProperty("expiration")
    RoutineExpiration expiration;
    @JsonProperty("hidden_at")
    private Long hidden_at;
    @JsonProperty("price")
    private Float price;
    @JsonProperty("currency")
    private String currency;
    @JsonProperty("duration")
    private String duration;

    /**
     * Has no JSON mapping annotation; it holds the earlier category set that isMoveToDo compares
     * against categories.
     */
    private ArrayList<RoutineCategory> oldCategories;

    /**
     * Builds default recurring-period and day filters so that getDaysKeysSelected has a list to
     * walk before any JSON is applied; it needs App.getContext() to be ready.
     */
    public RoutineProduct() {
        // Neither field has an initializer, so both checks pass on every construction; values from
        // JSON are applied afterwards and replace these defaults.
        if (frequency_recurring_period == null) {
            ArrayList<ValeurFiltre> valuesList = new ArrayList<>();
            // The two resource arrays are read as parallel: labels[i] is used with values[i], so
            // labels must be at least as long as values.
            String[] values = App.getContext().getResources().getStringArray(R.array.frequencyValues);
            String[] labels = App.getContext().getResources().getStringArray(R.array.frequencyLabel);
            int i = 0;
            for (String value : values) {
                // Only the entry whose value is "day" starts checked, which makes it the default
                // pick of this radio filter.
                valuesList.add(new ValeurFiltre(labels[i], values[i], labels[i], value.equals("day")));
                i++;
            }
            frequency_recurring_period = new Filtre("recurring-period", "radio", valuesList, "frequency-recurring-period");
        }
        if (frequency_days == null) {
            ArrayList<ValeurFiltre> valuesList = new ArrayList<>();
            // Days start on the locale's first day of the week, so with a Monday-first locale the
            // list runs Monday to Sunday, and with a Sunday-first one it starts on Sunday.
            DayOfWeek firstDayOfWeek = WeekFields.of(LocaleHelper.LOCALE).getFirstDayOfWeek();
            for (int i = 0; i < DayOfWeek.values().length; i++) {
                // The shown label and the short label are in the app locale, while the stored
                // value is always the lowercase English full name, for example "monday", so the
                // keys do not depend on the language.
                valuesList.add(new ValeurFiltre(firstDayOfWeek.getDisplayName(TextStyle.FULL, LocaleHelper.LOCALE), firstDayOfWeek.getDisplayName(TextStyle.FULL, new Locale("en")).toLowerCase(), firstDayOfWeek.getDisplayName(TextStyle.SHORT, LocaleHelper.LOCALE), false));
                // DayOfWeek.plus wraps around, so starting from Sunday the next value is Monday,
                // and seven steps cover each day once.
                firstDayOfWeek = firstDayOfWeek.plus(1);
            }
            frequency_days = new Filtre("days", "checkbox", valuesList, "frequency-days");
        }
    }

    public ProductItem getProductItem() {
        return productItem;
    }

    public void setProductItem(ProductItem productItem) {
        this.productItem = productItem;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Filtre getFrequency_type() {
        return frequency_type;
    }

    public void setFrequency_type(Filtre frequency_type) {
        this.frequency_type = frequency_type;
    }

    public Integer getFrequency_recurring_value() {
        return frequency_recurring_value;
    }

    public void setFrequency_recurring_value(Integer frequency_recurring_value) {
        this.frequency_recurring_value = frequency_recurring_value;
    }

    public Filtre getFrequency_recurring_period() {
        return frequency_recurring_period;
    }

    public void setFrequency_recurring_period(Filtre frequency_recurring_period) {
        this.frequency_recurring_period = frequency_recurring_period;
    }

    public Filtre getFrequency_days() {
        return frequency_days;
    }

    public void setFrequency_days(Filtre frequency_days) {
        this.frequency_days = frequency_days;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPao() {
        return pao;
    }

    public void setPao(int pao) {
        this.pao = pao;
    }

    public long getDdm() {
        return ddm;
    }

    public void setDdm(long ddm) {
        this.ddm = ddm;
    }

    public Long getOpened_at() {
        return opened_at;
    }

    public void setOpened_at(Long opened_at) {
        this.opened_at = opened_at;
    }

    public RoutineExpiration getExpiration() {
        return expiration;
    }

    public void setExpiration(RoutineExpiration expiration) {
        this.expiration = expiration;
    }

    /**
     * Collects the lowercase English keys of the checked days, in the list's locale-based order,
     * for example ["monday", "thursday"]; with no day checked, the list is empty.
     */
    public ArrayList<String> getDaysKeysSelected() {
        ArrayList<String> list = new ArrayList<>();
        for (ValeurFiltre valeur : this.getFrequency_days().getValeurs()) {
            if (valeur.isChecked()) {
                list.add(valeur.getValeur());
            }
        }
        return list;
    }

    public String getDetected_language_description() {
        return detected_language_description;
    }

    public void setDetected_language_description(String detected_language_description) {
        this.detected_language_description = detected_language_description;
    }

    public HashMap<String, String> getDescription_translations() {
        return description_translations;
    }

    public void setDescription_translations(HashMap<String, String> description_translations) {
        this.description_translations = description_translations;
    }

    /**
     * @return true si la langue de la description a été détectée
     */
    @Override
    public boolean canTranslate() {
        return (this.getDetected_language_description() != null);
    }

    /**
     * @return true si il manque la traduction
     */
    @Override
    public boolean isMissingTranslation() {
        // An empty translations map counts as present, so only a null map with a detected language
        // reports a missing translation.
        return((this.canTranslate() && this.getDescription_translations()==null));
    }

    public ArrayList<RoutineCategory> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<RoutineCategory> categories) {
        this.categories = categories;
    }

    public Long getHidden_at() {
        return hidden_at;
    }

    public void setHidden_at(Long hidden_at) {
        this.hidden_at = hidden_at;
    }

    public Float getPrice() {
        return price;
    }

    public void setPrice(Float price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public ArrayList<RoutineCategory> getOldCategories() {
        return oldCategories;
    }

    public void setOldCategories(ArrayList<RoutineCategory> oldCategories) {
        this.oldCategories = oldCategories;
    }

    /**
     * Retourne true si le produit était dans la catégorie donnée et n'y est plus
     */
    public boolean isMoveToDo(RoutineCategory currentCategory) {
        // Matching is done by category id through equals, so every category in both lists needs a
        // non-null id; a null currentCategory or empty lists give false.
        boolean inToDo = false;
        if (this.getOldCategories() != null && this.getOldCategories().size() > 0) {
            for (RoutineCategory category : this.getOldCategories()) {
                if (currentCategory != null && category.getId().equals(currentCategory.getId())) {
                    inToDo = true;
                }
            }
        }
        boolean isToDo = false;
        if (this.getCategories() != null && this.getCategories().size() > 0) {
            for (RoutineCategory category : this.getCategories()) {
                if (currentCategory != null && category.getId().equals(currentCategory.getId())) {
                    isToDo = true;
                }
            }
        }
        // Example: old categories {A, B}, current {B}, asked about A gives true and false, so it
        // returns true; asked about B it returns false, because B is still present.
        return(inToDo && !isToDo);
    }

}

/*
 * Holds the state of one product search and turns it into a request URL and a map of selected
 * filter values. That state covers the keywords, category depth, paging cursor, sort choice,
 * filter groups and ingredient lists. The Jackson annotations drop null fields when writing and
 * ignore unknown ones when reading. Sort, filters and menus are Filtre objects whose ValeurFiltre
 * entries carry a checked flag, and getStringSort, getValeursFiltres and getMenuKeySelected all
 * read those flags. reinit clears the user's choices, while reset only rewinds paging.
 */
package com.lanvoza.tools;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.model.Filtre;
import com.lanvoza.model.ValeurFiltre;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SearchBuilder implements Cloneable{
    /**
     * Values for searchType. Of these, only SEARCH is used here, as the default.
     */
    public static final int SEARCH = 0;
    public static final int INGREDIENT = 1;
    public static final int BRANDS = 2;
    public static final int CATEGORIES = 3;

    private final String LOGTAG = "IB-" + getClass().getSimpleName();

    private String query;
    private String depthQuery;
    private Integer depth;
    private String cursorMark;
    private boolean forceProductResults;
    /**
     * The options come from Constants.SORTS, and the checked one is the active sort. Field
     * initializers call App.getContext(), so the application context must exist before any
     * instance is built, including by Jackson.
     */
    private Filtre sort = new Filtre(App.getContext().getString(R.string.sortby), "radio", Constants.SORTS, "sort");
    private Integer rows;
    private ArrayList<Filtre> filters;
    private Filtre filterSelected;
    private Integer pageNumber = 1;
    private int searchType = SEARCH;
    private boolean light = false;
    private boolean hasUserContent;
    private Integer numFound;
    private Integer limit;
    private ArrayList<Filtre> menus = new ArrayList<>();
    private Filtre ingredientsIncluded = new Filtre(App.getContext().getString(R.string.includeIngredients), "autocomplete", new ArrayList<ValeurFiltre>(), "ingredientsIncluded");
    private Filtre ingredientsExcluded = new Filtre(App.getContext().getString(R.string.excludeIngredients), "autocomplete", new ArrayList<ValeurFiltre>(), "ingredientsExcluded");

    /**
     * Set back to false by both reinit and reset.
     */
    private boolean page = false;

    /**
     * When set, reinit swaps this list in as the filters instead of clearing values in place.
     */
    private ArrayList<Filtre> filtersSource;

    /**
     * A depth of -1 keeps the category parameter out of the URL. A cursorMark of "*" is the
     * starting cursor, which reset also restores.
     */
    public SearchBuilder() {
        query = "";
        depth = -1;
        cursorMark = "*";
        forceProductResults = false;
        limit = 5;
        rows = 24;
        filters = new ArrayList<>();
    }

    public String getQuery() {
        return query;
    }

    public Integer getDepth() {
        return depth;
    }

    public Filtre getSort() {
        return sort;
    }

    /**
     * Returns the value of the first checked sort option, or "relevance" when none is checked.
     */
    public String getStringSort() {

        for(ValeurFiltre valeurFiltre : sort.getValeurs()){

            if(valeurFiltre.isChecked()){

                return valeurFiltre.getValeur();

            }
        }

        return "relevance";
    }

    public String getCursorMark() {
        return cursorMark;
    }

    public String getDepthQuery() {
        return depthQuery;
    }

    public boolean isForceProductResults() {
        return forceProductResults;
    }

    public Integer getRows() {
        return rows;
    }

    public ArrayList<Filtre> getFilters() {
        return filters;
    }

    public Filtre getFilterSelected() {
        return filterSelected;
    }

    public ArrayList<Filtre> getMenus() {
        return menus;
    }

    public void setMenus(ArrayList<Filtre> menus) {
        this.menus = menus;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setDepth(Integer depth) {
        this.depth = depth;
    }

    public void setForceProductResults(boolean forceProductResults) {
        this.forceProductResults = forceProductResults;
    }

    /**
     * Persists the choice through HFUtils, then checks exactly the options whose value equals st
     * and unchecks the rest. If st matches no option, nothing stays checked and getStringSort
     * falls back to "relevance".
     */
    public void setSort(String st) {

        HFUtils.getInstance(App.getContext()).setSort(st);

        for( ValeurFiltre valeurFiltre : sort.getValeurs()){
            valeurFiltre.setChecked(valeurFiltre.getValeur().equals(st));
        }
    }

    public void setCursorMark(String cursorMark) {
        this.cursorMark = cursorMark;
    }

    public void setDepthQuery(String depthQuery) {
        this.depthQuery = depthQuery;
    }

    public void setRows(Integer rows) {
        this.rows = rows;
    }

    public void setFilters(ArrayList<Filtre> filters) {
        this.filters = filters;
    }

    public void setFilterSelected(Filtre filterSelected) {
        this.filterSelected = filterSelected;
    }

    public Filtre getIngredientsIncluded() {
        return ingredientsIncluded;
    }

    public void setIngredientsIncluded(Filtre ingredientsIncluded) {
        this.ingredientsIncluded = ingredientsIncluded;
    }

    public Filtre getIngredientsExcluded() {
        return ingredientsExcluded;
    }

    public void setIngredientsExcluded(Filtre ingredientsExcluded) {
        this.ingredientsExcluded = ingredientsExcluded;
    }

    public String buildUrl() throws UnsupportedEncodingException {

        // Keywords and cursor are URL-encoded as UTF-8. For example, query "rose oil", 24 rows and
        // cursor "*" give "keywords=rose+oil&rows=24&cursorMark=*", because URLEncoder turns a
        // space into "+" and leaves "*" as is.
        String url = "https://cosmetics.example/api/search?os=android&version=1.42.1&keywords="+ URLEncoder.encode(query, "utf-8") + "&rows="+rows+"&cursorMark=" + URLEncoder.encode(cursorMark, "utf-8");

        // With depth 0 or more, depthQuery must be non-null. For example, depth 2 and depthQuery
        // "Face" append "&arborescence_2=Face".
        if(depth > -1){
            url += "&arborescence_" + depth + "=" + URLEncoder.encode(depthQuery, "utf-8");
        }

        // Added only when true, so it always reads "&forceProductResults=true".
        if(forceProductResults){
            url += "&forceProductResults="+ forceProductResults;
        }

        return url;
    }

    /**
     * Sorts filter values into "brands", "filters" and "notes" lists. Lists that stay empty are
     * left out of the map, so an untouched search yields an empty map.
     */
    public HashMap<String, ArrayList<String>> getValeursFiltres(){
        HashMap<String, ArrayList<String>> values = new HashMap<>();

        ArrayList<String> brands = new ArrayList<>();
        ArrayList<String> filters = new ArrayList<>();
        ArrayList<String> notes = new ArrayList<>();

        for(Filtre filtre : getFilters()){

            for(ValeurFiltre valeur : filtre.getValeurs()){

                // inci_score values are taken whatever their checked state, as a score range.
                // Every other filter contributes only its checked values.
                if(filtre.getKey() != null && filtre.getKey().equals("inci_score")){
                    notes.add(valeur.getValeur());
                    continue;
                }

                if(valeur.isChecked()){
                    // Values from the "brand" filter go to brands, and non-null values from every
                    // other filter go to filters.
                    if(filtre.getKey() != null && filtre.getKey().equals("brand")){
                        brands.add(valeur.getValeur());
                    }
                    else{
                        if(valeur.getValeur() != null) {
                            filters.add(valeur.getValeur());
                        }
                    }
                }
            }
        }

        if(brands.size() > 0) {
            values.put("brands", brands);
        }
        if(filters.size() > 0) {
            values.put("filters", filters);
        }
        if(notes.size() > 0 ){
            // The range is sent only when it differs from the default bounds. ["0","20"] and
            // ["",""] are omitted, while ["5","20"] is kept. When the first value is "" or "0" the
            // second is read, so an inci_score filter is expected to hold two values.
            if((!notes.get(0).equals("") && !notes.get(0).equals("0")) || (!notes.get(1).equals("") && !notes.get(1).equals("20"))){
                values.put("notes", notes);
            }
        }

        return values;
    }

    /**
     * Clears user choices without touching query, depth or cursorMark. If filtersSource exists,
     * that same list object becomes the filters. Otherwise each filter is cleared in place:
     * min/max values are emptied and the rest are unchecked. It then empties both ingredient
     * lists, sets the sort to "relevance" (which also persists it through HFUtils) and goes back
     * to page 1.
     */
    public void reinit(){

        if(getFiltersSource() != null){
            setFilters(getFiltersSource());
        }
        else{
            for(Filtre filtre : getFilters()){

                for(ValeurFiltre value : filtre.getValeurs()){
                    // Every filter is expected to have a non-null type here.
                    if(filtre.getType().equals("min/max")){
                        value.setValeur("");
                    }
                    else{
                        value.setChecked(false);
                    }
                }
            }
        }

        getIngredientsIncluded().setValeurs(new ArrayList<>());
        getIngredientsExcluded().setValeurs(new ArrayList<>());

        setSort("relevance");
        setPage(false);
        setPageNumber(1);

    }

    public boolean isPage() {
        return page;
    }

    public void setPage(boolean page) {
        this.page = page;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    /**
     * Rewinds paging only, so a new request starts from the first page while query, filters and
     * sort stay as they are.
     */
    public void reset(){
        setPage(false);
        setCursorMark("*");
        setPageNumber(1);
    }

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Integer getLimit() {
        return limit;
    }

    public boolean isLight() {
        return light;
    }

    public void setLight(boolean light) {
        this.light = light;
    }

    /**
     * Object.clone is shallow, so the copy shares the filter lists, the Filtre objects and the
     * ingredient filters with the original. Checking a value through the clone changes the
     * original too.
     */
    @Override
    public SearchBuilder clone() {
        try {
            return (SearchBuilder) super.clone();
        } catch (CloneNotSupportedException ignore) {
            return null;
        }
    }

    public ArrayList<Filtre> getFiltersSource() {
        return filtersSource;
    }

    public void setFiltersSource(ArrayList<Filtre> filtersSource) {
        this.filtersSource = filtersSource;
    }

    /**
     * Returns the key of the first menu that has any checked value, or null when none is checked.
     */
    public String getMenuKeySelected(){

        for(Filtre menu: menus){
            for(ValeurFiltre valeurFiltre : menu.getValeurs()){
                if(valeurFiltre.isChecked()){
                    return menu.getKey();
                }
            }
        }

        return null;
    }

    public boolean hasUserContent() {
        return hasUserContent;
    }

    public void setHasUserContent(boolean hasUserContent) {
        this.hasUserContent = hasUserContent;
    }

    public Integer getNumFound() {
        return numFound;
    }

    public void setNumFound(Integer numFound) {
        this.numFound = numFound;
    }
}

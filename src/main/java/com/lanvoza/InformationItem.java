/*
 * Row model for a list that mixes section headers, single values and grids, told apart by the int
 * type.
 */
package com.lanvoza;

import com.lanvoza.model.InformationValue;

import java.util.ArrayList;

public class InformationItem {

    /**
     * Row kinds held in type: SECTION=0, VALUE=1, GRID=2.
     */
    public final static int SECTION = 0;
    public final static int VALUE = 1;
    public final static int GRID = 2;

    private String name;
    private final int type;
    private ArrayList<InformationValue> informationValues;
    private String display_type;

    /**
     * For named rows; informationValues and display_type stay null.
     */
    public InformationItem(String name, int type) {
        this.name = name;
        this.type = type;
    }

    /**
     * For rows carrying values: the String argument becomes display_type, typeSection becomes the
     * row kind, and name stays null.
     */
    public InformationItem(ArrayList<InformationValue> informationValues, String type, int typeSection) {
        this.type = typeSection;
        this.informationValues = informationValues;
        this.display_type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public ArrayList<InformationValue> getInformationValues() {
        return informationValues;
    }

    public String getDisplay_type() {
        return display_type;
    }
}

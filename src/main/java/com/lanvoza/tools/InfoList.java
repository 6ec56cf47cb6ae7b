package com.lanvoza.tools;

/**
 * Row of an ingredient sheet: a label and an HTML value. order gives the row's place in the
 * sheet; link opens a page and id_inci another ingredient sheet. icon is a drawable resource id.
 */
public class InfoList {

    private String label;
    private String value;
    private int order;
    private String link;
    private Integer id_inci;
    private Integer icon;

    public InfoList(String label, String value, int order) {
        this.label = label;
        this.value = value;
        this.order = order;
    }

    public InfoList(String label, String value, int order, String link, Integer id_inci) {
        this(label, value, order);
        this.link = link;
        this.id_inci = id_inci;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getLink() {
        return link;
    }

    public Integer getId_inci() {
        return id_inci;
    }

    public Integer getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}

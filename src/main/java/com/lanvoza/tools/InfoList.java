package com.lanvoza.tools;

/**
 * Row of an ingredient sheet: a label and an HTML value. link opens a page and id_inci another
 * ingredient sheet. icon is a drawable resource id. The callers add the rows in display order, so
 * the order they give is not kept.
 */
public class InfoList {

    private String label;
    private String value;
    private String link;
    private Integer id_inci;
    private Integer icon;

    public InfoList(String label, String value, int order) {
        this.label = label;
        this.value = value;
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

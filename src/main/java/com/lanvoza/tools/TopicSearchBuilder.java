package com.lanvoza.tools;

/**
 * Search state of the forum timeline. cursorMark "*" asks for the first page; the search writes
 * the next cursor back here.
 */
public class TopicSearchBuilder {

    private String keywords = "";
    private String cursorMark = "*";
    private int rows = 24;
    private String sort;
    private String theme;
    private boolean exact = false;

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getCursorMark() {
        return cursorMark;
    }

    public void setCursorMark(String cursorMark) {
        this.cursorMark = cursorMark;
    }

    public int getRows() {
        return rows;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    /**
     * Id of the theme searched, or null for every theme.
     */
    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public boolean isExact() {
        return exact;
    }

    public void setExact(boolean exact) {
        this.exact = exact;
    }
}

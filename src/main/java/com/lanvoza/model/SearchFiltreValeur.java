/*
 * Holds a single keyword passed to the second constructor.
 */
package com.lanvoza.model;

public class SearchFiltreValeur {
    private final String LOGTAG = "IB-" + this.getClass().getSimpleName();
    private String keyword;
    public SearchFiltreValeur(){
    }
    public SearchFiltreValeur(String keyword){
        this.keyword = keyword;
    }
}

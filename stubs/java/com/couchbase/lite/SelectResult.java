// Stand-in for Couchbase Lite, whose served builds do not load here: what a query gives for each matching
// document.
package com.couchbase.lite;

import java.util.Map;

public final class SelectResult {

    private SelectResult() {
    }

    /** the whole document, under the data source's name */
    public static SelectResult all() {
        return new SelectResult();
    }

    void addTo(Map<String, Object> row, String alias, Map<String, Object> document) {
        row.put(alias, document);
    }
}

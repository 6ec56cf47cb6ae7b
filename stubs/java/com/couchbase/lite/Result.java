// Stand-in for Couchbase Lite, whose served builds do not load here: one row of a query's results.
package com.couchbase.lite;

import java.util.Map;

public final class Result {

    private final Map<String, Object> row;
    private final Store store;

    Result(Map<String, Object> row, Store store) {
        this.row = row;
        this.store = store;
    }

    public Dictionary getDictionary(String key) {
        Object value = Values.wrap(row.get(key), store, false);
        return value instanceof Dictionary ? (Dictionary) value : null;
    }
}

// Stand-in for Couchbase Lite, whose served builds do not load here: a read-only JSON object of a
// document.
package com.couchbase.lite;

import java.util.Map;

public class Dictionary {

    final Map<String, Object> map;
    final Store store;

    Dictionary(Map<String, Object> map, Store store) {
        this.map = map;
        this.store = store;
    }

    public String getString(String key) {
        return Values.toStringValue(map.get(key));
    }

    public double getDouble(String key) {
        return Values.toDouble(map.get(key));
    }

    public boolean getBoolean(String key) {
        return Values.toBoolean(map.get(key));
    }

    public Array getArray(String key) {
        Object value = Values.wrap(map.get(key), store, false);
        return value instanceof Array ? (Array) value : null;
    }

    public Blob getBlob(String key) {
        Object value = Values.wrap(map.get(key), store, false);
        return value instanceof Blob ? (Blob) value : null;
    }
}

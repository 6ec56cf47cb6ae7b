// Stand-in for Couchbase Lite, whose served builds do not load here: a JSON object being written.
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

public class MutableDictionary extends Dictionary {

    public MutableDictionary() {
        super(new LinkedHashMap<>(), null);
    }

    MutableDictionary(Map<String, Object> map, Store store) {
        super(map, store);
    }

    public MutableDictionary setString(String key, String value) {
        map.put(key, value);
        return this;
    }

    public MutableDictionary setBoolean(String key, boolean value) {
        map.put(key, value);
        return this;
    }

    public MutableDictionary setDouble(String key, double value) {
        map.put(key, value);
        return this;
    }
}

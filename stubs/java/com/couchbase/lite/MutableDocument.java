// Stand-in for Couchbase Lite, whose served builds do not load here: a document being written; saved with
// Database.save.
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class MutableDocument extends Document {

    public MutableDocument(String id) {
        super(id != null ? id : UUID.randomUUID().toString(), new LinkedHashMap<>(), null);
    }

    MutableDocument(String id, Map<String, Object> properties, Store store) {
        super(id, properties, store);
    }

    public MutableDocument setString(String key, String value) {
        properties.put(key, value);
        return this;
    }

    public MutableDocument setBoolean(String key, boolean value) {
        properties.put(key, value);
        return this;
    }

    public MutableDocument setDouble(String key, double value) {
        properties.put(key, value);
        return this;
    }

    public MutableDocument setArray(String key, Array value) {
        properties.put(key, Values.unwrap(value));
        return this;
    }

    /** the array kept under key, changes to which are part of this document */
    public MutableArray getArray(String key) {
        Object value = Values.wrap(properties.get(key), store, true);
        return value instanceof MutableArray ? (MutableArray) value : null;
    }
}

// Stand-in for Couchbase Lite, whose served builds do not load here: a stored document (a copy: changes
// go through toMutable() and Database.save).
package com.couchbase.lite;

import java.util.Map;

/**
 * Reads typed values from one document's property map, and toMutable passes that map through
 * Values.copyMap to a MutableDocument.
 */
public class Document {

    private final String id;
    final Map<String, Object> properties;
    final Store store;

    Document(String id, Map<String, Object> properties, Store store) {
        this.id = id;
        this.properties = properties;
        this.store = store;
    }

    public String getId() {
        return id;
    }

    public String getString(String key) {
        return Values.toStringValue(properties.get(key));
    }

    public int getInt(String key) {
        return (int) Values.toLong(properties.get(key));
    }

    public float getFloat(String key) {
        return (float) Values.toDouble(properties.get(key));
    }

    public boolean getBoolean(String key) {
        return Values.toBoolean(properties.get(key));
    }

    public Dictionary getDictionary(String key) {
        Object value = Values.wrap(properties.get(key), store, false);
        return value instanceof Dictionary ? (Dictionary) value : null;
    }

    public MutableDocument toMutable() {
        return new MutableDocument(id, Values.copyMap(properties), store);
    }
}

// Stand-in for Couchbase Lite, whose served builds do not load here: how stored JSON values (maps, lists,
// strings, numbers, booleans) are copied, read as typed values and wrapped.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Values {

    private Values() {
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (value instanceof Map)
            return copyMap((Map<String, Object>) value);
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object element : (List<Object>) value)
                copy.add(copy(element));
            return copy;
        }
        return value;
    }

    static Map<String, Object> copyMap(Map<String, Object> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet())
            copy.put(entry.getKey(), copy(entry.getValue()));
        return copy;
    }

    static boolean isBlob(Map<?, ?> map) {
        return "blob".equals(map.get("@type")) && map.get("digest") instanceof String;
    }

    static String toStringValue(Object value) {
        return value instanceof String ? (String) value : null;
    }

    static double toDouble(Object value) {
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        return 0;
    }

    static long toLong(Object value) {
        if (value instanceof Number)
            return ((Number) value).longValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        return 0;
    }

    static boolean toBoolean(Object value) {
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        return false;
    }

    /** what a stored value reads as: Dictionary, Array, Blob or the plain value */
    @SuppressWarnings("unchecked")
    static Object wrap(Object value, Store store, boolean mutable) {
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            if (isBlob(map))
                return new Blob(map, store);
            return mutable ? new MutableDictionary(map, store) : new Dictionary(map, store);
        }
        if (value instanceof List)
            return mutable ? new MutableArray((List<Object>) value, store) : new Array((List<Object>) value, store);
        return value;
    }

    /** the stored form of a value being set */
    static Object unwrap(Object value) {
        if (value instanceof Dictionary)
            return copyMap(((Dictionary) value).map);
        if (value instanceof Array)
            return copy(((Array) value).list);
        return value;
    }

    static boolean equal(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return a == null ? b == null : a.equals(b);
    }
}

// Stand-in for Couchbase Lite, whose served builds do not load here: a read-only JSON array of a document;
// iterating gives Dictionary, Array, Blob or plain values.
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

public class Array implements Iterable<Object> {

    final List<Object> list;
    final Store store;

    Array(List<Object> list, Store store) {
        this.list = list;
        this.store = store;
    }

    boolean mutable() {
        return false;
    }

    @Override
    public Iterator<Object> iterator() {
        Iterator<Object> values = list.iterator();
        return new Iterator<Object>() {
            @Override
            public boolean hasNext() {
                return values.hasNext();
            }

            @Override
            public Object next() {
                return Values.wrap(values.next(), store, mutable());
            }
        };
    }
}

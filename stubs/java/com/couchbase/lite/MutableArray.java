// Stand-in for Couchbase Lite, whose served builds do not load here: a JSON array being written.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;

public class MutableArray extends Array {

    public MutableArray() {
        super(new ArrayList<>(), null);
    }

    MutableArray(List<Object> list, Store store) {
        super(list, store);
    }

    @Override
    boolean mutable() {
        return true;
    }

    public MutableArray addDictionary(Dictionary value) {
        list.add(Values.unwrap(value));
        return this;
    }
}

// Stand-in for Couchbase Lite, whose served builds do not load here: the rows of a query.
package com.couchbase.lite;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ResultSet implements Iterable<Result> {

    private final List<Result> results;

    ResultSet(List<Result> results) {
        this.results = Collections.unmodifiableList(results);
    }

    @Override
    public Iterator<Result> iterator() {
        return results.iterator();
    }
}

// Stand-in for Couchbase Lite, whose served builds do not load here: starts a query.
package com.couchbase.lite;

public final class QueryBuilder {

    private QueryBuilder() {
    }

    public static Select select(SelectResult... results) {
        AbstractQuery.Parts parts = new AbstractQuery.Parts();
        parts.select = results.clone();
        return new Select(parts);
    }
}

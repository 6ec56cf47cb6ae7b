// Stand-in for Couchbase Lite, whose served builds do not load here: the SELECT clause of a query.
package com.couchbase.lite;

public final class Select extends AbstractQuery {

    Select(Parts parts) {
        super(parts);
    }

    public From from(DataSource dataSource) {
        parts.from = dataSource;
        return new From(parts);
    }
}

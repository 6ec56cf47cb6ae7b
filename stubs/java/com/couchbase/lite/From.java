// Stand-in for Couchbase Lite, whose served builds do not load here: the FROM clause of a query.
package com.couchbase.lite;

public final class From extends AbstractQuery {

    From(Parts parts) {
        super(parts);
    }

    public Where where(Expression expression) {
        parts.where = expression;
        return new Where(parts);
    }
}

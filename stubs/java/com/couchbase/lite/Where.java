// Stand-in for Couchbase Lite, whose served builds do not load here: the WHERE clause of a query.
package com.couchbase.lite;

public final class Where extends AbstractQuery {

    Where(Parts parts) {
        super(parts);
    }

    public Limit limit(Expression limit, Expression offset) {
        parts.limit = limit;
        parts.offset = offset;
        return new Limit(parts);
    }
}

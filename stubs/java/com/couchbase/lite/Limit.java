// Stand-in for Couchbase Lite, whose served builds do not load here: the LIMIT/OFFSET clause of a query.
package com.couchbase.lite;

public final class Limit extends AbstractQuery {

    Limit(Parts parts) {
        super(parts);
    }
}

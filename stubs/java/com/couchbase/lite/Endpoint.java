// Stand-in for Couchbase Lite, whose served builds do not load here: where a replicator replicates to or
// from.
package com.couchbase.lite;

public interface Endpoint {
}

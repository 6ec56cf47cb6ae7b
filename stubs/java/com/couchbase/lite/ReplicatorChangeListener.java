// Stand-in for Couchbase Lite, whose served builds do not load here: told of a replicator's status changes
// (on the main thread).
package com.couchbase.lite;

public interface ReplicatorChangeListener {

    void changed(ReplicatorChange change);
}

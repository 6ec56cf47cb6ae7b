// Stand-in for Couchbase Lite, whose served builds do not load here: a change of a replicator's status.
package com.couchbase.lite;

public final class ReplicatorChange {

    private final ReplicatorStatus status;

    ReplicatorChange(ReplicatorStatus status) {
        this.status = status;
    }

    public ReplicatorStatus getStatus() {
        return status;
    }
}

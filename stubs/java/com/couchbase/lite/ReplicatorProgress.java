// Stand-in for Couchbase Lite, whose served builds do not load here: how far a replication pass is.
package com.couchbase.lite;

public final class ReplicatorProgress {

    private final long completed;
    private final long total;

    ReplicatorProgress(long completed, long total) {
        this.completed = completed;
        this.total = total;
    }

    public long getCompleted() {
        return completed;
    }

    public long getTotal() {
        return total;
    }
}

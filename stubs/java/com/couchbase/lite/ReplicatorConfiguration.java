// Stand-in for Couchbase Lite, whose served builds do not load here: a replicator of a local database with
// a remote endpoint.
package com.couchbase.lite;

public final class ReplicatorConfiguration extends AbstractReplicatorConfiguration {

    public ReplicatorConfiguration(Database database, Endpoint target) {
        super(database, target);
        if (database == null || target == null)
            throw new IllegalArgumentException("database and target are required");
    }
}

// Stand-in for Couchbase Lite, whose served builds do not load here: how a replicator runs.
package com.couchbase.lite;

public abstract class AbstractReplicatorConfiguration {

    /** only pulling is done by this replacement */
    public enum ReplicatorType {
        PULL
    }

    final Database database;
    final Endpoint target;
    ReplicatorType replicatorType = ReplicatorType.PULL;
    boolean continuous;
    Authenticator authenticator;

    AbstractReplicatorConfiguration(Database database, Endpoint target) {
        this.database = database;
        this.target = target;
    }

    public AbstractReplicatorConfiguration setReplicatorType(ReplicatorType replicatorType) {
        this.replicatorType = replicatorType;
        return this;
    }

    /** false: one pass, then STOPPED; true: a pass every 30 s until stopped */
    public AbstractReplicatorConfiguration setContinuous(boolean continuous) {
        this.continuous = continuous;
        return this;
    }

    public AbstractReplicatorConfiguration setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
        return this;
    }
}

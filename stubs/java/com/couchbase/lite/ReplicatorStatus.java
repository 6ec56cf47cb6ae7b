// Stand-in for Couchbase Lite, whose served builds do not load here: a replicator's activity and progress.
package com.couchbase.lite;

public final class ReplicatorStatus {

    private final ReplicatorActivityLevel activityLevel;
    private final ReplicatorProgress progress;

    ReplicatorStatus(ReplicatorActivityLevel activityLevel, ReplicatorProgress progress) {
        this.activityLevel = activityLevel;
        this.progress = progress;
    }

    public ReplicatorActivityLevel getActivityLevel() {
        return activityLevel;
    }

    public ReplicatorProgress getProgress() {
        return progress;
    }
}

// Stand-in for Couchbase Lite, whose served builds do not load here: what a replicator is doing.
package com.couchbase.lite;

public enum ReplicatorActivityLevel {
    STOPPED,
    OFFLINE,
    CONNECTING,
    IDLE,
    BUSY
}

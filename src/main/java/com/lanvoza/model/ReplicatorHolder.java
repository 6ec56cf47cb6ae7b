/*
 * Groups a Couchbase Lite replicator with its database, listener token, target URL and session id,
 * along with sync progress state. It holds no logic of its own, so the caller that drives
 * replication must keep these fields in step, for example by storing the token from adding a
 * listener so that listener can be removed later.
 */
package com.lanvoza.model;

import com.couchbase.lite.Database;
import com.couchbase.lite.ListenerToken;
import com.couchbase.lite.Replicator;

class ReplicatorHolder{
    private String url;
    private String sessionId;
    private Database replicatorDb;
    private Replicator replicator;
    private ListenerToken listenerToken;
    /**
     * Stays false until a caller marks a sync as running.
     */
    private boolean synchronizing = false;
    /**
     * Holds -1 until a start time is recorded.
     */
    private long syncStartTime = -1L;

    public Database getReplicatorDb() {
        return replicatorDb;
    }

    public void setReplicatorDb(Database replicatorDb) {
        this.replicatorDb = replicatorDb;
    }

    public Replicator getReplicator() {
        return replicator;
    }

    public void setReplicator(Replicator replicator) {
        this.replicator = replicator;
    }

    public ListenerToken getListenerToken() {
        return listenerToken;
    }

    public void setListenerToken(ListenerToken listenerToken) {
        this.listenerToken = listenerToken;
    }

    public boolean isSynchronizing() {
        return synchronizing;
    }

    public void setSynchronizing(boolean synchronizing) {
        this.synchronizing = synchronizing;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getSyncStartTime() {
        return syncStartTime;
    }

    public void setSyncStartTime(long syncStartTime) {
        this.syncStartTime = syncStartTime;
    }
}

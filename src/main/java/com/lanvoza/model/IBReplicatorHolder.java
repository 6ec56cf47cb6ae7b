package com.lanvoza.model;

/***
 * Model d'un réplicateur custom pour l'historique
 */
class IBReplicatorHolder {
    /**
     * One history replicator, stored per bucket name by IBCouchbaseManager.
     */
    private IBReplicator replicator;

    public IBReplicator getReplicator() {
        return replicator;
    }

    public void setReplicator(IBReplicator replicator) {
        this.replicator = replicator;
    }
}

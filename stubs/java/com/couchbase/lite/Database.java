// Stand-in for Couchbase Lite, whose served builds do not load here: a database, whose documents are
// kept on disk under DIRECTORY/NAME.cblite2 (see Store). Databases opened on the same name share
// their documents.
package com.couchbase.lite;

import java.util.Map;

public final class Database {

    private final String name;
    private final DatabaseConfiguration config;
    private volatile Store store;

    public Database(String name) throws CouchbaseLiteException {
        if (name == null || name.isEmpty())
            throw new IllegalArgumentException("database name is empty");
        this.name = name;
        this.config = new DatabaseConfiguration();
        this.store = Store.open(config.getDirectory(), name);
    }

    String getName() {
        return name;
    }

    Store store() {
        Store open = store;
        if (open == null)
            throw new IllegalStateException("Database " + name + " is closed");
        return open;
    }

    public DatabaseConfiguration getConfig() {
        return config;
    }

    /** the document with this id, or null */
    public Document getDocument(String id) {
        Store open = store();
        Map<String, Object> properties = open.get(id);
        return properties != null ? new Document(id, properties, open) : null;
    }

    public void save(MutableDocument document) throws CouchbaseLiteException {
        store().put(document.getId(), document.properties);
    }

    public void purge(String id) throws CouchbaseLiteException {
        if (!store().remove(id))
            throw new CouchbaseLiteException("Document " + id + " not found in " + name);
    }

    public long getCount() {
        return store().count();
    }

    public void performMaintenance(MaintenanceType type) throws CouchbaseLiteException {
        switch (type) {
            case COMPACT:
                store().compact();
                break;
            default:
                throw new CouchbaseLiteException("Unknown maintenance " + type);
        }
    }

    public synchronized void close() throws CouchbaseLiteException {
        if (store != null) {
            store.release();
            store = null;
        }
    }

    /** deletes the database's files; every Database open on it can no longer be used */
    public synchronized void delete() throws CouchbaseLiteException {
        store().deleteFiles();
        close();
    }
}

// Stand-in for Couchbase Lite, whose served builds do not load here: where a database lives (by default
// the files dir given to CouchbaseLite.init).
package com.couchbase.lite;

public class DatabaseConfiguration {

    private final String directory;

    public DatabaseConfiguration() {
        this.directory = CouchbaseLite.defaultDirectory().getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }
}

// Stand-in for Couchbase Lite, whose served builds do not load here: the database a query reads.
package com.couchbase.lite;

public final class DataSource {

    final Database database;

    private DataSource(Database database) {
        this.database = database;
    }

    public static DataSource database(Database database) {
        return new DataSource(database);
    }
}

// Stand-in for Couchbase Lite, whose served builds do not load here (Android-only natives; the JVM
// build needs an old ICU): a small replacement keeping each database's documents on disk as JSON.
// init(Context) must come first: databases live under the context's files dir by default.
package com.couchbase.lite;

import android.content.Context;

import java.io.File;

public final class CouchbaseLite {

    private static volatile File defaultDirectory;

    private CouchbaseLite() {
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        defaultDirectory = app.getFilesDir();
    }

    static File defaultDirectory() {
        if (defaultDirectory == null)
            throw new IllegalStateException("CouchbaseLite.init(Context) has not been called");
        return defaultDirectory;
    }
}

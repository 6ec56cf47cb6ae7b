// Stand-in for Couchbase Lite, whose served builds do not load here: an attachment of a document, its
// content kept in the database's Attachments folder.
package com.couchbase.lite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

public final class Blob {

    private final Map<String, Object> properties;
    private final Store store;

    Blob(Map<String, Object> properties, Store store) {
        this.properties = properties;
        this.store = store;
    }

    /** the content, or null when it is not in the database */
    public InputStream getContentStream() {
        if (store == null)
            return null;
        File file = store.blobFile((String) properties.get("digest"));
        try {
            return file != null ? new FileInputStream(file) : null;
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}

// Stand-in for Couchbase Lite, whose served builds do not load here: the files of one database,
// shared by every Database opened on the same directory and name. DIRECTORY/NAME.cblite2 holds
// docs/ (one JSON file per document, named by the URL-encoded id) and Attachments/ (blob
// contents, named by the hex SHA-1 of their content).
package com.couchbase.lite;

import android.util.Base64;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Couchbase Lite keeps documents in a SQLite database inside the .cblite2 directory. Here each
 * document is only its current body in one JSON file, with no revision history or sequence
 * numbers.
 */
final class Store {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, Store> OPEN = new HashMap<>();

    final File dir;
    private final File docsDir;
    private final File blobsDir;
    private final String key;
    private final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private int handles;
    private boolean deleted;

    private Store(String key, File dir) {
        this.key = key;
        this.dir = dir;
        this.docsDir = new File(dir, "docs");
        this.blobsDir = new File(dir, "Attachments");
    }

    static Store open(String directory, String name) throws CouchbaseLiteException {
        File dir = new File(directory, name + ".cblite2");
        String key = dir.getAbsolutePath();
        synchronized (OPEN) {
            Store store = OPEN.get(key);
            if (store == null) {
                store = new Store(key, dir);
                store.load();
                OPEN.put(key, store);
            }
            store.handles++;
            return store;
        }
    }

    void release() {
        synchronized (OPEN) {
            if (--handles <= 0 && OPEN.get(key) == this)
                OPEN.remove(key);
        }
    }

    private void load() throws CouchbaseLiteException {
        if (!docsDir.isDirectory() && !docsDir.mkdirs())
            throw new CouchbaseLiteException("Cannot create database directory " + docsDir);
        if (!blobsDir.isDirectory() && !blobsDir.mkdirs())
            throw new CouchbaseLiteException("Cannot create attachments directory " + blobsDir);
        File[] files = docsDir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            String fileName = file.getName();
            if (!fileName.endsWith(".json"))
                continue;
            try {
                Map<String, Object> properties = JSON.readValue(file, new TypeReference<LinkedHashMap<String, Object>>() {});
                docs.put(URLDecoder.decode(fileName.substring(0, fileName.length() - 5), "UTF-8"), properties);
            } catch (IOException e) {
                throw new CouchbaseLiteException("Cannot read document file " + file, e);
            }
        }
    }

    synchronized Map<String, Object> get(String id) {
        checkNotDeleted();
        Map<String, Object> properties = docs.get(id);
        return properties != null ? Values.copyMap(properties) : null;
    }

    /**
     * Each save overwrites the single stored body, where Couchbase Lite would add a new revision
     * to the document's revision tree.
     */
    synchronized void put(String id, Map<String, Object> properties) throws CouchbaseLiteException {
        checkNotDeleted();
        Map<String, Object> copy = Values.copyMap(properties);
        File file = docFile(id);
        File tmp = new File(file.getPath() + ".tmp");
        try {
            JSON.writeValue(tmp, copy);
        } catch (IOException e) {
            throw new CouchbaseLiteException("Cannot write document " + id, e);
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new CouchbaseLiteException("Cannot write document " + id);
        }
        docs.put(id, copy);
    }

    synchronized boolean remove(String id) throws CouchbaseLiteException {
        checkNotDeleted();
        if (!docs.containsKey(id))
            return false;
        File file = docFile(id);
        if (file.exists() && !file.delete())
            throw new CouchbaseLiteException("Cannot delete document " + id);
        docs.remove(id);
        return true;
    }

    synchronized long count() {
        checkNotDeleted();
        return docs.size();
    }

    /** id and properties of every document, in id order */
    synchronized List<Map.Entry<String, Map<String, Object>>> snapshot() {
        checkNotDeleted();
        List<Map.Entry<String, Map<String, Object>>> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : docs.entrySet())
            list.add(new HashMap.SimpleImmutableEntry<>(entry.getKey(), Values.copyMap(entry.getValue())));
        return list;
    }

    /** stores a blob's content; returns its digest ("sha1-" and the base64 SHA-1) */
    synchronized String writeBlob(byte[] content) throws CouchbaseLiteException {
        checkNotDeleted();
        byte[] sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1").digest(content);
        } catch (NoSuchAlgorithmException e) {
            throw new CouchbaseLiteException("No SHA-1", e);
        }
        File file = new File(blobsDir, hex(sha1) + ".blob");
        if (!file.exists()) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content);
            } catch (IOException e) {
                throw new CouchbaseLiteException("Cannot write attachment", e);
            }
        }
        return "sha1-" + Base64.encodeToString(sha1, Base64.NO_WRAP);
    }

    File blobFile(String digest) {
        if (digest == null || !digest.startsWith("sha1-"))
            return null;
        byte[] sha1 = Base64.decode(digest.substring(5), Base64.NO_WRAP);
        return new File(blobsDir, hex(sha1) + ".blob");
    }

    /** deletes the attachment files that no document refers to */
    synchronized void compact() {
        // Only attachment files that no document refers to are deleted. Couchbase Lite's
        // compaction also prunes old revisions and compacts its SQLite file, and neither exists in
        // this class.
        checkNotDeleted();
        Set<String> used = new HashSet<>();
        for (Map<String, Object> properties : docs.values())
            collectBlobFiles(properties, used);
        File[] files = blobsDir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (!used.contains(file.getName()))
                file.delete();
        }
    }

    private void collectBlobFiles(Object value, Set<String> used) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (Values.isBlob(map)) {
                File file = blobFile((String) map.get("digest"));
                if (file != null)
                    used.add(file.getName());
                return;
            }
            for (Object child : map.values())
                collectBlobFiles(child, used);
        } else if (value instanceof List) {
            for (Object child : (List<?>) value)
                collectBlobFiles(child, used);
        }
    }

    synchronized void deleteFiles() throws CouchbaseLiteException {
        checkNotDeleted();
        deleteRecursively(dir);
        if (dir.exists())
            throw new CouchbaseLiteException("Cannot delete database directory " + dir);
        docs.clear();
        deleted = true;
        synchronized (OPEN) {
            if (OPEN.get(key) == this)
                OPEN.remove(key);
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteRecursively(child);
        }
        file.delete();
    }

    private void checkNotDeleted() {
        if (deleted)
            throw new IllegalStateException("Database " + dir.getName() + " has been deleted");
    }

    private File docFile(String id) {
        try {
            return new File(docsDir, URLEncoder.encode(id, "UTF-8") + ".json");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes)
            builder.append(String.format("%02x", b));
        return builder.toString();
    }
}

// Stand-in for Couchbase Lite, whose served builds do not load here: a pull replicator. Each pass
// fetches the remote database's documents over HTTP and saves them in the local database:
//   GET http(s)://HOST/PATH/_all_docs   (the endpoint's ws:// or wss:// URL, scheme made http(s))
//   Cookie: SyncGatewaySession=SESSION  (SessionAuthenticator)
//   answer {"docs":[{"_id":"ID", "_deleted":true?, ...fields}]}
// A document with "_deleted":true is purged; other "_" fields are dropped except "_attachments",
// whose entries {"content_type":..., "data":BASE64} (like any {"@type":"blob", "data":...}
// object) become blobs. As in com.lanvoza.api.Api, the system property lanvoza.backend (a base
// URL) sends https://HOST/PATH?Q to BASE/HOST/PATH?Q. Status changes reach the change listeners
// on the main thread: CONNECTING, BUSY (with progress), then STOPPED (IDLE between passes when
// continuous, OFFLINE while the server cannot be reached).
package com.couchbase.lite;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class Replicator {

    private static final String TAG = "Replicator";
    /**
     * Continuous mode here downloads every document on the server again every POLL_MILLIS (30
     * seconds). Couchbase Lite instead keeps one connection open and follows the server's changes
     * feed.
     */
    private static final long POLL_MILLIS = 30_000;
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .readTimeout(2, TimeUnit.MINUTES)
            .build();

    private final ReplicatorConfiguration config;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<ListenerToken, ReplicatorChangeListener> listeners = new LinkedHashMap<>();
    private final Object lock = new Object();
    private Thread worker;
    private volatile boolean stopRequested;
    private volatile Call call;
    private volatile ReplicatorStatus status = new ReplicatorStatus(ReplicatorActivityLevel.STOPPED, new ReplicatorProgress(0, 0));

    public Replicator(ReplicatorConfiguration config) {
        this.config = config;
    }

    public ListenerToken addChangeListener(ReplicatorChangeListener listener) {
        ListenerToken token = new ListenerToken();
        synchronized (listeners) {
            listeners.put(token, listener);
        }
        return token;
    }

    public void removeChangeListener(ListenerToken token) {
        synchronized (listeners) {
            listeners.remove(token);
        }
    }

    public ReplicatorStatus getStatus() {
        return status;
    }

    public void start() {
        synchronized (lock) {
            if (worker != null && worker.isAlive())
                return;
            stopRequested = false;
            worker = new Thread(this::run, "replicator-" + config.database.getName());
            worker.setDaemon(true);
            worker.start();
        }
    }

    public void stop() {
        synchronized (lock) {
            stopRequested = true;
            lock.notifyAll();
        }
        Call running = call;
        if (running != null)
            running.cancel();
    }

    private void run() {
        ReplicatorProgress progress = new ReplicatorProgress(0, 0);
        while (!stopRequested) {
            post(ReplicatorActivityLevel.CONNECTING, progress);
            try {
                List<Map<String, Object>> docs = fetch();
                progress = new ReplicatorProgress(0, docs.size());
                post(ReplicatorActivityLevel.BUSY, progress);
                long completed = 0;
                for (Map<String, Object> doc : docs) {
                    if (stopRequested)
                        break;
                    pull(doc);
                    completed++;
                    if (completed % 50 == 0 || completed == docs.size()) {
                        progress = new ReplicatorProgress(completed, docs.size());
                        post(ReplicatorActivityLevel.BUSY, progress);
                    }
                }
            } catch (CouchbaseLiteException | RuntimeException e) {
                // A failed pass ends replication, and the error goes only to the log.
                // ReplicatorStatus here has no error field, whereas Couchbase Lite's status
                // reports the failure through getError.
                Log.e(TAG, config.database.getName() + " replication failed: " + e.getMessage());
                break;
            } catch (IOException e) {
                if (stopRequested)
                    break;
                Log.e(TAG, config.database.getName() + " server unreachable: " + e.getMessage());
                if (!config.continuous)
                    break;
                post(ReplicatorActivityLevel.OFFLINE, progress);
            }
            if (!config.continuous || stopRequested)
                break;
            post(ReplicatorActivityLevel.IDLE, progress);
            synchronized (lock) {
                try {
                    if (!stopRequested)
                        lock.wait(POLL_MILLIS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        post(ReplicatorActivityLevel.STOPPED, progress);
    }

    private void post(ReplicatorActivityLevel level, ReplicatorProgress progress) {
        status = new ReplicatorStatus(level, progress);
        ReplicatorChange change = new ReplicatorChange(status);
        List<ListenerToken> tokens;
        synchronized (listeners) {
            tokens = new ArrayList<>(listeners.keySet());
        }
        main.post(() -> {
            for (ListenerToken token : tokens) {
                ReplicatorChangeListener listener;
                synchronized (listeners) {
                    listener = listeners.get(token);
                }
                // a listener removed since the change happened is not told
                if (listener != null)
                    listener.changed(change);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> fetch() throws IOException, CouchbaseLiteException {
        Request.Builder request = new Request.Builder().url(allDocsUrl()).get();
        if (config.authenticator != null)
            config.authenticator.authenticate(request);
        Call newCall = CLIENT.newCall(request.build());
        call = newCall;
        if (stopRequested)
            newCall.cancel();
        try (Response response = newCall.execute()) {
            String body = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful())
                throw new CouchbaseLiteException("HTTP " + response.code() + " from " + response.request().url() + ": " + body);
            Map<String, Object> answer = new ObjectMapper().readValue(body, Map.class);
            Object docs = answer.get("docs");
            if (!(docs instanceof List))
                throw new CouchbaseLiteException("No docs in the answer of " + response.request().url());
            List<Map<String, Object>> list = new ArrayList<>();
            for (Object doc : (List<Object>) docs) {
                if (doc instanceof Map)
                    list.add((Map<String, Object>) doc);
            }
            return list;
        } finally {
            call = null;
        }
    }

    private HttpUrl allDocsUrl() {
        String url = ((URLEndpoint) config.target).getURL().toString();
        if (url.regionMatches(true, 0, "wss://", 0, 6))
            url = "https://" + url.substring(6);
        else if (url.regionMatches(true, 0, "ws://", 0, 5))
            url = "http://" + url.substring(5);
        String base = System.getProperty("lanvoza.backend");
        if (base != null && !base.isEmpty() && url.startsWith("https://"))
            url = base.replaceAll("/+$", "") + "/" + url.substring("https://".length());
        return HttpUrl.get(url).newBuilder().addPathSegment("_all_docs").build();
    }

    @SuppressWarnings("unchecked")
    private void pull(Map<String, Object> doc) throws CouchbaseLiteException {
        Object id = doc.get("_id");
        if (!(id instanceof String))
            return;
        Store store = config.database.store();
        // Couchbase Lite records a pulled deletion as a tombstone revision of the document. Here
        // the document's file and entry are simply removed, so no trace of the deletion stays in
        // the database.
        if (Boolean.TRUE.equals(doc.get("_deleted"))) {
            store.remove((String) id);
            return;
        }
        Map<String, Object> properties = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : doc.entrySet()) {
            String key = entry.getKey();
            if (key.equals("_attachments") && entry.getValue() instanceof Map) {
                Map<String, Object> attachments = new LinkedHashMap<>();
                for (Map.Entry<String, Object> attachment : ((Map<String, Object>) entry.getValue()).entrySet())
                    attachments.put(attachment.getKey(), attachment.getValue() instanceof Map
                            ? blob((Map<String, Object>) attachment.getValue(), store) : attachment.getValue());
                properties.put(key, attachments);
            } else if (!key.startsWith("_")) {
                properties.put(key, blobs(entry.getValue(), store));
            }
        }
        // The server's body replaces the local document outright. There is no revision check or
        // conflict resolution, both of which Couchbase Lite applies when a pulled revision meets a
        // local change.
        store.put((String) id, properties);
    }

    @SuppressWarnings("unchecked")
    private Object blobs(Object value, Store store) throws CouchbaseLiteException {
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            if ("blob".equals(map.get("@type")))
                return blob(map, store);
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : map.entrySet())
                copy.put(entry.getKey(), blobs(entry.getValue(), store));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object element : (List<Object>) value)
                copy.add(blobs(element, store));
            return copy;
        }
        return value;
    }

    /** an inline attachment ("data" in base64) stored as a blob; other objects kept as they are */
    private Map<String, Object> blob(Map<String, Object> attachment, Store store) throws CouchbaseLiteException {
        Object data = attachment.get("data");
        if (!(data instanceof String))
            return attachment;
        byte[] content = android.util.Base64.decode((String) data, android.util.Base64.DEFAULT);
        Map<String, Object> blob = new LinkedHashMap<>();
        blob.put("@type", "blob");
        if (attachment.get("content_type") != null)
            blob.put("content_type", attachment.get("content_type"));
        blob.put("digest", store.writeBlob(content));
        blob.put("length", content.length);
        return blob;
    }
}

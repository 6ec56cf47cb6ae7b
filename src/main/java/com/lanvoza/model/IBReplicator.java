/*
 * Sends the current user's scan history from the local history database to the server in batches
 * and purges each batch that has been sent. start marks the replicator busy and runs push on a new
 * thread. push queries up to limit documents for the user, copies each with its views into maps
 * and sends them through HistoryApi. Once the server accepts a batch, push purges it and calls
 * next, which reads another batch when the last one was full and otherwise stops. A missing
 * database or user, a query or purge error, or an API error sets the status back to STATUS_STOP,
 * which IBCouchbaseManager checks before starting again.
 */
package com.lanvoza.model;

import android.content.Context;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.Dictionary;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Limit;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.SelectResult;
import com.lanvoza.api.HistoryApi;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.tools.UserUtils;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * Réplicateur pour l'historique des produits scannés
 */
class IBReplicator {
    /**
     * A new replicator starts in STATUS_STOP; start moves it to STATUS_BUSY.
     */
    public static final int STATUS_STOP = 1, STATUS_BUSY = 0;
    private final Context context;
    private String name;
    /**
     * Batch size. A batch holding exactly this many documents triggers another query.
     */
    private Integer limit = 25;
    private int status = STATUS_STOP;
    private HistoryApi apiHistory;

    public IBReplicator(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public void start() {
        Database db = IBCouchbaseManager.getInstance(context).getDatabases().get(name);
        if (db == null) {
            // Without the history database, the status is reset first; push() then ends at once.
            stop();
        }

        // The busy check makes a second start a no-op while a chain is running.
        if (status != STATUS_BUSY) {
            status = STATUS_BUSY;
        } else {
            Log.i("[COUCHBASE]", name + " replicator is currently busy");
            return;
        }

        // The first batch runs on this new thread. Later batches are chained from the API callback
        // thread.
        Thread thrd = new Thread(() -> {
            Log.i("[COUCHBASE]", name + " replicator is currently busy");
            push();
        });
        thrd.start();
    }

    public void stop() {
        status = STATUS_STOP;
        Log.i("[COUCHBASE]", name + " replicator is currently stop");
    }

    public void push() {
        Database db = IBCouchbaseManager.getInstance(context).getDatabases().get(name);
        if (db == null) {
            stop();
            return;
        }

        User user = UserUtils.getInstance(context).getUser();
        if (user == null) {
            stop();
            return;
        }

        // Checked after the database and user checks, so a stop() made elsewhere between batches
        // ends the chain here.
        if (status == STATUS_STOP) {
            return;
        }

        int totalHistoryToSend = 0;
        ArrayList<HashMap<String, Object>> products = new ArrayList<>();

        // Create a query
        Limit query = QueryBuilder
            .select(SelectResult.all())
            .from(DataSource.database(db))
            .where(Expression.property("id_user").equalTo(Expression.string(user.getId())))
            .limit(Expression.intValue(limit), Expression.intValue(0));

        try {
            for (Result result : query.execute()) {
                // SelectResult.all() nests each document under its data source's name, which here
                // is the database name.
                Dictionary dbResult = result.getDictionary(name);
                if (dbResult != null) {
                    totalHistoryToSend++;
                    HashMap<String, Object> product = new HashMap<>();
                    product.put("ean", dbResult.getString("ean"));
                    product.put("id_user", dbResult.getString("id_user"));
                    product.put("created_at", dbResult.getDouble("created_at"));
                    product.put("is_scan", dbResult.getBoolean("is_scan"));
                    product.put("locale_device", dbResult.getString("locale_device"));

                    if (dbResult.getArray("views") != null) {
                        ArrayList<HashMap<String, Object>> modalViews = new ArrayList<>();

                        // The double cast lets each array element be read as a Dictionary. version
                        // is copied only when it is present.
                        for (Dictionary view : (Iterable<Dictionary>) (Iterable) dbResult.getArray("views")) {
                            HashMap<String, Object> modalViewDebug = new HashMap<>();
                            modalViewDebug.put("created_at", view.getDouble("created_at"));
                            modalViewDebug.put("locale_device", view.getString("locale_device"));
                            modalViewDebug.put("is_scan", view.getBoolean("is_scan"));
                            modalViewDebug.put("is_mini_fiche", view.getBoolean("is_mini_fiche"));
                            modalViewDebug.put("require_photos", view.getBoolean("require_photos"));
                            if (view.getString("version") != null)
                                modalViewDebug.put("version", view.getString("version"));

                            modalViews.add(modalViewDebug);
                        }

                        product.put("views", modalViews);
                    }

                    products.add(product);
                }
            }
        } catch (CouchbaseLiteException e) {
            stop();
            Log.e("[COUCHBASE]", name + " Error running the query");
            Log.e("[COUCHBASE]", e.getMessage());
            return;
        }

        if (products.size() > 0) {
            if (apiHistory == null)
                apiHistory = new HistoryApi();

            // The batch is purged, and the next one read, once the server has taken it.
            final boolean fullBatch = totalHistoryToSend >= limit;
            apiHistory.push(products, new ApiDelegate() {
                @Override
                public void apiResult(Object result) {
                    try {
                        // The purge id is built as ean, a dash, then id_user; for example, ean 123
                        // and user 7 give 123-7. This relies on documents being stored under that
                        // id.
                        for (HashMap<String, Object> product : products) {
                            // Supprimer la document de la base de données locale
                            db.purge(product.get("ean") + "-" + product.get("id_user"));
                        }
                    } catch (CouchbaseLiteException e) {
                        stop();
                        Log.e("[COUCHBASE]", name + " Error purging sent documents");
                        Log.e("[COUCHBASE]", e.getMessage());
                        return;
                    }

                    Log.i("[COUCHBASE]", name + " push " + products.size() + " item(s)");
                    next(fullBatch);
                }

                @Override
                public void apiError(int code, String message) {
                    // Nothing is purged on an error, so the same documents are sent again on the
                    // next start.
                    stop();
                    Log.e("[COUCHBASE]", name + " Error sending the history: " + message);
                }
            });
            return;
        }

        // Reached only when no products were read. With 0 results, next(false) stops and logs
        // completion.
        next(totalHistoryToSend >= limit);
    }

    /**
     * With limit 25: a batch of 25 reads again, while a batch of 12 stops the chain.
     */
    private void next(boolean fullBatch) {
        if (fullBatch) {
            push();
        } else {
            stop();
            Log.i("[COUCHBASE]", name + " replicator completed");
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    /**
     * Read by IBCouchbaseManager.startIBReplicator to avoid starting a second chain.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public HistoryApi getApiHistory() {
        return apiHistory;
    }

    public void setApiHistory(HistoryApi apiHistory) {
        this.apiHistory = apiHistory;
    }
}

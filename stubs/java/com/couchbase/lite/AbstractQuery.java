// Stand-in for Couchbase Lite, whose served builds do not load here: a query, run over a snapshot of the
// data source's documents (in id order): where, then offset and limit, then the select results.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractQuery {

    /** the clauses built so far, shared along the builder chain */
    static final class Parts {
        SelectResult[] select;
        DataSource from;
        Expression where;
        Expression limit;
        Expression offset;
    }

    final Parts parts;

    AbstractQuery(Parts parts) {
        this.parts = parts;
    }

    public ResultSet execute() throws CouchbaseLiteException {
        if (parts.from == null)
            throw new CouchbaseLiteException("Query has no data source");
        Database database = parts.from.database;
        Store store;
        try {
            store = database.store();
        } catch (IllegalStateException e) {
            throw new CouchbaseLiteException(e.getMessage(), e);
        }
        long offset = parts.offset != null ? Values.toLong(parts.offset.evaluate(new LinkedHashMap<>())) : 0;
        long limit = parts.limit != null ? Values.toLong(parts.limit.evaluate(new LinkedHashMap<>())) : Long.MAX_VALUE;
        List<Result> results = new ArrayList<>();
        long skipped = 0;
        for (Map.Entry<String, Map<String, Object>> entry : store.snapshot()) {
            if (results.size() >= limit)
                break;
            Map<String, Object> document = entry.getValue();
            if (parts.where != null && !Values.toBoolean(parts.where.evaluate(document)))
                continue;
            if (skipped < offset) {
                skipped++;
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (SelectResult selectResult : parts.select)
                selectResult.addTo(row, database.getName(), document);
            results.add(new Result(row, store));
        }
        return new ResultSet(results);
    }
}

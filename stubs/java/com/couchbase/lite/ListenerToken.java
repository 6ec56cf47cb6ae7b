// Stand-in for Couchbase Lite, whose served builds do not load here: names one registered change
// listener, to remove it.
package com.couchbase.lite;

import java.util.UUID;

public final class ListenerToken {

    private final String id = UUID.randomUUID().toString();

    ListenerToken() {
    }

    @Override
    public String toString() {
        return "ListenerToken{" + id + "}";
    }
}

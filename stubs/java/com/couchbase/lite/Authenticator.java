// Stand-in for Couchbase Lite, whose served builds do not load here: how a replicator proves who it is.
package com.couchbase.lite;

import okhttp3.Request;

public abstract class Authenticator {

    abstract void authenticate(Request.Builder request);
}

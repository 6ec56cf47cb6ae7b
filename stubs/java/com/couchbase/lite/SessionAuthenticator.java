// Stand-in for Couchbase Lite, whose served builds do not load here: a session id from the backend, sent
// as the SyncGatewaySession cookie.
package com.couchbase.lite;

import okhttp3.Request;

public final class SessionAuthenticator extends Authenticator {

    private final String sessionID;

    public SessionAuthenticator(String sessionID) {
        this.sessionID = sessionID;
    }

    @Override
    void authenticate(Request.Builder request) {
        request.addHeader("Cookie", "SyncGatewaySession=" + sessionID);
    }
}

// Stand-in for net.gotev:uploadservice 4.x, which is not served (only 3.3, another API):
// the server's answer to an upload.
package net.gotev.uploadservice.network;

import java.nio.charset.StandardCharsets;

public class ServerResponse {

    private final byte[] body;

    public ServerResponse(byte[] body) {
        this.body = body != null ? body : new byte[0];
    }

    public String getBodyString() {
        return new String(body, StandardCharsets.UTF_8);
    }
}

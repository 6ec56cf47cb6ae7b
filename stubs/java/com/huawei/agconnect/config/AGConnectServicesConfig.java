// Stand-in for the Huawei AppGallery Connect core SDK, which is not served: reads the app's
// agconnect-services.json from its assets ("client/app_id" style paths); null when absent.
package com.huawei.agconnect.config;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;

public class AGConnectServicesConfig {

    private final JsonNode root;

    private AGConnectServicesConfig(JsonNode root) {
        this.root = root;
    }

    public static AGConnectServicesConfig fromContext(Context context) {
        JsonNode root = null;
        try (InputStream in = context.getAssets().open("agconnect-services.json")) {
            root = new ObjectMapper().readTree(in);
        } catch (Exception e) {
            // no configuration file in the app
        }
        return new AGConnectServicesConfig(root);
    }

    public String getString(String path) {
        JsonNode node = root;
        for (String part : path.split("/")) {
            if (node == null || part.isEmpty())
                continue;
            node = node.get(part);
        }
        return node != null && node != root && node.isValueNode() ? node.asText() : null;
    }
}

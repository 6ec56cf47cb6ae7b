package backendstub;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** GET /api/config of api.cosmetics-app.example and the clicks on its home banners (part of the backend stand-in). */
class ConfigRoutes {

    static void register(Backend backend) {
        backend.on("GET", "api.cosmetics-app.example", "/api/config", request -> {
            ObjectNode config = backend.state.config.deepCopy();
            return Backend.JSON.writeValueAsString(config).replace("{base}", request.base);
        });
        backend.on("POST", "cosmetics.example", "/api/stats/click/banner", request -> {
            if (request.field("id") == null) return Backend.error("No banner");
            backend.state.bannerClicks.merge(request.field("id"), 1, Integer::sum);
            return Backend.ok();
        });
    }
}

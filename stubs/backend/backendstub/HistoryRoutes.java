package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** History of api.cosmetics-app.example: each signed-in user's opened and scanned products (part of the backend stand-in). */
class HistoryRoutes {

    static final int PAGE = 20;

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("POST", "api.cosmetics-app.example", "/api/history", request -> {
            ObjectNode user = state.user(request);
            if (user == null || request.field("ean") == null) return Backend.error("Session expired");
            String userId = user.get("userId").asText(), ean = request.field("ean");
            state.history.removeIf(entry -> entry.get("userId").asText().equals(userId) && entry.get("ean").asText().equals(ean));
            ObjectNode entry = Backend.JSON.createObjectNode().put("id", String.valueOf(state.nextHistoryId++)).put("userId", userId)
                    .put("ean", ean).put("is_scan", "true".equals(request.field("is_scan"))).put("created_at", System.currentTimeMillis() / 1000);
            state.history.add(0, entry);
            return Backend.ok().put("id", entry.get("id").asText());
        });
        backend.on("GET", "api.cosmetics-app.example", "/api/history/{user_id}", request -> {
            ObjectNode user = state.user(request);
            if (user == null || !user.get("userId").asText().equals(request.param(0))) return Backend.error("Session expired");
            List<ObjectNode> mine = new ArrayList<>();
            for (ObjectNode entry : state.history) {
                if (entry.get("userId").asText().equals(request.param(0))) mine.add(entry);
            }
            return page(state, mine, request.field("cursorMark"));
        });
        backend.on("DELETE", "api.cosmetics-app.example", "/api/history/{id}", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            boolean removed = state.history.removeIf(entry -> entry.get("id").asText().equals(request.param(0))
                    && entry.get("userId").equals(user.get("userId")));
            return removed ? Backend.ok() : Backend.error("No such history entry");
        });
    }

    /** One page of entries as HistoryFavorites rows: the cursor is the offset of the next page ("*" is the first). */
    static ObjectNode page(State state, List<ObjectNode> entries, String cursorMark) {
        int from = cursorMark == null || cursorMark.equals("*") ? 0 : Integer.parseInt(cursorMark);
        int to = Math.min(entries.size(), from + PAGE);
        ObjectNode answer = Backend.ok().put("code", 200).put("numFound", entries.size()).put("cursorMark", String.valueOf(Math.max(from, to)));
        ArrayNode results = answer.putArray("results");
        for (ObjectNode entry : entries.subList(Math.min(from, to), to)) {
            results.add(row(state, entry.get("ean").asText()).put("id", entry.get("id").asText()).put("created_at", entry.get("created_at").asLong()));
        }
        return answer;
    }

    /** The product's fields that a history or favorite row shows, from the product data. */
    static ObjectNode row(State state, String ean) {
        ObjectNode row = Backend.JSON.createObjectNode().put("ean", ean);
        JsonNode product = product(ean);
        if (product != null) {
            for (String field : new String[]{"nom_produit", "marque_produit", "image", "miniature", "indice_sur20_incis", "indice_sur20_incis_alt",
                    "is_unrated", "is_approximative_note", "status"}) {
                if (product.has(field)) row.set(field, product.get(field));
            }
            if (product.has("id")) row.set("id_produit", product.get("id"));
        }
        return row;
    }

    static JsonNode product(String ean) {
        if (!new File(Backend.DATA, "products.json").isFile()) return null;
        JsonNode products = State.read("products.json");
        for (JsonNode product : products.has("products") ? products.get("products") : products) {
            JsonNode eans = product.get("ean");
            if (eans != null && (eans.asText().equals(ean) || eans.isArray() && eans.toString().contains("\"" + ean + "\""))) return product;
        }
        return null;
    }
}

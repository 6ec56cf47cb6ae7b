package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * History and favorites of api.cosmetics-app.example: each signed-in user's opened and scanned products (also those
 * pushed from the offline history); the favorites list by category, renaming and deleting a category (adding and
 * removing a favorite are in FavoritesRoutes) (part of the backend stand-in).
 */
class HistoryRoutes {

    static final int PAGE = 20;

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("POST", "api.cosmetics-app.example", "/api/history", request -> {
            ObjectNode user = state.user(request);
            if (user == null || request.field("ean") == null) return Backend.error("Session expired");
            ObjectNode entry = record(state, user.get("userId").asText(), request.field("ean"), "true".equals(request.field("is_scan")), System.currentTimeMillis() / 1000);
            return Backend.ok().put("id", entry.get("id").asText());
        });
        // the offline history of a premium user, sent in batches when the app is back online
        backend.on("POST", "api.cosmetics-app.example", "/api/history/push", request -> {
            ObjectNode user = state.user(request);
            if (user == null || request.body == null || !request.body.path("items").isArray()) return Backend.error("Session expired");
            String userId = user.get("userId").asText();
            for (JsonNode item : request.body.get("items")) {
                String ean = item.path("ean").asText();
                if (userId.equals(item.path("id_user").asText()) && !ean.isEmpty()) record(state, userId, ean, item.path("is_scan").asBoolean(), item.path("created_at").asLong());
            }
            return Backend.ok().put("code", 200);
        });
        backend.on("GET", "api.cosmetics-app.example", "/api/history/{user_id}", request -> {
            ObjectNode user = state.user(request);
            if (user == null || !user.get("userId").asText().equals(request.param(0))) return Backend.error("Session expired");
            List<ObjectNode> mine = new ArrayList<>();
            for (ObjectNode entry : state.history) {
                if (entry.get("userId").asText().equals(request.param(0))) mine.add(entry);
            }
            return page(state, request, mine);
        });
        backend.on("DELETE", "api.cosmetics-app.example", "/api/history/{id}", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            boolean removed = state.history.removeIf(entry -> entry.get("id").asText().equals(request.param(0))
                    && entry.get("userId").equals(user.get("userId")));
            return removed ? Backend.ok() : Backend.error("No such history entry");
        });
        backend.on("GET", "api.cosmetics-app.example", "/api/favorites/{user_id}", request -> {
            ObjectNode user = state.user(request);
            if (user == null || !user.get("userId").asText().equals(request.param(0))) return Backend.error("Session expired");
            String wanted = request.field("categories[]"), cursor = request.field("cursorMark");
            List<ObjectNode> mine = new ArrayList<>();
            for (ObjectNode favorite : state.favorites) {
                if (favorite.get("userId").asText().equals(request.param(0)) && (wanted == null || Arrays.stream(wanted.split(","))
                        .anyMatch(id -> id.equals("-1") || in(favorite, Integer.parseInt(id))))) mine.add(favorite);
            }
            if (wanted != null && mine.isEmpty() && (cursor == null || cursor.equals("*"))) return Backend.ok().put("code", 204);
            ObjectNode answer = page(state, request, mine);
            answer.set("categories", categories(state, request.param(0)));
            return answer;
        });
        backend.on("POST", "api.cosmetics-app.example", "/api/favorites/categories/update", request -> {
            ObjectNode category = category(state, request, request.field("id"));
            String name = request.field("name");
            if (category == null || name == null || name.trim().isEmpty()) return Backend.error("A category needs a name");
            category.put("name", name.trim());
            return Backend.ok().put("code", 200);
        });
        backend.on("DELETE", "api.cosmetics-app.example", "/api/favorites/categories/delete/{id}", request -> {
            ObjectNode category = category(state, request, request.param(0));
            if (category == null) return Backend.error("No such category");
            for (ObjectNode favorite : state.favorites) {
                if (in(favorite, category.get("id").asInt())) return Backend.error("This category still holds products");
            }
            state.favoriteCategories.remove(category);
            return Backend.ok();
        });
    }

    private static ObjectNode category(State state, Backend.Request request, String id) {
        ObjectNode user = state.user(request);
        for (ObjectNode category : state.favoriteCategories) {
            if (user != null && category.get("id").asText().equals(id) && category.get("userId").equals(user.get("userId"))) return category;
        }
        return null;
    }

    /** The product at the top of the user's history, in place of an earlier entry for it. */
    private static ObjectNode record(State state, String userId, String ean, boolean isScan, long createdAt) {
        state.history.removeIf(entry -> entry.get("userId").asText().equals(userId) && entry.get("ean").asText().equals(ean));
        ObjectNode entry = Backend.JSON.createObjectNode().put("id", String.valueOf(state.nextHistoryId++)).put("userId", userId)
                .put("ean", ean).put("is_scan", isScan).put("created_at", createdAt);
        state.history.add(0, entry);
        return entry;
    }

    /** The user's categories (-1: all, 0: none) with the number of favorites in each, as the picker and the filter list them. */
    static ArrayNode categories(State state, String userId) {
        ArrayNode out = Backend.JSON.createArrayNode();
        int all = 0;
        for (ObjectNode favorite : state.favorites) if (favorite.get("userId").asText().equals(userId)) all++;
        out.addObject().put("id", -1).put("name", "All my favorites").put("count", all);
        out.addObject().put("id", 0).put("name", "No category").put("count", FavoritesRoutes.count(state, userId, 0));
        for (ObjectNode category : state.favoriteCategories) {
            if (!category.get("userId").asText().equals(userId)) continue;
            out.addObject().put("id", category.get("id").asInt()).put("name", category.get("name").asText())
                    .put("count", FavoritesRoutes.count(state, userId, category.get("id").asInt()));
        }
        return out;
    }

    private static boolean in(ObjectNode favorite, int category) {
        if (category == 0) return favorite.get("categories").size() == 0;
        for (JsonNode id : favorite.get("categories")) if (id.asInt() == category) return true;
        return false;
    }

    /** One page of entries as HistoryFavorites rows: the cursor is the offset of the next page ("*" is the first). */
    static ObjectNode page(State state, Backend.Request request, List<ObjectNode> entries) {
        String cursorMark = request.field("cursorMark");
        int from = cursorMark == null || cursorMark.equals("*") ? 0 : Integer.parseInt(cursorMark);
        int to = Math.min(entries.size(), from + PAGE);
        ObjectNode answer = Backend.ok().put("code", 200).put("numFound", entries.size()).put("cursorMark", String.valueOf(Math.max(from, to)));
        ArrayNode results = answer.putArray("results");
        for (ObjectNode entry : entries.subList(Math.min(from, to), to)) {
            results.add(row(state, request, entry.get("ean").asText()).put("id", entry.get("id").asText()).put("created_at", entry.get("created_at").asLong()));
        }
        return answer;
    }

    /** The product's fields that a history or favorite row shows, as product/list gives them. */
    static ObjectNode row(State state, Backend.Request request, String ean) {
        ObjectNode product = state.product(ean);
        if (product == null) return Backend.JSON.createObjectNode().put("ean", ean);
        ObjectNode row = ProductRoutes.item(state, product, request);
        return row.put("ean", ean).put("image", row.get("miniature").asText()).put("id_produit", product.get("id").asText()).put("status", "valid");
    }
}

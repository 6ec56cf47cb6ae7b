package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Favorites of api.cosmetics-app.example that the product sheet uses (part of the backend stand-in):
 * the signed-in user's categories, adding a product to chosen and new categories, removing it.
 * Written by the product area while the favorites owner (profile) had not landed theirs.
 */
class FavoritesRoutes {

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("GET", "api.cosmetics-app.example", "/api/favorites/categories", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            String userId = user.get("userId").asText();
            ObjectNode answer = Backend.ok().put("code", 200);
            ArrayNode results = answer.putArray("results");
            results.addObject().put("id", 0).put("name", "No category").put("count", count(state, userId, 0));
            for (ObjectNode category : state.favoriteCategories) {
                if (!category.get("userId").asText().equals(userId)) continue;
                results.addObject().put("id", category.get("id").asInt()).put("name", category.get("name").asText())
                        .put("count", count(state, userId, category.get("id").asInt()));
            }
            return answer;
        });
        backend.on("POST", "api.cosmetics-app.example", "/api/favorites", request -> {
            ObjectNode user = state.user(request);
            if (user == null || !user.get("userId").asText().equals(request.field("userId"))) return Backend.error("Session expired");
            String userId = user.get("userId").asText(), ean = request.field("ean");
            ObjectNode favorite = favorite(state, userId, ean);
            if (favorite == null) {
                favorite = Backend.JSON.createObjectNode().put("id", String.valueOf(state.nextFavoriteId++)).put("userId", userId).put("ean", ean)
                        .put("created_at", System.currentTimeMillis() / 1000);
                state.favorites.add(favorite);
            }
            ArrayNode categories = favorite.putArray("categories");
            for (JsonNode id : request.body.path("categories_id")) if (id.asInt() != 0) categories.add(id.asInt());
            for (JsonNode name : request.body.path("new_categories_name")) {
                int id = state.nextFavoriteId++;
                state.favoriteCategories.add(Backend.JSON.createObjectNode().put("id", id).put("userId", userId).put("name", name.asText()));
                categories.add(id);
            }
            ObjectNode answer = Backend.ok().put("code", 200).put("id", favorite.get("id").asText());
            answer.set("userFavoriteCategories", categories);
            return answer;
        });
        backend.on("DELETE", "api.cosmetics-app.example", "/api/favorites/{id}", request -> {
            ObjectNode user = state.user(request);
            boolean removed = user != null && state.favorites.removeIf(f -> f.get("id").asText().equals(request.param(0))
                    && f.get("userId").asText().equals(user.get("userId").asText()));
            return removed ? Backend.ok() : Backend.error("Unknown favorite");
        });
    }

    /** The user's favorite for the product, or null. */
    static ObjectNode favorite(State state, String userId, String ean) {
        for (ObjectNode favorite : state.favorites) {
            if (favorite.get("userId").asText().equals(userId) && favorite.get("ean").asText().equals(ean)) return favorite;
        }
        return null;
    }

    /** The user's favorites in the category (0: in none). */
    static int count(State state, String userId, int category) {
        int count = 0;
        for (ObjectNode favorite : state.favorites) {
            if (!favorite.get("userId").asText().equals(userId)) continue;
            boolean in = category == 0 ? favorite.get("categories").size() == 0 : false;
            for (JsonNode id : favorite.get("categories")) in |= id.asInt() == category;
            if (in) count++;
        }
        return count;
    }
}

package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Photo collections (part of the backend stand-in): the upload of a collection (photos/send, whose
 * answer is the Base64 text that Tools.decrypt reads), the lists by EAN and by user, the deletion of
 * one's own collection, the files sent (served back at photos/file/{id}), the lock that a user
 * takes on a product while contributing its ingredient zone, and that zone (photos/zone), whose analysis
 * becomes the collection's variant.
 */
public class PhotoRoutes {

    private static final String[] TYPES = {"product", "composition", "info"};

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("POST", "cosmetics.example", "/api/photos/send", request -> {
            ObjectNode user = state.user(request);
            if (user == null || !user.get("userId").asText().equals(request.field("userId"))) return Backend.error("Session expired");
            String ean = request.field("ean");
            ObjectNode collection = Backend.JSON.createObjectNode().put("id", request.field("collectionId")).put("status", "pending").put("ean", ean)
                    .put("created_at", Long.parseLong(request.field("created_at"))).put("is_hidden", false);
            ObjectNode product = state.product(ean);
            if (product != null) {
                ObjectNode item = ProductRoutes.item(state, product, request);
                for (String field : new String[]{"marque_produit", "nom_produit", "valid_incis", "indice_sur20_incis", "indice_sur20_incis_alt", "is_unrated", "is_approximative_note"})
                    collection.set(field, item.get(field));
            }
            ArrayNode photos = collection.putArray("photos");
            for (int i = 0; request.field("photos[" + i + "][id]") != null; i++) {
                String id = request.field("photos[" + i + "][id]");
                if (!request.files.containsKey(id)) return Backend.error("Missing file " + id);
                state.photoFiles.put(id, request.files.get(id));
                String url = request.base + "/cosmetics.example/api/photos/file/" + id;
                photos.addObject().put("id", id).put("type", TYPES[Integer.parseInt(request.field("photos[" + i + "][type]"))]).put("ean", ean)
                        .put("userId", user.get("userId").asText()).put("url", url).put("thumbnail", url);
            }
            state.photoCollections.removeIf(c -> c.get("id").asText().equals(collection.get("id").asText()));
            state.photoCollections.add(0, collection);
            String answer = Backend.ok().put("ean", ean).put("collectionId", collection.get("id").asText()).toString();
            return Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8));
        });
        backend.on("GET", "cosmetics.example", "/api/photos/file/{id}", request -> state.photoFiles.getOrDefault(request.param(0), new byte[0]));
        backend.on("GET", "cosmetics.example", "/api/photos/list/ean/{eans}", request -> {
            List<String> eans = Arrays.asList(request.param(0).split(","));
            return groups(state, c -> eans.contains(c.get("ean").asText()));
        });
        backend.on("GET", "cosmetics.example", "/api/photos/list/user/{id}", request -> {
            if (!"1".equals(request.query.getOrDefault("page", "1"))) return Backend.ok().put("code", "204");
            return groups(state, c -> c.get("photos").path(0).path("userId").asText().equals(request.param(0)));
        });
        backend.on("POST", "cosmetics.example", "/api/traitement/lock", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            String holder = state.traitementLocks.putIfAbsent(request.field("ean"), user.get("userId").asText());
            return holder == null || holder.equals(user.get("userId").asText()) ? Backend.ok() : Backend.error("Someone is already contributing to this product");
        });
        backend.on("POST", "cosmetics.example", "/api/traitement/unlock", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            state.traitementLocks.remove(request.field("ean"), user.get("userId").asText());
            return Backend.ok();
        });
        // the ingredient zone of a pending collection, by the user who locked its product; sent on someone else's photos, it earns congratulations
        backend.on("POST", "cosmetics.example", "/api/photos/zone", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            String userId = user.get("userId").asText();
            for (ObjectNode collection : state.photoCollections) {
                boolean byPhoto = collection.get("photos").findValuesAsText("id").contains(request.field("photo_id"));
                if (!collection.get("id").asText().equals(request.field("collection_id")) && !byPhoto) continue;
                if (!"pending".equals(collection.get("status").asText())) return Backend.error("This collection is no longer waiting for its ingredients");
                if (!userId.equals(state.traitementLocks.get(collection.get("ean").asText()))) return Backend.error("The product is not locked for you");
                state.traitementLocks.remove(collection.get("ean").asText());
                collection.put("status", "analyzing").putObject("zone").put("composition", request.field("composition")).put("lines", request.field("lines")).put("userId", userId);
                for (byte[] recropped : request.files.values()) state.photoFiles.put(collection.get("id").asText() + "-zone", recropped);
                // the zone's analysis, kept as prediction/analyse keeps it, is the collection's variant
                ObjectNode variant = PredictionRoutes.created(state, user).put("updated_at", System.currentTimeMillis() / 1000)
                        .put("ean", collection.get("ean").asText()).put("collection_id", collection.get("id").asText());
                PredictionRoutes.analyse(state, variant, request.field("composition"), List.of());
                collection.set("variant", PredictionRoutes.answer(variant));
                return Backend.ok().put("code", 200).put("congratulations", !collection.get("photos").path(0).path("userId").asText().equals(userId));
            }
            return Backend.error("Unknown collection");
        });
        backend.on("DELETE", "cosmetics.example", "/api/photos/collection/{id}", request -> {
            ObjectNode user = state.user(request);
            for (ObjectNode collection : state.photoCollections) {
                if (!collection.get("id").asText().equals(request.param(0))) continue;
                if (user == null || !collection.get("photos").path(0).path("userId").asText().equals(user.get("userId").asText())) return Backend.error("Not your collection");
                state.photoCollections.remove(collection);
                ObjectNode answer = Backend.ok().put("code", 200);
                ObjectNode product = state.product(collection.get("ean").asText());
                answer.putObject("results").set("product", product == null ? null : ProductRoutes.item(state, product, request));
                return answer;
            }
            return Backend.error("Unknown collection");
        });
    }

    /** The collections that match, as the lists answer them ("204" when there are none). */
    private static ObjectNode groups(State state, java.util.function.Predicate<JsonNode> match) {
        ArrayNode groups = Backend.JSON.createArrayNode();
        for (ObjectNode collection : state.photoCollections) if (match.test(collection)) groups.add(collection);
        if (groups.size() == 0) return Backend.ok().put("code", "204");
        ObjectNode answer = Backend.ok().put("code", "200");
        answer.set("groups", groups);
        answer.set("photos", groups);
        return answer;
    }
}

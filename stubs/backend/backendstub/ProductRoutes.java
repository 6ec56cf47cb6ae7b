/*
 * Registers handlers on the Backend by method, host and path pattern, reading products and
 * ingredients from the shared State and building Jackson JSON answers. The detail answer is built
 * on top of the item answer. Likes, comment subscriptions, product changes and contribution votes
 * are written back into State's collections, so later sheets, question checks and profile counts
 * read them.
 */
package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Products and ingredients (part of the backend stand-in): the product sheet, the mini sheet and
 * the product list of history, an ingredient's sheet, prices and likes, answered from
 * data/products.json and data/ingredients.json (see their "_doc") and the votes kept in State.
 */
public class ProductRoutes {

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("GET", "cosmetics.example", "/api/product/mini/{ean}", request -> {
            ObjectNode product = state.product(request.param(0));
            if (product == null) return Backend.JSON.createObjectNode().put("code", 404).put("message", "Unknown product");
            return item(state, product, request).put("code", 200);
        });
        // digits only, so that product/notification, product/follow… stay apart
        backend.on("GET", "cosmetics.example", "/api/product/([0-9]+)", request -> {
            if (request.param(0).length() < 8 || request.param(0).length() > 14) {
                return Backend.error("This barcode is not valid").put("code", 400);
            }
            ObjectNode product = state.product(request.param(0));
            if (product == null) return Backend.JSON.createObjectNode().put("code", 404).put("message", "Unknown product");
            return detail(state, product, request);
        });
        backend.on("GET", "api.cosmetics-app.example", "/api/product/list/{eans}", request -> {
            ObjectNode answer = Backend.ok().put("code", 200);
            ArrayNode results = answer.putArray("results");
            for (String ean : request.param(0).split(",")) {
                ObjectNode product = state.product(ean);
                if (product == null) continue;
                ObjectNode item = item(state, product, request);
                item.put("ean", ean).put("image", item.get("miniature").asText()).put("id_produit", product.get("id").asText()).put("status", "valid");
                results.add(item);
            }
            return answer;
        });
        backend.on("GET", "backend.example", "/api/inci/{id}", request -> {
            ObjectNode ingredient = state.ingredients.get(Integer.valueOf(request.param(0)));
            if (ingredient == null) return Backend.error("Unknown ingredient");
            return ingredient(state, ingredient);
        });
        backend.on("GET", "cosmetics.example", "/api/prix/get/{ean}", request -> {
            ObjectNode product = state.product(request.param(0));
            if (product == null || product.get("prix").size() == 0) return Backend.JSON.createObjectNode().put("code", 204);
            ObjectNode answer = Backend.JSON.createObjectNode().put("code", 200);
            answer.set("liste_prix", product.get("prix"));
            return answer;
        });
        backend.on("POST", "app.example", "/api/like/add", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            state.productVotes.computeIfAbsent(user.get("userId").asText(), k -> new LinkedHashMap<>()).put(request.field("id"), request.field("type"));
            return Backend.ok();
        });
        backend.on("DELETE", "app.example", "/api/like/{id}", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            Map<String, String> votes = state.productVotes.get(user.get("userId").asText());
            return votes != null && votes.remove(request.param(0)) != null ? Backend.ok() : Backend.error("No vote");
        });
        backend.on("POST", "cosmetics.example", "/api/stats/view/product", request -> Backend.ok());
        // the comment bell: follows the product's comments or stops by hand (the comments' "produit/{id}" lists)
        backend.on("POST", "cosmetics.example", "/api/product/notification", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            String key = "produit/" + request.field("id"), me = user.get("userId").asText();
            if (state.subscribers.computeIfAbsent(key, k -> new HashSet<>()).remove(me)) {
                state.unsubscribed.computeIfAbsent(key, k -> new HashSet<>()).add(me);
            } else {
                state.subscribers.get(key).add(me);
                state.unsubscribed.computeIfAbsent(key, k -> new HashSet<>()).remove(me);
            }
            return Backend.ok();
        });
        backend.on("POST", "cosmetics.example", "/api/product/update", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            if (state.product(request.field("ean")) == null) return Backend.error("Unknown product");
            state.productChanges.add(((ObjectNode) request.body).deepCopy().put("userId", user.get("userId").asText()));
            return Backend.ok().put("code", 200).put("message", "Thank you, " + user.get("username").asText() + ": your change to "
                    + state.product(request.field("ean")).get("nom_produit").asText() + " will be reviewed.");
        });
        // the product's question, until this user (or guest) has answered it
        backend.on("GET", "cosmetics.example", "/api/product/contribution/{ean}/suggestions", request -> {
            ObjectNode product = state.product(request.param(0));
            String voter = voter(state, request);
            if (product == null || !product.has("suggestion") || state.contributionVotes.stream().anyMatch(v -> v.get("userId").asText().equals(voter)
                    && v.get("id").asText().equals(product.get("suggestion").get("id").asText()))) {
                return Backend.JSON.createObjectNode().put("code", 204);
            }
            ObjectNode answer = Backend.ok().put("code", 200);
            answer.putObject("results").set("suggestion", product.get("suggestion"));
            return answer;
        });
        backend.on("POST", "cosmetics.example", "/api/product/contribution/{ean}/vote", request -> {
            ObjectNode vote = ((ObjectNode) request.body).deepCopy().put("ean", request.param(0)).put("userId", voter(state, request));
            state.contributionVotes.add(vote);
            return Backend.ok().put("code", 200);
        });
    }

    static String voter(State state, Backend.Request request) {
        ObjectNode user = state.user(request);
        return user == null ? "guest" : user.get("userId").asText();
    }

    static String image(Backend.Request request, String file) {
        return request.base + "/img/" + file;
    }

    /** The short form of a product (ProductItem) that the mini sheet, lists and search read. */
    public static ObjectNode item(State state, ObjectNode product, Backend.Request request) {
        ObjectNode item = Backend.JSON.createObjectNode();
        item.put("id", product.get("id").asText()).put("nom_produit", product.get("nom_produit").asText())
                .put("marque_produit", product.get("marque_produit").asText()).put("valid_incis", product.get("valid_incis").asInt())
                .put("miniature", image(request, product.get("miniature").asText()))
                .put("is_unrated", product.get("is_unrated").asBoolean()).put("is_approximative_note", product.get("is_approximative_note").asBoolean())
                .put("can_list_photo", product.path("can_list_photo").asBoolean(true));
        // photos sent and still being read (pending or analyzing): no more are taken, and they replace obsolete ones
        boolean pending = state.photoCollections.stream().anyMatch(c -> List.of("pending", "analyzing").contains(c.get("status").asText()) && state.product(c.get("ean").asText()) == product);
        item.put("can_add_photo", product.path("can_add_photo").asBoolean(true) && !pending).put("hasPhotoObsolete", product.path("photos_obsolete").asBoolean() && !pending);
        for (String field : new String[]{"cannot_list_photo_message", "cannot_add_photo_message"}) if (product.has(field)) item.set(field, product.get(field));
        if (pending && !product.has("cannot_add_photo_message")) item.put("cannot_add_photo_message", "Photos of this product are waiting to be read.");
        item.set("ean", product.get("eans"));
        if (product.has("message")) item.put("message", product.get("message").asText());
        JsonNode compositions = product.get("compositions");
        if (compositions.size() > 0) {
            item.put("indice_sur20_incis", compositions.get(0).get("score").floatValue());
            if (compositions.get(0).has("score_alt")) item.put("indice_sur20_incis_alt", compositions.get(0).get("score_alt").floatValue());
        }
        item.putObject("stats").set("commentaire", count(state.commentCount("produit", product.get("id").asText())));
        return item;
    }

    static ObjectNode count(int count) {
        return Backend.JSON.createObjectNode().put("count", count).put("formattedCount", String.valueOf(count));
    }

    /** The whole sheet (ProductDetail, its compositions under incis, incis2… and their indices). */
    static ObjectNode detail(State state, ObjectNode product, Backend.Request request) {
        ObjectNode answer = item(state, product, request);
        answer.remove("ean");
        for (String field : new String[]{"id_marque_produit", "categorie_id", "categorie_name", "categorie_depth", "information", "product_names", "can_edit_category"}) {
            answer.set(field, product.get(field));
        }
        answer.set("eans", product.get("eans"));
        answer.put("code", 200).put("status", "success").put("image", answer.get("miniature").asText())
                .put("share_link", "https://app.example/product/" + product.get("ean").asText())
                .put("hasPrix", product.get("prix").size() > 0).put("is_searchable", product.path("is_searchable").asBoolean(true)).put("can_edit_info", product.path("can_edit_info").asBoolean(true));
        if (product.has("cannot_edit_info_message")) answer.set("cannot_edit_info_message", product.get("cannot_edit_info_message"));
        ObjectNode user = state.user(request);
        String vote = user == null ? null : state.productVotes.getOrDefault(user.get("userId").asText(), Map.of()).get(product.get("id").asText());
        answer.put("is_like", "like".equals(vote)).put("is_dislike", "dislike".equals(vote));
        String key = "produit/" + product.get("id").asText(), me = user == null ? "" : user.get("userId").asText();
        answer.put("is_subscribed", state.subscribers.getOrDefault(key, Set.of()).contains(me))
                .put("manual_unsubscribed", state.unsubscribed.getOrDefault(key, Set.of()).contains(me));
        ObjectNode favorite = user == null ? null : FavoritesRoutes.favorite(state, user.get("userId").asText(), request.param(0));
        if (favorite != null) answer.put("idFavorites", favorite.get("id").asText()).set("userFavoriteCategories", favorite.get("categories"));
        ObjectNode stats = (ObjectNode) answer.get("stats");
        stats.set("like", count(product.get("likes").asInt() + ("like".equals(vote) ? 1 : 0)));
        stats.set("dislike", count(product.get("dislikes").asInt() + ("dislike".equals(vote) ? 1 : 0)));
        JsonNode compositions = product.get("compositions");
        for (int i = 0; i < compositions.size(); i++) {
            String suffix = i == 0 ? "" : String.valueOf(i + 1);
            JsonNode composition = compositions.get(i);
            ArrayNode incis = answer.putArray("incis" + suffix);
            for (JsonNode id : composition.get("incis")) {
                ObjectNode composant = composant(state.ingredients.get(id.asInt()));
                if (composition.has("brand") && composition.get("brand").has(id.asText())) composant.setAll((ObjectNode) composition.get("brand").get(id.asText()));
                incis.add(composant);
            }
            if (composition.has("score_alt")) answer.put("indice_sur20_incis_" + (i + 1) + "_alt", composition.get("score_alt").asText());
            answer.put("indice_sur20_incis_" + (i + 1), composition.get("score").asText())
                    .put("indice_incis_" + (i + 1), String.valueOf(composition.get("score").floatValue() / 4))
                    .put("titre_incis" + suffix, composition.get("titre").asText());
        }
        ArrayNode similar = answer.putObject("similar").putArray("products");
        for (JsonNode ean : product.get("similar")) similar.add(item(state, state.product(ean.asText()), request));
        return answer;
    }

    /** An ingredient as a composition row (InciComposant). */
    static ObjectNode composant(ObjectNode ingredient) {
        ObjectNode composant = Backend.JSON.createObjectNode();
        for (String field : new String[]{"id", "nom", "nom_lang", "danger", "nano", "additif", "alerte_lang", "familles"}) {
            composant.set(field, ingredient.get(field));
        }
        // the plant extract (search area), which the compositions check against the user's restrictions
        JsonNode extract = ingredient.path("natural_extract");
        if (extract.has("id")) composant.putObject("naturalExtract").put("id", extract.get("id").asInt()).put("nom", extract.get("name").asText()).put("nom_latin", extract.get("latin_name").asText());
        return composant.put("nom_inci", ingredient.get("nom").asText());
    }

    /** An ingredient's sheet (InciComposantDetail), with its presence per category and the ingredients met beside it. */
    static ObjectNode ingredient(State state, ObjectNode ingredient) {
        ObjectNode answer = Backend.JSON.createObjectNode();
        ObjectNode info = answer.putObject("info");
        for (String field : new String[]{"nom_lang", "description_lang", "lien_wiki", "cas", "additif", "danger", "alerte_lang"}) {
            info.set(field, ingredient.get(field));
        }
        info.put("nom_inci", ingredient.get("nom").asText()).put("is_description_auto_translated", false);
        for (String field : new String[]{"dangers", "bonus", "penalites", "mentions", "familles", "origines", "fonctions"}) {
            answer.set(field, ingredient.has(field) ? ingredient.get(field) : Backend.JSON.createArrayNode());
        }
        answer.putArray("actus");
        Map<String, int[]> perCategory = new LinkedHashMap<>();
        Map<Integer, ObjectNode> beside = new LinkedHashMap<>();
        for (ObjectNode product : state.products.values()) {
            int[] counts = perCategory.computeIfAbsent(product.get("categorie_name").asText(), k -> new int[2]);
            counts[1]++;
            boolean found = false;
            for (JsonNode composition : product.get("compositions")) {
                for (JsonNode id : composition.get("incis")) found |= id.asInt() == ingredient.get("id").asInt();
            }
            if (!found) continue;
            counts[0]++;
            for (JsonNode id : product.get("compositions").get(0).get("incis")) {
                if (id.asInt() != ingredient.get("id").asInt()) beside.put(id.asInt(), composant(state.ingredients.get(id.asInt())));
            }
        }
        int total = perCategory.values().stream().mapToInt(c -> c[1]).sum(), found = perCategory.values().stream().mapToInt(c -> c[0]).sum();
        info.put("pourcentage", String.valueOf(100 * found / total));
        ArrayNode presence = info.putArray("presenceCat");
        perCategory.forEach((name, counts) -> {
            if (counts[0] > 0) presence.addObject().put("nom_cat", name).put("count", counts[0]).put("pourcentage", String.valueOf(100 * counts[0] / counts[1]));
        });
        answer.putArray("other_ingredients").addAll(beside.values());
        return answer;
    }
}

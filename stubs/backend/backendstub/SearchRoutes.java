package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Product and ingredient search, autocomplete, the ingredient families and plant extracts, and each
 * user's search restrictions (part of the backend stand-in). Searches read the product area's
 * products and ingredients; a page is a slice of the matches and the cursor mark is its offset.
 * A product search honours the brands, the filters ("field:value", such as the category filter it
 * offers), the score range, included and excluded ingredients, the user's restrictions and the sort
 * ("relevance": data order; "score": best score first).
 */
class SearchRoutes {

    static final String[] TYPES = {"FAMILLE", "INGREDIENT", "NATURAL_EXTRACT"};

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("POST", "cosmetics.example", "/api/search", request -> {
            JsonNode body = request.body;
            int rows = Integer.parseInt(request.query.getOrDefault("rows", "24"));
            String keywords = request.query.getOrDefault("keywords", "");
            if ("ingredients".equals(body.path("for").asText())) {
                List<ObjectNode> found = page(ingredients(state, keywords), request.query.get("cursorMark"), rows);
                ObjectNode answer = answer(found, request.query.get("cursorMark"), rows);
                ArrayNode list = answer.putArray("ingredients");
                for (ObjectNode ingredient : found) list.addObject().put("id", ingredient.get("id").asInt()).put("name", ingredient.get("nom").asText());
                return answer.put("numFound", String.valueOf(found.size()));
            }
            int depth = -1;
            String category = null;
            for (String key : request.query.keySet()) {
                if (key.startsWith("arborescence_")) {
                    depth = Integer.parseInt(key.substring(13));
                    category = request.query.get(key);
                }
            }
            List<ObjectNode> matches = new ArrayList<>();
            Set<String> brands = new LinkedHashSet<>();
            Map<String, String> categories = new LinkedHashMap<>();
            for (ObjectNode product : state.products.values()) {
                if (inCategory(product, depth, category) && hasWords(product, keywords) && allowed(state, product, body)) {
                    brands.add(product.get("marque_produit").asText());
                    categories.put("categorie_id:" + product.get("categorie_id").asText(), product.get("categorie_name").asText());
                    if ((!body.hasNonNull("brands") || contains(body.get("brands"), product.get("marque_produit").asText())) && filtered(product, body.path("filters"))) {
                        matches.add(product);
                    }
                }
            }
            if ("score".equals(body.path("sort").asText())) {
                // best score first; products without a score last, in data order
                matches.sort(Comparator.comparingDouble(product -> -product.withArray("compositions").path(0).path("score").asDouble(-1)));
            }
            ObjectNode answer;
            Set<String> subCategories = new LinkedHashSet<>();
            if (keywords.isEmpty() && !request.query.containsKey("forceProductResults")) {
                for (ObjectNode product : matches) {
                    JsonNode path = product.get("arborescence");
                    if (path.size() > depth + 1) subCategories.add(path.get(depth + 1).asText());
                }
            }
            if (!subCategories.isEmpty()) {
                answer = answer(matches, "*", rows);
                ArrayNode list = answer.putArray("arborescences");
                for (String name : subCategories) list.addObject().put("id", list.size()).put("name", name);
                answer.putArray("results");
            } else {
                List<ObjectNode> found = page(matches, request.query.get("cursorMark"), rows);
                answer = answer(found, request.query.get("cursorMark"), rows);
                ArrayNode results = answer.putArray("results");
                for (ObjectNode product : found) results.add(item(product, request.base));
                ArrayNode filtres = answer.putArray("filtres");
                ObjectNode brand = filtres.addObject().put("key", "brand").put("champ", "Brand").put("type", "checkbox");
                for (String name : brands) {
                    brand.withArray("valeurs").addObject().put("label", name).put("valeur", name)
                            .put("isSelected", body.hasNonNull("brands") && contains(body.get("brands"), name));
                }
                ObjectNode categorie = filtres.addObject().put("key", "categorie").put("champ", "Category").put("type", "checkbox");
                categories.forEach((valeur, name) -> categorie.withArray("valeurs").addObject().put("label", name).put("valeur", valeur)
                        .put("isSelected", contains(body.path("filters"), valeur)));
            }
            answer.putArray("advertisements");
            return answer.put("numFound", String.valueOf(matches.size()));
        });
        backend.on("POST", "cosmetics.example", "/api/search/autocomplete", request -> {
            String keywords = request.field("keywords"), target = request.field("for");
            ObjectNode answer = Backend.ok().put("code", 200);
            if ("ingredients".equals(target)) {
                int rows = request.body.path("rows").asInt(request.body.path("limit").asInt(24));
                List<ObjectNode> found = page(ingredients(state, keywords), request.field("cursorMark"), rows);
                answer = answer(found, request.field("cursorMark"), rows);
                ArrayNode results = answer.putArray("results");
                for (ObjectNode ingredient : found) results.add(autocomplete(ingredient.get("nom").asText(), ingredient.get("id").asInt()));
                return answer;
            }
            if ("brands".equals(target)) { // added by the product area (brand autocomplete of a product change)
                ArrayNode results = answer.putArray("results");
                Set<String> seen = new LinkedHashSet<>();
                for (ObjectNode product : state.products.values()) {
                    String name = product.get("marque_produit").asText();
                    if (words(name, keywords) && seen.add(name)) results.addObject().put("identifier", product.get("id_marque_produit").asInt()).put("keyword", name);
                }
                return answer.put("code", results.size() > 0 ? 200 : 204);
            }
            if ("categories".equals(target)) {
                ArrayNode results = answer.putArray("results");
                Set<String> seen = new LinkedHashSet<>();
                for (ObjectNode product : state.products.values()) {
                    String name = product.get("categorie_name").asText();
                    if (words(name, keywords) && seen.add(name)) {
                        results.addObject().put("identifier", product.get("categorie_id").asInt()).put("keyword", name).put("depth", product.get("categorie_depth").asInt());
                    }
                }
                return answer.put("code", results.size() > 0 ? 200 : 204);
            }
            ObjectNode results = answer.putObject("results");
            for (String key : new String[]{"BrandsCategories", "Keywords", "Products", "Ingredients"}) results.putArray(key);
            Set<String> seen = new LinkedHashSet<>();
            for (ObjectNode product : state.products.values()) {
                JsonNode path = product.get("arborescence");
                for (int depth = 0; depth < path.size(); depth++) {
                    if (words(path.get(depth).asText(), keywords) && seen.add(path.get(depth).asText())) {
                        results.withArray("BrandsCategories").addObject().put("keyword", path.get(depth).asText()).put("depth", depth);
                    }
                }
                String brand = product.get("marque_produit").asText();
                if (words(brand, keywords) && seen.add(brand)) results.withArray("BrandsCategories").addObject().put("keyword", brand);
                if (hasWords(product, keywords) && results.withArray("Products").size() < request.body.path("limit").asInt(5)) {
                    results.withArray("Products").add(item(product, request.base));
                }
            }
            results.withArray("Keywords").addObject().put("keyword", keywords);
            for (ObjectNode ingredient : ingredients(state, keywords)) {
                results.withArray("Ingredients").add(autocomplete(ingredient.get("nom").asText(), ingredient.get("id").asInt()));
            }
            results.withArray("Ingredients").add(autocomplete(keywords, null));
            return answer;
        });
        backend.on("POST", "cosmetics.example", "/api/search/keywords", request -> {
            state.searchKeywords.add((ObjectNode) request.body);
            return Backend.ok().put("code", 200);
        });
        backend.on("POST", "cosmetics.example", "/api/inci/search", request -> {
            // the cursor is the page number, from "1"
            int page = Math.max(1, Integer.parseInt(request.field("cursorMark").replaceAll("\\D", "0")));
            List<ObjectNode> all = ingredients(state, request.field("keywords"));
            ObjectNode answer = Backend.ok().put("code", 200).put("cursorMark", String.valueOf(page + 1));
            ArrayNode results = answer.putArray("results");
            for (ObjectNode ingredient : all.subList(Math.min(all.size(), (page - 1) * 24), Math.min(all.size(), page * 24))) {
                results.add(ProductRoutes.composant(ingredient).put("match", true));
            }
            return answer;
        });
        backend.on("GET", "backend.example", "/api/inci/familles_fonctions", request -> {
            ObjectNode answer = Backend.ok();
            Set<String> seen = new LinkedHashSet<>();
            for (ObjectNode ingredient : state.ingredients.values()) {
                for (JsonNode famille : ingredient.get("familles")) {
                    if (seen.add(famille.get("id").asText())) answer.withArray("familles").add(famille);
                }
            }
            return answer;
        });
        backend.on("POST", "backend.example", "/api/inci/naturalExtract", request -> {
            List<ObjectNode> extracts = new ArrayList<>();
            for (ObjectNode ingredient : state.ingredients.values()) {
                JsonNode extract = ingredient.get("natural_extract");
                if (extract != null && (words(extract.get("name").asText(), request.field("keywords")) || words(extract.get("latin_name").asText(), request.field("keywords")))) {
                    extracts.add((ObjectNode) extract);
                }
            }
            int limit = request.body.path("limit").asInt(24);
            List<ObjectNode> found = page(extracts, request.field("cursorMark"), limit);
            ObjectNode answer = answer(found, request.field("cursorMark"), limit);
            for (ObjectNode extract : found) answer.withArray("results").add(autocomplete(extract.get("name").asText(), extract.get("id").asInt()));
            return answer;
        });
        backend.on("GET", "service.example", "/api/account/search_restriction/{type}", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            ObjectNode answer = Backend.ok();
            ArrayNode results = answer.putArray("results");
            for (JsonNode id : restrictions(user).withArray(request.param(0))) {
                if (request.param(0).equals("INGREDIENT")) {
                    results.add(autocomplete(state.ingredients.get(id.asInt()).get("nom").asText(), id.asInt()).put("active", true));
                }
                for (ObjectNode ingredient : state.ingredients.values()) {
                    JsonNode extract = ingredient.get("natural_extract");
                    if (request.param(0).equals("NATURAL_EXTRACT") && extract != null && extract.get("id").asInt() == id.asInt()) {
                        results.add(autocomplete(extract.get("name").asText(), id.asInt()).put("active", true));
                    }
                }
            }
            return answer;
        });
        backend.on("POST", "service.example", "/api/account/search_restriction/add", request -> {
            ObjectNode user = state.user(request);
            String type = request.field("restrictions_type");
            if (user == null) return Backend.error("Session expired").put("code", 403);
            if (!List.of(TYPES).contains(type)) return Backend.error("Unknown restriction type").put("code", 400);
            restrictions(user).set(type, request.body.get("restrictions_id"));
            return Backend.ok().put("code", 200);
        });
    }

    /** The user's restrictions, as account info and sign-in answer them. */
    static ObjectNode restrictions(ObjectNode user) {
        ObjectNode restrictions = user.with("restrictions");
        for (String type : TYPES) restrictions.withArray(type);
        return restrictions;
    }

    /** Whether the product passes the included and excluded ingredients, the score range and the user's restrictions. */
    private static boolean allowed(State state, ObjectNode product, JsonNode body) {
        List<Integer> incis = new ArrayList<>();
        for (JsonNode composition : product.withArray("compositions")) {
            for (JsonNode id : composition.get("incis")) incis.add(id.asInt());
        }
        for (JsonNode id : body.path("include_inci")) if (!incis.contains(id.asInt())) return false;
        for (JsonNode id : body.path("exclude_inci")) if (incis.contains(id.asInt())) return false;
        if (body.hasNonNull("inci_score")) {
            JsonNode score = product.withArray("compositions").path(0).path("score");
            String min = body.get("inci_score").path(0).asText(), max = body.get("inci_score").path(1).asText();
            if (score.isMissingNode() || !min.isEmpty() && score.asDouble() < Double.parseDouble(min)
                    || !max.isEmpty() && score.asDouble() > Double.parseDouble(max)) return false;
        }
        for (int id : incis) {
            ObjectNode ingredient = state.ingredients.get(id);
            if (ingredient == null) continue;
            if (contains(body.path("restrictions_ingredients"), String.valueOf(id))) return false;
            if (ingredient.has("natural_extract") && contains(body.path("restrictions_natural_extracts"), ingredient.get("natural_extract").get("id").asText())) return false;
            for (JsonNode famille : ingredient.get("familles")) {
                if (contains(body.path("restrictions_familles"), famille.get("id").asText())) return false;
            }
        }
        return true;
    }

    /** Whether the product holds, for each field that the filters ("field:value") name, one of their values. */
    private static boolean filtered(ObjectNode product, JsonNode filters) {
        Map<String, Set<String>> wanted = new LinkedHashMap<>();
        for (JsonNode filter : filters) {
            String[] parts = filter.asText().split(":", 2);
            wanted.computeIfAbsent(parts[0], field -> new LinkedHashSet<>()).add(parts.length > 1 ? parts[1] : "");
        }
        for (Map.Entry<String, Set<String>> field : wanted.entrySet()) {
            if (!field.getValue().contains(product.path(field.getKey()).asText())) return false;
        }
        return true;
    }

    private static boolean inCategory(ObjectNode product, int depth, String category) {
        return depth < 0 || product.get("arborescence").path(depth).asText().equals(category);
    }

    private static boolean hasWords(ObjectNode product, String keywords) {
        return words(product.get("nom_produit").asText() + " " + product.get("marque_produit").asText() + " " + product.get("arborescence"), keywords);
    }

    /** Whether every word of the keywords is in the text, ignoring case. */
    static boolean words(String text, String keywords) {
        for (String word : keywords.toLowerCase().split("\\s+")) {
            if (!text.toLowerCase().contains(word)) return false;
        }
        return true;
    }

    private static boolean contains(JsonNode list, String value) {
        for (JsonNode item : list) if (item.asText().equals(value)) return true;
        return false;
    }

    private static List<ObjectNode> ingredients(State state, String keywords) {
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode ingredient : state.ingredients.values()) {
            if (words(ingredient.get("nom").asText() + " " + ingredient.get("nom_lang").asText(), keywords)) found.add(ingredient);
        }
        return found;
    }

    /** The slice of the list that the cursor mark ("*" or an offset) starts. */
    private static List<ObjectNode> page(List<ObjectNode> all, String cursorMark, int rows) {
        int from = cursorMark == null || cursorMark.equals("*") ? 0 : Math.min(all.size(), Integer.parseInt(cursorMark));
        return all.subList(from, Math.min(all.size(), from + rows));
    }

    /** code 200 with the next cursor mark for a page with matches, 204 for an empty one */
    private static ObjectNode answer(List<ObjectNode> page, String cursorMark, int rows) {
        int from = cursorMark == null || cursorMark.equals("*") ? 0 : Integer.parseInt(cursorMark);
        return Backend.ok().put("code", page.isEmpty() ? 204 : 200).put("cursorMark", String.valueOf(from + page.size()));
    }

    private static ObjectNode autocomplete(String keyword, Integer identifier) {
        ObjectNode item = Backend.JSON.createObjectNode().put("keyword", keyword).put("active", false);
        return identifier == null ? item : item.put("identifier", identifier);
    }

    /** A product as the search lists show it. */
    static ObjectNode item(ObjectNode product, String base) {
        ObjectNode item = Backend.JSON.createObjectNode();
        for (String field : new String[]{"id", "nom_produit", "marque_produit", "valid_incis", "is_unrated", "is_approximative_note"}) {
            item.set(field, product.get(field));
        }
        item.set("ean", product.get("eans"));
        item.put("miniature", base + "/img/" + product.get("miniature").asText());
        JsonNode composition = product.withArray("compositions").path(0);
        if (composition.has("score")) item.set("indice_sur20_incis", composition.get("score"));
        if (composition.has("score_alt")) item.set("indice_sur20_incis_alt", composition.get("score_alt"));
        return item;
    }
}

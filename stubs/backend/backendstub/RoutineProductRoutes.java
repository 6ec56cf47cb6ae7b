package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Products in a routine or a bathroom, cosmetics.example/api/routine/product/* (part of the backend
 * stand-in): add, edit, replace, renew, duplicate, update-position, delete, open and hide. A product is
 * kept in its routine's "products" array as the app reads a RoutineProduct; in a bathroom it also holds
 * "category" (0 or a category of the bathroom), and its categories and expiration are computed when read
 * ({@link #decorate}): -200 holds the products not yet opened, -300 the thrown away ones.
 */
class RoutineProductRoutes {

    static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("POST", "cosmetics.example", "/api/routine/product", request -> action(state, request, "add"));
        for (String action : new String[]{"edit", "replace", "renew", "duplicate"}) {
            backend.on("POST", "cosmetics.example", "/api/routine/product/" + action, request -> action(state, request, action));
        }
        backend.on("GET", "cosmetics.example", "/api/routine/product/image/{name}", request -> state.routineProductImages.get(request.param(0)));
        backend.on("POST", "cosmetics.example", "/api/routine/product/update-position", request -> {
            ObjectNode routine = RoutineRoutes.editable(state, request, "routine_id");
            ObjectNode product = routine == null ? null : find(routine, request.field("id"));
            if (product == null) return refusal();
            ArrayNode products = routine.withArray("products");
            products.remove(indexOf(products, product));
            products.insert(indexOf(products, find(routine, request.field("after"))) + 1, product);
            steps(products);
            return RoutineRoutes.answer(200);
        });
        backend.on("DELETE", "cosmetics.example", "/api/routine/product/delete", request -> {
            ObjectNode routine = RoutineRoutes.editable(state, request, "routine_id");
            ObjectNode product = routine == null ? null : find(routine, request.field("id"));
            if (product == null) return refusal();
            routine.withArray("products").remove(indexOf(routine.withArray("products"), product));
            steps(routine.withArray("products"));
            return RoutineRoutes.answer(200);
        });
        backend.on("POST", "cosmetics.example", "/api/routine/product/open", request -> change(state, request, "opened_at"));
        backend.on("POST", "cosmetics.example", "/api/routine/product/hide", request -> change(state, request, "hidden_at"));
    }

    static ObjectNode refusal() {
        return RoutineRoutes.answer(404).put("status", "error").put("message", "This product is not in a routine you can edit");
    }

    /** Sets or clears (null) opened_at or hidden_at; answers the product's new expiration and categories. */
    static ObjectNode change(State state, Backend.Request request, String field) {
        ObjectNode routine = RoutineRoutes.editable(state, request, "routine_id");
        ObjectNode product = routine == null ? null : find(routine, request.field("product_id"));
        if (product == null) return refusal();
        if (request.body.hasNonNull(field)) product.put(field, request.body.get(field).asLong()); else product.putNull(field);
        ObjectNode read = decorate(routine.deepCopy(), product.deepCopy());
        ObjectNode answer = RoutineRoutes.answer(200);
        answer.putObject("results").setAll(read.retain("expiration", "categories"));
        return answer;
    }

    /** add, edit, replace, renew or duplicate, from the fields setDefaultDataActionProduct sends (JSON, maybe with an image part). */
    static ObjectNode action(State state, Backend.Request request, String action) {
        ObjectNode routine = RoutineRoutes.editable(state, request, "routine_id");
        if (routine == null) return refusal();
        ArrayNode products = routine.withArray("products");
        boolean bathroom = routine.get("type").asText().equals("bathroom");
        ObjectNode old = find(routine, request.field(action.equals("replace") ? "old" : "product_id"));
        if (!action.equals("add") && old == null) return refusal();
        ObjectNode product = action.equals("edit") ? old : Backend.JSON.createObjectNode();
        if (!action.equals("edit")) product.put("id", String.valueOf(state.nextRoutineProductId++));
        JsonNode body = request.body;
        ObjectNode item = item(state, request);
        if (item == null) return RoutineRoutes.answer(400).put("status", "error").put("message", "A product name is required");
        product.set("product", item);
        product.put("description", body.path("description").asText(""));
        frequency(product, body);
        if (bathroom) {
            Integer category = category(state, routine, body);
            product.put("category", category == null ? (old == null ? 0 : old.path("category").asInt()) : category)
                    .put("pao", body.path("pao").asInt()).put("ddm", body.path("ddm").asLong());
            if (body.has("price")) product.put("price", body.get("price").floatValue()); else product.remove("price");
            if (body.has("currency")) product.put("currency", body.get("currency").asText()); else product.remove("currency");
            if (!action.equals("edit")) product.putNull("opened_at").putNull("hidden_at").put("created_at", System.currentTimeMillis() / 1000);
        }
        if (action.equals("add")) {
            products.insert(indexOf(products, find(routine, request.field("after"))) + 1, product);
        } else if (action.equals("replace")) {
            products.set(indexOf(products, old), product);
        } else if (!action.equals("edit")) {
            products.insert(indexOf(products, old) + 1, product);
            if (action.equals("renew")) old.put("hidden_at", body.path("hidden_at").asLong(System.currentTimeMillis() / 1000));
        }
        steps(products);
        ObjectNode read = bathroom ? decorate(routine.deepCopy(), product.deepCopy()) : product.deepCopy();
        ObjectNode results = RoutineRoutes.answer(200).putObject("results");
        results.put("id", product.get("id").asText());
        if (item.hasNonNull("id")) results.put("id_titre", item.get("id").asText());
        results.set("ean", item.get("ean"));
        if (item.hasNonNull("miniature")) results.set("miniature", item.get("miniature"));
        if (bathroom) results.setAll(read.retain("categories", "expiration"));
        return RoutineRoutes.withBase(Backend.ok().put("code", 200).set("results", results), request);
    }

    /** The catalogue's product of id_titre, or the manual one (brand, name, the sent image or the kept one). */
    static ObjectNode item(State state, Backend.Request request) {
        String idTitre = request.field("id_titre"), ean = request.field("ean");
        if (idTitre != null) {
            for (ObjectNode product : state.products.values()) {
                if (product.get("id").asText().equals(idTitre)) return ProductRoutes.item(state, product, request);
            }
        }
        String name = request.field("name");
        if (name == null || name.trim().isEmpty()) return null;
        ObjectNode item = Backend.JSON.createObjectNode().putNull("id").put("nom_produit", name.trim())
                .put("marque_produit", request.body.path("brand").asText(""));
        ArrayNode eans = item.putArray("ean");
        if (ean != null) eans.add(ean);
        if (request.files.containsKey("image")) {
            String file = "p" + state.nextRoutineProductId + "-" + request.files.size() + ".png";
            state.routineProductImages.put(file, request.files.get("image"));
            item.put("miniature", request.base + "/cosmetics.example/api/routine/product/image/" + file);
        } else {
            item.put("miniature", request.body.path("image").asText(null));
        }
        return item;
    }

    /** The frequency fields as the Filtre objects RoutineProduct reads; none when no frequency_type was sent. */
    static void frequency(ObjectNode product, JsonNode body) {
        product.remove(java.util.List.of("frequencyType", "frequencyRecurringValue", "frequencyRecurringPeriod", "frequencyDays"));
        String type = body.path("frequency_type").asText(null);
        if (type == null) return;
        product.set("frequencyType", filtre("frequency-type", new String[]{"recurring", "days"}, type));
        if (type.equals("recurring")) {
            product.put("frequencyRecurringValue", body.path("frequency_recurring_value").asInt(1));
            String period = body.path("frequency_recurring_period").asText("day");
            product.set("frequencyRecurringPeriod", filtre("frequency-recurring-period", new String[]{"day", "week", "month", "year"}, period));
        } else {
            ObjectNode days = filtre("frequency-days", DAYS, null);
            for (int i = 0; body.has("frequency_days[" + i + "]"); i++) {
                for (JsonNode day : days.get("valeurs")) {
                    if (day.get("valeur").asText().equals(body.get("frequency_days[" + i + "]").asText())) ((ObjectNode) day).put("isSelected", true);
                }
            }
            product.set("frequencyDays", days);
        }
    }

    static ObjectNode filtre(String key, String[] values, String selected) {
        ObjectNode filtre = Backend.JSON.createObjectNode().put("key", key).put("type", key.equals("frequency-days") ? "checkbox" : "radio");
        ArrayNode valeurs = filtre.putArray("valeurs");
        for (String value : values) {
            valeurs.addObject().put("valeur", value).put("label", value.substring(0, 1).toUpperCase() + value.substring(1))
                    .put("summary", value.substring(0, 3)).put("isSelected", value.equals(selected));
        }
        return filtre;
    }

    /** The category chosen in the body: a new one by name (made in the bathroom), or an id of the bathroom; null when none was sent. */
    static Integer category(State state, ObjectNode routine, JsonNode body) {
        if (body.has("new_categories_name")) {
            int id = state.nextCategoryId++;
            routine.withArray("bathroomCategories").addObject().put("id", id).put("name", body.get("new_categories_name").get(0).asText());
            return id;
        }
        for (JsonNode id : body.path("categories_id")) {
            if (id.asInt() == 0 || BathroomRoutes.category(routine, id.asInt()) != null) return id.asInt();
        }
        return null;
    }

    /** The product as a bathroom's reader sees it: its categories (own, -200 unopened, -300 thrown) and its expiration. */
    static ObjectNode decorate(ObjectNode routine, ObjectNode product) {
        ArrayNode categories = product.putArray("categories");
        if (product.hasNonNull("hidden_at")) {
            categories.add(BathroomRoutes.named(-300, "Finished"));
            product.putNull("expiration");
            return product;
        }
        int own = product.path("category").asInt();
        ObjectNode category = BathroomRoutes.category(routine, own);
        categories.add(category == null ? BathroomRoutes.named(0, BathroomRoutes.DEFAULT) : BathroomRoutes.named(own, category.get("name").asText()));
        if (!product.hasNonNull("opened_at")) categories.add(BathroomRoutes.named(-200, "Not opened yet"));
        product.set("expiration", expiration(product));
        return product;
    }

    /** Expiry from the opening date and the period after opening (pao months), or the best-before date (ddm), whichever comes first. */
    static JsonNode expiration(ObjectNode product) {
        long now = System.currentTimeMillis() / 1000, start = 0, end = Long.MAX_VALUE;
        int pao = product.path("pao").asInt();
        if (product.hasNonNull("opened_at") && pao > 0) {
            start = product.get("opened_at").asLong();
            end = ZonedDateTime.ofInstant(Instant.ofEpochSecond(start), ZoneOffset.UTC).plusMonths(pao).toEpochSecond();
        }
        long ddm = product.path("ddm").asLong();
        if (ddm > 0 && ddm < end) {
            end = ddm;
            start = product.hasNonNull("opened_at") ? product.get("opened_at").asLong() : product.path("created_at").asLong(now);
        }
        if (end == Long.MAX_VALUE) return Backend.JSON.nullNode();
        long days = Math.floorDiv(end - now, 86400);
        int percent = end <= start ? 100 : (int) Math.max(0, Math.min(100, (now - start) * 100 / (end - start)));
        return Backend.JSON.createObjectNode().put("expire_at", end).put("is_expired", end <= now).put("will_expire", end > now && days < 30)
                .put("percent", percent).put("label", end <= now ? "Expired" : "Expires in " + days + (days == 1 ? " day" : " days"));
    }

    static ObjectNode find(ObjectNode routine, String id) {
        for (JsonNode product : routine.withArray("products")) {
            if (product.get("id").asText().equals(id)) return (ObjectNode) product;
        }
        return null;
    }

    /** the index of the product in the array, -1 when it is null */
    static int indexOf(ArrayNode products, JsonNode product) {
        for (int i = 0; i < products.size(); i++) if (products.get(i) == product) return i;
        return -1;
    }

    static void steps(ArrayNode products) {
        for (int i = 0; i < products.size(); i++) ((ObjectNode) products.get(i)).put("step", i + 1);
    }
}

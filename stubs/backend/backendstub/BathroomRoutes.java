package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Bathrooms of cosmetics.example (part of the backend stand-in): list, create, the pages of a category,
 * rename and delete a category, leave (or remove a member) and join by the invite link. A bathroom is a
 * routine of type "bathroom" in State.routines, shared with the users of its "access"; its own categories
 * are kept in "bathroomCategories" and the categories the app reads (0, its own, -200, -300, each with its
 * count and first page of products) are made when it is read ({@link #decorate}). The plan rule: without
 * premium a user owns one bathroom; creating a second one answers code 402.
 */
class BathroomRoutes {

    static final String DEFAULT = "My products";
    static final int ROWS = 10;

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("POST", "cosmetics.example", "/api/routine/bathroom/search", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return RoutineRoutes.answer(401).put("status", "error").put("message", "Please sign in");
            List<ObjectNode> found = new ArrayList<>();
            for (ObjectNode routine : state.routines.values()) {
                if (routine.get("type").asText().equals("bathroom") && (owner(routine, user) || member(routine, user))) found.add(routine);
            }
            ObjectNode answer = RoutineRoutes.page(state, found, request.body == null ? Backend.JSON.createObjectNode() : request.body, user, request);
            return answer.put("ownerNumFound", owned(state, user));
        });
        backend.on("POST", "cosmetics.example", "/api/routine/bathroom/create", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return RoutineRoutes.answer(401).put("status", "error").put("message", "Please sign in");
            if (owned(state, user) > 0 && !RoutineRoutes.premium(user)) {
                return RoutineRoutes.answer(402).put("status", "error").put("message", "Free accounts keep one bathroom");
            }
            ObjectNode routine = state.newRoutine(user, "bathroom");
            String title = request.body == null ? null : request.body.path("title").asText(null);
            routine.put("title", title == null || title.trim().isEmpty() ? "My bathroom" : title.trim());
            for (JsonNode value : RoutineRoutes.filter(routine, "visibility").get("valeurs")) {
                ((ObjectNode) value).put("isSelected", value.get("valeur").asText().equals("shared"));
            }
            routine.putArray("bathroomCategories");
            ObjectNode answer = RoutineRoutes.answer(200);
            answer.set("results", RoutineRoutes.view(state, routine, user));
            return RoutineRoutes.withBase(answer, request);
        });
        backend.on("GET", "cosmetics.example", "/api/routine/get/{id}/page/{page}", request -> {
            ObjectNode routine = state.routines.get(request.param(0));
            ObjectNode user = state.user(request);
            if (routine == null || user == null || !(owner(routine, user) || member(routine, user))) {
                return RoutineRoutes.answer(404).put("status", "error").put("message", "This bathroom does not exist");
            }
            List<ObjectNode> products = products(routine.deepCopy(), Integer.parseInt(request.query.get("category_id")));
            int from = (Integer.parseInt(request.param(1)) - 1) * ROWS;
            if (from >= products.size()) return RoutineRoutes.answer(204);
            ObjectNode answer = RoutineRoutes.answer(200);
            answer.putArray("results").addAll(products.subList(from, Math.min(from + ROWS, products.size())));
            return RoutineRoutes.withBase(answer, request);
        });
        backend.on("POST", "cosmetics.example", "/api/routine/categories/update", request -> {
            ObjectNode category = editable(state, request);
            String name = request.field("name");
            if (category == null || name == null || name.trim().isEmpty()) return refusal();
            category.put("name", name.trim());
            return RoutineRoutes.answer(200);
        });
        backend.on("DELETE", "cosmetics.example", "/api/routine/categories/delete", request -> {
            ObjectNode category = editable(state, request);
            if (category == null) return refusal();
            for (ObjectNode routine : state.routines.values()) {
                ArrayNode categories = routine.withArray("bathroomCategories");
                for (int i = 0; i < categories.size(); i++) if (categories.get(i) == category) categories.remove(i);
                for (JsonNode product : routine.withArray("products")) {
                    if (product.path("category").asInt() == category.get("id").asInt()) ((ObjectNode) product).put("category", 0);
                }
            }
            return RoutineRoutes.answer(200);
        });
        backend.on("POST", "cosmetics.example", "/api/routine/bathroom/leave", request -> {
            ObjectNode user = state.user(request), routine = state.routines.get(request.field("routine_id"));
            String leaving = request.field("user_id");
            if (user == null || routine == null || leaving == null || !(owner(routine, user) || leaving.equals(user.get("userId").asText()))) {
                return RoutineRoutes.answer(403).put("status", "error").put("message", "Only the owner removes other members");
            }
            ArrayNode access = routine.withArray("access");
            for (int i = access.size() - 1; i >= 0; i--) if (access.get(i).get("userId").asText().equals(leaving)) access.remove(i);
            return RoutineRoutes.answer(200);
        });
        backend.on("POST", "cosmetics.example", "/api/routine/bathroom/join", request -> {
            ObjectNode user = state.user(request), routine = state.routines.get(request.field("routine_id"));
            if (user == null) return RoutineRoutes.answer(401).put("status", "error").put("message", "Please sign in");
            if (routine == null || !routine.get("type").asText().equals("bathroom") || !routine.get("hash").asText().equals(request.field("hash"))) {
                return RoutineRoutes.answer(404).put("status", "error").put("message", "This invitation is not valid");
            }
            if (!owner(routine, user) && !member(routine, user)) {
                ObjectNode member = routine.withArray("access").addObject();
                for (String field : new String[]{"userId", "username", "avatar"}) member.set(field, user.get(field));
            }
            return RoutineRoutes.answer(200);
        });
    }

    static ObjectNode refusal() {
        return RoutineRoutes.answer(404).put("status", "error").put("message", "This category is not in a bathroom you can edit");
    }

    static boolean owner(ObjectNode routine, ObjectNode user) {
        return routine.get("user").get("userId").asText().equals(user.get("userId").asText());
    }

    static boolean member(ObjectNode routine, ObjectNode user) {
        for (JsonNode member : routine.withArray("access")) if (member.get("userId").asText().equals(user.get("userId").asText())) return true;
        return false;
    }

    static long owned(State state, ObjectNode user) {
        return state.routines.values().stream().filter(r -> r.get("type").asText().equals("bathroom") && owner(r, user)).count();
    }

    /** The category of the request's id in a bathroom the signed-in user may edit, or null. */
    static ObjectNode editable(State state, Backend.Request request) {
        ObjectNode user = state.user(request);
        String id = String.valueOf(request.field("id"));
        for (ObjectNode routine : state.routines.values()) {
            ObjectNode category = id.matches("[0-9]+") ? category(routine, Integer.parseInt(id)) : null;
            if (category != null && user != null && (owner(routine, user) || member(routine, user))) return category;
        }
        return null;
    }

    /** The bathroom's own category of that id (above 0), or null. */
    static ObjectNode category(ObjectNode routine, int id) {
        for (JsonNode category : routine.withArray("bathroomCategories")) {
            if (category.get("id").asInt() == id) return (ObjectNode) category;
        }
        return null;
    }

    static ObjectNode named(int id, String name) {
        return Backend.JSON.createObjectNode().put("id", id).put("name", name);
    }

    /** The decorated products of a copy of the bathroom in that category, in the bathroom's order. */
    static List<ObjectNode> products(ObjectNode routine, int categoryId) {
        List<ObjectNode> products = new ArrayList<>();
        for (JsonNode product : routine.withArray("products")) {
            RoutineProductRoutes.decorate(routine, (ObjectNode) product);
            for (JsonNode category : product.get("categories")) {
                if (category.get("id").asInt() == categoryId) products.add((ObjectNode) product);
            }
        }
        return products;
    }

    /** A bathroom as the app reads it (a copy): its products decorated, its categories with their count and first page. */
    static void decorate(ObjectNode routine) {
        List<ObjectNode> categories = new ArrayList<>();
        categories.add(named(0, DEFAULT));
        for (JsonNode category : routine.withArray("bathroomCategories")) categories.add(named(category.get("id").asInt(), category.get("name").asText()));
        categories.add(named(-200, "Not opened yet"));
        categories.add(named(-300, "Finished"));
        ArrayNode read = routine.putArray("categories");
        for (ObjectNode category : categories) {
            List<ObjectNode> products = products(routine, category.get("id").asInt());
            category.put("count", products.size()).putArray("products").addAll(products.subList(0, Math.min(ROWS, products.size())));
            read.add(category);
        }
    }
}

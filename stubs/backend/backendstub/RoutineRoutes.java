package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Routines of cosmetics.example (and routine/edit of app.example): filters, search, get, similar, create and
 * edit (part of the backend stand-in). Routines live in State.routines in the shape routine/get answers.
 * The plan rule: without the permission premium.active a user owns at most {@link #FREE_ROUTINES} routines
 * of type "routine"; creating one more answers code 402.
 */
class RoutineRoutes {

    static final int FREE_ROUTINES = 3;
    static final int ROWS = 10;

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("GET", "cosmetics.example", "/api/routine/filters", request -> {
            ObjectNode answer = answer(200);
            ObjectNode results = answer.putObject("results");
            results.set("filters", state.routineFilters.get("filters").deepCopy());
            if (!"search".equals(request.query.get("type"))) {
                results.set("otherFilters", state.routineFilters.get("otherFilters").deepCopy());
            }
            return withBase(answer, request);
        });
        backend.on("POST", "cosmetics.example", "/api/routine/search", request -> {
            ObjectNode viewer = state.user(request);
            JsonNode body = request.body == null ? Backend.JSON.createObjectNode() : request.body;
            List<ObjectNode> found = new ArrayList<>();
            for (ObjectNode routine : state.routines.values()) {
                if (routine.get("type").asText().equals("routine") && matches(state, routine, body, viewer)) found.add(routine);
            }
            found.sort((a, b) -> Integer.compare(b.get("id").asInt(), a.get("id").asInt())); // newest first
            return page(state, found, body, viewer, request);
        });
        backend.on("GET", "cosmetics.example", "/api/routine/get/{id}-{hash}/similar", request -> {
            ObjectNode routine = state.routines.get(request.param(0));
            ObjectNode viewer = state.user(request);
            List<ObjectNode> found = new ArrayList<>();
            if (routine != null) {
                for (ObjectNode other : state.routines.values()) {
                    if (other != routine && other.get("type").asText().equals("routine") && visibility(other).equals("public")
                            && !selected(other).isEmpty() && selected(other).stream().anyMatch(selected(routine)::contains)) found.add(other);
                }
            }
            return page(state, found, Backend.JSON.createObjectNode(), viewer, request);
        });
        backend.on("GET", "cosmetics.example", "/api/routine/get/{id}", request -> {
            ObjectNode routine = state.routines.get(request.param(0));
            if (routine == null) return answer(404).put("status", "error").put("message", "This routine does not exist");
            ObjectNode answer = answer(200);
            answer.set("results", view(state, routine, state.user(request)));
            answer.set("allowed_media_platforms", state.routineFilters.get("allowed_media_platforms"));
            answer.set("publication_rules", state.publicationRules); // the account area's, which account/cgu accepts
            return withBase(answer, request);
        });
        backend.on("POST", "cosmetics.example", "/api/stats/view/routine", request -> {
            ObjectNode routine = state.routines.get(request.field("routine_id"));
            if (routine != null) count(routine, "vues", 1);
            return answer(200);
        });
        // Creates (no id) or edits a routine; publish does the same with the visibility public.
        backend.on("POST", "app.example", "/api/routine/edit", request -> save(state, request, false));
        backend.on("POST", "cosmetics.example", "/api/routine/publish", request -> save(state, request, true));
    }

    /** code, status success: the envelope every routine answer has */
    static ObjectNode answer(int code) {
        return Backend.ok().put("code", code);
    }

    /** The routine of the request's id field that the signed-in user may edit, or null. */
    static ObjectNode editable(State state, Backend.Request request, String idField) {
        ObjectNode user = state.user(request), routine = state.routines.get(String.valueOf(request.field(idField)));
        if (user == null || routine == null) return null;
        String userId = user.get("userId").asText();
        if (routine.get("user").get("userId").asText().equals(userId)) return routine;
        for (JsonNode member : routine.withArray("access")) {
            if (member.get("userId").asText().equals(userId)) return routine;
        }
        return null;
    }

    static ObjectNode save(State state, Backend.Request request, boolean publish) {
        ObjectNode user = state.user(request);
        if (user == null) return answer(401).put("status", "error").put("message", "Please sign in");
        String title = request.field("title");
        if (title == null || title.trim().isEmpty()) return answer(400).put("status", "error").put("message", "A title is required");
        ObjectNode routine;
        if (request.field("id") == null) {
            long owned = state.routines.values().stream().filter(r -> r.get("type").asText().equals("routine")
                    && r.get("user").get("userId").asText().equals(user.get("userId").asText())).count();
            if (owned >= FREE_ROUTINES && !premium(user)) {
                return answer(402).put("status", "error").put("message", "Free accounts keep up to " + FREE_ROUTINES + " routines");
            }
            routine = state.newRoutine(user, "routine");
        } else {
            routine = editable(state, request, "id");
            if (routine == null) return answer(404).put("status", "error").put("message", "This routine does not exist");
        }
        routine.put("title", title.trim());
        routine.set("filters", choose(state.routineFilters.get("filters"), request.body.get("filters")));
        routine.set("otherFilters", choose(state.routineFilters.get("otherFilters"), request.body.get("other_filters")));
        if (publish) {
            String refusal = routine.withArray("products").size() == 0 ? "Add products first"
                    : routine.get("banner").isNull() ? "Add an image first" : routine.get("description").isNull() ? "Add a description first" : null;
            if (refusal != null) return answer(400).put("status", "error").put("message", refusal);
            for (JsonNode value : filter(routine, "visibility").get("valeurs")) {
                ((ObjectNode) value).put("isSelected", value.get("valeur").asText().equals("public"));
            }
        }
        if (visibility(routine).equals("public") && routine.get("published_at").asLong() == 0) {
            routine.put("published_at", System.currentTimeMillis() / 1000);
        }
        ObjectNode answer = answer(200);
        answer.set("results", view(state, routine, user));
        return withBase(answer, request);
    }

    /** The filter definitions with the posted values ({key:[valeur]}) selected; unposted keys keep their default. */
    static ArrayNode choose(JsonNode definitions, JsonNode posted) {
        ArrayNode filters = (ArrayNode) definitions.deepCopy();
        for (JsonNode filter : filters) {
            JsonNode values = posted == null ? null : posted.get(filter.get("key").asText());
            if (values == null) continue;
            for (JsonNode value : filter.get("valeurs")) {
                boolean chosen = false;
                for (JsonNode v : values) chosen |= v.asText().equals(value.get("valeur").asText());
                ((ObjectNode) value).put("isSelected", chosen);
            }
        }
        return filters;
    }

    static ObjectNode filter(ObjectNode routine, String key) {
        for (JsonNode filter : routine.withArray("otherFilters")) {
            if (filter.get("key").asText().equals(key)) return (ObjectNode) filter;
        }
        return null;
    }

    /** private, shared or public */
    static String visibility(ObjectNode routine) {
        ObjectNode filter = filter(routine, "visibility");
        if (filter != null) {
            for (JsonNode value : filter.get("valeurs")) if (value.get("isSelected").asBoolean()) return value.get("valeur").asText();
        }
        return "private";
    }

    /** "key=valeur" of every selected value of the routine's filters */
    static List<String> selected(ObjectNode routine) {
        List<String> values = new ArrayList<>();
        for (JsonNode filter : routine.withArray("filters")) {
            for (JsonNode value : filter.get("valeurs")) {
                if (value.get("isSelected").asBoolean()) values.add(filter.get("key").asText() + "=" + value.get("valeur").asText());
            }
        }
        return values;
    }

    static boolean premium(ObjectNode user) {
        for (JsonNode permission : user.withArray("permissions")) if (permission.get("slug").asText().equals("premium.active")) return true;
        return false;
    }

    /** Adds delta to one of the routine's stats. */
    static void count(ObjectNode routine, String stat, int delta) {
        ObjectNode node = (ObjectNode) routine.get("stats").get(stat);
        int count = node.get("count").asInt() + delta;
        node.put("count", count).put("formattedCount", String.valueOf(count));
    }

    /** Whether the routine answers a search body (menu, user_id, exclude_ids, ean, keywords, filters) for the viewer. */
    static boolean matches(State state, ObjectNode routine, JsonNode body, ObjectNode viewer) {
        String viewerId = viewer == null ? null : viewer.get("userId").asText(), owner = routine.get("user").get("userId").asText();
        String menu = body.path("menu").asText("all-routines");
        if (menu.equals("my-routines")) {
            if (!owner.equals(viewerId)) return false;
        } else if (menu.equals("my-favorites")) {
            if (viewerId == null || !state.routineFavorites.getOrDefault(viewerId, new HashSet<>()).contains(routine.get("id").asText())) return false;
        } else if (!visibility(routine).equals("public") && !(owner.equals(viewerId) && body.has("user_id"))) {
            return false;
        }
        if (body.has("user_id") && !owner.equals(body.get("user_id").asText())) return false;
        for (JsonNode excluded : body.path("exclude_ids")) if (excluded.asText().equals(routine.get("id").asText())) return false;
        if (body.has("ean")) {
            boolean holds = false;
            for (JsonNode product : routine.withArray("products")) {
                for (JsonNode ean : product.path("product").path("ean")) holds |= ean.asText().equals(body.get("ean").asText());
            }
            if (!holds) return false;
        }
        String keywords = body.path("keywords").asText("").toLowerCase();
        String text = (routine.get("title").asText() + " " + routine.get("description").asText("")).toLowerCase();
        for (String word : keywords.split("\\s+")) if (!word.isEmpty() && !text.contains(word)) return false;
        List<String> selected = selected(routine);
        for (Map.Entry<String, JsonNode> wanted : (Iterable<Map.Entry<String, JsonNode>>) () -> body.path("filters").fields()) {
            boolean any = false;
            for (JsonNode value : wanted.getValue()) any |= selected.contains(wanted.getKey() + "=" + value.asText());
            if (!any) return false;
        }
        return true;
    }

    /** One page of routines from the body's cursorMark ("*" or an offset) and rows; 204 past the end. */
    static ObjectNode page(State state, List<ObjectNode> found, JsonNode body, ObjectNode viewer, Backend.Request request) {
        String cursor = body.path("cursorMark").asText("*");
        int from = cursor.equals("*") ? 0 : Integer.parseInt(cursor), rows = body.path("rows").asInt(ROWS);
        if (from >= found.size()) return answer(204).put("numFound", found.size());
        ObjectNode answer = answer(200).put("numFound", found.size()).put("cursorMark", String.valueOf(Math.min(from + rows, found.size())));
        ArrayNode results = answer.putArray("results");
        for (ObjectNode routine : found.subList(from, Math.min(from + rows, found.size()))) results.add(view(state, routine, viewer));
        if (viewer != null) {
            answer.put("hasUserContent", state.routines.values().stream().anyMatch(r -> r.get("user").get("userId").asText().equals(viewer.get("userId").asText())));
        }
        return withBase(answer, request);
    }

    /** The routine as the viewer reads it: its stored object with the viewer's own flags and the stats of the moment. */
    static ObjectNode view(State state, ObjectNode routine, ObjectNode viewer) {
        ObjectNode copy = routine.deepCopy();
        String id = routine.get("id").asText(), viewerId = viewer == null ? "" : viewer.get("userId").asText();
        int vote = state.routineVotes.getOrDefault(id, Map.of()).getOrDefault(viewerId, 0);
        copy.put("is_like", vote > 0).put("is_dislike", vote < 0)
                .put("is_favorite", state.routineFavorites.getOrDefault(viewerId, new HashSet<>()).contains(id))
                .put("is_subscribed", state.routineSubscribers.getOrDefault(id, new HashSet<>()).contains(viewerId))
                .put("manual_unsubscribed", state.routineUnsubscribed.getOrDefault(id, new HashSet<>()).contains(viewerId));
        ObjectNode stats = (ObjectNode) copy.get("stats");
        stats.putObject("produit").put("count", routine.withArray("products").size()).put("formattedCount", String.valueOf(routine.withArray("products").size()));
        int comments = state.commentCount("routine", id);
        stats.putObject("commentaire").put("count", comments).put("formattedCount", String.valueOf(comments));
        if (routine.get("type").asText().equals("bathroom")) BathroomRoutes.decorate(copy);
        return copy;
    }

    /** The answer with "{base}" (in image URLs of the data files) made the stand-in's address. */
    static ObjectNode withBase(ObjectNode answer, Backend.Request request) {
        try {
            return (ObjectNode) Backend.JSON.readTree(Backend.JSON.writeValueAsString(answer).replace("{base}", request.base));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

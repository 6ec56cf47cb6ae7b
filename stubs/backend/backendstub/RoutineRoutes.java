package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Routines of cosmetics.example (and routine/edit of app.example): filters, search, get, similar, create and
 * edit, publish, delete, description, links, banner, vote, favorite, comment notifications, translate, and the
 * banner images of unsplash/photos/search (part of the backend stand-in). Routines live in State.routines in the shape routine/get answers.
 * The plan rule: without the permission premium.active a user owns at most {@link #FREE_ROUTINES} routines
 * of type "routine"; creating one more answers code 402.
 */
class RoutineRoutes {

    static final int FREE_ROUTINES = 3;
    static final int ROWS = 10;
    static final int PAGE = 4; // banner images a page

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
        backend.on("DELETE", "cosmetics.example", "/api/routine/delete", request -> {
            ObjectNode routine = editable(state, request, "id");
            if (routine == null || !owner(routine, state.user(request))) return Backend.error("This routine does not exist");
            String id = routine.get("id").asText();
            state.routines.remove(id);
            state.routineVotes.remove(id);
            state.routineFavorites.values().forEach(favorites -> favorites.remove(id));
            return answer(200);
        });
        backend.on("POST", "cosmetics.example", "/api/routine/description", request -> {
            ObjectNode routine = editable(state, request, "id");
            if (routine == null) return answer(404).put("status", "error").put("message", "This routine does not exist");
            String description = request.field("description");
            if (description == null || description.trim().isEmpty()) routine.putNull("description");
            else routine.put("description", description.trim());
            return answer(200);
        });
        // Links: one per platform (adding again replaces it), on the platform's own domains.
        backend.on("POST", "cosmetics.example", "/api/routine/media/add", request -> {
            ObjectNode routine = editable(state, request, "routine_id");
            if (routine == null) return answer(404).put("status", "error").put("message", "This routine does not exist");
            JsonNode platform = null;
            for (JsonNode p : state.routineFilters.get("allowed_media_platforms")) if (p.get("key").asText().equals(request.field("platform"))) platform = p;
            String url = String.valueOf(request.field("url")), host = url.replaceAll("^https?://([^/:?#]+).*$", "$1");
            if (platform == null || !url.matches("^https?://.+") || !platform.get("domains").toString().contains("\"" + host + "\"")) {
                return answer(400).put("status", "error").put("message", "This link is not on an allowed platform");
            }
            ArrayNode medias = routine.withArray("medias");
            for (int i = medias.size() - 1; i >= 0; i--) if (medias.get(i).get("platform").get("key").equals(platform.get("key"))) medias.remove(i);
            ObjectNode media = medias.addObject().put("id", routine.get("id").asText() + "-" + platform.get("key").asText())
                    .put("object_id", routine.get("id").asText()).put("url", url);
            media.set("platform", platform);
            ObjectNode answer = answer(200);
            answer.set("results", media);
            return withBase(answer, request);
        });
        backend.on("DELETE", "cosmetics.example", "/api/routine/media/delete", request -> {
            ObjectNode routine = editable(state, request, "routine_id");
            if (routine == null) return Backend.error("This routine does not exist");
            ArrayNode medias = routine.withArray("medias");
            for (int i = medias.size() - 1; i >= 0; i--) if (medias.get(i).get("id").asText().equals(request.field("id"))) medias.remove(i);
            return answer(200);
        });
        // The banner: a picture sent as the multipart file "banner" (served back below), or a picked image as JSON.
        backend.on("POST", "cosmetics.example", "/api/routine/banner", request -> {
            ObjectNode routine = editable(state, request, "routine_id");
            if (routine == null) return answer(404).put("status", "error").put("message", "This routine does not exist");
            ObjectNode banner = Backend.JSON.createObjectNode();
            byte[] picture = request.files.get("banner");
            if (picture != null) {
                if (picture.length < 24 || picture[1] != 'P' || picture[2] != 'N' || picture[3] != 'G') {
                    return answer(400).put("status", "error").put("message", "The banner must be a PNG picture");
                }
                int width = java.nio.ByteBuffer.wrap(picture, 16, 8).getInt(), height = java.nio.ByteBuffer.wrap(picture, 20, 4).getInt();
                String id = routine.get("id").asText();
                state.routineBanners.put(id, picture);
                banner.put("url", "{base}/cosmetics.example/api/routine/banner/" + id + "/" + System.nanoTime()).put("source", "user")
                        .put("width", width).put("height", height);
            } else {
                banner.put("url", request.field("banner_url")).put("link", request.field("banner_link")).put("source", "Unsplash");
                banner.putObject("author").put("name", request.field("banner_author")).put("link", request.field("banner_author_link"));
                ObjectNode placeholder = banner.putObject("placeholder").put("blur_hash", request.field("blur_hash"))
                        .put("blur_hash_width", request.body.path("blur_hash_width").asInt()).put("blur_hash_height", request.body.path("blur_hash_height").asInt());
                placeholder.set("colors", request.body.get("banner_colors"));
            }
            routine.set("banner", banner);
            ObjectNode answer = answer(200);
            answer.putObject("results").set("banner", banner);
            return withBase(answer, request);
        });
        backend.on("GET", "cosmetics.example", "/api/routine/banner/{id}/{version}", request -> state.routineBanners.getOrDefault(request.param(0), new byte[0]));
        backend.on("DELETE", "cosmetics.example", "/api/routine/banner/delete", request -> {
            ObjectNode routine = editable(state, request, "routine_id");
            if (routine == null) return Backend.error("This routine does not exist");
            routine.putNull("banner");
            state.routineBanners.remove(routine.get("id").asText());
            return answer(200);
        });
        // The viewer's social acts: a vote again takes it back, the other one replaces it.
        backend.on("POST", "cosmetics.example", "/api/routine/vote", request -> {
            ObjectNode user = state.user(request), routine = state.routines.get(String.valueOf(request.field("id")));
            if (user == null) return answer(401).put("status", "error").put("message", "Please sign in");
            if (routine == null) return answer(404).put("status", "error").put("message", "This routine does not exist");
            if (editable(state, request, "id") != null) return answer(403).put("status", "error").put("message", "You can't vote for your own routine");
            Map<String, Integer> votes = state.routineVotes.computeIfAbsent(routine.get("id").asText(), k -> new java.util.LinkedHashMap<>());
            int vote = Integer.signum(Integer.parseInt(request.field("vote")));
            if (votes.getOrDefault(user.get("userId").asText(), 0) == vote) votes.remove(user.get("userId").asText());
            else votes.put(user.get("userId").asText(), vote);
            return answer(200);
        });
        backend.on("POST", "cosmetics.example", "/api/routine/favorite/add", request -> favorite(state, request, true));
        backend.on("DELETE", "cosmetics.example", "/api/routine/favorite/delete", request -> favorite(state, request, false));
        // Follows the routine's comments, or stops following them.
        backend.on("POST", "cosmetics.example", "/api/routine/notification", request -> {
            ObjectNode user = state.user(request), routine = state.routines.get(String.valueOf(request.field("id")));
            if (user == null) return answer(401).put("status", "error").put("message", "Please sign in");
            if (routine == null) return answer(404).put("status", "error").put("message", "This routine does not exist");
            String id = routine.get("id").asText(), userId = user.get("userId").asText();
            Set<String> subscribers = state.routineSubscribers.computeIfAbsent(id, k -> new HashSet<>());
            Set<String> left = state.routineUnsubscribed.computeIfAbsent(id, k -> new HashSet<>());
            if (subscribers.remove(userId)) left.add(userId);
            else {
                subscribers.add(userId);
                left.remove(userId);
            }
            return answer(200);
        });
        // Translations are the routine's stored ones (_translations: {lang: {title, description}}); no engine runs here.
        backend.on("POST", "cosmetics.example", "/api/routine/translate", request -> {
            ObjectNode routine = state.routines.get(String.valueOf(request.field("id")));
            if (routine == null) return answer(404).put("status", "error").put("message", "This routine does not exist");
            String to = String.valueOf(request.field("to"));
            JsonNode translation = routine.path("_translations").path(to);
            if (translation.isMissingNode()) return answer(404).put("status", "error").put("message", "No translation into " + to);
            ObjectNode answer = answer(200), results = answer.putObject("results");
            results.set("language_title", routine.get("language_title"));
            results.set("language_description", routine.get("language_description"));
            results.putObject("title_translations").put(to, translation.path("title").asText(routine.get("title").asText()));
            results.putObject("description_translations").put(to, translation.path("description").asText(routine.get("description").asText("")));
            ArrayNode products = results.putArray("products");
            for (JsonNode product : routine.withArray("products")) {
                ObjectNode translated = products.addObject();
                translated.putObject("product").set("ean", product.path("product").path("ean"));
                translated.putObject("description_translations").put(to, product.path("_translations").path(to).asText(product.path("description").asText("")));
            }
            return answer;
        });
        // The stand-in's own banner images (data/unsplash.json), by keyword and routine type, PAGE at a time.
        backend.on("POST", "cosmetics.example", "/api/unsplash/photos/search", request -> {
            String keyword = String.valueOf(request.body.path("keyword").asText("")).toLowerCase().trim(), type = request.field("type");
            List<JsonNode> found = new ArrayList<>();
            for (JsonNode image : State.read("unsplash.json").get("images")) {
                if (image.get("types").toString().contains("\"" + type + "\"") && (keyword.isEmpty() || image.get("keywords").toString().contains(keyword))) found.add(image);
            }
            int from = (request.body.path("page").asInt(1) - 1) * PAGE;
            if (from >= found.size()) return answer(204);
            ObjectNode answer = answer(200);
            answer.putArray("results").addAll(found.subList(from, Math.min(from + PAGE, found.size())));
            return withBase(answer, request);
        });
    }

    static ObjectNode favorite(State state, Backend.Request request, boolean add) {
        ObjectNode user = state.user(request), routine = state.routines.get(String.valueOf(request.field("routine_id")));
        if (user == null) return answer(401).put("status", "error").put("message", "Please sign in");
        if (routine == null) return answer(404).put("status", "error").put("message", "This routine does not exist");
        Set<String> favorites = state.routineFavorites.computeIfAbsent(user.get("userId").asText(), k -> new java.util.LinkedHashSet<>());
        if (add) favorites.add(routine.get("id").asText());
        else favorites.remove(routine.get("id").asText());
        return answer(200);
    }

    static boolean owner(ObjectNode routine, ObjectNode user) {
        return user != null && routine.get("user").get("userId").asText().equals(user.get("userId").asText());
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
        copy.remove("_translations");
        ObjectNode stats = (ObjectNode) copy.get("stats");
        int plus = 0, minus = 0;
        for (int v : state.routineVotes.getOrDefault(id, Map.of()).values()) if (v > 0) plus++; else minus++;
        stats.putObject("vote").put("count", plus - minus).put("formattedCount", String.valueOf(plus - minus));
        stats.putObject("vote_plus").put("count", plus).put("formattedCount", String.valueOf(plus));
        stats.putObject("vote_minus").put("count", minus).put("formattedCount", String.valueOf(minus));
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

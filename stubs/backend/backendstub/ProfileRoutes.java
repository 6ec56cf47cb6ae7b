/*
 * Registers profile handlers on the Backend that read and change the user ObjectNodes and the
 * follow, block and subscription maps in the shared State. A later profile answer shows the
 * viewer's follow and block flags and counts taken from those maps and from comments, photo
 * collections, product changes and contribution votes. The follow, block and subscription lists
 * are paged twenty at a time and answer code 204 once the page starts past the end.
 */
package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Profiles of service.example: a user's public profile, bio, avatar (kept in memory, served under /avatars/),
 * social links, follow and block (also on backend.example) with their lists, and user reports (part of the backend stand-in).
 */
class ProfileRoutes {

    static final int PER_PAGE = 20;

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("GET", "service.example", "/api/account/profil/{id}", request -> {
            ObjectNode viewer = state.user(request), user = state.users.get(request.param(0));
            if (user == null) return Backend.error("This user does not exist");
            ObjectNode answer = Backend.ok().put("code", 200);
            answer.set("user", profile(state, viewer, user));
            answer.set("allowed_media_platforms", platforms(request));
            return answer;
        });
        backend.on("PUT", "service.example", "/api/account/profil/edit", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            user.with("profil").put("bio", request.field("bio"));
            return Backend.ok().put("code", 200);
        });
        backend.on("POST", "service.example", "/api/account/avatar", request -> {
            ObjectNode user = state.user(request);
            byte[] picture = request.files.get("avatar");
            if (user == null || picture == null || picture.length == 0) return Backend.error("No picture received");
            String name = user.get("userId").asText() + "-" + System.nanoTime() + ".png";
            state.avatars.put(name, picture);
            String url = request.base + "/avatars/" + name;
            user.with("avatar").put("avatar", url).put("timestamp", System.currentTimeMillis() / 1000);
            return Backend.ok().put("code", 200).put("avatar_url", url);
        });
        backend.on("DELETE", "service.example", "/api/account/avatar", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            user.with("avatar").putNull("avatar");
            return Backend.ok().put("code", 200);
        });
        backend.on("GET", "avatars", "/{name}", request -> state.avatars.getOrDefault(request.param(0), new byte[0]));
        backend.on("POST", "service.example", "/api/account/profil/media/add", request -> media(state, request, false));
        backend.on("POST", "service.example", "/api/account/profil/media/edit", request -> media(state, request, true));
        backend.on("DELETE", "service.example", "/api/account/profil/media/delete", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            ArrayNode medias = user.with("profil").withArray("medias");
            for (int i = 0; i < medias.size(); i++) {
                if (medias.get(i).get("id").asText().equals(request.field("id"))) {
                    medias.remove(i);
                    return Backend.ok();
                }
            }
            return Backend.error("No such link");
        });
        for (String host : new String[]{"backend.example", "service.example"}) {
            backend.on("POST", host, "/api/account/follow", request -> toggle(state, request, state.followedUsers));
            backend.on("POST", host, "/api/account/block", request -> toggle(state, request, state.blockedUsers));
        }
        backend.on("GET", "service.example", "/api/account/follow", request -> list(state, request, state.followedUsers));
        backend.on("GET", "service.example", "/api/account/block", request -> list(state, request, state.blockedUsers));
        backend.on("GET", "cosmetics.example", "/api/product/subscription", request -> subscriptions(state, request, "produit/"));
        backend.on("GET", "cosmetics.example", "/api/topic/subscription", request -> subscriptions(state, request, "topic/"));
        backend.on("DELETE", "cosmetics.example", "/api/account/subscription", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            state.subscribers.forEach((key, users) -> { if (key.startsWith("produit/")) users.remove(user.get("userId").asText()); });
            return Backend.ok().put("code", 200);
        });
        backend.on("POST", "service.example", "/api/user/flag", request -> {
            ObjectNode user = state.user(request);
            String message = request.field("message");
            if (!state.users.containsKey(request.field("id")) || message == null || message.trim().isEmpty()) return Backend.error("Nothing to report");
            state.userFlags.add(Backend.JSON.createObjectNode().put("id", request.field("id")).put("message", message)
                    .put("by", user == null ? null : user.get("userId").asText()));
            return Backend.ok();
        });
    }

    /** The platforms a profile may link to, from the data file, with their icons served by the stand-in. */
    static JsonNode platforms(Backend.Request request) throws Exception {
        return Backend.JSON.readTree(Backend.JSON.writeValueAsString(State.read("media_platforms.json")).replace("{base}", request.base));
    }

    /** The user as another (or the same) user sees the profile: no account fields, the viewer's flags, the figures. */
    static ObjectNode profile(State state, ObjectNode viewer, ObjectNode user) {
        String id = user.get("userId").asText(), me = viewer == null ? "" : viewer.get("userId").asText();
        ObjectNode out = Backend.JSON.createObjectNode().put("userId", id).put("username", user.get("username").asText())
                .put("created_at", user.get("created_at").asLong());
        out.set("avatar", user.get("avatar"));
        out.set("badges", user.has("badges") ? user.get("badges") : Backend.JSON.createArrayNode());
        out.set("profil", user.with("profil"));
        out.put("is_followed", state.followedUsers.getOrDefault(me, new HashSet<>()).contains(id))
                .put("is_blocked", state.blockedUsers.getOrDefault(me, new HashSet<>()).contains(id));
        int followers = 0, comments = 0;
        for (Set<String> followed : state.followedUsers.values()) followers += followed.contains(id) ? 1 : 0;
        for (ObjectNode comment : state.comments.values()) comments += comment.get("id_users").asText().equals(id) ? 1 : 0;
        ObjectNode stats = out.putObject("stats");
        count(stats, "count_photos", (int) state.photoCollections.stream().filter(c -> c.get("photos").path(0).path("userId").asText().equals(id)).count());
        count(stats, "count_contribute", (int) (state.productChanges.stream().filter(c -> c.get("userId").asText().equals(id)).count()
                + state.contributionVotes.stream().filter(v -> v.get("userId").asText().equals(id)).count()));
        count(stats, "count_followers", followers);
        count(stats, "count_following", state.followedUsers.getOrDefault(id, new HashSet<>()).size());
        count(stats, "count_comments", comments);
        return out;
    }

    private static void count(ObjectNode stats, String key, int count) {
        stats.putObject(key).put("count", count).put("formattedCount", String.valueOf(count));
    }

    private static Object media(State state, Backend.Request request, boolean edit) throws Exception {
        ObjectNode user = state.user(request);
        if (user == null) return Backend.error("Session expired");
        JsonNode platform = null;
        for (JsonNode candidate : platforms(request)) {
            if (candidate.get("key").asText().equals(request.field("platform"))) platform = candidate;
        }
        String url = request.field("url");
        if (platform == null || url == null || !url.startsWith("http")) return Backend.error("This link is not valid");
        ArrayNode medias = user.with("profil").withArray("medias");
        ObjectNode media = null;
        for (JsonNode existing : medias) {
            if (existing.get("platform").get("key").equals(platform.get("key"))) media = (ObjectNode) existing;
        }
        if (media == null) {
            if (edit) return Backend.error("No such link");
            media = medias.addObject().put("id", String.valueOf(state.nextMediaId++)).put("object_id", user.get("userId").asText());
        }
        media.put("url", url).set("platform", platform);
        ObjectNode answer = Backend.ok().put("code", 200);
        answer.set("results", media);
        return answer;
    }

    private static Object toggle(State state, Backend.Request request, java.util.Map<String, Set<String>> relation) {
        ObjectNode user = state.user(request);
        String other = request.field("id_users");
        if (user == null || !state.users.containsKey(other)) return Backend.error("This user does not exist");
        Set<String> set = relation.computeIfAbsent(user.get("userId").asText(), k -> new HashSet<>());
        if (!set.remove(other)) set.add(other);
        return Backend.ok().put("code", 200);
    }

    private static Object list(State state, Backend.Request request, java.util.Map<String, Set<String>> relation) {
        ObjectNode user = state.user(request);
        if (user == null) return Backend.error("Session expired");
        List<String> ids = new ArrayList<>(relation.getOrDefault(user.get("userId").asText(), new HashSet<>()));
        int page = request.field("page") == null ? 1 : Integer.parseInt(request.field("page"));
        int from = (page - 1) * PER_PAGE;
        if (from >= ids.size()) return Backend.ok().put("code", 204);
        ObjectNode answer = Backend.ok().put("code", 200);
        ArrayNode results = answer.putArray("results");
        for (String id : ids.subList(from, Math.min(ids.size(), from + PER_PAGE))) results.add(profile(state, user, state.users.get(id)));
        return answer;
    }

    /** The products ("produit/") or topics ("topic/") whose comments the user follows, a page at a time. */
    private static Object subscriptions(State state, Backend.Request request, String type) {
        ObjectNode user = state.user(request);
        if (user == null) return Backend.error("Session expired");
        List<ObjectNode> rows = new ArrayList<>();
        state.subscribers.forEach((key, users) -> {
            if (!key.startsWith(type) || !users.contains(user.get("userId").asText())) return;
            String id = key.substring(type.length());
            if (type.equals("topic/") && state.topics.containsKey(id)) rows.add(TopicRoutes.view(state, user, state.topics.get(id)));
            for (ObjectNode product : state.products.values()) {
                if (type.equals("produit/") && product.get("id").asText().equals(id)) rows.add(ProductRoutes.item(state, product, request).set("eans", product.get("eans")));
            }
        });
        int page = request.field("page") == null ? 1 : Integer.parseInt(request.field("page")), from = (page - 1) * PER_PAGE;
        if (from >= rows.size()) return Backend.ok().put("code", 204);
        ObjectNode answer = Backend.ok().put("code", 200);
        answer.putArray("results").addAll(rows.subList(from, Math.min(rows.size(), from + PER_PAGE)));
        return answer;
    }
}

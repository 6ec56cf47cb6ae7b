package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The backend stand-in's memory: users, sessions and the config (part of the backend stand-in). */
public class State {

    public final Map<String, ObjectNode> users = new LinkedHashMap<>();
    public final Map<String, String> passwords = new LinkedHashMap<>();
    public final Map<String, String> sessions = new LinkedHashMap<>();
    public ObjectNode config;
    private int nextUserId = 1;

    // Routines area. routines: id -> the routine as routine/get answers it ("results"), bathrooms too
    // (type "bathroom"); its "products" array holds RoutineProduct objects as the app reads them
    // ({id, step, product:{id, ean:[..], nom_produit, ...}, ...}). The viewer's own flags (is_like,
    // is_dislike, is_favorite, is_subscribed) are not stored in it but computed from the maps below
    // when answering (RoutineRoutes.view). routineFilters: data/routine_filters.json (filters and
    // otherFilters of the creation form and the search, the media platforms and publication rules).
    public final Map<String, ObjectNode> routines = new LinkedHashMap<>();
    public final Map<String, Map<String, Integer>> routineVotes = new LinkedHashMap<>();      // routine id -> user id -> 1|-1
    public final Map<String, Set<String>> routineFavorites = new LinkedHashMap<>();          // user id -> routine ids
    public final Map<String, Set<String>> routineSubscribers = new LinkedHashMap<>();        // routine id -> user ids following its comments
    public final Map<String, Set<String>> routineUnsubscribed = new LinkedHashMap<>();       // routine id -> user ids who left on purpose
    public ObjectNode routineFilters;
    public int nextRoutineId = 1;

    State() {
        reset();
    }

    /** Back to the data files' state: no users, no sessions, the shipped config. */
    public void reset() {
        users.clear();
        passwords.clear();
        sessions.clear();
        nextUserId = 1;
        config = (ObjectNode) read("config.json");
        // routines area
        routines.clear();
        routineVotes.clear();
        routineFavorites.clear();
        routineSubscribers.clear();
        routineUnsubscribed.clear();
        routineFilters = (ObjectNode) read("routine_filters.json");
        nextRoutineId = 1;
    }

    public static JsonNode read(String name) {
        try {
            return Backend.JSON.readTree(new File(Backend.DATA, name));
        } catch (IOException e) {
            throw new IllegalStateException("stand-in data " + name, e);
        }
    }

    /** A new account, as sign-up makes it; returns the user's id. */
    public String register(String username, String email, String password) {
        String id = String.valueOf(nextUserId++);
        ObjectNode user = Backend.JSON.createObjectNode();
        user.put("userId", id).put("username", username).put("email", email).putNull("google_id")
                .put("hasPassword", password != null).put("revenuecat_app_user_id", "user-" + id)
                .put("created_at", System.currentTimeMillis() / 1000).put("cgu", true).put("cgu_routine", true);
        user.putObject("avatar").putNull("avatar").put("letter", username.substring(0, 1).toUpperCase())
                .put("hexa", "#3F51B5").put("timestamp", System.currentTimeMillis() / 1000);
        user.putArray("permissions");
        user.putArray("roles");
        user.putObject("notifications").put("count", 0);
        user.putObject("photos").put("pendingCount", 0);
        users.put(id, user);
        passwords.put(id, password);
        return id;
    }

    public ObjectNode findUser(String usernameOrEmail) {
        for (ObjectNode user : users.values()) {
            if (user.get("username").asText().equalsIgnoreCase(usernameOrEmail) || user.get("email").asText().equalsIgnoreCase(usernameOrEmail)) {
                return user;
            }
        }
        return null;
    }

    /** Opens a session for the user: the sign-in answer (the user with its session fields). */
    public ObjectNode signIn(ObjectNode user) {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, user.get("userId").asText());
        ObjectNode answer = user.deepCopy();
        answer.put("status", "success").put("session_id", sessionId).put("session_key", UUID.randomUUID().toString())
                .put("session_expire_at", (int) (System.currentTimeMillis() / 1000) + 30 * 24 * 3600);
        return answer;
    }

    /** The signed-in user of a request, or null. */
    public ObjectNode user(Backend.Request request) {
        String id = request.session == null ? null : sessions.get(request.session);
        return id == null ? null : users.get(id);
    }

    /** A new routine or bathroom (type) of the user, private, with the default filters, kept in routines. */
    public ObjectNode newRoutine(ObjectNode user, String type) {
        String id = String.valueOf(nextRoutineId++), hash = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        ObjectNode routine = Backend.JSON.createObjectNode();
        routine.put("id", id).put("hash", hash).put("type", type).put("title", "").putNull("description").putNull("banner")
                .put("created_at", System.currentTimeMillis() / 1000).put("published_at", 0)
                .put("share_link", "https://app.example/" + type + "/" + id + "-" + hash)
                .put("invite_link", "https://app.example/bathroom/invite/" + id + "-" + hash)
                .put("status", "published").put("is_refused", false).put("is_banned", false).put("is_comments_disabled", false)
                .putNull("refused_reasons").putNull("ban_reason");
        ObjectNode owner = routine.putObject("user");
        for (String field : new String[]{"userId", "username", "avatar", "permissions", "roles"}) owner.set(field, user.get(field));
        routine.set("filters", routineFilters.get("filters").deepCopy());
        routine.set("otherFilters", routineFilters.get("otherFilters").deepCopy());
        ObjectNode stats = routine.putObject("stats");
        for (String stat : new String[]{"vote", "produit", "vues", "commentaire", "vote_plus", "vote_minus"}) {
            stats.putObject(stat).put("count", 0).put("formattedCount", "0");
        }
        routine.putArray("access");
        routine.putArray("medias");
        routine.putArray("categories");
        routine.putArray("products");
        routines.put(id, routine);
        return routine;
    }
}

package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The backend stand-in's memory: users, sessions and the config (part of the backend stand-in). */
public class State {

    public final Map<String, ObjectNode> users = new LinkedHashMap<>();
    public final Map<String, String> passwords = new LinkedHashMap<>();
    public final Map<String, String> sessions = new LinkedHashMap<>();
    public ObjectNode config;
    private int nextUserId = 1;

    // Bathroom area: ids of products in routines and of bathroom categories, images sent with manual products.
    public int nextRoutineProductId = 1, nextCategoryId = 1;
    public final Map<String, byte[]> routineProductImages = new LinkedHashMap<>();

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
        // bathroom area
        nextRoutineProductId = 1;
        nextCategoryId = 1;
        routineProductImages.clear();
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
}

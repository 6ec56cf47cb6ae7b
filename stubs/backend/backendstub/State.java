package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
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

    // comments (CommentRoutes): comments by id (each keeps its object in _type and _object), votes by comment
    // then user, flags by comment, messages each user blocked
    public final Map<String, ObjectNode> comments = new LinkedHashMap<>();
    public final Map<String, Map<String, Integer>> commentVotes = new HashMap<>();
    public final Map<String, Set<String>> commentFlags = new HashMap<>();
    public final Map<String, Set<String>> blockedComments = new HashMap<>();
    public int nextCommentId = 1;
    // users each user follows or blocks (by user id), which comments show
    public final Map<String, Set<String>> followedUsers = new HashMap<>();
    public final Map<String, Set<String>> blockedUsers = new HashMap<>();
    // who follows the comments of an object ("topic/12", "routine/3"), and who stopped by hand
    public final Map<String, Set<String>> subscribers = new HashMap<>();
    public final Map<String, Set<String>> unsubscribed = new HashMap<>();
    // forum (TopicRoutes): topics by id (message in comments, id in _message), their pictures, who keeps them
    public final Map<String, ObjectNode> topics = new LinkedHashMap<>();
    public final Map<String, byte[]> topicImages = new HashMap<>();
    public final Map<String, Set<String>> topicFavorites = new HashMap<>();
    public int nextTopicId = 1;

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
        // comments
        comments.clear();
        commentVotes.clear();
        commentFlags.clear();
        blockedComments.clear();
        nextCommentId = 1;
        followedUsers.clear();
        blockedUsers.clear();
        subscribers.clear();
        unsubscribed.clear();
        topics.clear();
        topicImages.clear();
        topicFavorites.clear();
        nextTopicId = 1;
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

    /** How many comments (replies included) one object has, as its stats show: type "routine", "produit" or "topic". */
    public int commentCount(String type, String id) {
        int count = 0;
        for (ObjectNode comment : comments.values()) {
            if (type.equals(comment.get("_type").asText()) && id.equals(comment.get("_object").asText())) count++;
        }
        return count;
    }
}

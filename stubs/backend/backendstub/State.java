package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The backend stand-in's memory: users, sessions and the config (part of the backend stand-in). */
public class State {

    public final Map<String, ObjectNode> users = new LinkedHashMap<>();
    public final Map<String, String> passwords = new LinkedHashMap<>();
    public final Map<String, String> sessions = new LinkedHashMap<>();
    public ObjectNode config;
    // home banners: clicks on each banner's button, by banner id (stats/click/banner)
    public final Map<String, Integer> bannerClicks = new LinkedHashMap<>();
    private int nextUserId = 1;
    // photos (PhotoRoutes): photo collections sent, newest first, the sent files by photo id, the EANs locked for the ingredient zone
    public final List<ObjectNode> photoCollections = new ArrayList<>();
    public final Map<String, byte[]> photoFiles = new HashMap<>();
    public final Map<String, String> traitementLocks = new HashMap<>();
    // history and favorites (HistoryRoutes)
    public final List<ObjectNode> history = new ArrayList<>();
    public int nextHistoryId = 1;
    // profiles (ProfileRoutes): avatars by file name, user reports; follows and blocks are in followedUsers, blockedUsers
    public final Map<String, byte[]> avatars = new HashMap<>();
    public final List<ObjectNode> userFlags = new ArrayList<>();
    public int nextMediaId = 1;

    // account: security codes sent by mail (email -> code), push tokens (userId -> register body),
    // notification messages (userId -> list), the routine publication rules that cgu_routine accepts
    public final Map<String, String> codes = new LinkedHashMap<>();
    public final Map<String, JsonNode> pushTokens = new LinkedHashMap<>();
    public final Map<String, ArrayNode> messages = new LinkedHashMap<>();
    public ObjectNode publicationRules;
    private int nextMessageId = 1;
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

    // product area: products.json by main EAN, ingredients.json by id, and each user's vote
    // ("like" or "dislike") by product id
    public final Map<String, ObjectNode> products = new LinkedHashMap<>();
    public final Map<Integer, ObjectNode> ingredients = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> productVotes = new LinkedHashMap<>();
    // answers to contribution questions: {ean, type, id, vote, time, userId}
    public final List<ObjectNode> contributionVotes = new ArrayList<>();
    // changes to products that users suggest (product/update), kept for review: the request with its userId
    public final List<ObjectNode> productChanges = new ArrayList<>();
    // favorites (FavoritesRoutes): {id, userId, ean, categories [category ids], created_at}, categories {id, userId, name}
    public final List<ObjectNode> favorites = new ArrayList<>();
    public final List<ObjectNode> favoriteCategories = new ArrayList<>();
    public int nextFavoriteId = 1;

    // Routines area. routines: id -> the routine as routine/get answers it ("results"), bathrooms too
    // (type "bathroom"); its "products" array holds RoutineProduct objects as the app reads them
    // ({id, step, product:{id, ean:[..], nom_produit, ...}, ...}). The viewer's own flags (is_like,
    // is_dislike, is_favorite, is_subscribed) are not stored in it but computed from the maps below
    // when answering (RoutineRoutes.view). routineFilters: data/routine_filters.json (filters and
    // otherFilters of the creation form and the search, the media platforms).
    public final Map<String, ObjectNode> routines = new LinkedHashMap<>();
    public final Map<String, Map<String, Integer>> routineVotes = new LinkedHashMap<>();      // routine id -> user id -> 1|-1
    public final Map<String, Set<String>> routineFavorites = new LinkedHashMap<>();          // user id -> routine ids
    public final Map<String, Set<String>> routineSubscribers = new LinkedHashMap<>();        // routine id -> user ids following its comments
    public final Map<String, Set<String>> routineUnsubscribed = new LinkedHashMap<>();       // routine id -> user ids who left on purpose
    public final Map<String, byte[]> routineBanners = new LinkedHashMap<>();                   // routine id -> the PNG sent as its banner
    public ObjectNode routineFilters;
    public int nextRoutineId = 1;
    // search area: each user's analyses by id, and the text a test gave for a picture, by its average colour (0xRRGGBB)
    public final Map<Integer, ObjectNode> predictions = new LinkedHashMap<>();
    public final Map<Integer, String> ocrTexts = new LinkedHashMap<>();
    public int nextPredictionId = 1;
    public final Map<Integer, byte[]> predictionImages = new HashMap<>();                      // analysis id -> the picture sent with it
    // the statistics posted after each first page of a product search (search/keywords), as sent
    public final List<ObjectNode> searchKeywords = new ArrayList<>();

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
        bannerClicks.clear();
        // account
        codes.clear();
        pushTokens.clear();
        messages.clear();
        nextMessageId = 1;
        publicationRules = Backend.JSON.createObjectNode().put("title", "Publication rules").put("text", "Share only your own routines.").put("version", 1);
        // product area
        products.clear();
        for (JsonNode product : read("products.json").get("products")) products.put(product.get("ean").asText(), (ObjectNode) product);
        ingredients.clear();
        for (JsonNode ingredient : read("ingredients.json").get("ingredients")) ingredients.put(ingredient.get("id").asInt(), (ObjectNode) ingredient);
        productVotes.clear();
        contributionVotes.clear();
        productChanges.clear();
        searchKeywords.clear();
        favorites.clear();
        favoriteCategories.clear();
        nextFavoriteId = 1;
        // photos (PhotoRoutes)
        photoCollections.clear();
        photoFiles.clear();
        traitementLocks.clear();
        // history and favorites (HistoryRoutes)
        history.clear();
        nextHistoryId = 1;
        avatars.clear();
        userFlags.clear();
        nextMediaId = 1;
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
        // routines area
        routines.clear();
        routineVotes.clear();
        routineFavorites.clear();
        routineSubscribers.clear();
        routineUnsubscribed.clear();
        routineBanners.clear();
        routineFilters = (ObjectNode) read("routine_filters.json");
        nextRoutineId = 1;
        // search area
        predictions.clear();
        ocrTexts.clear();
        nextPredictionId = 1;
        predictionImages.clear();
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
                .put("created_at", System.currentTimeMillis() / 1000).putNull("cgu").putNull("cgu_routine");
        user.putObject("avatar").putNull("avatar").put("letter", username.substring(0, 1).toUpperCase())
                .put("hexa", "#3F51B5").put("timestamp", System.currentTimeMillis() / 1000);
        user.putArray("permissions");
        user.putArray("roles");
        SearchRoutes.restrictions(user); // search area: no restriction of any type yet
        user.putObject("notifications").put("count", 0);
        user.putObject("photos").put("pendingCount", 0);
        ArrayNode settings = user.putArray("settings");
        for (String[] setting : new String[][]{{"offline_sync_products", "0"}, {"offline_sync_photos", "0"}, {"allow_mobile_data_offline_sync", "1"}, {"auto_upload", "1"}}) {
            settings.addObject().put("name", setting[0]).put("type", "switch").put("value", setting[1]);
        }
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

    /** A notification message for the user (account), as the app's notification center lists it; raises the user's count. */
    public ObjectNode notify(String userId, String title, String action, String field, String value) {
        ObjectNode message = messages.computeIfAbsent(userId, id -> Backend.JSON.createArrayNode()).insertObject(0);
        int id = nextMessageId++;
        message.put("id", id).put("title", title).put("updated_at", System.currentTimeMillis() / 1000);
        ObjectNode notification = message.putArray("notifications").addObject();
        notification.putArray("id").add(id);
        notification.put("hash", "n" + id).put("isRead", false).put("title", title).put("body", title).put("action", action)
                .put("updated_at", System.currentTimeMillis() / 1000);
        if (field != null) notification.put(field, value);
        ObjectNode count = (ObjectNode) users.get(userId).get("notifications");
        count.put("count", count.get("count").asInt() + 1);
        return message;
    }

    /** The product one of whose EANs is ean, or null (product area). */
    public ObjectNode product(String ean) {
        for (ObjectNode product : products.values()) {
            for (JsonNode e : product.get("eans")) if (e.asText().equals(ean)) return product;
        }
        return null;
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

    /** A new routine or bathroom (type) of the user, private, with the default filters, kept in routines. */
    public ObjectNode newRoutine(ObjectNode user, String type) {
        String id = String.valueOf(nextRoutineId++), hash = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        ObjectNode routine = Backend.JSON.createObjectNode();
        routine.put("id", id).put("hash", hash).put("type", type).put("title", "").putNull("description").putNull("banner")
                .put("created_at", System.currentTimeMillis() / 1000).put("published_at", 0)
                .put("share_link", "https://app.example/" + type + "/" + id + "-" + hash)
                .put("invite_link", "https://cosmetics-app.example/bathroom/invite/" + id + "-" + hash)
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

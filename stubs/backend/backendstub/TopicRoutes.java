package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The forum of cosmetics.example /api/topic*: themes (data/topic-themes.json), search of the timeline, post and
 * edit a topic (multipart, with its picture), read, subscribe, solved, favorite, translate and delete; and
 * backend.example /api/commentaire/list, the topics of a profile (part of the backend stand-in). A topic's message
 * is a comment of type "topic_message" (CommentRoutes), its answers comments of type "topic". There is no
 * translation engine here: translate answers from a topic's stored _translations (language to title).
 */
class TopicRoutes {

    private static final List<String> OWN_THEMES = List.of("all-discussions", "my-discussions", "mes-favoris", "my-follow-user");

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("GET", "cosmetics.example", "/api/topic/themes", request -> {
            ObjectNode answer = Backend.ok().put("code", 200);
            answer.set("results", State.read("topic-themes.json"));
            return answer;
        });
        backend.on("POST", "cosmetics.example", "/api/topic/search", request -> {
            ObjectNode viewer = state.user(request);
            String keywords = request.field("keywords") == null ? "" : request.field("keywords").trim().toLowerCase(Locale.ROOT);
            boolean exact = "true".equals(request.field("exact"));
            List<ObjectNode> found = new ArrayList<>(), inTheme = new ArrayList<>();
            for (ObjectNode topic : state.topics.values()) {
                if (!inTheme(state, viewer, topic, request.field("theme"))) continue;
                inTheme.add(topic);
                String text = (topic.get("title").asText() + " " + message(state, topic)).toLowerCase(Locale.ROOT);
                if (keywords.isEmpty() || (exact ? text.contains(keywords) : List.of(text.split("\\W+")).containsAll(List.of(keywords.split("\\W+"))))) {
                    found.add(topic);
                }
            }
            found.sort(Comparator.comparingLong(t -> -activity(state, t)));
            // "relevance": most keyword hits first, latest activity among equals
            if ("relevance".equals(request.field("sort"))) found.sort(Comparator.comparingInt(t -> -hits(state, t, keywords)));
            String cursor = request.field("cursorMark");
            int from = cursor == null || cursor.equals("*") ? 0 : Integer.parseInt(cursor);
            int rows = request.field("row") == null ? 24 : Integer.parseInt(request.field("row"));
            ObjectNode answer = Backend.ok().put("code", 200).put("numFound", found.size())
                    .put("cursorMark", String.valueOf(Math.min(from + rows, found.size())));
            ArrayNode results = answer.putArray("results");
            for (ObjectNode topic : found.subList(Math.min(from, found.size()), Math.min(from + rows, found.size()))) {
                results.add(view(state, viewer, topic));
            }
            if (found.isEmpty() && !keywords.isEmpty()) answer.put("searchSuggestion", suggestion(state, inTheme, keywords));
            return answer;
        });
        backend.on("POST", "cosmetics.example", "/api/topic", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            String title = request.field("title"), message = request.field("message"), theme = request.field("theme");
            if (title == null || title.trim().isEmpty() || message == null || message.trim().isEmpty()) {
                return Backend.error("A title and a message are required");
            }
            if (theme == null || OWN_THEMES.contains(theme) || !State.read("topic-themes.json").toString().contains("\"id\":\"" + theme + "\"")) {
                return Backend.error("Choose a theme for the topic");
            }
            ObjectNode topic;
            if (request.field("id") != null) {
                topic = state.topics.get(request.field("id"));
                if (topic == null || !topic.get("user_id").asText().equals(user.get("userId").asText())) {
                    return Backend.error("You can only edit your own topics");
                }
                state.comments.get(topic.get("_message").asText()).put("commentaire", message).put("edited_at", System.currentTimeMillis() / 1000);
            } else {
                String id = String.valueOf(state.nextTopicId++);
                topic = Backend.JSON.createObjectNode().put("id", Integer.parseInt(id)).put("type", "topic")
                        .put("user_id", user.get("userId").asInt()).put("author", user.get("username").asText())
                        .put("created_at", System.currentTimeMillis() / 1000).put("is_solved", false)
                        .put("topic_link", "https://cosmetics-app.example/topic/" + id).put("image", "");
                topic.set("avatar", user.get("avatar"));
                topic.putObject("_translations");
                String messageId = String.valueOf(state.nextCommentId++);
                ObjectNode first = Backend.JSON.createObjectNode().put("id_auto", messageId).put("commentaire", message).putNull("id_ref")
                        .put("id_users", user.get("userId").asInt()).put("username", user.get("username").asText())
                        .put("created_at", System.currentTimeMillis() / 1000).put("edited_at", 0).put("is_private", false)
                        .put("is_first", true).put("_type", "topic_message").put("_object", id);
                first.set("avatar", user.get("avatar"));
                first.putArray("badges");
                first.putObject("_translations");
                state.comments.put(messageId, first);
                topic.put("_message", messageId);
                state.topics.put(id, topic);
            }
            topic.put("title", title.trim());
            topic.putArray("themes").add(theme);
            if ("1".equals(request.field("is_image_deleted"))) topic.put("image", "");
            if (request.files.containsKey("image")) {
                state.topicImages.put(topic.get("id").asText(), request.files.get("image"));
                topic.put("image", request.base + "/cosmetics.example/api/topic/" + topic.get("id").asText() + "/image");
            }
            ObjectNode answer = Backend.ok().put("code", 200);
            answer.set("results", view(state, user, topic));
            return answer;
        });
        backend.on("GET", "cosmetics.example", "/api/topic/{id}/image", request -> state.topicImages.get(request.param(0)));
        backend.on("GET", "cosmetics.example", "/api/topic/{id}", request -> {
            ObjectNode topic = state.topics.get(request.param(0));
            if (topic == null) return Backend.error("This topic no longer exists").put("code", 404);
            ObjectNode answer = Backend.ok().put("code", 200);
            answer.set("results", view(state, state.user(request), topic));
            return answer;
        });
        backend.on("DELETE", "cosmetics.example", "/api/topic/{id}", request -> {
            ObjectNode topic = own(state, request, request.param(0));
            if (topic == null) return Backend.error("You can only delete your own topics");
            state.topics.remove(request.param(0));
            state.comments.values().removeIf(c -> request.param(0).equals(c.get("_object").asText()) && c.get("_type").asText().startsWith("topic"));
            return Backend.ok();
        });
        backend.on("POST", "cosmetics.example", "/api/topic/notification", request -> {
            ObjectNode user = state.user(request), topic = state.topics.get(request.field("id"));
            if (user == null || topic == null) return Backend.error("Unknown topic");
            String key = "topic/" + request.field("id"), me = user.get("userId").asText();
            if (subscribed(state, user, topic)) {
                state.subscribers.get(key).remove(me);
                state.unsubscribed.computeIfAbsent(key, k -> new HashSet<>()).add(me);
            } else {
                state.subscribers.computeIfAbsent(key, k -> new HashSet<>()).add(me);
                state.unsubscribed.getOrDefault(key, new HashSet<>()).remove(me);
            }
            return Backend.ok();
        });
        backend.on("POST", "cosmetics.example", "/api/topic/solved", request -> {
            ObjectNode topic = own(state, request, request.field("id"));
            if (topic == null) return Backend.error("Only the author marks a topic solved");
            topic.put("is_solved", "mark".equals(request.field("action")));
            return Backend.ok();
        });
        backend.on("POST", "cosmetics.example", "/api/topic/favorite", request -> {
            ObjectNode user = state.user(request);
            if (user == null || !state.topics.containsKey(request.field("id"))) return Backend.error("Unknown topic");
            Set<String> fans = state.topicFavorites.computeIfAbsent(request.field("id"), k -> new HashSet<>());
            if ("add".equals(request.field("action"))) fans.add(user.get("userId").asText());
            else fans.remove(user.get("userId").asText());
            return Backend.ok().put("code", 200).put("is_favorite", fans.contains(user.get("userId").asText()));
        });
        backend.on("POST", "cosmetics.example", "/api/topic/translate", request -> {
            ObjectNode topic = state.topics.get(request.field("id"));
            JsonNode translation = topic == null ? null : topic.path("_translations").get(request.field("to"));
            if (translation == null) return Backend.error("No translation into " + request.field("to") + " for this topic");
            ObjectNode answer = Backend.ok();
            answer.putObject("results").put("translation", translation.asText());
            return answer;
        });
        backend.on("GET", "backend.example", "/api/commentaire/list", request -> {
            ObjectNode viewer = state.user(request);
            String author = request.field("topicAuthorId"), theme = request.field("themeId");
            String commenter = request.field("lastCommentUserId") != null ? request.field("lastCommentUserId") : request.field("userId");
            List<ObjectNode> threads = new ArrayList<>(); // as the viewer reads them, with their time of activity
            for (ObjectNode topic : state.topics.values()) {
                ObjectNode last = last(state, topic);
                if ((author == null || author.equals(topic.get("user_id").asText()))
                        && (theme == null || topic.get("themes").toString().contains("\"" + theme + "\""))
                        && (commenter == null || (last != null && commenter.equals(last.get("id_users").asText())))) threads.add(view(state, viewer, topic).put("_at", activity(state, topic)));
            }
            // a user's activity also holds the products whose latest comment is theirs
            for (ObjectNode product : author == null && theme == null && commenter != null ? state.products.values() : new ArrayList<ObjectNode>()) {
                ObjectNode last = null;
                for (ObjectNode comment : state.comments.values()) {
                    if ("produit".equals(comment.get("_type").asText()) && product.get("id").asText().equals(comment.get("_object").asText())) last = comment;
                }
                if (last == null || !commenter.equals(last.get("id_users").asText())) continue;
                ObjectNode item = ProductRoutes.item(state, product, request).put("type", "produit").put("_at", last.get("created_at").asLong() * 100000 + product.get("id").asInt());
                item.remove("ean");
                item.set("eans", product.get("eans"));
                threads.add(item.set("last_comment", CommentRoutes.view(state, viewer, last, false)));
            }
            threads.sort(Comparator.comparingLong(t -> -t.get("_at").asLong()));
            for (ObjectNode thread : threads) {
                thread.remove("_at");
                // a topic without answers: its opening message is its latest
                if (!thread.has("last_comment")) thread.set("last_comment", thread.get("first_comment"));
            }
            return page(threads, request.field("page"));
        });
    }

    private static ObjectNode own(State state, Backend.Request request, String id) {
        ObjectNode user = state.user(request), topic = id == null ? null : state.topics.get(id);
        return user == null || topic == null || !topic.get("user_id").asText().equals(user.get("userId").asText()) ? null : topic;
    }

    private static String message(State state, ObjectNode topic) {
        return state.comments.get(topic.get("_message").asText()).get("commentaire").asText();
    }

    /** How many times the keywords' words occur in the topic's title and message. */
    private static int hits(State state, ObjectNode topic, String keywords) {
        List<String> words = List.of((topic.get("title").asText() + " " + message(state, topic)).toLowerCase(Locale.ROOT).split("\\W+"));
        int hits = 0;
        for (String keyword : keywords.split("\\W+")) hits += Collections.frequency(words, keyword);
        return hits;
    }

    /** The newest answer of a topic, or null. */
    private static ObjectNode last(State state, ObjectNode topic) {
        ObjectNode last = null;
        for (ObjectNode comment : state.comments.values()) {
            if ("topic".equals(comment.get("_type").asText()) && topic.get("id").asText().equals(comment.get("_object").asText())) last = comment;
        }
        return last;
    }

    /** The time of the topic's latest answer, or of the topic. */
    private static long activity(State state, ObjectNode topic) {
        ObjectNode last = last(state, topic);
        return Math.max(topic.get("created_at").asLong(), last == null ? 0 : last.get("created_at").asLong()) * 100000 + topic.get("id").asInt();
    }

    private static boolean subscribed(State state, ObjectNode viewer, ObjectNode topic) {
        return viewer != null && state.subscribers.getOrDefault("topic/" + topic.get("id").asText(), new HashSet<>()).contains(viewer.get("userId").asText());
    }

    private static boolean inTheme(State state, ObjectNode viewer, ObjectNode topic, String theme) {
        String me = viewer == null ? "" : viewer.get("userId").asText(), id = topic.get("id").asText();
        switch (theme == null ? "all-discussions" : theme) {
            case "all-discussions":
                return true;
            case "my-discussions":
                if (topic.get("user_id").asText().equals(me)) return true;
                for (ObjectNode comment : state.comments.values()) {
                    if ("topic".equals(comment.get("_type").asText()) && id.equals(comment.get("_object").asText()) && me.equals(comment.get("id_users").asText())) return true;
                }
                return false;
            case "mes-favoris":
                return state.topicFavorites.getOrDefault(id, new HashSet<>()).contains(me);
            case "my-follow-user":
                return state.followedUsers.getOrDefault(me, new HashSet<>()).contains(topic.get("user_id").asText());
            default:
                return topic.get("themes").toString().contains("\"" + theme + "\"");
        }
    }

    /** The keywords with each unknown word replaced by the nearest word of the theme's topics (at most two edits away). */
    private static String suggestion(State state, List<ObjectNode> topics, String keywords) {
        Set<String> words = new HashSet<>();
        for (ObjectNode topic : topics) {
            words.addAll(List.of((topic.get("title").asText() + " " + message(state, topic)).toLowerCase(Locale.ROOT).split("\\W+")));
        }
        List<String> out = new ArrayList<>();
        boolean changed = false;
        for (String word : keywords.split("\\W+")) {
            String best = word;
            int bestDistance = 3;
            for (String candidate : words) {
                int d = distance(word, candidate);
                if (d < bestDistance) {
                    best = candidate;
                    bestDistance = d;
                }
            }
            changed |= !best.equals(word);
            out.add(best);
        }
        return changed ? String.join(" ", out) : "";
    }

    private static int distance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) row[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int up = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = up;
            }
        }
        return row[b.length()];
    }

    /** A page of topics as code 200, or 204 when the page is past the end. */
    private static ObjectNode page(List<ObjectNode> threads, String page) {
        int from = (page == null ? 0 : Integer.parseInt(page) - 1) * CommentRoutes.PER_PAGE;
        if (from >= threads.size()) return Backend.ok().put("code", 204);
        ObjectNode answer = Backend.ok().put("code", 200).put("numFound", threads.size());
        ArrayNode results = answer.putArray("results");
        for (ObjectNode thread : threads.subList(from, Math.min(from + CommentRoutes.PER_PAGE, threads.size()))) results.add(thread);
        return answer;
    }

    /** A topic as the viewer reads it. */
    static ObjectNode view(State state, ObjectNode viewer, ObjectNode topic) {
        ObjectNode out = topic.deepCopy();
        out.remove(List.of("_translations", "_message"));
        String id = topic.get("id").asText(), me = viewer == null ? "" : viewer.get("userId").asText();
        out.put("is_favorite", state.topicFavorites.getOrDefault(id, new HashSet<>()).contains(me));
        out.put("is_subscribed", subscribed(state, viewer, topic));
        out.put("manual_unsubscribed", state.unsubscribed.getOrDefault("topic/" + id, new HashSet<>()).contains(me));
        out.set("first_comment", CommentRoutes.view(state, viewer, state.comments.get(topic.get("_message").asText()), false));
        ObjectNode last = last(state, topic);
        if (last != null) out.set("last_comment", CommentRoutes.view(state, viewer, last, false));
        int count = state.commentCount("topic", id);
        out.put("commentsCount", String.valueOf(count));
        out.putObject("stats").putObject("commentaire").put("count", count).put("formattedCount", String.valueOf(count));
        return out;
    }
}

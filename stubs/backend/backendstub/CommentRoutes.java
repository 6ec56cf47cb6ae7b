package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Comments of backend.example /api/commentaire/* for every type ("routine", "produit", "topic"): pages of
 * threads, top comments, add, edit, delete, like, flag, block a message, translate (part of the backend stand-in).
 * Threads come newest first, replies oldest first; the answers carry the viewer's own flags. There is no
 * translation engine here: translate answers from a comment's stored _translations (language to text).
 */
class CommentRoutes {

    static final int PER_PAGE = 12;

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("GET", "backend.example", "/api/commentaire/top/{type}/{id}", request -> {
            ObjectNode viewer = state.user(request);
            List<ObjectNode> threads = threads(state, viewer, request.param(0), request.param(1));
            if (threads.isEmpty()) return Backend.ok().put("code", 204);
            threads.sort(Comparator.comparingInt(c -> -likes(state, c)));
            return page(state, viewer, request.param(0), request.param(1), threads.subList(0, Math.min(3, threads.size())), 1, threads.size());
        });
        backend.on("GET", "backend.example", "/api/commentaire/{type}/{id}", request -> {
            ObjectNode viewer = state.user(request);
            List<ObjectNode> threads = threads(state, viewer, request.param(0), request.param(1));
            String wanted = request.field("id_commentaire");
            int page = request.field("page") == null ? 1 : Integer.parseInt(request.field("page"));
            if (wanted != null && state.comments.containsKey(wanted)) page = pageOf(state, threads, wanted);
            int from = (page - 1) * PER_PAGE;
            if (from >= threads.size()) return Backend.ok().put("code", 204);
            return page(state, viewer, request.param(0), request.param(1),
                    threads.subList(from, Math.min(from + PER_PAGE, threads.size())), page, threads.size());
        });
        backend.on("POST", "backend.example", "/api/commentaire/add", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            long bannedUntil = user.path("banned_until").asLong();
            if (bannedUntil * 1000 > System.currentTimeMillis()) return Backend.error("You cannot comment until " + bannedUntil);
            String text = request.field("commentaire");
            if (text == null || text.trim().isEmpty()) return Backend.error("The comment is empty");
            String idRef = request.field("id_ref");
            if (idRef != null && !state.comments.containsKey(idRef)) return Backend.error("This comment no longer exists");
            String username = request.field("username");
            // a brand account may write under one of its brands' reply-as names
            if (username != null && !username.equals(user.get("username").asText()) && !user.path("entites").findValuesAsText("replyAs").contains(username)) {
                return Backend.error("You cannot write under the name " + username);
            }
            String id = String.valueOf(state.nextCommentId++);
            ObjectNode comment = Backend.JSON.createObjectNode();
            comment.put("id_auto", id).put("commentaire", text).put("id_ref", idRef)
                    .put("id_users", user.get("userId").asInt())
                    .put("username", username == null || username.isEmpty() ? user.get("username").asText() : username)
                    .put("created_at", System.currentTimeMillis() / 1000).put("edited_at", 0)
                    .put("is_private", "true".equals(request.field("is_private")))
                    .put("private_to_user_id", request.field("private_to_user_id"))
                    .put("share_link", "https://cosmetics-app.example/{type}/{id_type}/c/" + id)
                    .put("_type", request.field("type")).put("_object", request.field("id"));
            comment.set("avatar", user.get("avatar"));
            comment.putArray("badges");
            comment.putObject("_translations");
            state.comments.put(id, comment);
            // "notif" follows the object's comments, unless the user stopped by hand (routines keep their own lists)
            boolean routine = "routine".equals(request.field("type"));
            String key = routine ? request.field("id") : request.field("type") + "/" + request.field("id"), me = user.get("userId").asText();
            if ("true".equals(request.field("notif")) && !(routine ? state.routineUnsubscribed : state.unsubscribed).getOrDefault(key, new HashSet<>()).contains(me)) {
                (routine ? state.routineSubscribers : state.subscribers).computeIfAbsent(key, k -> new HashSet<>()).add(me);
            }
            ObjectNode answer = Backend.ok();
            answer.set("commentaire", view(state, user, comment, false));
            return answer;
        });
        backend.on("PUT", "backend.example", "/api/commentaire/edit", request -> {
            ObjectNode comment = own(state, request);
            String text = request.field("commentaire");
            if (comment == null) return Backend.error("You can only edit your own comments");
            if (text == null || text.trim().isEmpty()) return Backend.error("The comment is empty");
            comment.put("commentaire", text).put("edited_at", System.currentTimeMillis() / 1000);
            ((ObjectNode) comment.get("_translations")).removeAll();
            return Backend.ok();
        });
        backend.on("DELETE", "backend.example", "/api/commentaire/{id}", request -> {
            request.body = Backend.JSON.createObjectNode().put("id", request.param(0));
            ObjectNode comment = own(state, request);
            if (comment == null) return Backend.error("You can only delete your own comments");
            state.comments.values().removeIf(c -> c == comment || request.param(0).equals(c.path("id_ref").asText(null)));
            return Backend.ok();
        });
        backend.on("POST", "backend.example", "/api/commentaire/like", request -> {
            ObjectNode user = state.user(request);
            String id = request.field("id");
            if (user == null || !state.comments.containsKey(id)) return Backend.error("Unknown comment");
            Map<String, Integer> votes = state.commentVotes.computeIfAbsent(id, k -> new HashMap<>());
            int vote = Integer.parseInt(request.field("vote"));
            // the same vote again takes it back
            if (Integer.valueOf(vote).equals(votes.get(user.get("userId").asText()))) votes.remove(user.get("userId").asText());
            else votes.put(user.get("userId").asText(), vote);
            return Backend.ok();
        });
        backend.on("POST", "backend.example", "/api/commentaire/flag", request -> {
            ObjectNode user = state.user(request);
            String id = request.field("id");
            if (user == null || !state.comments.containsKey(id)) return Backend.error("Unknown comment");
            state.commentFlags.computeIfAbsent(id, k -> new HashSet<>()).add(user.get("userId").asText());
            return Backend.ok();
        });
        backend.on("POST", "backend.example", "/api/commentaire/block", request -> {
            ObjectNode user = state.user(request);
            String id = request.field("id");
            if (user == null || !state.comments.containsKey(id)) return Backend.error("Unknown comment");
            java.util.Set<String> blocked = state.blockedComments.computeIfAbsent(user.get("userId").asText(), k -> new HashSet<>());
            if (!blocked.remove(id)) blocked.add(id);
            return Backend.ok();
        });
        backend.on("POST", "backend.example", "/api/commentaire/translate", request -> {
            ObjectNode comment = state.comments.get(request.field("id"));
            JsonNode translation = comment == null ? null : comment.path("_translations").get(request.field("to"));
            if (translation == null) return Backend.error("No translation into " + request.field("to") + " for this comment");
            ObjectNode answer = Backend.ok();
            answer.putObject("results").put("translation", translation.asText());
            return answer;
        });
    }

    /** The comment named by the request's id when the signed-in user wrote it. */
    private static ObjectNode own(State state, Backend.Request request) {
        ObjectNode user = state.user(request), comment = state.comments.get(request.field("id"));
        return user == null || comment == null || comment.get("id_users").asInt() != user.get("userId").asInt() ? null : comment;
    }

    /** Whether the viewer may read the comment: public, or private and written by or to the viewer. */
    private static boolean visible(ObjectNode viewer, ObjectNode comment) {
        if (!comment.get("is_private").asBoolean()) return true;
        String me = viewer == null ? null : viewer.get("userId").asText();
        return me != null && (me.equals(comment.get("id_users").asText()) || me.equals(comment.path("private_to_user_id").asText()));
    }

    /** The visible thread roots of one object, newest first. */
    static List<ObjectNode> threads(State state, ObjectNode viewer, String type, String id) {
        List<ObjectNode> threads = new ArrayList<>();
        for (ObjectNode comment : state.comments.values()) {
            if (type.equals(comment.get("_type").asText()) && id.equals(comment.get("_object").asText())
                    && comment.get("id_ref").isNull() && visible(viewer, comment)) threads.add(0, comment);
        }
        return threads;
    }

    private static int pageOf(State state, List<ObjectNode> threads, String id) {
        ObjectNode comment = state.comments.get(id);
        String root = comment.get("id_ref").isNull() ? id : comment.get("id_ref").asText();
        for (int i = 0; i < threads.size(); i++) {
            if (threads.get(i).get("id_auto").asText().equals(root)) return i / PER_PAGE + 1;
        }
        return 1;
    }

    private static int likes(State state, ObjectNode comment) {
        return state.commentVotes.getOrDefault(comment.get("id_auto").asText(), new HashMap<>()).values().stream().mapToInt(Integer::intValue).sum();
    }

    private static ObjectNode page(State state, ObjectNode viewer, String type, String id, List<ObjectNode> threads, int page, int total) {
        ObjectNode answer = Backend.ok().put("code", 200).put("page", page).put("items_per_page", PER_PAGE)
                .put("count", state.commentCount(type, id)).put("total_count", total);
        ArrayNode results = answer.putArray("results");
        for (ObjectNode thread : threads) results.add(view(state, viewer, thread, true));
        if (viewer != null) {
            List<ObjectNode> all = threads(state, viewer, type, id);
            ObjectNode last = null;
            for (ObjectNode comment : state.comments.values()) {
                if (type.equals(comment.get("_type").asText()) && id.equals(comment.get("_object").asText())
                        && comment.get("id_users").asText().equals(viewer.get("userId").asText())) last = comment;
            }
            if (last != null) answer.putObject("last_comment").put("id", last.get("id_auto").asText()).put("page", pageOf(state, all, last.get("id_auto").asText()));
        }
        return answer;
    }

    /** A comment as the viewer reads it, with its replies when asked. */
    static ObjectNode view(State state, ObjectNode viewer, ObjectNode comment, boolean withReplies) {
        ObjectNode out = comment.deepCopy();
        out.remove(java.util.Arrays.asList("_type", "_object", "_translations"));
        String id = comment.get("id_auto").asText(), me = viewer == null ? "" : viewer.get("userId").asText();
        Integer vote = state.commentVotes.getOrDefault(id, new HashMap<>()).get(me);
        int likes = likes(state, comment);
        out.put("is_like", vote != null && vote > 0).put("is_dislike", vote != null && vote < 0);
        out.putObject("like").put("count", likes).put("formattedCount", String.valueOf(likes));
        out.put("is_comment_blocked", state.blockedComments.getOrDefault(me, new HashSet<>()).contains(id));
        out.put("is_followed", state.followedUsers.getOrDefault(me, new HashSet<>()).contains(comment.get("id_users").asText()));
        out.put("is_blocked", state.blockedUsers.getOrDefault(me, new HashSet<>()).contains(comment.get("id_users").asText()));
        if (withReplies) {
            ArrayNode replies = out.putArray("reponses");
            for (ObjectNode reply : state.comments.values()) {
                if (id.equals(reply.path("id_ref").asText(null)) && visible(viewer, reply)) replies.add(view(state, viewer, reply, false));
            }
            out.put("reponse_count", replies.size());
        } else {
            out.put("reponse_count", 0);
        }
        return out;
    }
}

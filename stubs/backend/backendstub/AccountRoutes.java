package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Random;

/**
 * Accounts of service.example (sign-up, sign-in with a password, Google or Huawei, sign-out, info, password
 * reset, deletion, email and password change, provider links, parameters, rules acceptance) and the
 * notifications and offline sessions of app.example (part of the backend stand-in).
 */
class AccountRoutes {

    private static final Random RANDOM = new Random();

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("POST", "service.example", "/api/account/signup", request -> {
            String username = request.field("username"), email = request.field("email");
            String provider = request.field("google_id") != null ? "google_id" : request.field("huawei_id") != null ? "huawei_id" : null;
            if (username == null || !username.matches("[\\p{L}\\p{N}_.-]{2,40}") || (provider == null || email != null) && (email == null || !email.contains("@"))) {
                return Backend.error("Username and a valid email are required");
            }
            if (state.findUser(username) != null || email != null && state.findUser(email) != null) {
                return Backend.error("This username or email is already used");
            }
            ObjectNode user = state.users.get(state.register(username, email == null ? "" : email, request.field("password")));
            if (provider != null) user.put(provider, request.field(provider));
            return state.signIn(user);
        });
        backend.on("POST", "service.example", "/api/account/signin", request -> {
            ObjectNode user = state.findUser(String.valueOf(request.field("username_or_email")));
            if (!passwordMatches(state, user, request.field("password"))) {
                return Backend.error("Wrong username or password");
            }
            return state.signIn(user);
        });
        backend.on("POST", "service.example", "/api/account/signin/{provider}", request -> {
            String field = request.param(0) + "_id", id = request.field("id");
            for (ObjectNode user : state.users.values()) {
                if (id != null && id.equals(user.path(field).textValue())) return state.signIn(user);
            }
            if (request.field("username_or_email") != null) {
                // associate the provider's account with an existing one, proven by its password
                ObjectNode user = state.findUser(request.field("username_or_email"));
                if (!passwordMatches(state, user, request.field("password"))) return Backend.error("Wrong username or password");
                user.put(field, id);
                return state.signIn(user);
            }
            return Backend.JSON.createObjectNode().put("status", "requires_username")
                    .put("message", "No account uses this " + request.param(0) + " account yet: associate one or create one.");
        });
        backend.on("POST", "service.example", "/api/account/signout", request -> {
            state.sessions.remove(request.field("sessionID"));
            return Backend.ok();
        });
        backend.on("GET", "service.example", "/api/account/info/{id}", request -> {
            ObjectNode user = state.user(request);
            if (user == null || !user.get("userId").asText().equals(request.param(0))) {
                return Backend.error("Session expired");
            }
            ObjectNode answer = Backend.ok();
            answer.set("user", user);
            return answer;
        });
        for (String kind : new String[]{"reset-password", "delete"}) {
            backend.on("POST", "service.example", "/api/account/" + kind + "/send-security-code", request -> {
                String email = request.field("email");
                if (email == null || email.isEmpty() || state.findUser(email) == null) return Backend.error("No account uses this email");
                // the code goes by mail; tests read it here
                state.codes.put(kind + ":" + email.toLowerCase(), String.format("%06d", RANDOM.nextInt(1000000)));
                return Backend.ok();
            });
        }
        backend.on("POST", "service.example", "/api/account/reset-password/check-security-code", request -> {
            String email = String.valueOf(request.field("email")).toLowerCase();
            if (!String.valueOf(request.field("code")).equals(state.codes.get("reset-password:" + email))) return Backend.error("Wrong code");
            return Backend.ok().put("userId", state.findUser(email).get("userId").asText());
        });
        backend.on("POST", "service.example", "/api/account/reset-password/set-new-password", request -> {
            ObjectNode user = state.users.get(String.valueOf(request.field("userId")));
            String key = user == null ? null : "reset-password:" + user.get("email").asText().toLowerCase();
            if (key == null || !String.valueOf(request.field("code")).equals(state.codes.get(key))) return Backend.error("Wrong code");
            String password = request.field("password");
            if (password == null || password.length() < 4) return Backend.error("The password is too short");
            state.codes.remove(key);
            state.passwords.put(user.get("userId").asText(), password);
            user.put("hasPassword", true);
            return Backend.ok();
        });
        backend.on("POST", "service.example", "/api/account/delete/check-security-code", request -> {
            String email = String.valueOf(request.field("email")).toLowerCase();
            ObjectNode user = state.user(request);
            if (user == null || !email.equalsIgnoreCase(user.get("email").asText())
                    || !String.valueOf(request.field("code")).equals(state.codes.get("delete:" + email))) return Backend.error("Wrong code");
            // the deletion is final here: the account, its sessions and its data go
            String id = user.get("userId").asText();
            state.codes.remove("delete:" + email);
            state.users.remove(id);
            state.passwords.remove(id);
            state.sessions.values().removeIf(id::equals);
            state.pushTokens.remove(id);
            state.messages.remove(id);
            ObjectNode answer = Backend.ok();
            ArrayNode links = answer.putArray("links");
            for (JsonNode plan : user.path("plans")) {
                if ("play_store".equals(plan.path("store").asText()) && plan.hasNonNull("manageSubscriptionUrl")) links.add(plan.get("manageSubscriptionUrl"));
            }
            return answer.put("hasInAppSubscription", links.size() > 0);
        });
        backend.on("PUT", "service.example", "/api/account/info/edit", request -> {
            ObjectNode user = state.user(request);
            if (user == null || !user.get("userId").asText().equals(request.field("userId"))) return Backend.error("Session expired");
            boolean proven = request.field("currentPassword") != null ? passwordMatches(state, user, request.field("currentPassword"))
                    : request.field("google_id") != null ? request.field("google_id").equals(user.path("google_id").textValue())
                    : request.field("huawei_id") != null && request.field("huawei_id").equals(user.path("huawei_id").textValue());
            if (!proven) return Backend.error("Wrong current password");
            String email = request.field("email"), password = request.field("newPassword");
            ObjectNode other = email == null ? null : state.findUser(email);
            if (email == null || !email.contains("@") || other != null && other != user) return Backend.error("This email can't be used");
            if (password != null && password.length() < 4) return Backend.error("The password is too short");
            user.put("email", email);
            if (password != null) {
                state.passwords.put(user.get("userId").asText(), password);
                user.put("hasPassword", true);
            }
            return Backend.ok();
        });
        backend.on("PUT", "service.example", "/api/account/link/{provider}", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return coded(401, "Session expired");
            String field = request.param(0) + "_id";
            if (request.field("id") == null) {
                if (!user.get("hasPassword").asBoolean()) return coded(400, "Set a password before unlinking");
                user.putNull(field);
            } else {
                for (ObjectNode other : state.users.values()) {
                    if (other != user && request.field("id").equals(other.path(field).textValue())) return coded(400, "This account is linked to another user");
                }
                user.put(field, request.field("id"));
            }
            return coded(200, null);
        });
        backend.on("POST", "service.example", "/api/account/parameters/save", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            ArrayNode settings = user.withArray("settings");
            for (JsonNode parameter : request.body.path("parameters")) {
                for (Iterator<JsonNode> it = settings.iterator(); it.hasNext(); ) {
                    if (it.next().path("name").equals(parameter.path("name"))) it.remove();
                }
                settings.add(parameter);
            }
            if (request.field("language") != null) user.put("language", request.field("language"));
            return Backend.ok();
        });
        backend.on("POST", "service.example", "/api/account/cgu", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return coded(401, "Session expired");
            String type = String.valueOf(request.field("type"));
            JsonNode rules = type.equals("cgu") ? state.config.path("rules") : type.equals("cgu_routine") ? state.publicationRules : null;
            if (rules == null) return coded(400, "Unknown rules " + type);
            user.put(type, rules.path("version").asText());
            return coded(200, null);
        });

        // settings' "delete history" (the history itself is HistoryRoutes'; registered first so "clear" is no entry id)
        backend.on("DELETE", "api.cosmetics-app.example", "/api/history/clear", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            state.history.removeIf(entry -> entry.get("userId").equals(user.get("userId")));
            return Backend.ok();
        });
        backend.on("POST", "app.example", "/api/notification/register", request -> {
            if (request.field("userId") == null || request.field("token") == null) return Backend.error("userId and token are required");
            state.pushTokens.put(request.field("userId"), request.body);
            return Backend.ok();
        });
        backend.on("GET", "app.example", "/api/notification/message/get", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return coded(401, "Session expired");
            ArrayNode all = state.messages.getOrDefault(user.get("userId").asText(), Backend.JSON.createArrayNode());
            int page = request.query.get("page").matches("\\d+") ? Integer.parseInt(request.query.get("page")) : 1, size = 20;
            ObjectNode answer = coded(all.size() > (page - 1) * size ? 200 : 204, null);
            ArrayNode results = answer.putArray("results");
            for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) results.add(all.get(i));
            return answer;
        });
        backend.on("PUT", "app.example", "/api/notification/message", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            for (JsonNode id : request.body.path("ids")) markRead(state, user, id.asInt(), false);
            return Backend.ok();
        });
        backend.on("POST", "app.example", "/api/notification/message/markAllAsRead", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return coded(401, "Session expired");
            markRead(state, user, 0, false);
            return coded(200, null);
        });
        backend.on("POST", "app.example", "/api/notification/message/{action}", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return coded(401, "Session expired");
            if (request.param(0).equals("deleteAll")) {
                markRead(state, user, 0, true);
            } else if (request.param(0).equals("delete")) {
                for (JsonNode id : request.body.path("id")) markRead(state, user, id.asInt(), true);
            } else {
                return coded(404, "No action " + request.param(0));
            }
            return coded(200, null);
        });
        backend.on("GET", "app.example", "/api/offline-mode/session/{bucket}", request -> {
            ObjectNode user = state.user(request);
            boolean premium = user != null && user.path("permissions").findValuesAsText("slug").contains("premium.active");
            if (!premium) return coded(403, "Offline mode is for premium members");
            String session = java.util.UUID.randomUUID().toString();
            state.sessions.put(session, user.get("userId").asText());
            ObjectNode answer = coded(200, null);
            answer.putObject("results").put("session_id", session).put("url", "wss://app.example/sync/");
            return answer;
        });
        backend.on("GET", "app.example", "/sync/{bucket}/_all_docs", request -> {
            ObjectNode user = state.user(request);
            if (user == null || !user.path("permissions").findValuesAsText("slug").contains("premium.active")) return coded(403, "Offline mode is for premium members");
            return bucket(state, request.param(0));
        });
    }

    /** The documents of an offline bucket, made from the product data: one per EAN (products) or per EAN with a photo (photos). */
    static ObjectNode bucket(State state, String bucket) throws java.io.IOException {
        ObjectNode answer = Backend.JSON.createObjectNode();
        ArrayNode docs = answer.putArray("docs");
        for (ObjectNode product : state.products.values()) {
            java.io.File photo = new java.io.File(Backend.DATA, "img/" + product.path("miniature").asText("none"));
            for (JsonNode ean : product.path("eans")) {
                ObjectNode doc = Backend.JSON.createObjectNode().put("_id", ean.asText());
                if (bucket.equals("ib_cosmetique")) {
                    doc.put("name", product.path("nom_produit").asText()).put("brand", product.path("marque_produit").asText())
                            .put("score", product.path("compositions").path(0).path("score").floatValue())
                            .put("is_approximate_score", product.path("is_approximative_note").asBoolean())
                            .put("is_unrated", product.path("is_unrated").asBoolean()).put("validation_score", product.path("valid_incis").asInt());
                } else if (photo.isFile()) {
                    doc.putObject("_attachments").putObject("blob_/miniature").put("content_type", "image/png")
                            .put("data", java.util.Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(photo.toPath())));
                } else {
                    continue;
                }
                docs.add(doc);
            }
        }
        return answer;
    }

    private static boolean passwordMatches(State state, ObjectNode user, String password) {
        return user != null && password != null && password.equals(state.passwords.get(user.get("userId").asText()));
    }

    /** The user's messages made read (id 0: all) or removed; the unread count follows. */
    private static void markRead(State state, ObjectNode user, int id, boolean delete) {
        ArrayNode all = state.messages.getOrDefault(user.get("userId").asText(), Backend.JSON.createArrayNode());
        int unread = 0;
        for (Iterator<JsonNode> it = all.iterator(); it.hasNext(); ) {
            JsonNode message = it.next();
            boolean match = id == 0 || message.get("id").asInt() == id;
            if (match && delete) {
                it.remove();
                continue;
            }
            for (JsonNode notification : message.get("notifications")) {
                if (match) ((ObjectNode) notification).put("isRead", true);
                if (!notification.get("isRead").asBoolean()) unread++;
            }
        }
        ((ObjectNode) user.get("notifications")).put("count", unread);
    }

    static ObjectNode coded(int code, String message) {
        ObjectNode answer = Backend.JSON.createObjectNode().put("status", code == 200 ? "success" : "error").put("code", code);
        return message == null ? answer : answer.put("message", message);
    }
}

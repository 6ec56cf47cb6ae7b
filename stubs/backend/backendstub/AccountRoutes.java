package backendstub;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** Sign-up, sign-in, sign-out and account info of service.example (part of the backend stand-in). */
class AccountRoutes {

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("POST", "service.example", "/api/account/signup", request -> {
            String username = request.field("username"), email = request.field("email");
            if (username == null || username.isEmpty() || email == null || !email.contains("@")) {
                return Backend.error("Username and a valid email are required");
            }
            if (state.findUser(username) != null || state.findUser(email) != null) {
                return Backend.error("This username or email is already used");
            }
            return state.signIn(state.users.get(state.register(username, email, request.field("password"))));
        });
        backend.on("POST", "service.example", "/api/account/signin", request -> {
            ObjectNode user = state.findUser(String.valueOf(request.field("username_or_email")));
            if (user == null || !String.valueOf(request.field("password")).equals(state.passwords.get(user.get("userId").asText()))) {
                return Backend.error("Wrong username or password");
            }
            return state.signIn(user);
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
    }
}

package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend (the six hosts service.example, app.example, cosmetics.example,
 * api.cosmetics-app.example, backend.example, cosmetics-app.example), started in-process by the start
 * example and the tests. The app sends `https://HOST/PATH?QUERY` to `BASE/HOST/PATH?QUERY` when the
 * system property lanvoza.backend names BASE (see com.lanvoza.api.Api). State lives in memory
 * ({@link State}); products, ingredients and the config come from the data folder beside this file;
 * images are served from data/img. Answers are computed from that state and the request.
 */
public class Backend {

    public static final ObjectMapper JSON = new ObjectMapper();
    public static final File DATA = new File(System.getProperty("user.dir"), "stubs/backend/data");

    /** One request as the handlers see it. */
    public static class Request {
        public String method, host, path;
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, String> form = new LinkedHashMap<>();
        public Map<String, byte[]> files = new LinkedHashMap<>();
        public List<String> params = new ArrayList<>();
        public JsonNode body;
        public String session;
        public String base;

        public String param(int i) { return params.get(i); }

        /** a field of the JSON body, of the form, or of the query, in that order */
        public String field(String name) {
            if (body != null && body.hasNonNull(name)) return body.get(name).asText();
            if (form.containsKey(name)) return form.get(name);
            return query.get(name);
        }
    }

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static class Route {
        final String method, host;
        final Pattern path;
        final Handler handler;

        Route(String method, String host, String path, Handler handler) {
            this.method = method;
            this.host = host;
            this.path = Pattern.compile(path.replaceAll("\\{[a-z_]+\\}", "([^/]+)"));
            this.handler = handler;
        }
    }

    public final State state = new State();
    private final List<Route> routes = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private HttpServer server;

    /** Starts on a free loopback port with every area's routes. */
    public static Backend start() throws IOException {
        Backend backend = new Backend();
        Routes.registerAll(backend);
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        backend.server.createContext("/", backend::serve);
        backend.server.setExecutor(Executors.newFixedThreadPool(4));
        backend.server.start();
        return backend;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app at this stand-in (the setting com.lanvoza.api.Api reads). */
    public Backend useForApp() {
        System.setProperty("lanvoza.backend", base());
        return this;
    }

    /** Back to the data files, with an empty request log. */
    public synchronized void reset() {
        state.reset();
        log.clear();
    }

    public void on(String method, String host, String path, Handler handler) {
        routes.add(new Route(method, host, path, handler));
    }

    /** "METHOD host/path" of every request received, oldest first */
    public synchronized List<String> requests() {
        return new ArrayList<>(log);
    }

    public static ObjectNode ok() {
        return JSON.createObjectNode().put("status", "success");
    }

    public static ObjectNode error(String message) {
        return JSON.createObjectNode().put("status", "error").put("message", message);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getRawPath().split("/", 3);
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.host = parts.length > 1 ? parts[1] : "";
            request.path = "/" + (parts.length > 2 ? URLDecoder.decode(parts[2], "UTF-8") : "");
            request.base = base();
            request.session = exchange.getRequestHeaders().getFirst("IB-Session-Id");
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (request.session == null && cookie != null) request.session = cookie.replaceAll(".*SyncGatewaySession=([^;]*).*", "$1");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) request.query.putAll(decodeForm(rawQuery));
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                Multipart.parse(bytes, type, request.form, request.files);
                if (request.form.containsKey("json")) request.body = JSON.readTree(request.form.get("json"));
            } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                request.form.putAll(decodeForm(new String(bytes, StandardCharsets.UTF_8)));
            } else if (bytes.length > 0) {
                try {
                    request.body = JSON.readTree(bytes);
                } catch (IOException notJson) {
                    request.form.put("", new String(bytes, StandardCharsets.UTF_8));
                }
            }
            synchronized (this) {
                log.add(request.method + " " + request.host + request.path);
            }
            if (request.host.equals("img")) {
                File file = new File(DATA, "img/" + new File(request.path).getName());
                send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0], "image/png");
                return;
            }
            for (Route route : routes) {
                Matcher m = route.path.matcher(request.path);
                if (route.method.equals(request.method) && route.host.equals(request.host) && m.matches()) {
                    for (int i = 1; i <= m.groupCount(); i++) request.params.add(m.group(i));
                    Object answer;
                    synchronized (state) {
                        answer = route.handler.handle(request);
                    }
                    byte[] out = answer instanceof byte[] ? (byte[]) answer
                            : (answer instanceof String ? (String) answer : JSON.writeValueAsString(answer)).getBytes(StandardCharsets.UTF_8);
                    send(exchange, 200, out, "application/json");
                    return;
                }
            }
            send(exchange, 404, JSON.writeValueAsBytes(error("No route " + request.method + " " + request.host + request.path)), "application/json");
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, JSON.writeValueAsBytes(error(String.valueOf(e))), "application/json");
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> decodeForm(String text) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            // a repeated list field (categories[]=1&categories[]=2) keeps every value, comma separated
            values.merge(name, value, (first, next) -> name.endsWith("[]") ? first + "," + next : next);
        }
        return values;
    }
}

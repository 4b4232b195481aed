package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the app's server, for development and tests only: a small HTTP + JSON server on
 * the JDK's com.sun.net.httpserver, bound to 127.0.0.1. It loads its users, contact groups and
 * channels from a JSON file given at start, keeps all state in memory, and answers only the
 * requests the app makes, each computed from that state. It is not the real server.
 *
 * Requests: base URL http://127.0.0.1:PORT/api?v=1, plus "&action=NAME" (form-encoded POST
 * parameters) or "&talvovan_uniqname=NAME" (the unique-name lookup). Signed-in requests carry
 * "Authorization: Bearer TOKEN" from the login answer.
 *
 * Run alone: java -cp target/classes:target/test-classes:ANDROID_ALL_JAR stub.StubServer DATA.json [PORT]
 */
public class StubServer {
    /** One request: its parameters and the signed-in user (null before login). */
    public static class Request {
        public final Map<String, String> params;
        public final State.User user;

        Request(Map<String, String> params, State.User user) {
            this.params = params;
            this.user = user;
        }

        public String param(String name, String def) {
            String v = params.get(name);
            return v == null ? def : v;
        }

        public int intParam(String name, int def) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (Exception e) {
                return def;
            }
        }
    }

    /** Computes the answer to one action; throws Refusal for an answer with status false. */
    public interface Action {
        JSONObject run(Request request) throws Exception;
    }

    /** A request the server refuses: {"status":"false","error":message}. */
    public static class Refusal extends Exception {
        public Refusal(String message) {
            super(message);
        }
    }

    /** An answer holding this key is a web page: its value is sent as text/html. */
    public static final String HTML_PAGE = "html_page";

    public final State state;
    private final HttpServer http;
    private final Map<String, Action> actions = new HashMap<>();
    private final Map<String, Action> publicActions = new HashMap<>();

    public StubServer(State state, int port) throws IOException {
        this.state = state;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api", this::handle);
        http.createContext("/web", new WebPages(state)::handle);
        publicActions.put("login", state::login);
        Actions.register(this);
        http.start();
    }

    /**
     * Loads the data file and starts on the port (0: a free one).
     */
    public static StubServer start(String dataFile, int port) throws IOException, JSONException {
        String json = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        return new StubServer(State.load(new JSONObject(json)), port);
    }

    public void register(String name, Action action) {
        actions.put(name, action);
    }

    public void registerPublic(String name, Action action) {
        publicActions.put(name, action);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value of the app's base-URL setting for this server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api?v=1";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        JSONObject answer;
        int code = 200;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            byte[] requestBody = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (Multipart.isMultipart(contentType)) params.putAll(Multipart.parse(requestBody, contentType));
            else params.putAll(parse(new String(requestBody, StandardCharsets.UTF_8)));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            State.User user = auth != null && auth.startsWith("Bearer ") ? state.userByToken(auth.substring(7)) : null;
            Request request = new Request(params, user);
            String action = params.get("action");
            synchronized (state) {
                if (params.containsKey("talvovan_uniqname")) {
                    answer = state.uniqueName(request);
                } else if (publicActions.containsKey(action)) {
                    answer = publicActions.get(action).run(request);
                } else if (actions.containsKey(action)) {
                    if (user == null) throw new Refusal("not signed in");
                    answer = actions.get(action).run(request);
                } else {
                    code = 404;
                    answer = new JSONObject().put("status", "false").put("error", "unknown action " + action);
                }
            }
        } catch (Refusal r) {
            answer = new JSONObject().put("status", "false").put("error", r.getMessage());
        } catch (Exception e) {
            code = 500;
            answer = new JSONObject().put("status", "false").put("error", String.valueOf(e));
        }
        if (!answer.has("status")) answer.put("status", "true");
        boolean page = answer.has(HTML_PAGE);
        byte[] body = (page ? answer.getString(HTML_PAGE) : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (page ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("stub server: " + server.baseUrl());
    }
}

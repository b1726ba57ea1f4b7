/*
 * STAND-IN: the account calls of the app's server, for the server stand-in (StubServer). The real
 * sign-in service can't be had; this is a plain replacement. Users come from users.json in the data
 * folder, read on every request:
 *   [{"username":..,"password":..,"firstName":..,"lastName":..,"appReview":false,
 *     "permissions":{"<setMetaId>":"Verified"|"Pending"|"QA"}}]
 * Each sign-in hands out a new random token, kept in memory for this server's life. Access requests
 * made on the requests page are kept in memory too.
 */
package pppserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every route reads users.json again on each request, so edits to that file apply at once, while
 * tokens and portal requests live only in this instance and are lost when the server stops.
 */
public final class AccountRoutes {
    /**
     * Folder that holds users.json and the sets/<setMeta>/<pk>/set.json tree that documentSet
     * searches.
     */
    private final File dataDir;
    /** token -> username */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** "username/setMeta" -> status asked for on the requests page */
    private final Map<String, String> requested = new ConcurrentHashMap<>();

    private AccountRoutes(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void register(HttpServer server, File dataDir) {
        // One instance serves every context, so its tokens and requests are shared across all six
        // routes.
        AccountRoutes routes = new AccountRoutes(dataDir);
        // HttpServer matches contexts by path prefix, so each handler also gets any longer path
        // under its string.
        server.createContext("/api/account/sign-in/", routes::signIn);
        server.createContext("/api/account/my-info/", routes::myInfo);
        server.createContext("/api/account/verify/", routes::verify);
        server.createContext("/api/account/acknowledge/", routes::acknowledge);
        server.createContext("/api/account/download-log/", routes::downloadLog);
        server.createContext("/requests", routes::requests);
    }

    // ---- helpers

    private JsonArray users() throws IOException {
        File file = new File(dataDir, "users.json");
        // A missing users.json behaves as an empty user list, so every sign-in then fails with
        // 401.
        if (!file.exists()) return new JsonArray();
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private JsonObject findUser(String username) throws IOException {
        // A null name comes from tokenUser when the token is unknown, which then yields null and a
        // 401 rather than a lookup.
        if (username == null) return null;
        for (JsonElement element : users()) {
            JsonObject user = element.getAsJsonObject();
            if (username.equals(user.get("username").getAsString())) return user;
        }
        return null;
    }

    private JsonObject checkPassword(JsonObject body) throws IOException {
        // A body that readBody could not parse arrives as null and is treated like wrong
        // credentials.
        if (body == null || !body.has("username") || !body.has("password")) return null;
        JsonObject user = findUser(body.get("username").getAsString());
        // Passwords are compared as plain strings from users.json, case-sensitively.
        if (user == null || !user.get("password").getAsString().equals(body.get("password").getAsString())) return null;
        return user;
    }

    /**
     * The user of the request's "X-Auth-Token: Token <token>" header; without one, the 401 reply
     * is sent and null returned.
     */
    private JsonObject tokenUser(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        // Only the exact "Token " prefix counts; a missing header, another scheme or an unknown
        // token all give null here.
        JsonObject user = header == null || !header.startsWith("Token ") ? null
                : findUser(tokens.get(header.substring("Token ".length())));
        // The 401 is already sent, so callers must return at once without writing a second
        // response.
        if (user == null) detail(exchange, 401, "Invalid token.");
        return user;
    }

    /** The user of the portal's draritia__auth cookie (URL-encoded JSON with username and apiKey). */
    private JsonObject cookieUser(HttpExchange exchange) throws IOException {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String line : cookies) {
            for (String part : line.split(";")) {
                String cookie = part.trim();
                // Other cookies in the same header line are skipped; only draritia__auth is read.
                if (!cookie.startsWith("draritia__auth=")) continue;
                String value = URLDecoder.decode(cookie.substring("draritia__auth=".length()), "UTF-8");
                try {
                    JsonObject auth = JsonParser.parseString(value).getAsJsonObject();
                    String username = tokens.get(auth.get("apiKey").getAsString());
                    // A known token paired with a different username is skipped, and the loop goes
                    // on to any later draritia__auth cookie.
                    if (username != null && username.equals(auth.get("username").getAsString())) return findUser(username);
                } catch (RuntimeException e) {
                    // A cookie that is not a JSON object, or lacks apiKey or username, ends the
                    // search with null instead of trying later cookies.
                    return null;
                }
            }
        }
        return null;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // An empty body and a body that is not a JSON object both give null, so routes handle
            // them as a missing request.
            if (text.isEmpty()) return null;
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The exact byte length is sent, so the reply is not chunked.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void json(HttpExchange exchange, int code, JsonObject body) throws IOException {
        send(exchange, code, "application/json", body.toString());
    }

    private static void detail(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("detail", message);
        json(exchange, code, body);
    }

    private static boolean isPost(HttpExchange exchange) throws IOException {
        // Any method other than POST gets the 405 reply here, and the caller must then return.
        if ("POST".equals(exchange.getRequestMethod())) return true;
        detail(exchange, 405, "Method not allowed.");
        return false;
    }

    /** The status of username for setMeta: a request made on the portal, else users.json's. */
    private String status(JsonObject user, String setMeta) {
        String asked = requested.get(user.get("username").getAsString() + "/" + setMeta);
        JsonObject permissions = user.has("permissions") ? user.getAsJsonObject("permissions") : new JsonObject();
        // A users.json entry for this set always wins; a Pending request from the portal shows
        // only while users.json has no entry for it.
        if (permissions.has(setMeta)) return permissions.get(setMeta).getAsString();
        return asked;
    }

    /** The set.json of a document set (stubs/data/sets/<setMeta>/<pk>/set.json), or null. */
    private JsonObject documentSet(int pk) throws IOException {
        // listFiles order is unspecified, so if the same pk sits under two setMeta folders, which
        // set.json is read is not fixed.
        File[] metas = new File(dataDir, "sets").listFiles();
        if (metas == null) return null;
        for (File meta : metas) {
            File file = new File(meta, pk + "/set.json");
            if (file.exists())
                return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        return null;
    }

    // ---- routes

    private void signIn(HttpExchange exchange) throws IOException {
        if (!isPost(exchange)) return;
        JsonObject user = checkPassword(readBody(exchange));
        if (user == null) {
            detail(exchange, 401, "Invalid username or password.");
            return;
        }
        // The token is 32 hex characters; every sign-in adds a new one and earlier tokens stay
        // valid.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.get("username").getAsString());
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        json(exchange, 200, body);
    }

    /** Names and permissions, grouped by status: {"Verified":[{"setMeta":101}], ...}. */
    private void myInfo(HttpExchange exchange) throws IOException {
        JsonObject user = tokenUser(exchange);
        if (user == null) return;
        JsonObject permissions = new JsonObject();
        List<String> setMetas = new ArrayList<>();
        if (user.has("permissions")) setMetas.addAll(user.getAsJsonObject("permissions").keySet());
        String prefix = user.get("username").getAsString() + "/";
        // Portal requests add sets that users.json does not list; for example alice with
        // {"101":"Verified"} plus a request for 202 gives
        // {"Verified":[{"setMeta":101}],"Pending":[{"setMeta":202}]}.
        for (String key : requested.keySet())
            if (key.startsWith(prefix) && !setMetas.contains(key.substring(prefix.length())))
                setMetas.add(key.substring(prefix.length()));
        for (String setMeta : setMetas) {
            String status = status(user, setMeta);
            if (!permissions.has(status)) permissions.add(status, new JsonArray());
            JsonObject permission = new JsonObject();
            // Keys from requested always match \d+; keys from users.json must be numeric too, or
            // parseInt throws.
            permission.addProperty("setMeta", Integer.parseInt(setMeta));
            permissions.getAsJsonArray(status).add(permission);
        }
        JsonObject body = new JsonObject();
        body.addProperty("username", user.get("username").getAsString());
        body.add("firstName", user.get("firstName"));
        body.add("lastName", user.get("lastName"));
        // appReview is false unless users.json has it set to true.
        body.addProperty("appReview", user.has("appReview") && user.get("appReview").getAsBoolean());
        body.add("permissions", permissions);
        json(exchange, 200, body);
    }

    private void verify(HttpExchange exchange) throws IOException {
        if (!isPost(exchange)) return;
        // Only checks the credentials; no token is needed and nothing is stored.
        if (checkPassword(readBody(exchange)) == null) {
            detail(exchange, 401, "Invalid username or password.");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("valid", true);
        json(exchange, 200, body);
    }

    private void acknowledge(HttpExchange exchange) throws IOException {
        if (!isPost(exchange)) return;
        JsonObject user = tokenUser(exchange);
        if (user == null) return;
        JsonObject request = readBody(exchange);
        // The documentSet value is the pk of a set folder, looked up across every setMeta folder.
        JsonObject set = request != null && request.has("documentSet") ? documentSet(request.get("documentSet").getAsInt()) : null;
        if (set == null) {
            detail(exchange, 404, "Unknown protocol set.");
            return;
        }
        // Sets without acknowledgmentSetID in their set.json refuse acknowledgment with 400.
        if (!set.has("acknowledgmentSetID")) {
            detail(exchange, 400, "This protocol set needs no acknowledgment.");
            return;
        }
        // The reply carries the current moment as an ISO-8601 UTC instant; nothing is recorded, so
        // the same set can be acknowledged again.
        String date = Instant.now().toString();
        JsonObject body = new JsonObject();
        body.addProperty("documentSet", request.get("documentSet").getAsInt());
        body.addProperty("acknowledgmentSetID", set.get("acknowledgmentSetID").getAsInt());
        body.addProperty("date", date);
        json(exchange, 200, body);
    }

    private void downloadLog(HttpExchange exchange) throws IOException {
        if (!isPost(exchange)) return;
        JsonObject user = tokenUser(exchange);
        if (user == null) return;
        JsonObject request = readBody(exchange);
        // Only the presence of documentSet is checked; its value is not looked up and nothing is
        // logged.
        if (request == null || !request.has("documentSet")) {
            detail(exchange, 400, "documentSet is required.");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("logged", true);
        json(exchange, 200, body);
    }

    /**
     * The portal's requests page: the user's status for ?setMeta=N, and a form that asks for
     * access (the status becomes Pending) and tells the app through its Android.PostMessage bridge.
     */
    private void requests(HttpExchange exchange) throws IOException {
        JsonObject user = cookieUser(exchange);
        if (user == null) {
            send(exchange, 401, "text/html; charset=utf-8", "<html><body><p>Please link your account in the app first.</p></body></html>");
            return;
        }
        String setMeta = null;
        String query = exchange.getRequestURI().getRawQuery();
        // When setMeta appears more than once in the query, the last one wins; 8 is the length of
        // "setMeta=".
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith("setMeta=")) setMeta = URLDecoder.decode(pair.substring(8), "UTF-8");
        // Requiring digits keeps setMeta safe to write into the page unescaped and to use as a map
        // key that myInfo can parse.
        if (setMeta == null || !setMeta.matches("\\d+")) {
            send(exchange, 400, "text/html; charset=utf-8", "<html><body><p>No protocol set given.</p></body></html>");
            return;
        }
        String username = user.get("username").getAsString();
        boolean changed = false;
        // A POST only adds a request when the user has no status yet, so a repeated POST or one
        // for a set already in users.json changes nothing and sends no message.
        if ("POST".equals(exchange.getRequestMethod()) && status(user, setMeta) == null) {
            requested.put(username + "/" + setMeta, "Pending");
            changed = true;
        }
        String status = status(user, setMeta);
        StringBuilder html = new StringBuilder("<html><head><title>Requests</title></head><body>");
        html.append("<h1>Access requests</h1><p>").append(escape(username)).append(", protocol set ").append(setMeta)
                .append(": <span id=\"status\">").append(status == null ? "Guest" : escape(status)).append("</span></p>");
        if (status == null)
            html.append("<form method=\"post\"><button id=\"request\" type=\"submit\">Request access</button></form>");
        if (changed)
            html.append("<script>if (window.Android) Android.PostMessage('changeOccurred', '');</script>");
        html.append("</body></html>");
        send(exchange, 200, "text/html; charset=utf-8", html.toString());
    }

    private static String escape(String text) {
        // The ampersand is replaced first so the entities added for the other characters are not
        // escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

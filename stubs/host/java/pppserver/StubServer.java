/*
 * STAND-IN: a small replacement for the app's protocol server, which can't be had. It is not
 * part of the app. It serves, from a data folder (stubs/data), what DownloadManager asks for: the
 * index of regions, set metas with their current document set, messages and the terms of service
 * (GET /api/index), and each set's toc.xml, PDFs and icons (GET /sets/<setMeta>/<pk>/<file>, the
 * URLs that toc.xml names). Every answer is built from the folder's files on each request. It
 * listens on 127.0.0.1 only. The account calls are added by AccountRoutes.register.
 *
 * Data folder:
 *   regions.json             [{"id", "shortName", "longName", "sortOrder"}]
 *   messages.json            [{"message", "restricted", "androidMessage", "minAppVersionCodeAndroid",
 *                              "maxAppVersionCodeAndroid", "expireOn", "targetSetMeta"}]
 *   terms.json               {"version", "text"}
 *   users.json               read by AccountRoutes
 *   maintenance.json         optional: {"message", "status"} puts the server in maintenance
 *   sets/<id>/meta.json      the set meta's index fields ("ID", "category" = a region's longName,
 *                            "county", "display", "offline", "offlineReason", "discontinued",
 *                            "invisible", "agency", "customBundleID", "restrictedSHA256") and
 *                            "current", the pk of the document set served
 *   sets/<id>/<pk>/set.json  the document set's fields ("majorVersion", "minorVersion",
 *                            "revisionVersion", "pubLevel", "acknowledgmentSetID", "date",
 *                            "minAppVersionCodeAndroid", "minOSAndroid")
 *   sets/<id>/<pk>/toc.xml   the set's table of contents (plist) and the files it names
 *
 * Switches: setMaintenance (a 200 body with in_maintenance_mode, or a 503) and publish (serve
 * another document set of a set meta, e.g. a newer revision to offer as an update).
 *
 * Start: java -cp <test classpath> pppserver.StubServer <port> <data dir>
 */
package pppserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {

    private final HttpServer server;
    private final File dataDir;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Map<Integer, Integer> published = new ConcurrentHashMap<>();
    private volatile String maintenanceMessage;
    private volatile int maintenanceStatus;

    private StubServer(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer stub = new StubServer(http, dataDir.getAbsoluteFile());
        http.createContext("/api/index", stub::handleIndex);
        http.createContext("/sets/", stub::handleSetFile);
        AccountRoutes.register(http, stub.dataDir);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Maintenance switch: with a message the index answers {"in_maintenance_mode": true,
     * "maintenance_message": message} with the given status (200 or 503); null turns it off, or
     * with 503 makes the index a bare 503 without a body.
     */
    public void setMaintenance(String message, int status) {
        this.maintenanceMessage = message;
        this.maintenanceStatus = status;
    }

    /** Serves document set pk (a folder sets/setMetaId/pk) as the set meta's current set. */
    public void publish(int setMetaId, int pk) {
        if (!new File(dataDir, "sets/" + setMetaId + "/" + pk + "/toc.xml").isFile()) {
            throw new IllegalArgumentException("No document set " + pk + " for set meta " + setMetaId);
        }
        published.put(setMetaId, pk);
    }

    private JsonElement readJson(File f) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    private void handleIndex(HttpExchange ex) throws IOException {
        try {
            if (maintenanceMessage == null && maintenanceStatus == 503) {
                send(ex, 503, "text/plain", new byte[0]);
                return;
            }
            JsonObject maintenance = maintenanceReply();
            if (maintenance != null) {
                int status = maintenance.remove("status").getAsInt();
                send(ex, status, "application/json", gson.toJson(maintenance).getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "application/json", gson.toJson(buildIndex()).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | IOException e) {
            send(ex, 500, "text/plain", ("Stand-in error: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject maintenanceReply() throws IOException {
        String message = maintenanceMessage;
        int status = maintenanceStatus;
        File f = new File(dataDir, "maintenance.json");
        if (message == null && f.isFile()) {
            JsonObject o = readJson(f).getAsJsonObject();
            message = o.has("message") ? o.get("message").getAsString() : "";
            status = o.has("status") ? o.get("status").getAsInt() : 503;
        }
        if (message == null) return null;
        JsonObject reply = new JsonObject();
        reply.addProperty("in_maintenance_mode", true);
        reply.addProperty("maintenance_message", message);
        reply.addProperty("status", status);
        return reply;
    }

    JsonObject buildIndex() throws IOException {
        JsonObject index = new JsonObject();
        index.addProperty("in_maintenance_mode", false);
        index.add("regions", readJson(new File(dataDir, "regions.json")));
        JsonArray metas = new JsonArray();
        File[] setDirs = new File(dataDir, "sets").listFiles(f -> new File(f, "meta.json").isFile());
        if (setDirs != null) {
            Arrays.sort(setDirs);
            for (File setDir : setDirs) {
                metas.add(buildSetMeta(setDir));
            }
        }
        index.add("setMetas", metas);
        index.add("messages", readJson(new File(dataDir, "messages.json")));
        JsonObject terms = readJson(new File(dataDir, "terms.json")).getAsJsonObject();
        index.add("termsOfService", terms.get("text"));
        index.add("termsOfServiceVersion", terms.get("version"));
        return index;
    }

    private JsonObject buildSetMeta(File setDir) throws IOException {
        JsonObject meta = readJson(new File(setDir, "meta.json")).getAsJsonObject();
        int id = meta.get("ID").getAsInt();
        JsonElement current = meta.remove("current");
        Integer pk = published.containsKey(id) ? published.get(id) : (current == null ? null : current.getAsInt());
        File docDir = pk == null ? null : new File(setDir, String.valueOf(pk));
        if (docDir == null || !new File(docDir, "toc.xml").isFile()) {
            // no document set published: the app's parser reads pk 0 as "no set"
            JsonObject none = new JsonObject();
            none.addProperty("pk", 0);
            meta.add("currentSet", none);
            return meta;
        }
        JsonObject set = readJson(new File(docDir, "set.json")).getAsJsonObject();
        set.addProperty("pk", pk);
        set.addProperty("ID", id);
        // the dates list holds one entry per publication; its first date is the set's date
        JsonArray dates = new JsonArray();
        JsonObject date = new JsonObject();
        date.add("date", set.remove("date"));
        dates.add(date);
        set.add("date", dates);
        long total = 0;
        File[] files = docDir.listFiles(f -> f.isFile() && !f.getName().endsWith(".json"));
        if (files != null) {
            for (File f : files) total += f.length();
        }
        set.addProperty("totalSize", total);
        meta.add("currentSet", set);
        return meta;
    }

    private void handleSetFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        File file = new File(dataDir, path).getCanonicalFile();
        File sets = new File(dataDir, "sets").getCanonicalFile();
        // only files inside sets/<setMeta>/<pk>/ are served
        if (!file.toPath().startsWith(sets.toPath()) || !file.isFile()
                || file.getParentFile().getParentFile().getParentFile() == null
                || !file.getParentFile().getParentFile().getParentFile().equals(sets)) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".xml") ? "text/xml" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        StubServer stub = start(port, data);
        System.out.println("Stand-in server on http://127.0.0.1:" + stub.port() + "/ serving " + data.getAbsolutePath());
    }
}

// Stand-in for the SDK's ad server (not the real service): a small HTTP server on 127.0.0.1 that
// answers the endpoints RemoteConfig and EventReporter call, from the ad config it was started with
// and what is posted to it. Tests read what it recorded; UrlConfig points at it via "upads.server".
package standin.server;

import com.sm.up.decode.UpDecode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.up.ads.strings.AdKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInAdServer {
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile String config;
    private volatile boolean failing;
    private volatile String probeReply = "ok";
    private volatile String gdprIp = "0";
    private volatile String gdprStatus;

    private StandInAdServer(String configJson, int port) throws IOException {
        config = configJson;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-ad-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server with the ad config text (what parseConfig reads); port 0 = any free port. */
    public static StandInAdServer start(String configJson, int port) throws IOException {
        return new StandInAdServer(configJson, port);
    }

    /** Usage: StandInAdServer <config.json> [port, default 8787]. */
    public static void main(String[] args) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8).trim();
        StandInAdServer s = start(json, args.length > 1 ? Integer.parseInt(args[1]) : 8787);
        s.addFilesFrom(Paths.get(args[0]).toAbsolutePath().getParent().resolve("files"));
        System.out.println("stand-in ad server at " + s.baseUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every endpoint answers 500 with an empty body while set. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** The config as served: "{server}" in it stands for this server's address. */
    private String served() {
        return config.replace("{server}", baseUrl());
    }

    /** Serves every file of the folder under /files/<name>. */
    public void addFilesFrom(java.nio.file.Path dir) throws IOException {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.list(dir)) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
                addFile(f.getFileName().toString(), Files.readAllBytes(f));
            }
        }
    }

    /** Swaps the config; the version reply follows it. */
    public void setConfig(String configJson) {
        config = configJson;
    }

    /** What /probe/N answers; null makes probes fail (500, empty body). */
    public void setProbeReply(String reply) {
        probeReply = reply;
    }

    /** The data of the gdpr ip reply ("0" unless set). */
    public void setGdprIp(String data) {
        gdprIp = data;
    }

    /** The last status posted to /gdpr, or null. */
    public String gdprStatus() {
        return gdprStatus;
    }

    /** Served at GET /files/<name>. */
    public void addFile(String name, byte[] data) {
        files.put(name, data);
    }

    /** Every request path (without query), in arrival order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Each posted event: its params, with the event name under "event". */
    public List<Map<String, String>> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            requests.add(path);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (failing) {
                reply(ex, 500, null);
            } else if (path.startsWith("/version/")) {
                String version = new JSONObject(config).optString(AdKeys.KEY_VERSION);
                reply(ex, 200, new JSONObject().put(AdKeys.CODE, 200).put(AdKeys.VERSION, version).toString());
            } else if (path.startsWith("/config/")) {
                reply(ex, 200, UpDecode.encodeTextForString(envelope(served()), null));
            } else if (path.startsWith("/v2/config/")) {
                reply(ex, 200, envelope(served()));
            } else if (path.equals("/gdpr/ip")) {
                reply(ex, 200, envelope(gdprIp));
            } else if (path.startsWith("/gdpr/")) {
                gdprStatus = parseForm(ex.getRequestURI().getRawQuery()).get("gdpr");
                reply(ex, 200, new JSONObject().put(AdKeys.CODE, 200).toString());
            } else if (path.startsWith("/bidding/")) {
                String units = parseForm(UpDecode.decodeTextForString(body, null)).get(AdKeys.JSON_PARAM);
                reply(ex, 200, UpDecode.encodeTextForString(envelope(rankBids(units)), null));
            } else if (path.equals("/abtest")) {
                reply(ex, 200, abTest(parseForm(body)));
            } else if (path.startsWith("/probe/")) {
                reply(ex, probeReply == null ? 500 : 200, probeReply);
            } else if (path.equals("/event")) {
                String form = UpDecode.decodeTextForString(body, null);
                if (form.isEmpty()) {
                    reply(ex, 400, null);
                    return;
                }
                events.add(parseForm(form));
                reply(ex, 200, new JSONObject().put(AdKeys.CODE, 200).toString());
            } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                byte[] data = files.get(path.substring(7));
                ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
            } else {
                reply(ex, 404, null);
            }
        } catch (JSONException | RuntimeException e) {
            reply(ex, 400, null);
        } finally {
            ex.close();
        }
    }

    private static String envelope(String data) throws JSONException {
        return new JSONObject().put(AdKeys.CODE, 200).put(AdKeys.DATA, data).toString();
    }

    /** The units' placement ids ordered by price, highest first (ties keep priority order). */
    private static String rankBids(String unitsJson) throws JSONException {
        JSONArray units = new JSONArray(unitsJson);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < units.length(); i++) {
            list.add(units.getJSONObject(i));
        }
        list.sort(Comparator.comparingDouble((JSONObject u) -> -u.optDouble(AdKeys.KEY_PRICE, -1))
                .thenComparingInt(u -> u.optInt(AdKeys.KEY_PRIORITY)));
        JSONArray ids = new JSONArray();
        for (JSONObject u : list) {
            ids.put(u.getString(AdKeys.KEY_PLACEMENT_ID));
        }
        return ids.toString();
    }

    /** A group stable for the device id, and the posted ab params. */
    private static String abTest(Map<String, String> form) throws JSONException {
        String deviceId = form.containsKey(AdKeys.DEVICE_ID) ? form.get(AdKeys.DEVICE_ID) : "";
        String params = form.get(AdKeys.AB_PARAMS_JSON);
        return new JSONObject().put("group", Math.floorMod(deviceId.hashCode(), 2))
                .put("params", params == null || params.isEmpty() ? new JSONObject() : new JSONObject(params))
                .toString();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] data = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }
}

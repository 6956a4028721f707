/*
 * Stand-in for the WeldeRo SDK's own servers (init, ad config, device test list and the two report
 * endpoints). Tests and the example start it in-process on 127.0.0.1 and point the SDK at it through
 * the "weldero.server" system property. Apps, ad units and devices come from a JSON data file
 * (stubs/server/weldero-server.json); report bodies are kept in memory for the tests to read.
 */
package io.weldero.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeldeRoServerStandIn {
    private final JSONObject data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<JSONObject> reports = new ArrayList<>();
    private final List<JSONObject> prebidReports = new ArrayList<>();

    private WeldeRoServerStandIn(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/init", ex -> handle(ex, "GET", () -> init(query(ex))));
        server.createContext("/config", ex -> handle(ex, "GET", () -> config(query(ex))));
        server.createContext("/devices", ex -> handle(ex, "GET", () -> device(query(ex))));
        server.createContext("/reports", ex -> handle(ex, "POST", () -> record(ex, reports)));
        server.createContext("/prebid-reports", ex -> handle(ex, "POST", () -> record(ex, prebidReports)));
        server.start();
    }

    /** Reads the data file and starts listening on 127.0.0.1 on a free port. */
    public static WeldeRoServerStandIn start(String dataFile) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
            return new WeldeRoServerStandIn(new JSONObject(text));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot start the server stand-in with " + dataFile, e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Bodies POSTed to /reports so far (a copy). */
    public List<JSONObject> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    /** Bodies POSTed to /prebid-reports so far (a copy). */
    public List<JSONObject> prebidReports() {
        synchronized (prebidReports) {
            return new ArrayList<>(prebidReports);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The JSON body of an answer; null means 404. */
    private interface Answer {
        JSONObject get() throws IOException, JSONException;
    }

    private void handle(HttpExchange ex, String method, Answer answer) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            if (!method.equals(ex.getRequestMethod())) {
                status = 405;
                body = error("method not allowed");
            } else {
                body = answer.get();
                if (body == null) {
                    status = 404;
                    body = error("not found");
                }
            }
        } catch (JSONException e) {
            status = 400;
            body = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String message) {
        return new JSONObject(Collections.singletonMap("error", message));
    }

    private JSONObject init(Map<String, String> q) throws JSONException {
        JSONObject app = app(q.get("key"));
        if (app == null) return null;
        JSONObject config = new JSONObject()
                .put("ortbUrl", baseUrl() + "/ortb")
                .put("deviceListUrl", baseUrl() + "/devices");
        for (String field : Arrays.asList("networkName", "adapterFlags", "deActiveListeners", "appKey",
                "priority", "timeoutMs", "retryCount", "adapterSettings", "bundleId")) {
            if (app.has(field)) config.put(field, app.get(field));
        }
        return new JSONObject().put("data", config);
    }

    /** The unit's first config not in skip; {"data": {}} when the unit is unknown or none is left. */
    private JSONObject config(Map<String, String> q) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject unit = unit(q.get("adUnitId"));
        List<String> skip = new ArrayList<>();
        for (String id : q.getOrDefault("skip", "").split(",")) {
            if (!id.trim().isEmpty()) skip.add(id.trim());
        }
        JSONArray configs = unit == null ? new JSONArray() : unit.optJSONArray("configs");
        for (int i = 0; configs != null && i < configs.length(); i++) {
            JSONObject config = configs.getJSONObject(i);
            if (skip.contains(config.optString("configId", ""))) continue;
            result.put("config", config);
            JSONArray frequency = unit.optJSONArray("frequency");
            result.put("frequency", frequency != null ? frequency : new JSONArray());
            JSONObject adUnitConfig = unit.optJSONObject("adUnitConfig");
            if (adUnitConfig != null) result.put("adUnitConfig", adUnitConfig);
            break;
        }
        return new JSONObject().put("data", result);
    }

    private JSONObject device(Map<String, String> q) throws JSONException {
        boolean am = false, pub = false;
        JSONArray devices = data.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (device.optString("deviceId").equals(q.get("deviceId"))) {
                am = device.optBoolean("isAmDevice");
                pub = device.optBoolean("isPubDevice");
            }
        }
        return new JSONObject().put("data", new JSONObject().put("isAmDevice", am).put("isPubDevice", pub));
    }

    private JSONObject record(HttpExchange ex, List<JSONObject> into) throws IOException, JSONException {
        JSONObject body;
        try (InputStream in = ex.getRequestBody()) {
            body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        synchronized (into) {
            into.add(body);
        }
        return new JSONObject().put("ok", true);
    }

    private JSONObject app(String key) throws JSONException {
        JSONArray apps = data.optJSONArray("apps");
        for (int i = 0; key != null && apps != null && i < apps.length(); i++) {
            if (key.equals(apps.getJSONObject(i).optString("key"))) return apps.getJSONObject(i);
        }
        return null;
    }

    /** Units are looked up across every app: the config request carries no app key. */
    private JSONObject unit(String adUnitId) throws JSONException {
        JSONArray apps = data.optJSONArray("apps");
        for (int i = 0; adUnitId != null && apps != null && i < apps.length(); i++) {
            JSONArray units = apps.getJSONObject(i).optJSONArray("units");
            for (int j = 0; units != null && j < units.length(); j++) {
                if (adUnitId.equals(units.getJSONObject(j).optString("adUnitId"))) return units.getJSONObject(j);
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> result = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }
}

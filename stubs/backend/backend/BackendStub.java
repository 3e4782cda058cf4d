/*
 * Stand-in for the agency backend (http://backend.example:8000) and the gallery host
 * (http://api.example:8000), which can't be had here: one small HTTP server on 127.0.0.1:8000
 * (stubs/hosts maps both names there) with only the endpoints that the app calls. Its in-memory
 * state is seeded from stubs/backend/data.json at each start; every answer is computed from it.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStub {

    private static final String DIR = "stubs/backend/";
    private static final int PORT = 8000;

    private static HttpServer sServer;
    private static BackendStub sCurrent;

    /** Promotions, in the data file's order, and the images of each, by promotion id */
    public final List<JSONObject> promotions = new ArrayList<>();
    public final Map<String, JSONArray> images = new HashMap<>();
    /** Notifications that each new agency receives, newest first, with their created date */
    public final List<JSONObject> notifications = new ArrayList<>();
    /** Agencies by id */
    public final Map<String, JSONObject> agencies = new LinkedHashMap<>();
    /** Device token of each agency, by agency id */
    public final Map<String, String> devices = new HashMap<>();
    /** Notification-sent records by id, and the ids of each agency's records */
    public final Map<String, JSONObject> records = new HashMap<>();
    public final Map<String, List<String>> agencyRecords = new HashMap<>();
    /** Every request received, as "METHOD path?query" */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private BackendStub() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR, "data.json")), StandardCharsets.UTF_8));
        JSONArray seed = data.getJSONArray("promotions");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject promotion = seed.getJSONObject(i);
            images.put(promotion.getString("id"), (JSONArray) promotion.remove("images"));
            promotions.add(promotion);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        seed = data.getJSONArray("notifications");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject notification = seed.getJSONObject(i);
            long created = System.currentTimeMillis() - notification.getLong("ageSeconds") * 1000;
            notification.remove("ageSeconds");
            notifications.add(notification.put("created", format.format(new Date(created))));
        }
    }

    /**
     * Starts the server once, or resets its state to the data file's; returns the new state
     */
    public static synchronized BackendStub start() throws IOException, JSONException {
        sCurrent = new BackendStub();
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            sServer.createContext("/", exchange -> sCurrent.handle(exchange));
            sServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "backend-stub");
                thread.setDaemon(true);
                return thread;
            }));
            sServer.start();
        }
        return sCurrent;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        requests.add(method + " " + path + (query != null ? "?" + query : ""));
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        String type = "application/json";
        byte[] answer;
        try {
            Object result;
            synchronized (this) {
                result = answer(method, path, query, new String(body, StandardCharsets.UTF_8), exchange.getRequestHeaders().getFirst("Host"));
            }
            if (result instanceof Integer) {
                status = (Integer) result;
                answer = "{}".getBytes(StandardCharsets.UTF_8);
            } else if (result instanceof Path) {
                type = URLConnection.guessContentTypeFromName(result.toString());
                answer = Files.readAllBytes((Path) result);
            } else if (result instanceof String) {
                type = "text/html; charset=utf-8";
                answer = ((String) result).getBytes(StandardCharsets.UTF_8);
            } else {
                status = "POST".equals(method) ? 201 : 200;
                answer = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = JSONObject.quote(String.valueOf(e.getMessage())).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * A JSONObject, an HTML page (String), a file (Path), or an error status (Integer)
     */
    private Object answer(String method, String path, String query, String body, String host) throws JSONException {
        String[] id;
        if ("POST".equals(method) && path.equals("/api/v1/agency/agency/")) {
            String name = new JSONObject(body).optString("name").trim();
            return name.isEmpty() ? 400 : createAgency(name);
        }
        if ((id = match("/api/v1/agency/agency/([^/]+)/(device/|notifications/|unread-notifications)", path)) != null) {
            if (!agencies.containsKey(id[0])) {
                return 404;
            }
            if (id[1].equals("device/") && ("POST".equals(method) || "PATCH".equals(method))) {
                JSONObject device = new JSONObject(body);
                devices.put(id[0], device.getString("registration_id"));
                return device;
            }
            List<JSONObject> own = new ArrayList<>();
            for (String recordId : agencyRecords.get(id[0])) {
                if (!records.get(recordId).getBoolean("deleted")) {
                    own.add(records.get(recordId));
                }
            }
            if (id[1].equals("notifications/") && "GET".equals(method)) {
                return page("http://" + host + path, own, query);
            } else if (id[1].equals("unread-notifications") && "GET".equals(method)) {
                int unread = 0;
                for (JSONObject record : own) {
                    unread += record.getBoolean("viewed") ? 0 : 1;
                }
                return new JSONObject().put("count", unread);
            }
        }
        if ("GET".equals(method) && path.equals("/api/v1/promotion/promotion/")) {
            return page("http://" + host + path, promotions, query);
        }
        if ((id = match("/api/v1/promotion/promotion/([^/]+)/images/", path)) != null && "GET".equals(method)) {
            JSONObject promotion = promotion(id[0]);
            return promotion == null ? 404 : new JSONObject().put("id", promotion.get("id")).put("images", images.get(id[0]));
        }
        if ((id = match("/promotion/promotion/([^/]+)/slider/", path)) != null && "GET".equals(method)) {
            JSONObject promotion = promotion(id[0]);
            if (promotion == null) {
                return 404;
            }
            StringBuilder html = new StringBuilder("<html><body><h1>").append(promotion.getString("name")).append("</h1>");
            JSONArray own = images.get(id[0]);
            for (int i = 0; i < own.length(); i++) {
                html.append("<img src=\"").append(own.getString(i)).append("\">");
            }
            return html.append("</body></html>").toString();
        }
        if ((id = match("/api/v1/notification/notification-sent/([^/]+)/", path)) != null && "PATCH".equals(method)) {
            JSONObject record = records.get(id[0]);
            if (record == null) {
                return 404;
            }
            JSONObject patch = new JSONObject(body);
            for (String flag : new String[]{"viewed", "deleted"}) {
                if (patch.has(flag)) {
                    record.put(flag, patch.getBoolean(flag));
                }
            }
            return record;
        }
        if ((id = match("/files/([^/]+)", path)) != null && "GET".equals(method)) {
            Path file = Paths.get(DIR, "files", id[0]);
            return Files.isRegularFile(file) ? file : 404;
        }
        return 404;
    }

    /**
     * A new agency, which receives each notification as its own notification-sent record
     */
    public synchronized JSONObject createAgency(String name) throws JSONException {
        String agencyId = String.valueOf(agencies.size() + 1);
        List<String> own = new ArrayList<>();
        for (JSONObject notification : notifications) {
            String recordId = String.valueOf(records.size() + 1);
            records.put(recordId, new JSONObject().put("id", Integer.parseInt(recordId)).put("viewed", false)
                    .put("deleted", false).put("notification", notification));
            own.add(recordId);
        }
        agencyRecords.put(agencyId, own);
        agencies.put(agencyId, new JSONObject().put("id", Integer.parseInt(agencyId)).put("name", name));
        return agencies.get(agencyId);
    }

    private JSONObject promotion(String id) throws JSONException {
        for (JSONObject promotion : promotions) {
            if (promotion.getString("id").equals(id)) {
                return promotion;
            }
        }
        return null;
    }

    private static String[] match(String regex, String path) {
        Matcher matcher = Pattern.compile(regex).matcher(path);
        if (!matcher.matches()) {
            return null;
        }
        String[] groups = new String[matcher.groupCount()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = matcher.group(i + 1);
        }
        return groups;
    }

    /**
     * One page of items by the query's limit and offset, with links to the next and previous
     */
    private static JSONObject page(String url, List<JSONObject> items, String query) throws JSONException {
        Map<String, Integer> params = new HashMap<>();
        for (String param : query == null ? new String[0] : query.split("&")) {
            String[] pair = param.split("=", 2);
            params.put(pair[0], Integer.parseInt(pair[1]));
        }
        int limit = params.getOrDefault("limit", 10);
        int offset = params.getOrDefault("offset", 0);
        JSONArray results = new JSONArray();
        for (int i = offset; i < Math.min(items.size(), offset + limit); i++) {
            results.put(items.get(i));
        }
        return new JSONObject()
                .put("count", items.size())
                .put("next", offset + limit < items.size() ? url + "?limit=" + limit + "&offset=" + (offset + limit) : JSONObject.NULL)
                .put("previous", offset > 0 ? url + "?limit=" + limit + "&offset=" + Math.max(0, offset - limit) : JSONObject.NULL)
                .put("results", results);
    }
}

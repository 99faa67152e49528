// Replacement server for the app's tests: every backend the app calls, on one port, answered from stubs/data.
package stubserver;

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
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class StubServer {

    private static final String SESSION_COOKIE = "JSESSIONID";
    private static final String STORE_COOKIE = "selectedStore";
    private static final double ROAD_FACTOR = 1.3;
    private static final double SPEED_METRES_PER_SECOND = 13.4;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static HttpServer server;
    private static File data;
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, Map<String, Integer>> trolleys = new HashMap<>();

    private static class Session {
        String email;
        String store;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.getInteger("stub.port", 8765));
        System.out.println("Stub server on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + data.getAbsolutePath());
    }

    public static synchronized void start(int port) throws IOException {
        data = new File(System.getProperty("stub.data", "stubs/data"));
        sessions.clear();
        trolleys.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, List<String>> query = params(ex.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/api/")) {
                shopApi(ex, path, query);
            } else if (path.startsWith("/is/image/ae235/")) {
                image(ex, path.substring("/is/image/ae235/".length()), query);
            } else if (path.startsWith("/catalogue/")) {
                Catalogues.handle(ex, path.substring("/catalogue".length()), query);
            } else if (path.startsWith("/bazaarvoice/data/")) {
                Reviews.handle(ex, path.substring("/bazaarvoice/data/".length()), query);
            } else if (path.equals("/google/maps/api/distancematrix/json")) {
                distances(ex, query);
            } else if (path.equals("/config/offline-config.json")) {
                sendFile(ex, new File(data, "offline-config.json"), "application/json");
            } else if (path.equals("/stores/stores.json")) {
                sendFile(ex, new File(data, "stores.json"), "application/json");
            } else {
                site(ex, path);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", e.toString());
        }
    }

    private static void shopApi(HttpExchange ex, String path, Map<String, List<String>> query) throws IOException {
        Map<String, String> cookies = cookies(ex);
        Session session = sessions.get(cookies.get(SESSION_COOKIE));
        boolean post = ex.getRequestMethod().equals("POST");
        switch (path) {
            case "/api/account/put/index.jsp":
                if (!post) {
                    send(ex, 405, "text/plain", "POST only");
                    return;
                }
                JsonObject request = JsonParser.parseString(body(ex)).getAsJsonObject();
                JsonObject account = account(string(request, "email"));
                if (account == null || !string(account, "password").equals(string(request, "password"))) {
                    sendJson(ex, 200, failure("Your email address or password is incorrect"));
                    return;
                }
                if (session == null) {
                    session = newSession(ex);
                }
                session.email = string(account, "email");
                sendJson(ex, 200, profileResponse(account));
                return;
            case "/api/account/index.jsp":
                if (session == null || session.email == null) {
                    sendJson(ex, 401, failure("Not logged in"));
                } else {
                    sendJson(ex, 200, profileResponse(account(session.email)));
                }
                return;
            case "/api/trolley/index.jsp":
            case "/api/trolley/edit/index.jsp":
                if (session == null || session.email == null) {
                    sendJson(ex, 401, failure("Not logged in"));
                    return;
                }
                Map<String, Integer> trolley = trolley(session.email);
                if (path.contains("/edit/")) {
                    if (!post) {
                        send(ex, 405, "text/plain", "POST only");
                        return;
                    }
                    for (Map.Entry<String, List<String>> line : params(body(ex)).entrySet()) {
                        String productId = line.getKey().replaceFirst("^ci", "");
                        int quantity = Integer.parseInt(line.getValue().get(0).trim());
                        if (!trolley.containsKey(productId)) {
                            continue;
                        }
                        if (quantity <= 0) {
                            trolley.remove(productId);
                        } else {
                            trolley.put(productId, quantity);
                        }
                    }
                }
                sendJson(ex, 200, trolleyResponse(trolley, session.store));
                return;
            case "/api/catalog/product/index.jsp":
                String store = cookies.getOrDefault(STORE_COOKIE, session == null ? null : session.store);
                sendJson(ex, 200, productResponse(first(query, "productId"), store));
                return;
            case "/api/tradeCounter/index.jsp":
                JsonArray counters = new JsonArray();
                for (JsonElement s : array("stores.json")) {
                    if (string(s.getAsJsonObject(), "id").equals(first(query, "id"))) {
                        counters.add(tradeCounter(s.getAsJsonObject()));
                    }
                }
                JsonObject response = counters.size() == 0 ? failure("No trade counter with id " + first(query, "id")) : new JsonObject();
                response.addProperty("result", counters.size() == 0 ? -1 : 0);
                response.add("tradeCounters", counters);
                sendJson(ex, 200, response);
                return;
            case "/api/tradeCounter/edit/index.jsp":
                String code = first(query, "cpc_code");
                if (storeByCode(code) == null) {
                    sendJson(ex, 404, failure("No trade counter with code " + code));
                    return;
                }
                if (session == null) {
                    session = newSession(ex);
                }
                session.store = code;
                ex.getResponseHeaders().add("Set-Cookie", STORE_COOKIE + "=" + code + "; Path=/");
                JsonObject ok = new JsonObject();
                ok.addProperty("result", 0);
                sendJson(ex, 200, ok);
                return;
            default:
                send(ex, 404, "text/plain", "Not found");
        }
    }

    private static Session newSession(HttpExchange ex) {
        String token = UUID.randomUUID().toString();
        Session session = new Session();
        sessions.put(token, session);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");
        return session;
    }

    private static JsonObject account(String email) {
        for (JsonElement a : array("accounts.json")) {
            if (string(a.getAsJsonObject(), "email").equalsIgnoreCase(email)) {
                return a.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject profileResponse(JsonObject account) {
        JsonObject profile = account.deepCopy();
        profile.remove("password");
        profile.remove("trolley");
        JsonObject response = new JsonObject();
        response.addProperty("result", 0);
        response.add("profile", profile);
        return response;
    }

    private static Map<String, Integer> trolley(String email) {
        return trolleys.computeIfAbsent(email, e -> {
            Map<String, Integer> lines = new LinkedHashMap<>();
            JsonElement saved = account(e).get("trolley");
            if (saved != null) {
                for (JsonElement line : saved.getAsJsonArray()) {
                    lines.put(string(line.getAsJsonObject(), "productId"), line.getAsJsonObject().get("quantity").getAsInt());
                }
            }
            return lines;
        });
    }

    private static JsonObject trolleyResponse(Map<String, Integer> trolley, String store) {
        JsonArray lines = new JsonArray();
        double total = 0;
        for (Map.Entry<String, Integer> line : trolley.entrySet()) {
            JsonObject product = product(line.getKey());
            total += Double.parseDouble(string(product, "price")) * line.getValue();
            JsonObject summary = new JsonObject();
            summary.addProperty("id", line.getKey());
            summary.addProperty("name", string(product, "name"));
            summary.addProperty("description", string(product, "description"));
            summary.addProperty("stock", String.valueOf(branchStock(product, store)));
            JsonObject entry = new JsonObject();
            entry.addProperty("commerceId", "ci" + line.getKey());
            entry.addProperty("quantity", line.getValue());
            entry.add("product", summary);
            lines.add(entry);
        }
        double exVat = Math.round(total / 1.2 * 100) / 100.0;
        total = Math.round(total * 100) / 100.0;
        JsonObject t = new JsonObject();
        t.addProperty("totalGoods", total);
        t.addProperty("totalGoodsExVat", exVat);
        t.addProperty("total", total);
        t.addProperty("totalExVat", exVat);
        t.addProperty("tax", Math.round((total - exVat) * 100) / 100.0);
        t.addProperty("vat", "20%");
        t.addProperty("shipping", 0);
        t.addProperty("discount", 0);
        t.addProperty("discountExVat", 0);
        t.add("products", lines);
        JsonObject response = new JsonObject();
        response.add("trolley", t);
        return response;
    }

    private static JsonObject productResponse(String productId, String store) {
        JsonObject product = product(productId);
        if (product == null) {
            return failure("Product " + productId + " was not found");
        }
        if (product.has("noLongerAvailable")) {
            JsonObject gone = failure("Product " + productId + " is no longer available");
            gone.addProperty("noLongerAvailable", true);
            return gone;
        }
        JsonObject answer = product.deepCopy();
        answer.remove("stock");
        answer.remove("deliveryOnly");
        answer.addProperty("cpcBranchStock", branchStock(product, store));
        JsonObject response = new JsonObject();
        response.addProperty("result", 0);
        response.add("product", answer);
        return response;
    }

    static JsonObject product(String productId) {
        for (JsonElement p : array("products.json")) {
            if (string(p.getAsJsonObject(), "id").equalsIgnoreCase(productId == null ? "" : productId.trim())) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    private static int branchStock(JsonObject product, String store) {
        if (product.has("deliveryOnly")) {
            return -1;
        }
        JsonElement count = store == null ? null : product.getAsJsonObject("stock").get(store);
        return count == null ? 0 : count.getAsInt();
    }

    private static JsonObject storeByCode(String code) {
        for (JsonElement s : array("stores.json")) {
            if (string(s.getAsJsonObject(), "branchCode").equals(code)) {
                return s.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject tradeCounter(JsonObject store) {
        JsonObject c = new JsonObject();
        c.addProperty("active", true);
        c.addProperty("id", string(store, "id"));
        c.addProperty("code", string(store, "branchCode"));
        c.addProperty("name", string(store, "name"));
        c.addProperty("addr1", string(store, "address"));
        c.addProperty("addr2", string(store, "address2"));
        c.addProperty("addr3", string(store, "town"));
        c.addProperty("town", string(store, "town"));
        c.addProperty("county", string(store, "county"));
        c.addProperty("zip", string(store, "postcode"));
        c.addProperty("new", "1".equals(string(store, "isNew")));
        c.addProperty("standardOpenTitle", "Opening hours");
        c.addProperty("standardOpenHours", string(store, "standardOpenHours"));
        return c;
    }

    private static void image(HttpExchange ex, String name, Map<String, List<String>> query) throws IOException {
        if (!"imageset,json".equals(first(query, "req"))) {
            sendFile(ex, new File(data, "images/" + name.replaceAll("[^A-Za-z0-9_-]", "") + ".png"), "image/png");
            return;
        }
        String productId = name.replaceFirst("_IS$", "");
        if (!name.endsWith("_IS") || product(productId) == null) {
            send(ex, 404, "text/plain", "Unable to find image set " + name);
            return;
        }
        StringBuilder set = new StringBuilder();
        String[] files = new File(data, "images").list();
        Arrays.sort(files);
        for (String file : files) {
            if (file.startsWith(productId + "_")) {
                String image = "ae235/" + file.replaceFirst("\\.png$", "");
                set.append(set.length() == 0 ? "" : ",").append(image).append(';').append(image);
            }
        }
        JsonObject imageSet = new JsonObject();
        imageSet.addProperty("IMAGE_SET", set.toString());
        send(ex, 200, "text/javascript", "/*jsonp*/s7jsonResponse(" + imageSet + ",\"\");");
    }

    private static void distances(HttpExchange ex, Map<String, List<String>> query) throws IOException {
        JsonObject response = new JsonObject();
        JsonArray origins = new JsonArray();
        JsonArray destinations = new JsonArray();
        JsonArray rows = new JsonArray();
        response.add("origin_addresses", origins);
        response.add("destination_addresses", destinations);
        response.add("rows", rows);
        // Unlike the Google Distance Matrix service, which also takes addresses and several
        // pipe-separated origins with one row each, only a single "lat,lng" origin is read here.
        // Anything else makes from null, and the reply is INVALID_REQUEST.
        double[] from = latLng(first(query, "origins"));
        if (!key("maps").equals(first(query, "key"))) {
            response.addProperty("status", "REQUEST_DENIED");
            response.addProperty("error_message", "The provided API key is invalid.");
        } else if (from == null || first(query, "destinations") == null) {
            response.addProperty("status", "INVALID_REQUEST");
        } else {
            boolean imperial = "imperial".equals(first(query, "units"));
            origins.add(first(query, "origins"));
            JsonArray elements = new JsonArray();
            for (String destination : first(query, "destinations").split("\\|")) {
                destinations.add(destination);
                // A destination that is not a "lat,lng" pair gets NOT_FOUND in this stub, where
                // the real service would look up an address.
                double[] to = latLng(destination);
                JsonObject element = new JsonObject();
                if (to == null) {
                    element.addProperty("status", "NOT_FOUND");
                } else {
                    // Unlike the real service, which measures routes over roads, this takes the
                    // great-circle distance times 1.3 and a constant 13.4 m/s. For example, 10,000
                    // m straight gives 13,000 m, shown as "13.0 km" or "8.1 mi", then 970 s and
                    // "16 mins".
                    double metres = haversine(from, to) * ROAD_FACTOR;
                    long seconds = Math.round(metres / SPEED_METRES_PER_SECOND);
                    element.add("distance", textAndValue(String.format(Locale.ROOT, imperial ? "%.1f mi" : "%.1f km", metres / (imperial ? 1609.344 : 1000)), Math.round(metres)));
                    element.add("duration", textAndValue(Math.max(1, Math.round(seconds / 60.0)) + " mins", seconds));
                    element.addProperty("status", "OK");
                }
                elements.add(element);
            }
            JsonObject row = new JsonObject();
            row.add("elements", elements);
            rows.add(row);
            response.addProperty("status", "OK");
        }
        sendJson(ex, 200, response);
    }

    private static JsonObject textAndValue(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    private static double[] latLng(String text) {
        try {
            String[] parts = text.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static void site(HttpExchange ex, String path) throws IOException {
        if (path.equals("/help") || path.equals("/terms")) {
            sendFile(ex, new File(data, "pages" + path + ".html"), "text/html; charset=utf-8");
        } else if (path.equals("/online")) {
            StringBuilder list = new StringBuilder();
            for (JsonElement p : array("products.json")) {
                String id = string(p.getAsJsonObject(), "id");
                list.append("<li><a href=\"/product/").append(id).append("\">").append(html(string(p.getAsJsonObject(), "name"))).append("</a> (").append(id).append(")</li>\n");
            }
            send(ex, 200, "text/html; charset=utf-8", page("Online shop", "<ul>\n" + list + "</ul>"));
        } else if (path.startsWith("/product/") && product(path.substring("/product/".length())) != null) {
            JsonObject p = product(path.substring("/product/".length()));
            send(ex, 200, "text/html; charset=utf-8", page(html(string(p, "name")),
                    "<p>Code: " + html(string(p, "id")) + "</p>\n<p>Price: &pound;" + html(string(p, "price")) + "</p>\n" + string(p, "description") + "\n<p><a href=\"/online\">All products</a></p>"));
        } else {
            send(ex, 404, "text/html; charset=utf-8", page("Not found", "<p>No page at " + html(path) + "</p>"));
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body><h1>" + title + "</h1>\n" + body + "\n</body></html>\n";
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static JsonObject failure(String message) {
        JsonObject o = new JsonObject();
        JsonArray messages = new JsonArray();
        messages.add(message);
        o.addProperty("result", -1);
        o.add("messages", messages);
        return o;
    }

    static String key(String name) {
        return string(read("keys.json").getAsJsonObject(), name);
    }

    static File dataFile(String name) {
        return new File(data, name);
    }

    static JsonElement read(String name) {
        try (Reader reader = Files.newBufferedReader(dataFile(name).toPath())) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + name, e);
        }
    }

    static JsonArray array(String name) {
        return read(name).getAsJsonArray();
    }

    static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    static Map<String, List<String>> params(String raw) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> cookies = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                int eq = cookie.indexOf('=');
                if (eq > 0) {
                    cookies.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
                }
            }
        }
        return cookies;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(json));
    }

    static void sendFile(HttpExchange ex, File file, String type) throws IOException {
        if (file.isFile()) {
            send(ex, 200, type, Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

// Replacement server for the app's tests: the signed catalogue list and each catalogue's files from stubs/data/catalogues.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Catalogues {

    private static final String LIST_PATH = "/api/catalogue";
    private static final long MAX_CLOCK_SKEW_MILLIS = 15 * 60 * 1000;

    static void handle(HttpExchange ex, String path, Map<String, List<String>> query) throws IOException {
        if (path.startsWith("/files/")) {
            String name = path.substring("/files/".length());
            StubServer.sendFile(ex, name.contains("/") ? new File("") : StubServer.dataFile("catalogues/" + name), name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png" : "application/json");
        } else if (!path.equals(LIST_PATH)) {
            StubServer.send(ex, 404, "text/plain", "Not found");
        } else if (!signed(ex.getRequestHeaders().getFirst("Date"), ex.getRequestHeaders().getFirst("X-Auth"))) {
            StubServer.sendJson(ex, 401, status(401, "Missing, stale or wrong Date / X-Auth signature"));
        } else if (!"3".equals(StubServer.first(query, "v"))) {
            StubServer.sendJson(ex, 400, status(400, "Unsupported version " + StubServer.first(query, "v")));
        } else {
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/catalogue/files/";
            JsonArray catalogues = new JsonArray();
            for (JsonElement e : StubServer.array("catalogues.json")) {
                JsonObject entry = e.getAsJsonObject();
                File pdf = StubServer.dataFile("catalogues/" + StubServer.string(entry, "Pdf"));
                if (pdf.isFile()) {
                    catalogues.add(catalogue(entry, pdf, base));
                }
            }
            JsonObject response = status(200, null);
            response.add("Catalogues", catalogues);
            StubServer.sendJson(ex, 200, response);
        }
    }

    private static JsonObject catalogue(JsonObject entry, File pdf, String base) throws IOException {
        JsonObject c = new JsonObject();
        for (String field : new String[]{"Id", "Version", "Name", "Description", "Main", "TargetAudience"}) {
            if (entry.has(field)) {
                c.add(field, entry.get(field));
            }
        }
        c.addProperty("Size", pdf.length());
        c.addProperty("Url", base + pdf.getName());
        c.addProperty("SkuFileUrl", base + StubServer.string(entry, "SkuFile"));
        c.addProperty("CategoryFileUrl", base + StubServer.string(entry, "CategoryFile"));
        c.addProperty("IndexFileUrl", base + StubServer.string(entry, "IndexFile"));
        JsonArray thumbnails = new JsonArray();
        for (JsonElement name : entry.getAsJsonArray("Thumbnails")) {
            try (DataInputStream png = new DataInputStream(new FileInputStream(StubServer.dataFile("catalogues/" + name.getAsString())))) {
                png.skipBytes(16);
                JsonObject thumbnail = new JsonObject();
                thumbnail.addProperty("Width", png.readInt());
                thumbnail.addProperty("Height", png.readInt());
                thumbnail.addProperty("Url", base + name.getAsString());
                thumbnails.add(thumbnail);
            }
        }
        c.add("Thumbnails", thumbnails);
        return c;
    }

    private static boolean signed(String date, String auth) {
        if (date == null || auth == null) {
            return false;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.UK);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (Math.abs(System.currentTimeMillis() - format.parse(date).getTime()) > MAX_CLOCK_SKEW_MILLIS) {
                return false;
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(StubServer.key("catalogue").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = Base64.getEncoder().encode(mac.doFinal((LIST_PATH + " " + date + " ").getBytes(StandardCharsets.UTF_8)));
            return MessageDigest.isEqual(expected, auth.getBytes(StandardCharsets.UTF_8));
        } catch (ParseException | GeneralSecurityException e) {
            return false;
        }
    }

    private static JsonObject status(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Status", status);
        if (message != null) {
            o.addProperty("Message", message);
        }
        return o;
    }
}

// Replacement server for the app's tests: reviews, questions and answers from stubs/data, filtered, sorted and paged.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Reviews {

    static void handle(HttpExchange ex, String file, Map<String, List<String>> query) throws IOException {
        if (!file.matches("(reviews|questions|answers)\\.json")) {
            StubServer.send(ex, 404, "text/plain", "Not found");
            return;
        }
        if (!StubServer.key("reviews").equals(StubServer.first(query, "passkey"))) {
            JsonObject response = page(query, new ArrayList<>(), 0);
            JsonObject error = new JsonObject();
            error.addProperty("Message", "The passkey provided is not valid");
            error.addProperty("Code", "ERROR_ACCESS_DENIED");
            response.addProperty("HasErrors", true);
            response.getAsJsonArray("Errors").add(error);
            StubServer.sendJson(ex, 403, response);
            return;
        }
        String kind = file.replace(".json", "");
        JsonArray answers = StubServer.array("answers.json");
        List<JsonObject> results = records(kind, answers);
        for (String filter : query.getOrDefault("Filter", List.of())) {
            String[] fieldAndValues = filter.split(":", 2);
            List<String> values = new ArrayList<>(Arrays.asList(fieldAndValues[1].split(",")));
            if (values.remove("HasAnswers") || fieldAndValues[0].equals("HasAnswers")) {
                boolean wanted = !fieldAndValues[0].equals("HasAnswers") || Boolean.parseBoolean(values.get(0));
                results.removeIf(r -> (count(r, "TotalAnswerCount") > 0) != wanted);
            }
            if (!fieldAndValues[0].equals("HasAnswers")) {
                results.removeIf(r -> !values.contains(StubServer.string(r, fieldAndValues[0])));
            }
        }
        String sort = StubServer.first(query, "Sort");
        if (sort != null) {
            Comparator<JsonObject> order = (a, b) -> 0;
            for (String part : sort.split(",")) {
                String[] fieldAndDirection = part.split(":");
                Comparator<JsonObject> byField = (a, b) -> compare(a.get(fieldAndDirection[0]), b.get(fieldAndDirection[0]));
                order = order.thenComparing(fieldAndDirection.length > 1 && fieldAndDirection[1].equalsIgnoreCase("desc") ? byField.reversed() : byField);
            }
            results.sort(order);
        }
        int offset = Integer.parseInt(query.getOrDefault("Offset", List.of("0")).get(0));
        int limit = Integer.parseInt(query.getOrDefault("Limit", List.of("10")).get(0));
        List<JsonObject> shown = results.subList(Math.min(offset, results.size()), Math.min(offset + limit, results.size()));
        JsonObject response = page(query, shown, results.size());
        Set<String> include = set(StubServer.first(query, "Include"));
        Set<String> stats = set(StubServer.first(query, "Stats"));
        JsonObject includes = response.getAsJsonObject("Includes");
        if (include.contains("Products")) {
            JsonObject products = new JsonObject();
            for (JsonObject r : shown) {
                products.add(StubServer.string(r, "ProductId"), product(StubServer.string(r, "ProductId"), stats, answers));
            }
            includes.add("Products", products);
        }
        if (include.contains("Answers") && kind.equals("questions")) {
            JsonObject byId = new JsonObject();
            for (JsonElement a : answers) {
                for (JsonObject q : shown) {
                    if (q.getAsJsonArray("AnswerIds").contains(a.getAsJsonObject().get("Id"))) {
                        byId.add(StubServer.string(a.getAsJsonObject(), "Id"), a);
                    }
                }
            }
            includes.add("Answers", byId);
        }
        if (include.contains("Questions") && kind.equals("answers")) {
            JsonObject byId = new JsonObject();
            for (JsonObject q : records("questions", answers)) {
                for (JsonObject a : shown) {
                    if (StubServer.string(a, "QuestionId").equals(StubServer.string(q, "Id"))) {
                        byId.add(StubServer.string(q, "Id"), q);
                    }
                }
            }
            includes.add("Questions", byId);
        }
        StubServer.sendJson(ex, 200, response);
    }

    private static List<JsonObject> records(String kind, JsonArray answers) {
        List<JsonObject> records = new ArrayList<>();
        for (JsonElement e : StubServer.array(kind + ".json")) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            if (kind.equals("questions")) {
                JsonArray ids = new JsonArray();
                String last = null;
                for (JsonElement a : answers) {
                    JsonObject answer = a.getAsJsonObject();
                    if (StubServer.string(answer, "QuestionId").equals(StubServer.string(r, "Id"))) {
                        ids.add(answer.get("Id"));
                        String time = StubServer.string(answer, "SubmissionTime");
                        last = last == null || time.compareTo(last) > 0 ? time : last;
                    }
                }
                r.add("AnswerIds", ids);
                r.addProperty("TotalAnswerCount", ids.size());
                r.addProperty("LastApprovedAnswerSubmissionTime", last);
            }
            records.add(r);
        }
        return records;
    }

    private static JsonObject product(String productId, Set<String> stats, JsonArray answers) {
        JsonObject product = new JsonObject();
        product.addProperty("Id", productId);
        JsonObject known = StubServer.product(productId);
        product.addProperty("Name", known == null ? "" : StubServer.string(known, "name"));
        if (stats.contains("Reviews")) {
            int count = 0;
            int recommended = 0;
            double sum = 0;
            for (JsonObject r : records("reviews", answers)) {
                if (StubServer.string(r, "ProductId").equals(productId)) {
                    count++;
                    sum += r.get("Rating").getAsDouble();
                    recommended += r.has("IsRecommended") && r.get("IsRecommended").getAsBoolean() ? 1 : 0;
                }
            }
            JsonObject s = new JsonObject();
            s.addProperty("TotalReviewCount", count);
            s.addProperty("AverageOverallRating", count == 0 ? null : sum / count);
            s.addProperty("RecommendedCount", recommended);
            s.addProperty("NotRecommendedCount", count - recommended);
            product.add("ReviewStatistics", s);
        }
        if (stats.contains("Questions") || stats.contains("Answers")) {
            int questions = 0;
            int answered = 0;
            for (JsonObject q : records("questions", answers)) {
                if (StubServer.string(q, "ProductId").equals(productId)) {
                    questions++;
                    answered += count(q, "TotalAnswerCount");
                }
            }
            JsonObject s = new JsonObject();
            s.addProperty("TotalQuestionCount", questions);
            s.addProperty("TotalAnswerCount", answered);
            product.add("QAStatistics", s);
        }
        return product;
    }

    private static JsonObject page(Map<String, List<String>> query, List<JsonObject> shown, int total) {
        JsonObject response = new JsonObject();
        JsonArray results = new JsonArray();
        shown.forEach(results::add);
        response.addProperty("Limit", Integer.parseInt(query.getOrDefault("Limit", List.of("10")).get(0)));
        response.addProperty("Offset", Integer.parseInt(query.getOrDefault("Offset", List.of("0")).get(0)));
        response.addProperty("TotalResults", total);
        response.addProperty("Locale", "en_GB");
        response.add("Results", results);
        response.add("Includes", new JsonObject());
        response.addProperty("HasErrors", false);
        response.add("Errors", new JsonArray());
        return response;
    }

    private static int count(JsonObject r, String field) {
        return r.has(field) ? r.get(field).getAsInt() : 0;
    }

    private static int compare(JsonElement a, JsonElement b) {
        if (a != null && b != null && a.isJsonPrimitive() && b.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        return (a == null || a.isJsonNull() ? "" : a.getAsString()).compareTo(b == null || b.isJsonNull() ? "" : b.getAsString());
    }

    private static Set<String> set(String commaSeparated) {
        return new LinkedHashSet<>(Arrays.asList(commaSeparated == null ? new String[0] : commaSeparated.split(",")));
    }
}

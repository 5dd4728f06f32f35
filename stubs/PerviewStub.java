// Stand-in for perview's REST API, which is not on this machine: on port 8092 it keeps persons in
// memory. GET /api/persons answers with them as a JSON array; POST /api/persons stores the posted
// JSON under its top-level "id" and answers 201 with the body where the id is new, 200 where it
// replaced a person of that id.
// Run: java stubs/PerviewStub.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class PerviewStub {

    private static final Map<String, String> persons = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8092), 0);
        server.createContext("/api/persons", exchange -> {
            synchronized (persons) {
                if ("POST".equals(exchange.getRequestMethod())) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    String id = topLevelId(body);
                    int status = persons.put(id, body) == null ? 201 : 200;
                    System.out.println("POST /api/persons id=" + id + " -> " + status + (status == 201 ? " created" : " replaced"));
                    answer(exchange, status, body);
                }
                else {
                    System.out.println("GET /api/persons -> 200, " + persons.size() + " persons");
                    answer(exchange, 200, "[" + String.join(",", persons.values()) + "]");
                }
            }
        });
        server.start();
        System.out.println("perview stand-in on http://localhost:8092/api/persons");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * The string value of the key "id" of the outermost JSON object, or null; keys of nested
     * objects are passed over.
     */
    static String topLevelId(String json) {
        int depth = 0;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{' || c == '[') {
                depth++;
            }
            else if (c == '}' || c == ']') {
                depth--;
            }
            else if (c == '"') {
                int end = endOfString(json, i);
                String text = json.substring(i + 1, end);
                int next = skipSpace(json, end + 1);
                if (depth == 1 && "id".equals(text) && next < json.length() && json.charAt(next) == ':') {
                    int value = skipSpace(json, next + 1);
                    return json.charAt(value) == '"' ? json.substring(value + 1, endOfString(json, value)) : null;
                }
                i = end;
            }
        }
        return null;
    }

    private static int endOfString(String json, int start) {
        int i = start + 1;
        while (json.charAt(i) != '"') {
            i += json.charAt(i) == '\\' ? 2 : 1;
        }
        return i;
    }

    private static int skipSpace(String json, int i) {
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        return i;
    }
}

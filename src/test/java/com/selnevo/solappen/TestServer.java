/*
 * Runs an HTTP server on a free localhost port for the tests and logs the decoded query parameters
 * of every request in arrival order. The body it sends comes from a map keyed by the request's
 * resource parameter, or by its path when that parameter is absent. Tests register answers, point
 * the app at site(), read what it sent through last() or all(), and call stop() to free the port.
 */
package com.selnevo.solappen;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The tests' server on localhost: answers each resource (or other path) as told, and keeps every request's parameters. */
public class TestServer {
    private final HttpServer server;
    /**
     * A concurrent map, because answer() runs on the test thread while handle() reads it on the
     * server's thread. A second answer for the same key replaces the first.
     */
    private final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    /**
     * Guarded by this object's monitor: handle() appends inside synchronized (this), and last()
     * and all() scan inside synchronized methods, so an append never interleaves with a scan.
     */
    private final List<Map<String, String>> requests = new ArrayList<>();

    public TestServer() throws IOException {
        // Port 0 lets the system pick any free port, which site() reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String site() {
        return "localhost:" + server.getAddress().getPort();
    }

    /** Answers requests whose resource (or, for other paths, whose path) is key. */
    public TestServer answer(String key, String body) {
        return answer(key, body.getBytes(StandardCharsets.UTF_8));
    }

    public TestServer answer(String key, byte[] body) {
        answers.put(key, body);
        return this;
    }

    /** The newest request for the resource, or null. */
    public synchronized Map<String, String> last(String resource) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (resource.equals(requests.get(i).get("resource"))) {
                return requests.get(i);
            }
        }
        return null;
    }

    public synchronized List<Map<String, String>> all(String resource) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> request : requests) {
            if (resource.equals(request.get("resource"))) {
                found.add(request);
            }
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        // A missing query still logs an empty map. Each pair is split at its first =, so later =
        // signs stay in the value, and a bare key maps to an empty string; when a key repeats, its
        // last value wins.
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        synchronized (this) {
            requests.add(params);
        }
        // For example, /x?resource=a looks up a, while a bare /x looks up /x.
        String key = params.containsKey("resource") ? params.get("resource") : exchange.getRequestURI().getPath();
        byte[] body = answers.get(key);
        // An unknown key gets a 404 with length -1, which means no body.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}

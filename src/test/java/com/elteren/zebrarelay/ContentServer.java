package com.elteren.zebrarelay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * In-test server at ContentApi's root (the pom's zebrarelay.api.root): each script name maps to a
 * handler that gets the posted JSON (for a GET, the query's names and values) and returns the reply; any other script gets
 * 404, as a server without it would.
 */
final class ContentServer implements AutoCloseable {
    interface Script { JSONObject answer(JSONObject request) throws Exception; }

    private final Map<String, Script> scripts = new ConcurrentHashMap<>();
    private final HttpServer server;

    ContentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(System.getProperty("zebrarelay.api.root")).getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    ContentServer on(String script, Script handler) {
        scripts.put(script, handler);
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Script script = scripts.get(exchange.getRequestURI().getPath().substring(1));
        byte[] body = new byte[0];
        int status = 404;
        try {
            if (script != null) {
                String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject request = new JSONObject();
                String query = exchange.getRequestURI().getQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) request.put(pair.split("=", 2)[0], pair.split("=", 2)[1]);
                body = script.answer(posted.isEmpty() ? request : new JSONObject(posted)).toString().getBytes(StandardCharsets.UTF_8);
                status = 200;
            }
        } catch (Exception error) {
            status = 500;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override public void close() {
        server.stop(0);
    }
}

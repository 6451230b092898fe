/*
 * Stand-in for the TermitChat server (BuildConfig.API_BASE) for the tests and the start command:
 * the JDK's HttpServer on loopback, serving the paths the app posts to. start() points the app at
 * it through the termitchat.api system property. Every request is printed and kept in received.
 */
package com.cyravan.termitchat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TermitServer {
    /** "POST /path body", in order of arrival. */
    public final List<String> received = new ArrayList<>();
    /** Sealed books by id, declines by call id, and metrics names reported. */
    public final Map<String, JSONObject> books = new HashMap<>();
    public final Map<String, String> declines = new HashMap<>();
    /** Push token to account, and wake deliveries waiting per token. */
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, JSONArray> wakes = new HashMap<>();
    private final HttpServer http;

    private TermitServer(HttpServer http) {
        this.http = http;
    }

    public static TermitServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        TermitServer server = new TermitServer(http);
        http.createContext("/", server::handle);
        http.start();
        System.setProperty("termitchat.api", "http://127.0.0.1:" + http.getAddress().getPort());
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** Enables reliable calls for the device with this push token and queues a wake for it. */
    public synchronized void queueWake(String token, String account, JSONObject wake) {
        accounts.put(token, account);
        wakes.computeIfAbsent(token, t -> new JSONArray()).put(wake);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JSONObject answer;
        synchronized (this) {
            received.add(exchange.getRequestMethod() + " " + path + " " + text);
            System.out.println("server received: " + exchange.getRequestMethod() + " " + path + " " + text);
            try {
                answer = answer(path, new JSONObject(text));
                if (answer == null) { status = 404; answer = new JSONObject().put("error", "not_found"); }
            } catch (JSONException e) {
                status = 400;
                answer = new JSONObject();
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private JSONObject answer(String path, JSONObject body) throws JSONException {
        switch (path) {
            case "/api/book-handoff":
                body.getString("iv");
                body.getString("data");
                String id = "book" + (books.size() + 1);
                books.put(id, body);
                return new JSONObject().put("id", id);
            case "/api/telemetry/vitals":
                return new JSONObject().put("accepted", body.getJSONArray("metrics").length());
            case "/api/calls/decline":
                String callId = body.getString("call_id");
                declines.put(callId, body.optString("decline_ticket"));
                return new JSONObject().put("declined", callId);
            case "/api/calls/wake":
                String token = body.getString("token");
                String account = accounts.get(token);
                JSONArray due = wakes.remove(token);
                return new JSONObject().put("enabled", account != null).put("account", account)
                        .put("wakes", due == null ? new JSONArray() : due);
            default:
                return null;
        }
    }
}

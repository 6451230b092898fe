/*
 * Sends one JSON POST per call and returns the HTTP status and parsed body as a Response, without
 * throwing on network or parse failures. The base address is read from a system property on every
 * call, so tests can point it elsewhere. Error responses are read from the error stream, so a JSON
 * body of a 4xx or 5xx reply still reaches the caller. Callers must run it off the main thread.
 */
package com.cyravan.termitchat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-запросы к серверу TermitChat ({@link BuildConfig#API_BASE}; системное
 * свойство termitchat.api задаёт другой адрес). Вызывать не из главного потока.
 */
final class ShiftLocationService {

    private ShiftLocationService() {}

    /** Код HTTP (0 — нет связи) и JSON ответа (пустой, если его нет). */
    static final class Response {
        final int status;
        final JSONObject json;

        Response(int status, JSONObject json) {
            this.status = status; this.json = json;
        }
    }

    /** POST body на адрес сервера + path; token, если он есть, уходит заголовком Authorization. */
    static Response post(String path, JSONObject body, String token) {
        HttpURLConnection connection = null;
        try {
            // Read anew on every call, so changing the property takes effect on the next request.
            String base = System.getProperty("termitchat.api", BuildConfig.API_BASE);
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // For status 400 and above the body is on the error stream; getInputStream would throw
            // there.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(status, json(in));
        } catch (IOException e) {
            // Every I/O failure, including connect and read timeouts, maps to status 0, which
            // callers treat as no connection.
            return new Response(0, new JSONObject());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static JSONObject json(InputStream in) throws IOException {
        // getErrorStream can return null when the reply has no body.
        if (in == null) return new JSONObject();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            byte[] buffer = new byte[8192];
            int read; while ((read = stream.read(buffer)) != -1) bytes.write(buffer, 0, read);
        }
        try {
            // A body that is empty or not JSON yields an empty object, so callers' opt reads fall
            // back to their defaults.
            return new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}

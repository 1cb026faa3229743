/*
 * Sends JSON to a fixed server root and hands back the parsed JSON reply, with one static wrapper
 * per server script that all funnel into exchange. Wrappers that get a body POST it. news passes
 * null, so it goes out as a plain GET and its reply doesn't have to carry an ok flag. exchange
 * sets timeouts, refuses redirects and caps the reply size. It turns a non-200 status, an
 * unparseable body or a missing ok into an IOException with a Spanish message, so callers only
 * ever receive successful responses.
 */
package com.elteren.zebrarelay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ContentApi {
    private static final String ROOT = System.getProperty("zebrarelay.api.root", "https://api.service.example/");

    static JSONObject request(JSONObject request) throws Exception {
        return exchange("manage.php", request);
    }

    static JSONObject dcaUrl(JSONObject request) throws Exception {
        return exchange("dca_url.php", request);
    }

    static JSONObject access(JSONObject request) throws Exception {
        return exchange("access.php", request);
    }

    static JSONObject simulator(JSONObject request) throws Exception {
        return exchange("simulator.php", request);
    }

    /**
     * With no body this is a GET, and success only needs status 200 and a JSON object.
     */
    static JSONObject news() throws Exception {
        return exchange("api.php?kind=news", null);
    }

    static JSONObject device(JSONObject request) throws Exception {
        return exchange("devices.php", request);
    }

    static JSONObject users(JSONObject request) throws Exception {
        return exchange("users.php", request);
    }

    static JSONObject dcaLogs(JSONObject request) throws Exception {
        return exchange("dca_logs.php", request);
    }

    static JSONObject mailbox(JSONObject request) throws Exception {
        return exchange("mailbox.php", request);
    }

    static JSONObject dcaClaim(JSONObject request) throws Exception {
        return exchange("dca_claim.php", request);
    }

    /**
     * Opens a fresh connection per call and releases it in the finally block, whether the call
     * returns or throws.
     */
    private static JSONObject exchange(String path, JSONObject request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ROOT + path).openConnection();
        // Redirects are not followed. A 3xx reply either fails to parse or fails the status-200
        // check below, so it always ends as an error.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (request != null) {
                // This mutates the caller's JSONObject: when it has a password key, actor_username
                // is added to it and stays there after the call.
                if (request.has("password")) {
                    request.put("actor_username", AccessControl.user());
                }
                // Method and output must be set before getOutputStream opens the request.
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(request.toString().getBytes(StandardCharsets.UTF_8));
                }
            }

            int status = connection.getResponseCode();
            // These two statuses are reported as outdated server files without reading any body.
            if (status == 404 || status == 410) {
                throw new IOException("Falta actualizar los archivos del servidor.");
            }
            // For 4xx/5xx the error stream is read so the server's JSON message can be shown. That
            // stream may be null, hence the check.
            InputStream stream = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) {
                throw new IOException("El servidor no ha respondido correctamente.");
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = stream) {
                byte[] data = new byte[4096];
                for (int read; (read = input.read(data)) != -1; ) {
                    // The limit is checked before writing. For example, 8 388 600 bytes buffered
                    // plus a 4096-byte read gives 8 392 696, which exceeds 8 388 608 and throws.
                    if (buffer.size() + read > 8 * 1024 * 1024) {
                        throw new IOException("Respuesta demasiado grande.");
                    }
                    buffer.write(data, 0, read);
                }
            }
            JSONObject response;
            try {
                // Anything that isn't a JSON object, such as an HTML page or an array, becomes the
                // generic invalid-response error.
                response = new JSONObject(buffer.toString("UTF-8"));
            } catch (Exception error) {
                throw new IOException("Respuesta no válida. Comprueba la instalación del servidor.");
            }
            // && binds tighter than ||, so any non-200 fails, and a POST also needs ok=true. The
            // server's message field is used, with the fallback text when it is absent.
            if (status != 200 || request != null && !response.optBoolean("ok")) {
                throw new IOException(response.optString("message", "No se ha confirmado la operación."));
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }
}

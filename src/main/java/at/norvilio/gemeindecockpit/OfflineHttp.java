/*
 * Sends one JSON request to a server's offline endpoint and returns the parsed reply, or throws a
 * Failure that carries the HTTP status and a message for the user. A null body means a GET; a
 * non-null body means a POST that carries the given CSRF token. Requests use the WebView's cookie
 * store, so they share the web view's session. Cookies from each response are written back and
 * flushed before the body is read.
 */
package at.norvilio.gemeindecockpit;

import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineHttp {
    /**
     * Used both as the URL prefix and as the cookie-store key, so reading and writing cookies
     * always target the same origin.
     */
    public static final String BASE = "https://app.example";

    public static JSONObject request(String slug, String operation, JSONObject body, String csrf) throws IOException,
            JSONException {
        // Limiting the slug to letters, digits, underscore and hyphen, and the operation to two
        // fixed names, keeps the built path to exactly one segment each. For example, "a/b" or
        // "x?y" throws before any connection is made. A null slug or operation throws a
        // NullPointerException.
        if (!slug.matches("[a-zA-Z0-9_-]+") || (!operation.equals("snapshot")
                && !operation.equals("operations"))) {
            throw new IOException("Ungültiger Serverpfad.");
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "/app/" + slug + "/offline/"
                + operation).openConnection();

        // Waits up to 15 s to connect and up to 90 s for the response to be read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(90000);
        // Redirects are not followed, so a 3xx reaches the status check below and is turned into a
        // 401.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");

        // getCookie returns null when no cookies are stored, and then no Cookie header is sent.
        String cookies = CookieManager.getInstance().getCookie(BASE);

        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }

        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-CSRF-TOKEN", csrf);

                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

                // The length is the UTF-8 byte count, not the character count; "ü" counts as 2
                // bytes. A wrong value here would make the write fail.
                connection.setFixedLengthStreamingMode(bytes.length);

                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }

            // This call sends the request and returns error statuses as numbers. Network failures
            // still throw IOException, and the finally block then disconnects.
            int status = connection.getResponseCode();

            // HttpURLConnection reports the status line under a null key, hence the null check.
            // Header names are compared without regard to case.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie")) {
                    for (String value : header.getValue()) {
                        CookieManager.getInstance().setCookie(BASE, value);
                    }
                }
            }

            CookieManager.getInstance().flush();

            // For statuses of 400 and above, getInputStream throws, so the error stream is read
            // instead. It can be null, and the text then stays empty.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection
                    .getInputStream();
            String text = "";

            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream,
                        StandardCharsets.UTF_8))) {
                    StringBuilder builder = new StringBuilder();
                    char[] buffer = new char[8192];
                    int length;

                    while ((length = reader.read(buffer)) != -1) {
                        builder.append(buffer, 0, length);

                        // The limit counts characters, which is 20,971,520. It is checked after
                        // each chunk of up to 8192 characters, so the text can pass the limit by
                        // one chunk before the exception is thrown.
                        if (builder.length() > 20 * 1024 * 1024) {
                            throw new IOException("Serverantwort ist zu groß.");
                        }
                    }

                    text = builder.toString();
                }
            }

            JSONObject json;

            // An empty or non-JSON body becomes an empty object, so success returns {} and the
            // error path falls back to its default message.
            try {
                json = new JSONObject(text);
            } catch (JSONException exception) {
                json = new JSONObject();
            }

            // Any status outside 2xx fails, including the 3xx statuses that were not followed.
            if (status < 200 || status >= 300) {
                String message = json.optString("message", "Server nicht erreichbar. Bitte später erneut versuchen.");

                if (status == 403) {
                    message = "Die Änderung ist nicht mehr erlaubt. Bitte Berechtigung und aktuellen Serverstand prüfen.";
                }

                if (status == 404) {
                    message = "Der Datensatz ist nicht mehr verfügbar. Bitte den aktuellen Serverstand prüfen.";
                }

                JSONObject errors = json.optJSONObject("errors");

                // When the first key of a non-empty "errors" object has a message, it replaces
                // even the fixed 403/404 texts. If that key's value is not an array, getJSONArray
                // throws a JSONException rather than a Failure.
                if (errors != null && errors.keys().hasNext()) {
                    message = errors.getJSONArray(errors.keys().next()).optString(0, message);
                }

                // Redirects mean the session is gone, so they are reported as 401.
                throw new Failure(status >= 300 && status < 400 ? 401 : status, message);
            }

            return json;
        } finally {
            // Runs on every exit path, whether success, Failure or I/O error.
            connection.disconnect();
        }
    }

    /**
     * Extends IOException, so callers that only catch IOException also catch it. status is the
     * HTTP status, except that redirects are reported as 401.
     */
    public static class Failure extends IOException {
        public final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}

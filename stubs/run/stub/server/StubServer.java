/*
 * Stand-in for the app's server at https://app.example (shared/SERVER.md): a plain sign-in, the
 * offline snapshot, the offline operations and the release check, each answer computed from the
 * data loaded from stubs/server.json and the request. It listens with the certificate that
 * build/android.sh makes on 127.0.0.1:443; the JVM that runs the app finds it there through
 * jdk.net.hosts.file. Its data lives in memory; reset() loads the file again.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    private static StubServer running;
    private static HttpsServer https;
    private static final Set<String> EDITABLE = new HashSet<>(Arrays.asList("activity", "material",
        "material_amount_kg", "weather", "road_condition", "notes"));

    private JSONObject data;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> applied = new HashMap<>();

    /** Starts the stand-in once per JVM, or gives it fresh data when it already runs. */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            StubServer server = new StubServer();
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream input = new FileInputStream("target/stub/server.p12")) {
                keys.load(input, "stubstub".toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "stubstub".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            https.createContext("/", server::handle);
            https.start();
            running = server;
        }
        running.reset();
        return running;
    }

    /** Takes the server off the network, as when the device is out of reach. */
    public static synchronized void stop() {
        if (https != null) https.stop(0);
        https = null;
        running = null;
    }

    public synchronized void reset() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server.json")), StandardCharsets.UTF_8));
        sessions.clear();
        applied.clear();
    }

    /** The stored data, for a run that changes what the server holds as its users would. */
    public synchronized JSONObject data() {
        return data;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            JSONObject session = sessions.get(cookie(exchange));
            String slug = data.getJSONObject("municipality").getString("slug");
            if (path.equals("/api/mobile/android/version")) {
                version(exchange);
            } else if (path.equals("/app/login") && method.equals("POST")) {
                login(exchange, slug);
            } else if (path.equals("/app/login")) {
                send(exchange, 200, "text/html", "<form method=\"post\"><input name=\"login\"><input name=\"password\" type=\"password\"><button>Anmelden</button></form>");
            } else if (session == null) {
                if (path.endsWith("/offline/operations")) json(exchange, 419, new JSONObject().put("message", "Sitzung abgelaufen."));
                else redirect(exchange, "/app/login");
            } else if (path.equals("/app") || path.equals("/app/")) {
                redirect(exchange, "/app/" + slug);
            } else if (!path.startsWith("/app/" + slug)) {
                send(exchange, 404, "text/html", "Nicht gefunden");
            } else if (path.equals("/app/" + slug + "/offline/snapshot") && method.equals("GET")) {
                json(exchange, 200, snapshot(session));
            } else if (path.equals("/app/" + slug + "/offline/operations") && method.equals("POST")) {
                operation(exchange, session);
            } else {
                send(exchange, 200, "text/html", "<h1>" + slug + "</h1>");
            }
        } catch (JSONException error) {
            send(exchange, 422, "application/json", "{\"message\":" + JSONObject.quote("Ungültige Anfrage: " + error.getMessage()) + "}");
        } finally {
            exchange.close();
        }
    }

    private void version(HttpExchange exchange) throws IOException, JSONException {
        String query = exchange.getRequestURI().getQuery();
        String channel = query != null && query.startsWith("channel=") ? query.substring(8) : "";
        JSONObject release = data.getJSONObject("releases").optJSONObject(channel);
        if (release == null) {
            json(exchange, 404, new JSONObject().put("message", "Unbekannter Kanal."));
            return;
        }
        String name = release.getString("version_name");
        String file = "gemeindecockpit" + (channel.equals("test") ? "-test" : "") + "-" + name.replaceFirst("-test$", "") + ".apk";
        json(exchange, 200, new JSONObject().put("version_code", release.getLong("version_code")).put("version_name", name)
            .put("channel", channel).put("filename", file).put("download_url", "https://app.example/downloads/" + file));
    }

    private void login(HttpExchange exchange, String slug) throws IOException, JSONException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
        }
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("login").equals(form.get("login")) && user.getString("password").equals(form.get("password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, new JSONObject().put("user_id", user.getInt("id")).put("csrf", UUID.randomUUID().toString()));
                exchange.getResponseHeaders().add("Set-Cookie", "stub_session=" + token + "; Path=/; Expires="
                    + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(30)) + "; Secure; HttpOnly");
                redirect(exchange, "/app/" + slug);
                return;
            }
        }
        redirect(exchange, "/app/login");
    }

    private JSONObject snapshot(JSONObject session) throws JSONException {
        JSONObject municipality = data.getJSONObject("municipality");
        int user = session.getInt("user_id");
        JSONObject snapshot = new JSONObject()
            .put("scope", user + ":" + municipality.getInt("id")).put("slug", municipality.getString("slug"))
            .put("csrf", session.getString("csrf")).put("winter", municipality.getBoolean("winter"))
            .put("tickets_enabled", municipality.getBoolean("tickets_enabled")).put("user_id", user)
            .put("routes", data.getJSONArray("routes")).put("vehicles", data.getJSONArray("vehicles"));
        JSONArray shifts = new JSONArray();
        JSONArray stored = data.getJSONArray("shifts");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject shift = stored.getJSONObject(i);
            if (shift.getInt("user_id") != user) continue;
            JSONObject route = find(data.getJSONArray("routes"), shift.getInt("route_id"));
            JSONObject copy = new JSONObject(shift.toString());
            copy.remove("user_id");
            copy.remove("points");
            shifts.put(copy.put("key", key(shift))
                .put("route_name", route.getString("name")).put("sections", route.getJSONArray("sections"))
                .put("vehicle_name", find(data.getJSONArray("vehicles"), shift.getInt("vehicle_id")).getString("name")));
        }
        JSONArray tickets = new JSONArray();
        JSONArray storedTickets = data.getJSONArray("tickets");
        for (int i = 0; i < storedTickets.length(); i++) {
            JSONObject ticket = new JSONObject(storedTickets.getJSONObject(i).toString());
            ticket.put("key", Integer.toString(ticket.getInt("id"))).put("can_claim", ticket.isNull("assigned_to"));
            tickets.put(ticket);
        }
        return snapshot.put("shifts", shifts).put("tickets", tickets);
    }

    private void operation(HttpExchange exchange, JSONObject session) throws IOException, JSONException {
        JSONObject operation = new JSONObject(body(exchange));
        if (!session.getString("csrf").equals(exchange.getRequestHeaders().getFirst("X-CSRF-TOKEN"))) {
            json(exchange, 419, new JSONObject().put("message", "Sitzung abgelaufen."));
            return;
        }
        int user = session.getInt("user_id");
        if (!operation.getString("scope").equals(user + ":" + data.getJSONObject("municipality").getInt("id"))) {
            json(exchange, 403, new JSONObject().put("message", "Keine Berechtigung."));
            return;
        }
        JSONObject answer = applied.get(operation.getString("id"));
        if (answer == null) {
            try {
                answer = apply(user, operation.getString("kind"), operation.getString("entity"), operation.getJSONObject("payload"));
            } catch (Rejected rejected) {
                json(exchange, rejected.status, rejected.body);
                return;
            }
            applied.put(operation.getString("id"), answer);
        }
        json(exchange, 200, answer);
    }

    private JSONObject apply(int user, String kind, String entity, JSONObject payload) throws JSONException, Rejected {
        JSONArray shifts = data.getJSONArray("shifts");
        if (kind.equals("ticket.claim")) {
            JSONObject ticket = find(data.getJSONArray("tickets"), parse(entity));
            if (ticket == null) throw new Rejected(404, "Ticket nicht gefunden.");
            if (!ticket.isNull("assigned_to") && ticket.getInt("assigned_to") != user)
                throw new Rejected(409, "Das Ticket wurde bereits von jemand anderem übernommen.");
            ticket.put("assigned_to", user).put("status", "assigned").put("status_label", "Übernommen");
            return new JSONObject().put("id", ticket.getInt("id"));
        }
        if (kind.equals("shift.start")) {
            if (find(data.getJSONArray("routes"), payload.optInt("route_id")) == null)
                throw Rejected.invalid("route_id", "Die Route ist unbekannt.");
            if (find(data.getJSONArray("vehicles"), payload.optInt("vehicle_id")) == null)
                throw Rejected.invalid("vehicle_id", "Das Fahrzeug ist unbekannt.");
            int id = 0, number = 0;
            for (int i = 0; i < shifts.length(); i++) {
                JSONObject shift = shifts.getJSONObject(i);
                if (shift.getInt("user_id") == user && shift.isNull("ended_at"))
                    throw new Rejected(409, "Es läuft bereits ein Einsatz.");
                id = Math.max(id, shift.getInt("id"));
                number = Math.max(number, shift.getInt("number"));
            }
            JSONObject shift = new JSONObject().put("id", id + 1).put("number", number + 1).put("key", entity).put("user_id", user)
                .put("started_at", payload.getLong("started_at")).put("ended_at", JSONObject.NULL)
                .put("route_id", payload.getInt("route_id")).put("vehicle_id", payload.getInt("vehicle_id"))
                .put("passed", new JSONObject()).put("uploaded", false).put("points", new JSONArray());
            for (String field : EDITABLE) shift.put(field, payload.has(field) ? payload.get(field) : JSONObject.NULL);
            shifts.put(shift);
            return new JSONObject().put("id", id + 1).put("number", number + 1);
        }
        JSONObject shift = null;
        for (int i = 0; i < shifts.length(); i++) {
            JSONObject candidate = shifts.getJSONObject(i);
            if (candidate.getInt("user_id") == user && entity.equals(key(candidate)))
                shift = candidate;
        }
        if (shift == null) throw new Rejected(404, "Einsatz nicht gefunden.");
        if (!shift.isNull("ended_at")) throw new Rejected(409, "Der Einsatz ist bereits beendet.");
        if (kind.equals("shift.save")) {
            JSONObject changes = payload.getJSONObject("changes"), expected = payload.getJSONObject("expected");
            for (Iterator<String> names = changes.keys(); names.hasNext();) {
                String name = names.next();
                if (!EDITABLE.contains(name))
                    throw Rejected.invalid(name, "Dieses Feld ist nicht änderbar.");
                if (!String.valueOf(shift.opt(name)).equals(String.valueOf(expected.opt(name))))
                    throw new Rejected(409, "Der Einsatz wurde inzwischen am Server geändert (" + name + ").");
            }
            for (Iterator<String> names = changes.keys(); names.hasNext();) {
                String name = names.next();
                shift.put(name, changes.get(name));
            }
        } else if (kind.equals("shift.section")) {
            String asset = Integer.toString(payload.getInt("asset_id"));
            JSONObject route = find(data.getJSONArray("routes"), shift.getInt("route_id"));
            if (find(route.getJSONArray("sections"), payload.getInt("asset_id")) == null) throw new Rejected(404, "Abschnitt nicht gefunden.");
            JSONObject passed = shift.getJSONObject("passed");
            if (passed.has(asset) != payload.getBoolean("expected"))
                throw new Rejected(409, "Der Abschnitt wurde inzwischen am Server geändert.");
            if (payload.getBoolean("done")) passed.put(asset, "manual");
            else passed.remove(asset);
        } else if (kind.equals("track.upload")) {
            if (shift.getBoolean("uploaded")) throw new Rejected(409, "Die Strecke wurde bereits hochgeladen.");
            shift.put("points", payload.getJSONArray("points")).put("uploaded", true);
        } else if (kind.equals("shift.finish")) {
            shift.put("ended_at", payload.getLong("ended_at"));
        } else {
            throw new Rejected(422, "Unbekannte Änderung.");
        }
        return new JSONObject().put("id", shift.getInt("id")).put("number", shift.getInt("number"));
    }

    private static JSONObject find(JSONArray values, int id) throws JSONException {
        for (int i = 0; i < values.length(); i++) if (values.getJSONObject(i).getInt("id") == id) return values.getJSONObject(i);
        return null;
    }

    /** The key that the app knows a shift by: the one it made offline, else the server's id. */
    private static String key(JSONObject shift) throws JSONException {
        return shift.optString("key", Integer.toString(shift.getInt("id")));
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException error) {
            return -1;
        }
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("stub_session")) return pair[1];
        }
        return null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8.name());
    }

    private static void redirect(HttpExchange exchange, String path) throws IOException {
        exchange.getResponseHeaders().set("Location", "https://app.example" + path);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static final class Rejected extends Exception {
        final int status;
        final JSONObject body;

        Rejected(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }

        Rejected(int status, String message) throws JSONException {
            this(status, new JSONObject().put("message", message));
        }

        /** A 422 answer naming the field that the rule rejects. */
        static Rejected invalid(String field, String text) throws JSONException {
            return new Rejected(422, new JSONObject().put("message", "Ungültige Eingabe.")
                .put("errors", new JSONObject().put(field, new JSONArray().put(text))));
        }
    }
}

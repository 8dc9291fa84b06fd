/*
 * Keeps an offline copy of the signed-in account's profile, shift and ticket records, plus a FIFO
 * outbox of user operations, in the SQLite database that TrackStore owns. Every public method
 * serializes on that TrackStore object. connect stores the account scope and merges a server
 * snapshot, and merge refreshes records without overwriting entities that still have queued
 * operations. mutate applies a user action locally and enqueues it; next hands out the oldest
 * ready operation, and acknowledge or conflict settle it. resolve and exportConflict discard local
 * changes. GPS data is looked up in TrackStore under the key scope + ":" + entity, and those
 * points decide whether a shift may be dropped or an account left.
 */
package at.norvilio.gemeindecockpit;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.getcapacitor.JSObject;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Verwaltet Profil, Listen, Änderungswarteschlange und Konflikte in SQLite. */
public final class OfflineStore {
    /**
     * Lazily created process-wide instance; get creates it under the class lock.
     */
    private static OfflineStore instance;

    /** Zentrale, thread-sichere Instanz der lokalen App-Daten. */
    public static synchronized OfflineStore get(Context context) {
        // Only the first call's context is used; later calls return the existing instance
        // unchanged.
        if (instance == null) instance = new OfflineStore(TrackStore.get(context));
        return instance;
    }
    /**
     * Supplies the database and is also the monitor that every method here locks, so store and
     * track changes never interleave.
     */
    private final TrackStore tracks;

    public OfflineStore(TrackStore tracks) { this.tracks = tracks; }
    /**
     * Fetches the writable database from tracks on each call instead of caching a handle.
     */
    private SQLiteDatabase db() { return tracks.getWritableDatabase(); }

    /** Legt das vollständige lokale Offline-Schema an. */
    static void createTables(SQLiteDatabase db) {
        // Key/value table; this class only reads and writes the row named 'scope'.
        db.execSQL("CREATE TABLE offline_meta (name TEXT PRIMARY KEY, value TEXT NOT NULL)");
        // One row per scope holding the profile JSON without its shift and ticket lists, plus last
        // sync time in milliseconds and the status and error written by status().
        db.execSQL("CREATE TABLE offline_profiles (scope TEXT PRIMARY KEY, data TEXT NOT NULL, "
            + "last_sync INTEGER NOT NULL DEFAULT 0, status TEXT NOT NULL DEFAULT 'offline', error TEXT)");
        // data is what the UI shows, including local edits; remote is the last server copy, or
        // NULL when the server no longer lists the entity or it was created locally.
        db.execSQL("CREATE TABLE offline_records (scope TEXT NOT NULL, kind TEXT NOT NULL, "
            + "entity TEXT NOT NULL, data TEXT NOT NULL, remote TEXT, PRIMARY KEY(scope,kind,entity))");
        // seq gives FIFO order and id is the random UUID handed out by next. resource groups
        // operation kinds per entity as 'shift' or 'ticket'. attempted turns 1 once next has
        // handed the row out.
        db.execSQL("CREATE TABLE offline_outbox (seq INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "id TEXT NOT NULL UNIQUE, scope TEXT NOT NULL, kind TEXT NOT NULL, "
            + "resource TEXT NOT NULL, entity TEXT NOT NULL, payload TEXT NOT NULL, "
            + "state TEXT NOT NULL DEFAULT 'pending', attempted INTEGER NOT NULL DEFAULT 0, error TEXT)");
        // Supports the per-scope, seq-ordered queue scans in next and state.
        db.execSQL("CREATE INDEX offline_queue ON offline_outbox(scope,seq)");
    }

    /** Liest die aktuell gespeicherte Konto-Scope. */
    public String scope() {
        // Monitors are reentrant, so callers that already hold tracks can call this freely.
        synchronized (tracks) {
            SQLiteDatabase db = db();
            try (Cursor c = db.rawQuery("SELECT value FROM offline_meta WHERE name='scope'", null)) {
                // Null before the first connect and after logout; the other methods treat that as
                // not signed in.
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }
    }

    /** Liest das aktuell gespeicherte Offline-Profil und Berechtigungen. */
    public JSONObject profile() throws org.json.JSONException {
        synchronized (tracks) {
            String s = scope();
            // Returns null without a scope, and mutate and state check for that case.
            if (s == null) return null;
            try (Cursor c = db().rawQuery("SELECT data FROM offline_profiles WHERE scope=?", new String[] { s })) {
                return c.moveToFirst() ? new JSONObject(c.getString(0)) : null;
            }
        }
    }

    /** Holt einen gespeicherten Listen- oder Detaildatensatz. */
    public JSONObject record(String kind, String entity) throws org.json.JSONException {
        synchronized (tracks) {
            try (Cursor c = db().rawQuery(
                "SELECT data FROM offline_records WHERE scope=? AND kind=? AND entity=?",
                new String[] { scope(), kind, entity })) {
                // A missing row throws instead of returning null; acknowledge catches this to
                // detect tickets removed meanwhile.
                if (!c.moveToFirst()) throw new IllegalStateException("Dieser Datensatz ist nicht auf dem Gerät verfügbar. Bitte synchronisieren.");
                return new JSONObject(c.getString(0));
            }
        }
    }

    /**
     * Any outbox row counts, whether pending or in conflict; callers must already hold the tracks
     * lock.
     */
    private boolean hasPending(String scope, String entity, String resource) {
        try (Cursor c = db().rawQuery(
            "SELECT 1 FROM offline_outbox WHERE scope=? AND entity=? AND resource=? LIMIT 1",
            new String[] { scope, entity, resource })) {
            return c.moveToFirst();
        }
    }

    /** Speichert die Scope der Serveranmeldung und mischt deren Snapshot ein. */
    public void connect(JSONObject snapshot) throws org.json.JSONException {
        synchronized (tracks) {
            String current = scope();
            String incoming = snapshot.getString("scope");
            // Switching to a different account is allowed only when ensureCanLeave finds no queued
            // operations and no unfinished track.
            if (current != null && !current.equals(incoming)) ensureCanLeave();
            // On the first connect, every unuploaded track that is recording or has points must
            // belong to the incoming scope. For example, scope "a" accepts track "a:7" but rejects
            // "b:7".
            if (current == null) {
                try (Cursor c = db().rawQuery(
                    "SELECT id FROM tracks WHERE state!='uploaded' AND (state='recording' OR EXISTS(SELECT 1 FROM points WHERE track_id=tracks.id))",
                    null)) {
                    while (c.moveToNext()) if (!c.getString(0).startsWith(incoming + ":")) {
                        throw new IllegalStateException("Die vorhandene GPS-Strecke gehört zu einem anderen Konto oder einer anderen Gemeinde. Bitte mit dem ursprünglichen Konto anmelden.");
                    }
                }
            }
            // Writing the scope and merging happen in one transaction, so a failing merge also
            // rolls back the new scope; merge's own transaction nests inside this one.
            db().beginTransaction();
            try {
                db().execSQL("INSERT OR REPLACE INTO offline_meta(name,value) VALUES('scope',?)", new Object[] { incoming });
                merge(snapshot);
                db().setTransactionSuccessful();
            } finally { db().endTransaction(); }
        }
    }

    /** Mischt einen Server-Snapshot ein, ohne lokale Daten mit offenen Operationen zu überschreiben. */
    public void merge(JSONObject snapshot) throws org.json.JSONException {
        synchronized (tracks) {
            String current = scope(), scope = snapshot.getString("scope");
            // Only the current scope may be merged; connect writes the scope first so that its
            // merge passes this check.
            if (!scope.equals(current)) throw new IllegalStateException("Die Anmeldung gehört zu einem anderen Konto. Bitte erneut anmelden.");
            db().beginTransaction();
            try {
                // Copies the snapshot by reserializing it, so removing the lists does not affect
                // the arrays read further down.
                JSONObject profile = new JSONObject(snapshot.toString());
                profile.remove("shifts");
                profile.remove("tickets");
                // Marks the scope as synced now and clears any earlier sync error.
                db().execSQL("INSERT OR REPLACE INTO offline_profiles(scope,data,last_sync,status,error) VALUES(?,?,?,'synced',NULL)",
                    new Object[] { scope, profile.toString(), System.currentTimeMillis() });
                for (String kind : new String[] { "shift", "ticket" }) {
                    // Clears every remote copy first; rows still NULL after the loop are the ones
                    // the server no longer sent.
                    db().execSQL("UPDATE offline_records SET remote=NULL WHERE scope=? AND kind=?", new Object[] { scope, kind });
                    JSONArray records = snapshot.getJSONArray(kind.equals("shift") ? "shifts" : "tickets");
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);
                        String entity = record.getString("key");
                        // New entities start with data equal to the server copy, while existing
                        // rows keep their data and only get a new remote copy.
                        db().execSQL("INSERT OR IGNORE INTO offline_records(scope,kind,entity,data,remote) VALUES(?,?,?,?,?)",
                            new Object[] { scope, kind, entity, record.toString(), record.toString() });
                        db().execSQL("UPDATE offline_records SET remote=? WHERE scope=? AND kind=? AND entity=?",
                            new Object[] { record.toString(), scope, kind, entity });
                        // Local data is overwritten only when no outbox row exists for this entity
                        // and resource, so queued edits stay visible and remote keeps the server
                        // copy for resolve.
                        if (!hasPending(scope, entity, kind))
                            db().execSQL("UPDATE offline_records SET data=? WHERE scope=? AND kind=? AND entity=?",
                                new Object[] { record.toString(), scope, kind, entity });
                    }
                    if (kind.equals("shift")) {
                        // Beendete Einsätze, die der Server nicht mehr liefert, ohne offene Operationen und GPS-Punkte entfernen.
                        try (Cursor old = db().rawQuery("SELECT entity,data FROM offline_records WHERE scope=? AND kind='shift' AND remote IS NULL", new String[] { scope })) {
                            while (old.moveToNext()) {
                                String entity = old.getString(0);
                                JSONObject local = new JSONObject(old.getString(1));
                                // A vanished shift is removed only when it is ended, has no outbox
                                // entry and its track has zero points.
                                if (!local.isNull("ended_at") && !hasPending(scope, entity, kind)
                                    && tracks.snapshot(scope + ":" + entity, Long.MAX_VALUE).optInt("count") == 0)
                                    db().delete("offline_records", "scope=? AND kind='shift' AND entity=?", new String[] { scope, entity });
                            }
                        }
                    }
                    // Tickets the server dropped are deleted unless an outbox row still refers to
                    // them.
                    if (kind.equals("ticket")) db().execSQL(
                        "DELETE FROM offline_records WHERE scope=? AND kind='ticket' AND remote IS NULL AND NOT EXISTS(SELECT 1 FROM offline_outbox o WHERE o.scope=offline_records.scope AND o.entity=offline_records.entity AND o.resource=offline_records.kind)", new Object[] { scope });
                    // With tickets disabled, every ticket row is deleted, even one with a queued
                    // claim; acknowledge later drops such a claim when its record is missing.
                    if (kind.equals("ticket") && !snapshot.optBoolean("tickets_enabled")) db().execSQL(
                        "DELETE FROM offline_records WHERE scope=? AND kind='ticket'", new Object[] { scope });
                }
                // A missing "shifts" or "tickets" array throws earlier from getJSONArray, which
                // rolls back the whole merge.
                db().setTransactionSuccessful();
            } finally { db().endTransaction(); }
        }
    }

    /** Baut den kompletten lokalen Anzeige- und Sync-Zustand für das Web-Interface. */
    public JSObject state() throws org.json.JSONException {
        synchronized (tracks) {
            JSObject state = new JSObject();
            JSONObject profile = profile();
            if (profile != null) {
                // profile() parses a fresh copy, so removing csrf here only hides it from the web
                // view and leaves the stored data intact.
                profile.remove("csrf");
                state.put("profile", profile);
                for (String kind : new String[] { "shift", "ticket" }) {
                    JSONArray records = new JSONArray();
                    // Newest rows come first by rowid, and each record is tagged with whether it
                    // still has outbox entries.
                    try (Cursor cursor = db().rawQuery(
                        "SELECT data FROM offline_records WHERE scope=? AND kind=? ORDER BY rowid DESC",
                        new String[] { scope(), kind })) {
                        while (cursor.moveToNext()) {
                            JSONObject record = new JSONObject(cursor.getString(0));
                            record.put("pending", hasPending(scope(), record.getString("key"), kind));
                            records.put(record);
                        }
                    }
                    state.put(kind.equals("shift") ? "shifts" : "tickets", records);
                }
                // Sync metadata is added only when the scope's profile row exists.
                try (Cursor cursor = db().rawQuery("SELECT last_sync,status,error FROM offline_profiles WHERE scope=?", new String[] { scope() })) {
                    if (cursor.moveToFirst()) {
                        state.put("last_sync", cursor.getLong(0));
                        state.put("sync_status", cursor.getString(1));
                        state.put("sync_error", cursor.isNull(2) ? JSONObject.NULL : cursor.getString(2));
                    }
                }
            } else state.put("profile", JSONObject.NULL);
            JSONArray conflicts = new JSONArray();
            int pending = 0;
            // pending counts every outbox row of the scope, conflicts included, while conflicts
            // are also listed separately with their error.
            if (scope() != null) try (Cursor cursor = db().rawQuery(
                "SELECT id,kind,entity,state,error,resource FROM offline_outbox WHERE scope=? ORDER BY seq",
                new String[] { scope() })) {
                while (cursor.moveToNext()) {
                    pending++;
                    if (cursor.getString(3).equals("conflict")) conflicts.put(new JSONObject()
                        .put("id", cursor.getString(0)).put("kind", cursor.getString(1)).put("resource", cursor.getString(5))
                        .put("entity", cursor.getString(2)).put("error", cursor.getString(4)));
                }
            }
            // recoverable() is called twice, once for the null check and once for the value.
            state.put("recovery_track", tracks.recoverable() == null ? JSONObject.NULL : tracks.recoverable());
            state.put("pending", pending);
            state.put("conflicts", conflicts);
            Object active = tracks.active();
            state.put("active_track", active == null ? JSONObject.NULL : active);
            return state;
        }
    }

    /** Speichert den aktuellen Sync-Status in der lokalen Profiltabelle. */
    public void status(String status, String error) {
        synchronized (tracks) {
            // Without a scope there is no profile row, and nothing is written.
            if (scope() != null) db().execSQL("UPDATE offline_profiles SET status=?,error=? WHERE scope=?",
                new Object[] { status, error, scope() });
        }
    }

    /**
     * Insert-or-ignore followed by update is an upsert that keeps the remote column; rows created
     * here keep remote NULL. The caller holds the lock and the transaction.
     */
    private void save(String kind, String entity, JSONObject data) {
        db().execSQL("INSERT OR IGNORE INTO offline_records(scope,kind,entity,data) VALUES(?,?,?,?)",
            new Object[] { scope(), kind, entity, data.toString() });
        db().execSQL("UPDATE offline_records SET data=? WHERE scope=? AND kind=? AND entity=?",
            new Object[] { data.toString(), scope(), kind, entity });
    }

    /** Reiht eine bereits validierte lokale Server-Operation in die FIFO-Outbox ein. */
    private void enqueue(String kind, String entity, JSONObject payload) throws org.json.JSONException {
        // Consecutive shift.save edits are coalesced when the latest shift operation for the
        // entity is an unsent, pending shift.save. Its changes take the new values, and expected
        // keeps the oldest value per field. Example: notes "a"→"b" then "b"→"c" gives changes
        // notes "c" with expected "a".
        if (kind.equals("shift.save")) try (Cursor cursor = db().rawQuery(
            "SELECT id,kind,payload,attempted,state FROM offline_outbox WHERE scope=? AND entity=? AND resource='shift' ORDER BY seq DESC LIMIT 1",
            new String[] { scope(), entity })) {
            // attempted==0 ensures next has never handed this row out, so its payload may still
            // change.
            if (cursor.moveToFirst() && cursor.getString(1).equals(kind) && cursor.getInt(3) == 0 && cursor.getString(4).equals("pending")) {
                JSONObject operation = new JSONObject(cursor.getString(2));
                JSONObject changes = operation.getJSONObject("changes"), expected = operation.getJSONObject("expected");
                for (Iterator<String> names = payload.getJSONObject("changes").keys(); names.hasNext();) {
                    String name = names.next();
                    if (!expected.has(name)) expected.put(name, payload.getJSONObject("expected").get(name));
                    changes.put(name, payload.getJSONObject("changes").get(name));
                }
                db().execSQL("UPDATE offline_outbox SET payload=? WHERE id=?", new Object[] { operation.toString(), cursor.getString(0) });
                return;
            }
        }
        // Otherwise a new row gets a random UUID; only ticket.claim uses the resource 'ticket',
        // and every other kind, track.upload included, uses 'shift'.
        db().execSQL("INSERT INTO offline_outbox(id,scope,kind,resource,entity,payload) VALUES(?,?,?,?,?,?)",
            new Object[] { UUID.randomUUID().toString(), scope(), kind, kind.equals("ticket.claim") ? "ticket" : "shift", entity, payload.toString() });
    }

    /**
     * Linear search by "id". optInt yields 0 for a missing id, so an id of 0 also matches entries
     * without one.
     */
    private JSONObject find(JSONArray values, int id) throws org.json.JSONException {
        for (int i = 0; i < values.length(); i++)
            if (values.getJSONObject(i).optInt("id") == id) return values.getJSONObject(i);
        return null;
    }

    /** Übernimmt eine Nutzeraktion lokal und fügt sie in dieselbe FIFO-Warteschlange ein. */
    /** Wendet Einsatz-, Abschnitts-, Upload-, Start- und Endänderungen vollständig lokal an. */
    public String mutate(String kind, String entity, JSONObject payload) throws org.json.JSONException {
        synchronized (tracks) {
            JSONObject profile = profile();
            if (profile == null) throw new IllegalStateException("Bitte zuerst online anmelden.");
            // Shift operations and track uploads need the profile's winter flag.
            if ((kind.startsWith("shift.") || kind.equals("track.upload")) && !profile.optBoolean("winter"))
                throw new IllegalStateException("Winterdienst ist nicht verfügbar.");
            db().beginTransaction();
            try {
                String key = entity;
                JSONObject shift;
                // At most one unfinished shift may exist; a new one gets a random UUID key and
                // null server id, number and ended_at until acknowledge fills them in.
                if (kind.equals("shift.start")) {
                    try (Cursor cursor = db().rawQuery("SELECT data FROM offline_records WHERE scope=? AND kind='shift'", new String[] { scope() })) {
                        while (cursor.moveToNext()) if (new JSONObject(cursor.getString(0)).isNull("ended_at"))
                            throw new IllegalStateException("Bitte den laufenden Einsatz zuerst beenden.");
                    }
                    key = UUID.randomUUID().toString();
                    payload.put("started_at", System.currentTimeMillis());
                    shift = new JSONObject(payload.toString()).put("key", key).put("id", JSONObject.NULL)
                        .put("number", JSONObject.NULL).put("ended_at", JSONObject.NULL).put("uploaded", false);
                    // A missing route_id or vehicle_id becomes 0 through optInt, and then the
                    // shift gets empty sections or null names.
                    JSONObject route = find(profile.getJSONArray("routes"), payload.optInt("route_id"));
                    JSONObject vehicle = find(profile.getJSONArray("vehicles"), payload.optInt("vehicle_id"));
                    shift.put("sections", route == null ? new JSONArray() : route.getJSONArray("sections"))
                         .put("route_name", route == null ? JSONObject.NULL : route.getString("name"))
                         .put("vehicle_name", vehicle == null ? JSONObject.NULL : vehicle.getString("name"))
                         .put("passed", new JSONObject());
                    for (String name : new String[] { "material", "material_amount_kg", "weather", "road_condition", "notes" }) shift.put(name, JSONObject.NULL);
                    save("shift", key, shift);
                } else if (kind.equals("ticket.claim")) {
                    // A claim is shown as assigned to the current user right away, with a pending
                    // label until the server confirms it.
                    shift = record("ticket", entity);
                    if (!profile.optBoolean("tickets_enabled") || !shift.optBoolean("can_claim"))
                        throw new IllegalStateException("Dieses Ticket kann nicht übernommen werden.");
                    shift.put("can_claim", false).put("assigned_to", profile.getInt("user_id")).put("status", "assigned").put("status_label", "Übernahme ausstehend");
                    save("ticket", entity, shift);
                } else {
                    // Every other kind needs an existing, unfinished shift; record() throws if the
                    // row is absent.
                    shift = record("shift", entity);
                    if (!shift.isNull("ended_at")) throw new IllegalStateException("Der Einsatz ist bereits beendet.");
                    if (kind.equals("shift.save")) {
                        JSONObject changes = payload.getJSONObject("changes"), expected = new JSONObject();
                        Iterator<String> fields = changes.keys();
                        // Only these fields may change; any other field rejects the whole call
                        // before anything is saved.
                        Set<String> editable = new HashSet<>(Arrays.asList("activity", "material", "material_amount_kg", "weather", "road_condition", "notes"));
                        while (fields.hasNext()) {
                            String field = fields.next();
                            if (!editable.contains(field)) throw new IllegalStateException("Dieses Feld ist nicht änderbar.");
                            // Records each field's previous value, or JSON null if absent, as
                            // payload "expected" before applying the change.
                            expected.put(field, shift.opt(field) == null ? JSONObject.NULL : shift.get(field));
                            shift.put(field, changes.get(field));
                        }
                        payload.put("expected", expected);
                    } else if (kind.equals("shift.section")) {
                        int asset = payload.getInt("asset_id");
                        if (find(shift.getJSONArray("sections"), asset) == null) throw new IllegalStateException("Abschnitt nicht gefunden.");
                        // passed maps the asset id as a string to "manual" or "gps".
                        JSONObject passed = shift.optJSONObject("passed"); if (passed == null) passed = new JSONObject();
                        String assetKey = Integer.toString(asset); boolean done = payload.getBoolean("done");
                        // GPS confirmations cannot be undone manually; expected records whether
                        // the asset was marked before this change.
                        if (!done && "gps".equals(passed.optString(assetKey))) throw new IllegalStateException("GPS-Bestätigungen bleiben erhalten.");
                        payload.put("expected", passed.has(assetKey)).put("at", System.currentTimeMillis());
                        if (done) passed.put(assetKey, "manual"); else passed.remove(assetKey);
                        shift.put("passed", passed);
                    } else if (kind.equals("track.upload")) {
                        // An upload may be queued only once and only when the track has points;
                        // the track is then paused with state "queued".
                        if (shift.optBoolean("uploaded") || shift.optBoolean("upload_queued")) throw new IllegalStateException("Die Strecke ist bereits zum Upload vorgemerkt.");
                        if (tracks.snapshot(scope() + ":" + entity, Long.MAX_VALUE).optInt("count") == 0) throw new IllegalStateException("Noch keine GPS-Punkte vorhanden.");
                        tracks.pause(scope() + ":" + entity, "queued", null); shift.put("upload_queued", true);
                    } else if (kind.equals("shift.finish")) {
                        // A shift with recorded points can finish only after its track is uploaded
                        // or queued for upload.
                        if (tracks.snapshot(scope() + ":" + entity, Long.MAX_VALUE).optInt("count") > 0 && !shift.optBoolean("uploaded") && !shift.optBoolean("upload_queued"))
                            throw new IllegalStateException("Bitte zuerst die Strecke zum Hochladen vormerken.");
                        payload.put("ended_at", System.currentTimeMillis()); shift.put("ended_at", payload.getLong("ended_at"));
                    } else throw new IllegalStateException("Unbekannte Änderung.");
                    save("shift", entity, shift);
                }
                // Enqueues under key, which is the new UUID for shift.start, and returns that key
                // so the caller can address the new shift.
                enqueue(kind, key, payload);
                db().setTransactionSuccessful();
                return key;
            } finally { db().endTransaction(); }
        }
    }

    /** Holt den ältesten nicht konfliktbehafteten Auftrag ohne frühere Operation für dieselbe Entität. */
    public JSONObject next() throws org.json.JSONException {
        // Picks the oldest pending operation whose entity and resource have no earlier outbox row
        // in any state. A conflict therefore blocks later operations of that entity only.
        synchronized (tracks) {
            try (Cursor c = db().rawQuery(
                "SELECT id,kind,entity,payload FROM offline_outbox o WHERE scope=? AND state='pending' " +
                "AND NOT EXISTS(SELECT 1 FROM offline_outbox p WHERE p.scope=o.scope AND p.entity=o.entity " +
                "AND p.resource=o.resource AND p.seq<o.seq) ORDER BY seq LIMIT 1", new String[] { scope() })) {
                if (!c.moveToFirst()) return null;
                // Setting attempted stops enqueue from coalescing further saves into an operation
                // that may already be in flight.
                db().execSQL("UPDATE offline_outbox SET attempted=1 WHERE id=?", new Object[] { c.getString(0) });
                JSONObject operation = new JSONObject()
                    .put("id", c.getString(0)).put("scope", scope())
                    .put("kind", c.getString(1)).put("entity", c.getString(2))
                    .put("payload", new JSONObject(c.getString(3)));
                return operation;
            }
        }
    }

    /** Übernimmt die Server-Identität, markiert Uploads und entfernt die bestätigte Operation atomar. */
    public void acknowledge(JSONObject operation, JSONObject response) throws org.json.JSONException {
        synchronized (tracks) {
            db().beginTransaction();
            try {
                String kind = operation.getString("kind"), entity = operation.getString("entity");
                JSONObject shift;
                try {
                    // A ticket removed meanwhile just drops its operation and commits; a missing
                    // shift throws and rolls back.
                    shift = record(kind.equals("ticket.claim") ? "ticket" : "shift", entity);
                } catch (IllegalStateException missing) {
                    if (!kind.equals("ticket.claim")) throw missing;
                    db().delete("offline_outbox", "id=?", new String[] { operation.getString("id") });
                    db().setTransactionSuccessful();
                    return;
                }
                // The response must carry an id; number is copied only when present.
                shift.put("id", response.get("id"));
                if (response.has("number")) shift.put("number", response.get("number"));
                // A confirmed upload marks the shift uploaded and tells tracks the track was
                // accepted; a confirmed finish clears the track.
                if (kind.equals("track.upload")) { shift.put("uploaded", true).put("upload_queued", false); tracks.acknowledge(scope() + ":" + entity); }
                if (kind.equals("shift.finish")) tracks.clear(scope() + ":" + entity);
                // Saving the record and deleting the operation commit together, so an operation is
                // never removed without its result.
                save(kind.equals("ticket.claim") ? "ticket" : "shift", entity, shift);
                db().delete("offline_outbox", "id=?", new String[] { operation.getString("id") });
                db().setTransactionSuccessful();
            } finally { db().endTransaction(); }
        }
    }

    /** Markiert eine Operation mit Fehlermeldung als Konflikt. */
    public void conflict(String id, String error) {
        // Conflicting rows keep blocking later operations of the same entity in next.
        synchronized (tracks) { db().execSQL("UPDATE offline_outbox SET state='conflict',error=? WHERE id=?", new Object[] { error, id }); }
    }

    /** Löst einen Konflikt: Serverstand übernehmen und lokale Operationen verwerfen oder sie für einen erneuten Versuch freigeben. */
    public void resolve(String entity, String kind, boolean force) throws org.json.JSONException {
        synchronized (tracks) {
            // force puts every outbox row of the entity back to pending for another attempt and
            // leaves local data as is.
            if (force) { db().execSQL("UPDATE offline_outbox SET state='pending',error=NULL WHERE scope=? AND entity=? AND resource=?", new Object[] { scope(), entity, kind }); return; }
            try (Cursor cursor = db().rawQuery("SELECT kind,remote FROM offline_records WHERE scope=? AND entity=? AND kind=?", new String[] { scope(), entity, kind })) {
                // A missing ticket only drops its queued operations, while a missing shift is an
                // error.
                if (!cursor.moveToFirst()) { if (!kind.equals("ticket")) throw new IllegalStateException("Datensatz nicht gefunden."); db().delete("offline_outbox", "scope=? AND entity=? AND resource='ticket'", new String[] { scope(), entity }); return; }
                // Shifts with GPS points or without a server copy are never discarded here;
                // exportConflict is the path for them.
                if (cursor.getString(0).equals("shift") && (tracks.snapshot(scope() + ":" + entity, Long.MAX_VALUE).optInt("count") > 0 || cursor.isNull(1)))
                    throw new IllegalStateException("Lokale Einsatz- oder GPS-Daten bleiben erhalten. Bitte den Konflikt am Server beheben und erneut versuchen; GPX kann exportiert werden.");
                db().beginTransaction();
                try {
                    // Without a server copy the local row is deleted; otherwise data reverts to
                    // remote, and the entity's operations are removed in the same transaction.
                    if (cursor.isNull(1)) db().delete("offline_records", "scope=? AND entity=? AND kind=?", new String[] { scope(), entity, kind });
                    else db().execSQL("UPDATE offline_records SET data=remote WHERE scope=? AND entity=? AND kind=?", new Object[] { scope(), entity, kind });
                    db().delete("offline_outbox", "scope=? AND entity=? AND resource=?", new String[] { scope(), entity, kind });
                    db().setTransactionSuccessful();
                } finally { db().endTransaction(); }
            }
        }
    }

    /** Stoppt die laufende GPS-Aufzeichnung eines Einsatzes mit offenem Konflikt. */
    public boolean stopConflictTracking(String entity) {
        synchronized (tracks) {
            // Only allowed while the shift has an operation in conflict.
            try (Cursor cursor = db().rawQuery("SELECT 1 FROM offline_outbox WHERE scope=? AND entity=? AND resource='shift' AND state='conflict'",
                new String[] { scope(), entity })) { if (!cursor.moveToFirst()) throw new IllegalStateException("Kein offener Einsatzkonflikt. Bitte die Ansicht aktualisieren."); }
            // Pauses only when this shift's track is the active one, and reports whether it did.
            String track = scope() + ":" + entity; boolean active = track.equals(tracks.active());
            if (active) tracks.pause(track, "stopped", null);
            return active;
        }
    }

    /** Baut ein JSON-Sicherungspaket mit lokalem und Serverstand, Operationen und GPS-Punkten eines Einsatzkonflikts. */
    public JSONObject conflictBackup(String entity) throws org.json.JSONException {
        synchronized (tracks) {
        // Requires an open shift conflict and a stopped track, so the snapshot cannot change from
        // recording.
        String scope = scope(); try (Cursor c=db().rawQuery("SELECT 1 FROM offline_outbox WHERE scope=? AND entity=? AND resource='shift' AND state='conflict'",new String[]{scope,entity})) { if(!c.moveToFirst()) throw new IllegalStateException("Kein offener Einsatzkonflikt. Bitte die Ansicht aktualisieren."); }
        String track=scope+":"+entity; if(track.equals(tracks.active())) throw new IllegalStateException("Bitte die GPS-Aufzeichnung vor der Sicherung stoppen.");
        JSONObject backup=new JSONObject().put("format","gemeindecockpit-conflict-v1").put("scope",scope).put("entity",entity).put("local",record("shift",entity));
        // record() above already proved the row exists, so moveToFirst succeeds here.
        try(Cursor c=db().rawQuery("SELECT remote FROM offline_records WHERE scope=? AND entity=? AND kind='shift'",new String[]{scope,entity})){c.moveToFirst();backup.put("remote",c.isNull(0)?JSONObject.NULL:new JSONObject(c.getString(0)));}
        JSONArray ops=new JSONArray();
        try(Cursor c=db().rawQuery("SELECT id,kind,payload,state FROM offline_outbox WHERE scope=? AND entity=? AND resource='shift' ORDER BY seq",new String[]{scope,entity})){while(c.moveToNext())ops.put(new JSONObject().put("id",c.getString(0)).put("kind",c.getString(1)).put("payload",new JSONObject(c.getString(2))).put("state",c.getString(3)));}
        JSONArray points=new JSONArray();
        // Raw point rows are read directly from the points table in recording order.
        try(Cursor c=db().rawQuery("SELECT data FROM points WHERE track_id=? ORDER BY seq",new String[]{track})){while(c.moveToNext())points.put(new JSONObject(c.getString(0)));}
        return backup.put("operations",ops).put("track",tracks.snapshot(track,Long.MAX_VALUE)).put("points",points);
        }
    }

    /** Schreibt die Konfliktsicherung und verwirft danach die lokalen Daten, sofern sie sich inzwischen nicht geändert haben. */
    public void exportConflict(String entity, OutputStream out) throws Exception {
        // If the backup cannot be built, the stream is closed before rethrowing.
        JSONObject first; try { first = conflictBackup(entity); } catch (Exception e) { out.close(); throw e; }
        // Writing happens outside the lock, so the data can change while the file is being
        // written.
        ConflictBackup.write(out, first);
        synchronized (tracks) {
            // A second backup must match the first exactly in serialized form; any new point,
            // operation or scope change aborts before anything is deleted.
            if (!first.getString("scope").equals(scope()) || !first.toString().equals(conflictBackup(entity).toString()))
                throw new IllegalStateException("Die Datei wurde gesichert, die lokalen Daten haben sich aber inzwischen geändert. Bitte erneut sichern; der Konflikt bleibt offen.");
            db().beginTransaction();
            try {
                // Discards local data like resolve does, but also deletes the track, because its
                // points are now in the exported file.
                if(first.isNull("remote"))db().delete("offline_records","scope=? AND entity=? AND kind='shift'",new String[]{scope(),entity});
                else db().execSQL("UPDATE offline_records SET data=remote WHERE scope=? AND entity=? AND kind='shift'",new Object[]{scope(),entity});
                db().delete("offline_outbox","scope=? AND entity=? AND resource='shift'",new String[]{scope(),entity});
                tracks.clear(scope()+":"+entity);
                db().setTransactionSuccessful();
            } finally{db().endTransaction();}
        }
    }

    /**
     * The key must be scope + ":" + shift entity. Tracking is allowed only with the winter flag
     * and a shift that is unfinished, not uploaded and not queued. Any exception, such as a
     * missing profile or record, yields false.
     */
    public boolean canTrack(String key) {
        synchronized (tracks) { try {
            if (scope() == null || !profile().optBoolean("winter") || !key.startsWith(scope()+":")) return false;
            JSONObject shift = record("shift", key.substring(scope().length()+1));
            return shift.isNull("ended_at") && !shift.optBoolean("uploaded") && !shift.optBoolean("upload_queued");
        } catch (Exception ignored) { return false; } }
    }

    /**
     * Checks the outbox and tracks across all scopes, not just the current one, and throws on the
     * first blocker.
     */
    public void ensureCanLeave() {
        synchronized (tracks) {
            try (Cursor c = db().rawQuery("SELECT 1 FROM offline_outbox LIMIT 1", null)) {
                if (c.moveToFirst()) throw new IllegalStateException("Bitte ausstehende Änderungen zuerst synchronisieren oder Konflikte klären.");
            }
            try (Cursor c = db().rawQuery("SELECT 1 FROM tracks WHERE state!='uploaded' AND (state='recording' OR EXISTS(SELECT 1 FROM points WHERE track_id=tracks.id)) LIMIT 1", null)) {
                if (c.moveToFirst()) throw new IllegalStateException("Bitte die lokale GPS-Strecke zuerst hochladen und den Einsatz beenden.");
            }
        }
    }

    /** Löscht Datensätze, Profile und Scope, sofern keine offenen Änderungen oder GPS-Strecken vorliegen. */
    public void logout() {
        // Runs ensureCanLeave first so no queued operation or unfinished track is lost; TrackStore
        // tables are left untouched.
        synchronized (tracks) {
        ensureCanLeave();
        db().beginTransaction();
        try {
            db().delete("offline_records", null, null);
            db().delete("offline_profiles", null, null);
            db().delete("offline_meta", null, null);
            db().setTransactionSuccessful();
        } finally { db().endTransaction(); }
        }
    }
}

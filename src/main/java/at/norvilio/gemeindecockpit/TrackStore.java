/*
 * Keeps GPS tracks in a local SQLite database: a row in tracks holds each track's state, timing,
 * segment counter and distance, and points holds its accepted fixes in insertion order. A track
 * moves between states such as recording, paused, stopped, queued and uploaded through start,
 * pause and acknowledge. append stores a fix only while its track is recording and adds the step
 * to the track's distance. snapshot builds a track's summary plus a page of points after a given
 * seq, used both for status and for paging. Public methods synchronize on the one shared instance
 * from get.
 */
package at.norvilio.gemeindecockpit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.json.JSONObject;

public class TrackStore extends SQLiteOpenHelper {
    /**
     * Built from the application context, so it holds no Activity, and every caller of get shares
     * the same lock for the synchronized methods.
     */
    private static TrackStore instance;

    public static synchronized TrackStore get(Context context) {
        if (instance == null) instance = new TrackStore(context.getApplicationContext());
        return instance;
    }

    /**
     * Version 2; existing databases at a lower version go through onUpgrade.
     */
    public TrackStore(Context context) { super(context, "winter-tracks.db", null, 2); }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tracks (id TEXT PRIMARY KEY, state TEXT NOT NULL, started INTEGER NOT NULL, elapsed INTEGER NOT NULL DEFAULT 0, segment INTEGER NOT NULL DEFAULT 0, distance REAL NOT NULL DEFAULT 0, error TEXT)");
        // seq gives the append order that paging and the last-point lookup rely on, and the
        // cascade removes a track's points when clear deletes its row, which works only because
        // onConfigure enables foreign keys.
        db.execSQL("CREATE TABLE points (seq INTEGER PRIMARY KEY AUTOINCREMENT, track_id TEXT NOT NULL REFERENCES tracks(id) ON DELETE CASCADE, time INTEGER NOT NULL, segment INTEGER NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL, data TEXT NOT NULL, UNIQUE(track_id,time))");
        db.execSQL("CREATE INDEX points_track ON points(track_id,seq)");
        OfflineStore.createTables(db);
    }
    @Override public void onConfigure(SQLiteDatabase db) { db.setForeignKeyConstraintsEnabled(true); }
    /**
     * Upgrading from version 1 only adds the OfflineStore tables; tracks and points stay as they
     * are.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) OfflineStore.createTables(db);
    }

    /**
     * Returns null when nothing is recording; start relies on this to refuse a second recording
     * track.
     */
    public synchronized String active() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id FROM tracks WHERE state='recording' LIMIT 1", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Picks the most recently started track that is not uploaded and is either still marked
     * recording or already has points, so an empty paused or stopped track is not offered.
     */
    public synchronized String recoverable() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id FROM tracks WHERE state!='uploaded' AND (state='recording' OR EXISTS(SELECT 1 FROM points WHERE track_id=tracks.id)) ORDER BY started DESC LIMIT 1", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public synchronized void start(String id) {
        // Resuming the track that is already recording is allowed; only a different recording id
        // is refused.
        String other = active(); if (other != null && !other.equals(id)) throw new IllegalStateException("Ein anderer Einsatz wird noch aufgezeichnet. Bitte dort zuerst stoppen.");
        // An unknown id reports state idle here, so a new track passes this check.
        JSObject current = snapshot(id, Long.MAX_VALUE);
        if ("uploaded".equals(current.optString("state")) || "queued".equals(current.optString("state"))) throw new IllegalStateException("Diese Strecke wurde bereits hochgeladen.");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Creates the row as paused if it is missing, so the UPDATE below treats new and
            // existing tracks alike: it resets started so elapsed time counts only from this
            // resume, and bumps segment so later points are not joined to earlier ones.
            db.execSQL("INSERT OR IGNORE INTO tracks(id,state,started) VALUES(?, 'paused', ?)", new Object[]{id, System.currentTimeMillis()});
            // A second resume while already recording must not create an artificial segment.
            db.execSQL("UPDATE tracks SET state='recording', started=?, segment=segment+1, error=NULL WHERE id=? AND state!='recording'", new Object[]{System.currentTimeMillis(), id});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public synchronized void pause(String id, String state, String error) {
        // Time since started goes into elapsed only if the track was recording, so pausing twice
        // does not count twice, and MAX(0,…) ignores a clock that went backwards. Example: elapsed
        // 60000, started 1000 ms ago, gives 61000. Uploaded tracks are never changed.
        getWritableDatabase().execSQL("UPDATE tracks SET elapsed=elapsed+CASE WHEN state='recording' THEN MAX(0,?-started) ELSE 0 END, state=?, error=? WHERE id=? AND state!='uploaded'", new Object[]{System.currentTimeMillis(), state, error, id});
    }

    public synchronized void acknowledge(String id) {
        // A recording or unknown track is left unchanged without an error.
        getWritableDatabase().execSQL("UPDATE tracks SET state='uploaded', error=NULL WHERE id=? AND state IN ('stopped','paused','queued')", new Object[]{id});
    }
    public synchronized void clear(String id) { getWritableDatabase().delete("tracks", "id=? AND state!='recording'", new String[]{id}); }

    /**
     * Returns true only when the fix was stored; false means it was dropped by a check or the
     * track is not recording.
     */
    public synchronized boolean append(String id, Location location) throws Exception {
        long arrival = System.currentTimeMillis();
        // -1 stands for a fix without speed when passed to TrackMath.valid.
        double speed = location.hasSpeed() ? location.getSpeed() : -1;
        if (!location.hasAccuracy() || !TrackMath.valid(location.getLatitude(), location.getLongitude(), location.getAccuracy(), speed, location.getTime(), arrival)) return false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // With after set to Long.MAX_VALUE this carries state, count and segment but no
            // points; reading it inside the transaction keeps the checks and the insert
            // consistent.
            JSObject state = snapshot(id, Long.MAX_VALUE);
            if (!"recording".equals(state.optString("state"))) return false;
            if (state.optInt("count") >= TrackMath.MAX_POINTS) throw new IllegalStateException("Die Strecke ist voll. Bitte hochladen und einen neuen Einsatz beginnen.");
            // segmentDistance stays 0 for the first point of a track or of a new segment, so
            // distance only sums steps within one segment.
            int segment = state.optInt("segment"); double segmentDistance = 0;
            try (Cursor last = db.rawQuery("SELECT lat,lng,time,segment FROM points WHERE track_id=? ORDER BY seq DESC LIMIT 1", new String[]{id})) {
                if (last.moveToFirst()) {
                    long delta = location.getTime() - last.getLong(2);
                    // A fix not newer than the last stored one is dropped, which also keeps
                    // repeats from hitting UNIQUE(track_id,time).
                    if (delta <= 0) return false;
                    if (last.getInt(3) == segment) {
                        segmentDistance = TrackMath.distance(last.getDouble(0), last.getDouble(1), location.getLatitude(), location.getLongitude());
                        if (!TrackMath.acceptStep(segmentDistance, delta, TrackMath.MIN_DISTANCE, TrackMath.MAX_SPEED)) return false;
                        // A gap over one minute keeps the point but opens a new segment without
                        // adding the jump. Example: last fix at t=0, this at t=90000, delta 90000
                        // > 60000, so segment 3 becomes 4 and distance is unchanged.
                        if (delta > 60_000) { segment++; segmentDistance = 0; }
                    }
                }
            }
            // Missing speed, altitude and bearing become JSON null; snapshot returns this text as
            // the point, and exportGpx reads t, lat, lng, alt and segment from it.
            JSObject point = new JSObject();
            point.put("t", location.getTime()); point.put("lat", location.getLatitude()); point.put("lng", location.getLongitude());
            point.put("acc", location.getAccuracy());
            point.put("spd", location.hasSpeed() ? Float.valueOf(location.getSpeed()) : JSONObject.NULL);
            point.put("alt", location.hasAltitude() ? location.getAltitude() : JSONObject.NULL);
            point.put("bearing", location.hasBearing() ? Float.valueOf(location.getBearing()) : JSONObject.NULL);
            point.put("segment", segment);
            ContentValues values = new ContentValues();
            values.put("track_id", id); values.put("time", location.getTime()); values.put("segment", segment);
            values.put("lat", location.getLatitude()); values.put("lng", location.getLongitude()); values.put("data", point.toString());
            db.insertOrThrow("points", null, values);
            // Storing the point's segment on the track makes a segment opened by a gap carry over
            // to later fixes.
            db.execSQL("UPDATE tracks SET distance=distance+?, segment=? WHERE id=?", new Object[]{segmentDistance, segment, id});
            db.setTransactionSuccessful(); return true;
        } finally { db.endTransaction(); }
    }

    /**
     * Returns at most 1000 points with seq greater than after; next is the seq of the last point
     * returned, or after itself when none, and more is true on a full page, so callers page by
     * passing next back.
     */
    public synchronized JSObject snapshot(String id, long after) {
        JSObject object = new JSObject(); JSArray points = new JSArray();
        // Defaults stand for a track without a row.
        object.put("id", id); object.put("state", "idle"); object.put("count", 0); object.put("duration", 0); object.put("distance", 0);
        try (Cursor c = getReadableDatabase().rawQuery("SELECT state,started,elapsed,segment,distance,error FROM tracks WHERE id=?", new String[]{id})) {
            if (c.moveToFirst()) {
                String state = c.getString(0); object.put("state", state);
                // Adds the running time only while recording. Example: elapsed 120000, started
                // 30000 ms ago, gives 150000.
                object.put("duration", c.getLong(2) + (state.equals("recording") ? Math.max(0, System.currentTimeMillis()-c.getLong(1)) : 0));
                object.put("segment", c.getInt(3)); object.put("distance", c.getDouble(4)); object.put("error", c.isNull(5)?JSONObject.NULL:c.getString(5));
            }
        }
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*), MAX(time) FROM points WHERE track_id=?", new String[]{id})) { if(c.moveToFirst()){object.put("count",c.getInt(0)); object.put("lastFix", c.isNull(1)?JSONObject.NULL:c.getLong(1));} }
        long seq = after;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT seq,data FROM points WHERE track_id=? AND seq>? ORDER BY seq LIMIT 1000", new String[]{id, Long.toString(after)})) {
            // A stored point that does not parse fails the whole call rather than being skipped.
            while(c.moveToNext()) try { points.put(new JSONObject(c.getString(1))); seq=c.getLong(0); } catch(Exception e){ throw new IllegalStateException("Lokale Strecke kann nicht gelesen werden.", e);} 
        }
        object.put("points", points); object.put("next", seq); object.put("more", points.length()==1000);
        // interrupted means the row says recording but LocationTrackingService.alive is false;
        // isTracking is true only when recording and not interrupted.
        object.put("interrupted", "recording".equals(object.optString("state")) && !LocationTrackingService.alive);
        object.put("isTracking", "recording".equals(object.optString("state")) && !object.optBoolean("interrupted"));
        return object;
    }
}

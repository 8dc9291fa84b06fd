/*
 * Tests the location tracking of a winter shift end to end under Robolectric: calls go through the
 * Capacitor bridge as the web layer sends them, permission dialogs are answered as a user would,
 * and GPS fixes are fed into Android's LocationManager. start() stands for the user starting a
 * recording and the platform then starting LocationTrackingService, and fix() stands for the GPS.
 * Each test then reads the track's state back through getTrack, the foreground notification, or
 * the server's stored data. AppTest, which this class extends, provides the shared app, server,
 * login and call helpers.
 */
package at.norvilio.gemeindecockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import stub.host.AndroidHost;

public class TrackingTest extends AppTest {
    private static final String TRACK = "{id: '12:7:345'}";

    /** startTracking as the user runs it: the permission dialogs answered, then Android starts the service. */
    private ServiceController<LocationTrackingService> start() throws Exception {
        // listen posts startTracking under the callback id "start" without waiting, because its
        // answer arrives only after the permission dialogs below are answered.
        AndroidHost.listen(app.get(), "WinterTracking", "startTracking", new JSONObject(TRACK), "start");
        for (String permission : new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS})
            if (app.get().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) AndroidHost.answerPermissions(app.get(), true);
        JSONObject answer = AndroidHost.answer(app.get(), "start");
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // Imitates Android starting the service: the intent that startTracking passed to
        // startService is taken from the shadow application and run through create and
        // onStartCommand with start id 1.
        return Robolectric.buildService(LocationTrackingService.class,
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    }

    /** The GPS's part: a fix delivered through Android's LocationManager. */
    static void fix(double lat, double lng, float accuracy, long time) {
        // idleFor moves Robolectric's clock 3 s forward and runs whatever falls due, so each fix
        // carries an elapsed-realtime stamp 3 s after the previous one, whatever wall-clock time
        // the caller passes in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow LocationManager hands the fix to its registered listeners, here the one the
        // stub FusedLocationProviderClient registered for the service; idle() then runs the
        // delivery queued on the main looper.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject track() throws Exception {
        return ok("WinterTracking", "getTrack", TRACK);
    }

    private String notificationText() {
        // The foreground notification is read under id 42; its EXTRA_TEXT holds the elapsed time
        // and the distance.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
            .getNotification(42).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test public void serviceRecordsTheFixesThatPassAndReportsThem() throws Exception {
        login();
        // Registers for trackingUpdate events under the id "events"; the first answer under that
        // id is read right after the first fix.
        AndroidHost.listen(app.get(), "WinterTracking", "addListener", new JSONObject("{eventName: 'trackingUpdate'}"), "events");
        LocationTrackingService service = start().get();
        assertTrue(LocationTrackingService.alive);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stoppen", notification.actions[0].title);
        // With no fix yet, the time and the distance are both zero, written with a German decimal
        // comma.
        assertEquals("0:00 h · 0,00 km", notificationText());

        long now = System.currentTimeMillis();
        fix(48.2, 16.3, 5, now - 20_000);
        assertTrue(AndroidHost.answer(app.get(), "events").getBoolean("success"));
        // 0.0002° of latitude north of the first fix: 0.0002 × about 111.2 km per degree ≈ 22.2 m,
        // the distance asserted below.
        fix(48.2002, 16.3, 5, now - 10_000);
        fix(48.2004, 16.3, 31, now - 9_000);   // inaccurate
        fix(48.20041, 16.3, 5, now - 8_000);   // closer than 5 m
        fix(48.3, 16.3, 5, now - 7_000);       // 11 km in 3 s
        JSONObject track = track();
        assertEquals("recording", track.getString("state"));
        assertTrue(track.getBoolean("isTracking"));
        // Only the first two fixes are recorded; the three after them each fail the check named in
        // its comment.
        assertEquals(2, track.getInt("count"));
        assertEquals(22.2, track.getDouble("distance"), 0.1);
        // The notification text changes only after the looper has run 10 more seconds; the 22.2 m
        // then shows as 0,02 km.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("0:00 h · 0,02 km", notificationText());
        assertEquals("12:7:345", state().getString("active_track"));
    }

    @Test public void getTrackPagesAfterItsCursor() throws Exception {
        login();
        start();
        long now = System.currentTimeMillis();
        // For i = 0, 1, 2 the latitudes are 48.2, 48.2002 and 48.2004, and the fixes are 5 s apart
        // in wall-clock time.
        for (int i = 0; i < 3; i++) fix(48.2 + i * 0.0002, 16.3, 5, now - 20_000 + i * 5_000);
        long last = track().getLong("next");
        // next from the first page is the cursor of its last point, so asking after next − 1
        // returns only that last point (48.2004), and next stays the same.
        JSONObject page = ok("WinterTracking", "getTrack", "{id: '12:7:345', after: " + (last - 1) + "}");
        assertEquals(1, page.getJSONArray("points").length());
        assertEquals(48.2004, page.getJSONArray("points").getJSONObject(0).getDouble("lat"), 1e-9);
        assertEquals(last, page.getLong("next"));
    }

    @Test public void aGapOverAMinuteOpensASegmentWithoutDistance() throws Exception {
        login();
        start();
        long now = System.currentTimeMillis();
        // A point is stored 75 s before the fix below. The gap is over a minute, so the fix opens
        // segment 2 and adds no distance, even though both points are counted.
        point(now - 75_000, 1, "null");
        fix(48.2005, 16.3, 5, now);
        JSONObject track = track();
        assertEquals(2, track.getInt("count"));
        assertEquals(0, track.getDouble("distance"), 0);
        assertEquals(2, track.getInt("segment"));
    }

    @Test public void stopActionPauseAndStopEndTheRecording() throws Exception {
        login();
        ServiceController<LocationTrackingService> service = start();
        // Takes the intent saved in the notification's first action (the "Stoppen" button) and
        // sends it to the service as start command 2, as a tap on the button would.
        Intent stop = shadowOf(shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertEquals("stopped", track().getString("state"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        start();
        ok("WinterTracking", "pauseTracking", TRACK);
        assertEquals("paused", track().getString("state"));
        // getNextStoppedService shows that pauseTracking stopped the service from outside, not
        // through stopSelf.
        assertEquals(LocationTrackingService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        start();
        ok("WinterTracking", "stopTracking", TRACK);
        assertEquals("stopped", track().getString("state"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
    }

    @Test public void missingPermissionPausesWithItsMessage() throws Exception {
        login();
        AndroidHost.listen(app.get(), "WinterTracking", "startTracking", new JSONObject(TRACK), "denied");
        AndroidHost.answerPermissions(app.get(), false);
        assertEquals("Bitte den genauen Standort in den App-Einstellungen erlauben.",
            AndroidHost.answer(app.get(), "denied").getJSONObject("error").getString("message"));

        // The user allows it in the settings, and later takes it back while the service is gone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // The service is destroyed so that it is gone when the permission is taken back.
        start().destroy();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The service is started without the intent from startTracking. On its own it finds fine
        // location missing, pauses the track with the message and stops itself.
        ServiceController<LocationTrackingService> service = Robolectric.buildService(LocationTrackingService.class).create().startCommand(0, 1);
        assertEquals("paused", track().getString("state"));
        assertEquals("Bitte den genauen Standort in den App-Einstellungen erlauben.", track().getString("error"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

    }

    @Test public void aFullTrackPausesWithItsMessage() throws Exception {
        login();
        LocationTrackingService service = start().get();
        long now = System.currentTimeMillis();
        SQLiteDatabase db = TrackStore.get(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The MAX_POINTS inserts share one transaction and are dated an hour back, 1 ms apart.
        // This fills the track, so the next fix pauses it instead of being recorded.
        db.beginTransaction();
        for (int i = 0; i < TrackMath.MAX_POINTS; i++) point(now - 3_600_000 + i, 1, "null");
        db.setTransactionSuccessful();
        db.endTransaction();
        fix(48.2, 16.3, 5, now);
        assertEquals("paused", track().getString("state"));
        assertEquals("Die Strecke ist voll. Bitte hochladen und einen neuen Einsatz beginnen.", track().getString("error"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void refusedNotificationsRejectTheStart() throws Exception {
        login();
        AndroidHost.listen(app.get(), "WinterTracking", "startTracking", new JSONObject(TRACK), "quiet");
        // The first dialog, for location, is granted; the second, for notifications, is refused.
        AndroidHost.answerPermissions(app.get(), true);
        AndroidHost.answerPermissions(app.get(), false);
        assertEquals("Bitte Benachrichtigungen für die sichtbare GPS-Aufzeichnung erlauben.",
            AndroidHost.answer(app.get(), "quiet").getJSONObject("error").getString("message"));
        // The start is rejected before the service is ever started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** Android's LocationManager refusing the request, as it does for a caller it doesn't allow. */
    @Implements(LocationManager.class)
    public static class RefusingLocationManager extends ShadowLocationManager {
        /**
         * Overrides the looper variant that the stub FusedLocationProviderClient calls; the stub
         * catches the SecurityException and returns a failed Task.
         */
        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener, Looper looper) {
            throw new SecurityException("not allowed");
        }
    }

    @Config(shadows = RefusingLocationManager.class)
    @Test public void refusedLocationRequestPausesWithItsMessage() throws Exception {
        login();
        LocationTrackingService service = start().get();
        // Running the main looper lets the failed request reach the service, which then pauses.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("paused", track().getString("state"));
        assertEquals("Standort nicht verfügbar. Bitte Berechtigungen und GPS prüfen.", track().getString("error"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void startRefusesWhatCanNotBeTracked() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // Before login, an id of just '345' is refused as an invalid shift.
        assertEquals("Ungültiger Einsatz.", rejected("WinterTracking", "startTracking", "{id: '345'}"));
        // winter is switched off on the server before login, so the snapshot that login loads
        // carries the change.
        server.data().getJSONObject("municipality").put("winter", false);
        login();
        assertEquals("Bitte einen lokalen, noch nicht abgeschlossenen Einsatz öffnen.", rejected("WinterTracking", "startTracking", TRACK));
        assertEquals("idle", track().getString("state"));
    }

    @Test public void acknowledgeAndClearSettleOnlyAStoppedTrack() throws Exception {
        login();
        start();
        fix(48.2, 16.3, 5, System.currentTimeMillis());
        // While recording, clearTrack and acknowledgeUpload leave the track as it is: one point,
        // state recording.
        ok("WinterTracking", "clearTrack", TRACK);
        assertEquals(1, track().getInt("count"));
        ok("WinterTracking", "acknowledgeUpload", TRACK);
        assertEquals("recording", track().getString("state"));
        ok("WinterTracking", "stopTracking", TRACK);
        ok("WinterTracking", "acknowledgeUpload", TRACK);
        assertEquals("uploaded", track().getString("state"));
        ok("WinterTracking", "clearTrack", TRACK);
        assertEquals("idle", track().getString("state"));
        assertEquals(0, track().getInt("count"));
    }

    @Test public void openSettingsShowsTheAppsDetails() throws Exception {
        ok("WinterTracking", "openSettings", "{}");
        Intent settings = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:at.norvilio.gemeindecockpit", settings.getDataString());
    }

    @Test public void uploadedTrackReachesTheServerAndFinishClearsIt() throws Exception {
        login();
        start();
        long now = System.currentTimeMillis();
        fix(48.2, 16.3, 5, now - 10_000);
        fix(48.2002, 16.3, 5, now);
        // Finishing the shift is refused until the track has been queued for upload.
        assertEquals("Bitte zuerst die Strecke zum Hochladen vormerken.", rejected("OfflineApp", "mutate", "{kind: 'shift.finish', entity: '345'}"));
        ok("OfflineApp", "mutate", "{kind: 'track.upload', entity: '345'}");
        assertEquals("queued", track().getString("state"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
        ok("OfflineApp", "mutate", "{kind: 'shift.finish', entity: '345'}");
        // sync sends the queued upload and finish to the server, which stores the points, the
        // uploaded flag and ended_at.
        sync();
        JSONObject stored = server.data().getJSONArray("shifts").getJSONObject(0);
        assertTrue(stored.getBoolean("uploaded"));
        assertEquals(2, stored.getJSONArray("points").length());
        assertEquals(48.2002, stored.getJSONArray("points").getJSONObject(1).getDouble("lat"), 1e-9);
        assertFalse(stored.isNull("ended_at"));
        assertEquals("idle", track().getString("state"));
        assertEquals(0, state().getInt("pending"));
    }
}

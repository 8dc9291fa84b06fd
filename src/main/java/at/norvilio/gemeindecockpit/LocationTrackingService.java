/*
 * Foreground service that records GPS fixes into TrackStore's active track. Each start command
 * rereads the active track id. A "stop" action, or having no active track, ends the service.
 * Otherwise the service goes into the foreground, registers one fused-location callback that
 * appends each fix and broadcasts CHANGED, and redraws the notification every 10 s. Any failure
 * pauses the track with a message, broadcasts and stops. onDestroy unregisters updates and
 * broadcasts again.
 */
package at.norvilio.gemeindecockpit;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.Locale;

public class LocationTrackingService extends Service {
    /**
     * Broadcast action; changed() limits delivery to this app's own package.
     */
    public static final String CHANGED = "at.norvilio.gemeindecockpit.TRACK_CHANGED";
    /**
     * Set only after startForeground succeeds and cleared in onDestroy; static so other code can
     * read it without binding.
     */
    public static volatile boolean alive;
    private static final int NOTIFICATION = 42;
    private TrackStore store;
    private FusedLocationProviderClient client;
    private LocationCallback callback;
    private String trackId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself until onDestroy removes all handler callbacks; with no track it skips the
     * redraw but keeps running.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (trackId != null) getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
            handler.postDelayed(this, 10_000);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        store = TrackStore.get(this);
        client = LocationServices.getFusedLocationProviderClient(this);
        // Channels exist only from Android O; the id must match the one notification() uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("winter-tracking", "GPS-Aufzeichnung", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // Reread on every start, including a sticky restart with a null intent, so recording
        // always targets the store's current active track.
        trackId = store.active();
        // The stop action marks the track "stopped" and returns START_NOT_STICKY, so the system
        // does not restart the service.
        if (intent != null && "stop".equals(intent.getAction())) { if (trackId != null) store.pause(trackId, "stopped", null); changed(); stopSelf(); return START_NOT_STICKY; }
        if (trackId == null) { stopSelf(); return START_NOT_STICKY; }
        try {
            ServiceCompat.startForeground(this, NOTIFICATION, notification(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
            alive = true;
            // Repeated start commands skip this block, so neither a second callback nor a second
            // ticker gets registered.
            if (callback == null) {
                // trackId is read at each delivery, so fixes go to whatever id the latest start
                // command set.
                callback = new LocationCallback() { @Override public void onLocationResult(LocationResult result) {
                    try { for (Location location : result.getLocations()) store.append(trackId, location); changed(); }
                    catch (Exception error) { fail(error instanceof IllegalStateException ? error.getMessage() : "Die lokale Speicherung ist fehlgeschlagen. Aufzeichnung angehalten; bisherige Punkte bleiben erhalten."); }
                } };
                // High accuracy every 2 s, never more often than once a second, only after moving
                // 5 m, batched for at most 2 s, and no cached fixes.
                LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2_000)
                    .setMinUpdateIntervalMillis(1_000)
                    .setMinUpdateDistanceMeters(5)
                    .setMaxUpdateDelayMillis(2_000)
                    .setMaxUpdateAgeMillis(0)
                    .build();
                // Without fine-location permission the track is paused and the service stops
                // before any updates are requested.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    fail("Bitte den genauen Standort in den App-Einstellungen erlauben.");
                    return START_NOT_STICKY;
                }
                // Failure is reported asynchronously; it pauses the track the same way as a
                // synchronous error.
                client.requestLocationUpdates(request, callback, Looper.getMainLooper())
                    .addOnFailureListener(error -> fail("Standort nicht verfügbar. Bitte Berechtigungen und GPS prüfen."));
                handler.post(ticker);
            }
        } catch (Exception error) {
            fail("Standortdienst konnte nicht starten. Bitte die App öffnen und Standort sowie Benachrichtigungen erlauben.");
        }
        // START_STICKY lets the system recreate the service after killing it; onStartCommand then
        // runs again with a null intent.
        return START_STICKY;
    }

    private void fail(String message) {
        // A database error while pausing is swallowed so the broadcast and stopSelf still happen.
        try { store.pause(trackId, "paused", message); } catch (SQLiteException ignored) {}
        changed();
        stopSelf();
    }
    private void changed() { sendBroadcast(new Intent(CHANGED).setPackage(getPackageName())); }

    private Notification notification() {
        JSObject snapshot = store.snapshot(trackId, Long.MAX_VALUE);
        // Dividing the duration in milliseconds by 60 000 gives whole minutes.
        // Example: 5 400 000 ms gives 90, shown as "1:30 h".
        long minutes = snapshot.optLong("duration") / 60_000;
        // CLEAR_TOP with SINGLE_TOP sends the tap to a running MainActivity through onNewIntent;
        // request codes 0 and 1 keep the two PendingIntents distinct.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
            .putExtra("track", trackId)
            .putExtra("open_track_at", System.currentTimeMillis())
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, LocationTrackingService.class).setAction("stop"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, "winter-tracking")
            .setSmallIcon(R.drawable.ic_tracking)
            .setContentTitle("Aufzeichnung läuft")
            .setContentText(String.format(Locale.GERMAN, "%d:%02d h · %.2f km", minutes / 60, minutes % 60,
                snapshot.optDouble("distance") / 1000))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(R.drawable.ic_tracking, "Stoppen", stop)
            .build();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Empty, so removing the app from recents does not stop recording.
     */
    @Override public void onTaskRemoved(Intent intent) {}
    @Override public void onDestroy() {
        // The ticker and location updates are stopped before the notification is removed, so
        // nothing redraws or appends afterwards.
        alive = false; handler.removeCallbacksAndMessages(null);
        if (callback != null) client.removeLocationUpdates(callback);
        stopForeground(STOP_FOREGROUND_REMOVE);
        changed();
        super.onDestroy();
    }
}

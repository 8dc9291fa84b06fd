/*
 * Exposes the track store to the web layer as a Capacitor plugin whose calls name a track by id to
 * start, pause, stop, read, acknowledge, clear or export it. Starting chains location permission,
 * then notification permission on Android 13 and later, then checks on the main thread before the
 * foreground location service is launched. A broadcast receiver relays the service's change
 * broadcasts as trackingUpdate events with an empty payload, so listeners re-read state through
 * getTrack. Export asks the user for a file and streams the track as GPX 1.1 by paging through
 * snapshot.
 */
package at.norvilio.gemeindecockpit;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Xml;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

@CapacitorPlugin(name = "WinterTracking", permissions = {
    @Permission(alias = "location", strings = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}),
    @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS)
})
public class WinterTrackingPlugin extends Plugin {
    private TrackStore store;
    private BroadcastReceiver receiver;

    // Registered as not exported, so other apps cannot trigger updates; it is unregistered in
    // handleOnDestroy.
    @Override public void load() { store = TrackStore.get(getContext()); receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            notifyListeners("trackingUpdate", new JSObject());
        }
    }; ContextCompat.registerReceiver(getContext(), receiver, new IntentFilter(LocationTrackingService.CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED); }
    @Override protected void handleOnDestroy() { getContext().unregisterReceiver(receiver); }

    // The id must be number:number: followed by a number or 36 lowercase hex or dash characters;
    // anything else, including the empty default, throws, and each caller turns that into a
    // rejection.
    private String id(PluginCall call) { String value = call.getString("id", ""); if(!value.matches("[0-9]+:[0-9]+:([0-9]+|[a-f0-9-]{36})")) throw new IllegalArgumentException("Ungültiger Einsatz."); return value; }

    // after defaults to 0, so the first call pages from the first point.
    @PluginMethod public void getTrack(PluginCall call) { try { call.resolve(store.snapshot(id(call), call.getData().optLong("after", 0L))); } catch(Exception e) { call.reject("Lokale Strecke kann nicht gelesen werden."); } }

    @PluginMethod public void startTracking(PluginCall call) {
        // Calls locationPermission directly when already granted, so both paths share the same
        // checks.
        if (getPermissionState("location") != PermissionState.GRANTED) requestPermissionForAlias("location", call, "locationPermission"); else locationPermission(call);
    }

    @PermissionCallback private void locationPermission(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) { call.reject("Bitte den genauen Standort in den App-Einstellungen erlauben."); return; }
        // Notification permission is a runtime permission only from Android 13 (TIRAMISU), so
        // older versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) requestPermissionForAlias("notifications", call, "notificationPermission"); else notificationPermission(call);
    }
    @PermissionCallback private void notificationPermission(PluginCall call) {
        // The location service is only started while the activity is resumed.
        getActivity().getWindow().getDecorView().post(() -> {
            // Stays null until the id is validated, so the catch only pauses a track it actually
            // reached.
            String track = null;
            try {
                if (!getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                    throw new IllegalStateException("Bitte die Aufzeichnung bei geöffneter App starten.");
                // Notifications can still be switched off for the app after the permission step,
                // and recording is refused then.
                if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled())
                    throw new IllegalStateException("Bitte Benachrichtigungen für die sichtbare GPS-Aufzeichnung erlauben.");
                track = id(call);
                if (!OfflineStore.get(getContext()).canTrack(track)) throw new IllegalStateException("Bitte einen lokalen, noch nicht abgeschlossenen Einsatz öffnen.");
                // A track left as "recording" without a running service is paused before it is resumed.
                if(store.snapshot(track, Long.MAX_VALUE).optBoolean("interrupted")) store.pause(track, "paused", null);
                // Throws when another track is recording or this one is uploaded or queued; the
                // catch leaves another recording track alone because it pauses only when this
                // track is the active one.
                store.start(track);
                ContextCompat.startForegroundService(getContext(), new Intent(getContext(), LocationTrackingService.class));
                call.resolve();
            } catch(Exception e) {
                // If the service fails to launch after start, the track is left paused with the
                // error text instead of staying marked recording.
                if(track != null && track.equals(store.active())) store.pause(track, "paused", e.getMessage());
                call.reject(e.getMessage());
            }
        });
    }

    // Uses the same permission and start path; start opens a new segment for a paused track.
    @PluginMethod public void resumeTracking(PluginCall call) { startTracking(call); }
    @PluginMethod public void pauseTracking(PluginCall call) { stop(call, "paused"); }
    @PluginMethod public void stopTracking(PluginCall call) { stop(call, "stopped"); }
    // Runs on the UI thread; wasActive is read before pause changes the state, so the service is
    // stopped only when this track was the recording one, while the final state is stored either
    // way.
    private void stop(PluginCall call, String finalState) { getActivity().runOnUiThread(() -> { try { String value=id(call); boolean wasActive=value.equals(store.active()); store.pause(value, finalState, null); if(wasActive) getContext().stopService(new Intent(getContext(), LocationTrackingService.class)); call.resolve(); } catch(Exception e){ call.reject("Aufzeichnung konnte nicht angehalten werden."); } }); }
    @PluginMethod public void acknowledgeUpload(PluginCall call) { try { store.acknowledge(id(call)); call.resolve(); } catch(Exception e) { call.reject("Upload konnte lokal nicht bestätigt werden."); } }
    @PluginMethod public void clearTrack(PluginCall call) { try { store.clear(id(call)); call.resolve(); } catch(Exception e){ call.reject("Lokale Strecke konnte nicht entfernt werden."); } }

    @PluginMethod public void exportGpx(PluginCall call) {
        // The id is validated before the picker opens; colons in the suggested name become dashes,
        // so 12:34:56 gives winterdienst-12-34-56.gpx.
        try { id(call); startActivityForResult(call, new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/gpx+xml").putExtra(Intent.EXTRA_TITLE, "winterdienst-"+id(call).replace(':', '-')+".gpx"), "exportResult"); }
        catch(Exception e) { call.reject("GPX-Export konnte nicht geöffnet werden."); }
    }

    @ActivityCallback private void exportResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Cancelling the picker resolves without writing anything.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) { call.resolve(); return; }
        try (OutputStream out = getContext().getContentResolver().openOutputStream(result.getData().getData())) {
            XmlSerializer xml = Xml.newSerializer(); xml.setOutput(out, "UTF-8"); xml.startDocument("UTF-8", true);
            xml.startTag(null, "gpx").attribute(null, "version", "1.1").attribute(null, "creator", "GemeindeCockpit").attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1");
            xml.startTag(null, "trk");
            // expected is the point count when export starts, so points appended meanwhile are not
            // written; segment -1 means no trkseg is open yet.
            long after=0; int segment=-1, written=0, expected=store.snapshot(id(call), Long.MAX_VALUE).optInt("count"); long previous=0;
            while(written<expected) {
                // An empty page ends the loop even if fewer than expected points were written.
                JSObject page=store.snapshot(id(call),after); JSONArray points=page.getJSONArray("points"); if(points.length()==0) break;
                for (int index=0; index<points.length() && written<expected; index++) {
                    JSONObject point=points.getJSONObject(index); int current=point.getInt("segment"); long time=point.getLong("t");
                    // A new trkseg starts on a segment change or a gap over one minute, as in
                    // append; on the first point segment is -1, so no end tag is written.
                    if(segment!=current || time-previous>60_000) { if(segment!=-1) xml.endTag(null, "trkseg"); xml.startTag(null, "trkseg"); }
                    segment=current; previous=time; xml.startTag(null, "trkpt").attribute(null,"lat",point.getString("lat")).attribute(null,"lon",point.getString("lng"));
                    if(!point.isNull("alt")) xml.startTag(null,"ele").text(point.getString("alt")).endTag(null,"ele");
                    // Times are written in UTC as ISO 8601 with milliseconds and a Z suffix.
                    SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT); iso.setTimeZone(TimeZone.getTimeZone("UTC"));
                    xml.startTag(null,"time").text(iso.format(new Date(time))).endTag(null,"time"); xml.endTag(null,"trkpt"); written++;
                } after=page.getLong("next");
            }
            if(segment!=-1) xml.endTag(null,"trkseg"); xml.endTag(null,"trk").endTag(null,"gpx"); xml.endDocument(); call.resolve();
        } catch(Exception e) { call.reject("GPX-Datei konnte nicht vollständig geschrieben werden. Bitte erneut exportieren."); }
    }
    // Opens this app's system settings page so denied permissions can be granted there; resolves
    // right away.
    @PluginMethod public void openSettings(PluginCall call){ getActivity().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+getContext().getPackageName()))); call.resolve(); }
}

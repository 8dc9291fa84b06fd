/*
 * Tests the two exports that go through the system document picker. WinterTracking.exportGpx
 * writes a track as GPX, and OfflineApp.exportConflict writes a ZIP backup of a shift conflict and
 * then drops the local copy. pick starts the plugin call without waiting, answers the
 * CREATE_DOCUMENT request with either a file in the cache directory or a cancel, and then collects
 * the call's reply. Each test then reads that file back from disk.
 */
package at.norvilio.gemeindecockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stub.host.AndroidHost;

public class ExportTest extends AppTest {
    /**
     * The file the picker answer points to through a file URI. Both tests read the export from
     * here.
     */
    private final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");

    /** The document picker's part: the offered intent, answered with the file or cancelled. */
    private String pick(String plugin, String method, String options, boolean cancel) throws Exception {
        // The last argument is the name that AndroidHost.answer uses further down to fetch this
        // call's reply.
        AndroidHost.listen(app.get(), plugin, method, new JSONObject(options), method);
        ShadowActivity.IntentForResult picker;
        // Skips the activities that were started without asking for a result.
        for (int waited = 0; (picker = shadowOf(app.get()).getNextStartedActivityForResult()) == null || picker.requestCode < 0; waited++) {
            assertTrue("no document picker", waited < 10_000);
            Thread.sleep(2);
        }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // A cancel is answered with RESULT_CANCELED and no data; otherwise the result data is the
        // URI of file.
        shadowOf(app.get()).receiveResult(picker.intent, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            cancel ? null : new Intent().setData(Uri.fromFile(file)));
        JSONObject answer = AndroidHost.answer(app.get(), method);
        // A cancelled pick and a written file both count as a successful reply.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // Returns the suggested file name, so callers can check how it is derived from the id.
        return picker.intent.getStringExtra(Intent.EXTRA_TITLE);
    }

    @Test public void exportGpxWritesTheTrackAsGpx() throws Exception {
        // Refused for an id with no stored track, and no picker is opened in that case.
        assertEquals("GPX-Export konnte nicht geöffnet werden.", rejected("WinterTracking", "exportGpx", "{id: '12:345'}"));
        assertNull(shadowOf(app.get()).getNextStartedActivityForResult());
        // Starting the track and then pausing it as stopped leaves a track that exists but is no
        // longer recording.
        TrackStore.get(RuntimeEnvironment.getApplication()).start("12:7:345");
        TrackStore.get(RuntimeEnvironment.getApplication()).pause("12:7:345", "stopped", null);
        // The points fall in segment 1 at +0 s, +30 s (with no altitude) and +100 s, then in
        // segment 2 at +101 s.
        point(1_700_000_000_000L, 1, "180.5");
        point(1_700_000_030_000L, 1, "null");
        point(1_700_000_100_000L, 1, "181");
        point(1_700_000_101_000L, 2, "182");
        // The colons in 12:7:345 become hyphens in the suggested name.
        assertEquals("winterdienst-12-7-345.gpx", pick("WinterTracking", "exportGpx", "{id: '12:7:345'}", false));
        String gpx = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Times are written in UTC with milliseconds, and the point with a null altitude has no
        // <ele>. The 70-second gap before the third point closes the first trkseg even though the
        // point is still in segment 1.
        assertTrue(gpx, gpx.contains("<gpx version=\"1.1\" creator=\"GemeindeCockpit\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>"
            + "<trkpt lat=\"48.2\" lon=\"16.3\"><ele>180.5</ele><time>2023-11-14T22:13:20.000Z</time></trkpt>"
            + "<trkpt lat=\"48.2\" lon=\"16.3\"><time>2023-11-14T22:13:50.000Z</time></trkpt></trkseg><trkseg>"));
        // Counts the occurrences of <trkseg>: the gap split and the change to segment 2 give
        // three.
        assertEquals(3, gpx.split("<trkseg>").length - 1);
        assertTrue(gpx.endsWith("</trkseg></trk></gpx>"));

        assertTrue(file.delete());
        // After the file is deleted, a cancelled pick still succeeds and writes nothing.
        pick("WinterTracking", "exportGpx", "{id: '12:7:345'}", true);
        assertFalse(file.exists());
    }

    @Test public void exportConflictBacksUpAndDropsTheLocalConflict() throws Exception {
        login();
        // Refused before any sync, because no conflict exists yet.
        assertEquals("Kein offener Einsatzkonflikt. Bitte die Ansicht aktualisieren.", rejected("OfflineApp", "exportConflict", "{entity: '345'}"));
        // A track with one point for shift 345, which the backup is expected to carry.
        TrackStore.get(RuntimeEnvironment.getApplication()).start("12:7:345");
        point(1_700_000_000_000L, 1, "180.5");
        // The local save and the server edit touch the same field, so the sync below turns the
        // save into a conflict.
        ok("OfflineApp", "mutate", "{kind: 'shift.save', entity: '345', payload: {changes: {notes: 'lokal'}}}");
        server.data().getJSONArray("shifts").getJSONObject(0).put("notes", "am Server");
        sync();
        assertEquals("einsatz-sicherung-345.zip", pick("OfflineApp", "exportConflict", "{entity: '345'}", false));
        // Exporting the conflict also stops the location tracking service.
        assertEquals(LocationTrackingService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        Map<String, String> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries()))
                entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
        }
        // einsatz.json holds the local and remote copies of the shift, the queued operations with
        // their state, and the track points.
        JSONObject backup = new JSONObject(entries.get("einsatz.json"));
        assertEquals("lokal", backup.getJSONObject("local").getString("notes"));
        assertEquals("am Server", backup.getJSONObject("remote").getString("notes"));
        assertEquals("conflict", backup.getJSONArray("operations").getJSONObject(0).getString("state"));
        assertEquals(1, backup.getJSONArray("points").length());
        assertTrue(entries.get("strecke.gpx").contains("<ele>180.5</ele>"));

        // After the export, the conflict and its queued operation are gone, the shift shows the
        // server's value, and the track is emptied.
        JSONObject state = state();
        assertEquals(0, state.getJSONArray("conflicts").length());
        assertEquals(0, state.getInt("pending"));
        assertEquals("am Server", state.getJSONArray("shifts").getJSONObject(0).getString("notes"));
        assertEquals(0, ok("WinterTracking", "getTrack", "{id: '12:7:345'}").getInt("count"));
    }
}

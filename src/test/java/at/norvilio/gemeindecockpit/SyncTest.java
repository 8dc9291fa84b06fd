/*
 * Runs the offline sync worker against StubServer. Operations queued under one sign-in reach the
 * server in order and are visible to a second session of the same user. A stale save becomes a
 * conflict while independent changes still go out. A lost session is reported as auth and an
 * unreachable server as offline, and the queue is kept in both cases. AppTest.sync releases the
 * enqueued work, so it has run before state is read.
 */
package at.norvilio.gemeindecockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.host.AndroidHost;
import stub.server.StubServer;

public class SyncTest extends AppTest {
    /** The snapshot that another device of the same user gets after its own sign-in. */
    private static JSONObject secondDevice(String login, String password) throws Exception {
        // Reads the server's offline snapshot for the account directly, outside the app.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://app.example/app/musterdorf/offline/snapshot").openConnection();
        // Sends only the text before the first ';' of the first value session returns, which is
        // the name=value part of a cookie.
        connection.setRequestProperty("Cookie", AndroidHost.session(login, password)[0].split(";")[0]);
        try (InputStream input = connection.getInputStream()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test public void queuedChangesReachTheServerInOrder() throws Exception {
        login("bauhof@musterdorf.example", "raeumen");
        // The save and the section mark refer to the new shift's local key, so they only make
        // sense on the server if the start is sent before them.
        String key = ok("OfflineApp", "mutate", "{kind: 'shift.start', payload: {route_id: 2, vehicle_id: 5, activity: 'Streuen'}}").getString("key");
        ok("OfflineApp", "mutate", "{kind: 'shift.save', entity: '" + key + "', payload: {changes: {material: 'Salz', material_amount_kg: 250}}}");
        ok("OfflineApp", "mutate", "{kind: 'shift.section', entity: '" + key + "', payload: {asset_id: 201, done: true}}");
        ok("OfflineApp", "mutate", "{kind: 'ticket.claim', entity: '900'}");
        ok("OfflineApp", "mutate", "{kind: 'shift.finish', entity: '" + key + "'}");
        sync();

        JSONObject state = state(), shift = state.getJSONArray("shifts").getJSONObject(0);
        assertEquals("synced", state.getString("sync_status"));
        assertEquals(0, state.getInt("pending"));
        // After sync, the local shift carries the id and number the server assigned.
        assertEquals(346, shift.getInt("id"));
        assertEquals(42, shift.getInt("number"));
        assertTrue(state.getLong("last_sync") > 0);
        JSONObject other = secondDevice("bauhof@musterdorf.example", "raeumen");
        JSONObject stored = other.getJSONArray("shifts").getJSONObject(0);
        // The server keeps the key created on the device, so the other session sees the same key.
        assertEquals(key, stored.getString("key"));
        assertEquals("Salz", stored.getString("material"));
        assertEquals(250, stored.getInt("material_amount_kg"));
        assertEquals("manual", stored.getJSONObject("passed").getString("201"));
        assertTrue(stored.getLong("ended_at") > 0);
        // The ticket is claimed under this account's user id, 13.
        assertEquals(13, other.getJSONArray("tickets").getJSONObject(0).getInt("assigned_to"));
    }

    @Test public void staleSaveBecomesAConflictWhileOtherChangesGoOut() throws Exception {
        login();
        // The save only touches weather, and the claim is independent of it. Only the save clashes
        // with the server edit below.
        ok("OfflineApp", "mutate", "{kind: 'shift.save', entity: '345', payload: {changes: {weather: 'Nebel'}}}");
        ok("OfflineApp", "mutate", "{kind: 'ticket.claim', entity: '900'}");
        server.data().getJSONArray("shifts").getJSONObject(0).put("weather", "Eisregen");
        sync();
        JSONObject state = state();
        JSONArray conflicts = state.getJSONArray("conflicts");
        assertEquals(1, conflicts.length());
        assertEquals("345", conflicts.getJSONObject(0).getString("entity"));
        // The conflict message names the field that changed on the server.
        assertEquals("Der Einsatz wurde inzwischen am Server geändert (weather).", conflicts.getJSONObject(0).getString("error"));
        // The conflicting save still counts as pending, while the claim has gone out.
        assertEquals(1, state.getInt("pending"));
        // The claim reached the server even though the save before it conflicted.
        assertEquals(12, server.data().getJSONArray("tickets").getJSONObject(0).getInt("assigned_to"));
    }

    @Test public void lostSessionIsReportedAsAuthAndKeepsTheOutbox() throws Exception {
        login();
        ok("OfflineApp", "mutate", "{kind: 'ticket.claim', entity: '900'}");
        // After the reset, the app's session is no longer accepted, which the auth status below
        // shows.
        server.reset();
        sync();
        JSONObject state = state();
        assertEquals("auth", state.getString("sync_status"));
        // The message asks the user to sign in again and says the local changes are kept.
        assertEquals("Bitte erneut anmelden und die Gemeindeberechtigung prüfen. Lokale Änderungen bleiben erhalten.", state.getString("sync_error"));
        assertEquals(1, state.getInt("pending"));
    }

    @Test public void unreachableServerIsReportedAsOfflineAndRetried() throws Exception {
        login();
        ok("OfflineApp", "mutate", "{kind: 'ticket.claim', entity: '900'}");
        // The server is stopped, so the worker cannot connect.
        StubServer.stop();
        sync();
        JSONObject state = state();
        assertEquals("offline", state.getString("sync_status"));
        assertEquals(1, state.getInt("pending"));
        // The work is enqueued again with one attempt counted, so it is retried later instead of
        // failing.
        WorkInfo work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("offline-sync").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(1, work.getRunAttemptCount());
    }
}

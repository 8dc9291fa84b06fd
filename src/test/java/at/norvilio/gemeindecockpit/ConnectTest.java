/*
 * Tests OfflineApp.connect through the login web view. A sign-in stores the server snapshot as
 * profile, shifts and tickets, enqueues offline-sync and closes the view. Signing in as another
 * account while a change is still queued is refused, and the first account's data and queue are
 * kept.
 */
package at.norvilio.gemeindecockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ConnectTest extends AppTest {
    @Test public void loginStoresTheSnapshotSchedulesSyncAndCloses() throws Exception {
        assertTrue(login().isFinishing());
        assertEquals("Daten für die Offline-Nutzung gespeichert.", ShadowToast.getTextOfLatestToast());
        JSONObject state = state();
        JSONObject profile = state.getJSONObject("profile");
        assertEquals("12:7", profile.getString("scope"));
        assertEquals("musterdorf", profile.getString("slug"));
        // The csrf value must not be part of the profile handed to the web side.
        assertFalse(profile.has("csrf"));
        assertEquals("345", state.getJSONArray("shifts").getJSONObject(0).getString("key"));
        assertEquals("Ortskern", state.getJSONArray("shifts").getJSONObject(0).getString("route_name"));
        assertEquals(2, state.getJSONArray("tickets").length());
        // get(0) requires that login left at least one offline-sync entry, and that entry must
        // still be waiting.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(RuntimeEnvironment.getApplication())
            .getWorkInfosForUniqueWork("offline-sync").get().get(0).getState());
    }

    @Test public void anotherAccountIsRefusedWhileChangesWait() throws Exception {
        login();
        // Queues one change so that pending is 1 when the second account signs in.
        ok("OfflineApp", "mutate", "{kind: 'ticket.claim', entity: '900'}");
        // Cleared so the toast checked next can only come from the second sign-in.
        ShadowToast.reset();
        // On refusal the web view stays open, so it is not finishing.
        assertFalse(login("bauhof@musterdorf.example", "raeumen").isFinishing());
        assertEquals("Bitte ausstehende Änderungen zuerst synchronisieren oder Konflikte klären.", ShadowToast.getTextOfLatestToast());
        JSONObject state = state();
        // The scope is still the first account's, so the second account's snapshot replaced
        // nothing.
        assertEquals("12:7", state.getJSONObject("profile").getString("scope"));
        assertEquals(1, state.getInt("pending"));
    }
}

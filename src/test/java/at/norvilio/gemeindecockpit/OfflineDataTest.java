/*
 * Tests OfflineApp's local editing. mutate applies each kind of change to the stored snapshot at
 * once and queues it, refuses forbidden changes without queueing anything, and folds repeated
 * saves while they are still queued. resolve and logout act on that queue, and openWeb is checked
 * together with MobileWebActivity's link handling. shift finds a shift by key in a state reply.
 * navigation builds a WebResourceRequest whose every method returns the parsed Uri, so only getUrl
 * gives a meaningful answer.
 */
package at.norvilio.gemeindecockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.host.AndroidHost;

public class OfflineDataTest extends AppTest {
    /**
     * A linear search over the shifts array that returns null when no key matches.
     */
    private JSONObject shift(JSONObject state, String key) throws Exception {
        for (int i = 0; i < state.getJSONArray("shifts").length(); i++)
            if (state.getJSONArray("shifts").getJSONObject(i).getString("key").equals(key)) return state.getJSONArray("shifts").getJSONObject(i);
        return null;
    }

    private static WebResourceRequest navigation(String url) {
        // The handler ignores which method is called and always returns the Uri.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (proxy, method, arguments) -> Uri.parse(url));
    }

    @Test public void mutateAppliesEachKindLocallyAndQueuesIt() throws Exception {
        login();
        ok("OfflineApp", "mutate", "{kind: 'shift.save', entity: '345', payload: {changes: {notes: 'Streusplitt knapp'}}}");
        ok("OfflineApp", "mutate", "{kind: 'shift.section', entity: '345', payload: {asset_id: 101, done: true}}");
        ok("OfflineApp", "mutate", "{kind: 'ticket.claim', entity: '900'}");
        JSONObject state = state(), shift = shift(state, "345");
        assertEquals("Streusplitt knapp", shift.getString("notes"));
        // A section marked done by hand is recorded under its asset id with the value manual.
        assertEquals("manual", shift.getJSONObject("passed").getString("101"));
        assertTrue(shift.getBoolean("pending"));
        JSONObject ticket = state.getJSONArray("tickets").getJSONObject(1);
        assertEquals("900", ticket.getString("key"));
        // The claimed ticket is assigned to this account's user id, 12. The other account gets 13,
        // as SyncTest shows.
        assertEquals(12, ticket.getInt("assigned_to"));
        // Three operations are queued: the save, the section mark and the claim.
        assertEquals(3, state.getInt("pending"));

        // Undoing a manual mark removes the asset's key entirely instead of storing false.
        ok("OfflineApp", "mutate", "{kind: 'shift.section', entity: '345', payload: {asset_id: 101, done: false}}");
        assertFalse(shift(state(), "345").getJSONObject("passed").has("101"));
        // An upload is refused while the shift's track has no points.
        assertEquals("Noch keine GPS-Punkte vorhanden.", rejected("OfflineApp", "mutate", "{kind: 'track.upload', entity: '345'}"));
        ok("OfflineApp", "mutate", "{kind: 'shift.finish', entity: '345'}");
        // Finishing sets ended_at, and after that even a plain save is refused.
        assertFalse(shift(state(), "345").isNull("ended_at"));
        assertEquals("Der Einsatz ist bereits beendet.", rejected("OfflineApp", "mutate", "{kind: 'shift.save', entity: '345', payload: {changes: {notes: 'x'}}}"));
    }

    @Test public void startedShiftGetsItsKeyAndNamesAndOnlyOneRuns() throws Exception {
        login("bauhof@musterdorf.example", "raeumen");
        // shift.start takes no entity and returns the key generated for the new shift.
        String key = ok("OfflineApp", "mutate", "{kind: 'shift.start', payload: {route_id: 1, vehicle_id: 6}}").getString("key");
        JSONObject shift = shift(state(), key);
        assertEquals("Ortskern", shift.getString("route_name"));
        assertEquals("Pritsche", shift.getString("vehicle_name"));
        // id stays null until the server assigns one; SyncTest sees 346 after sync.
        assertTrue(shift.isNull("id"));
        // A second start is refused while a shift is running, even with a different route and
        // vehicle.
        assertEquals("Bitte den laufenden Einsatz zuerst beenden.", rejected("OfflineApp", "mutate", "{kind: 'shift.start', payload: {route_id: 2, vehicle_id: 5}}"));
    }

    @Test public void mutateRefusesWhatTheRulesForbid() throws Exception {
        // Before sign-in, every change is refused.
        assertEquals("Bitte zuerst online anmelden.", rejected("OfflineApp", "mutate", "{kind: 'ticket.claim', entity: '900'}"));
        login();
        // route_id cannot be changed. Asset 201 is not a section of this shift, and a section
        // confirmed by GPS cannot be unmarked.
        assertEquals("Dieses Feld ist nicht änderbar.", rejected("OfflineApp", "mutate", "{kind: 'shift.save', entity: '345', payload: {changes: {route_id: 2}}}"));
        assertEquals("Abschnitt nicht gefunden.", rejected("OfflineApp", "mutate", "{kind: 'shift.section', entity: '345', payload: {asset_id: 201, done: true}}"));
        assertEquals("GPS-Bestätigungen bleiben erhalten.", rejected("OfflineApp", "mutate", "{kind: 'shift.section', entity: '345', payload: {asset_id: 102, done: false}}"));
        assertEquals("Dieses Ticket kann nicht übernommen werden.", rejected("OfflineApp", "mutate", "{kind: 'ticket.claim', entity: '901'}"));
        assertEquals("Unbekannte Änderung.", rejected("OfflineApp", "mutate", "{kind: 'shift.delete', entity: '345'}"));
        // None of the refused changes left anything in the queue.
        assertEquals(0, state().getInt("pending"));
    }

    @Test public void savesBeforeSendingFoldIntoOneOperation() throws Exception {
        login();
        ok("OfflineApp", "mutate", "{kind: 'shift.save', entity: '345', payload: {changes: {notes: 'a', weather: 'Regen'}}}");
        ok("OfflineApp", "mutate", "{kind: 'shift.save', entity: '345', payload: {changes: {notes: 'b'}}}");
        // The second save merges into the first queued one rather than adding another.
        assertEquals(1, state().getInt("pending"));
        // next() hands out the head of the queue; that is what makes the later save queue
        // separately.
        JSONObject payload = OfflineStore.get(RuntimeEnvironment.getApplication()).next().getJSONObject("payload");
        // The later value wins for notes, and weather from the first save is kept.
        assertEquals("{\"notes\":\"b\",\"weather\":\"Regen\"}", payload.getJSONObject("changes").toString());
        // expected keeps the values from before the first save, which sync compares with the
        // server's copy.
        assertEquals("{\"notes\":null,\"weather\":\"Schneefall\"}", payload.getJSONObject("expected").toString());
        // Once handed out, the operation stays as it is and a new save is queued behind it.
        ok("OfflineApp", "mutate", "{kind: 'shift.save', entity: '345', payload: {changes: {notes: 'c'}}}");
        assertEquals(2, state().getInt("pending"));
    }

    @Test public void resolveTakesTheServerCopyOrRetries() throws Exception {
        login();
        ok("OfflineApp", "mutate", "{kind: 'shift.save', entity: '345', payload: {changes: {notes: 'lokal'}}}");
        // The local save and the server edit to the same field make the sync below record a
        // conflict.
        server.data().getJSONArray("shifts").getJSONObject(0).put("notes", "am Server");
        sync();
        JSONObject conflict = state().getJSONArray("conflicts").getJSONObject(0);
        assertEquals("shift", conflict.getString("resource"));
        // With retry, the operation goes back into the queue: no conflicts, one pending.
        ok("OfflineApp", "resolve", "{entity: '345', resource: 'shift', retry: true}");
        assertEquals(0, state().getJSONArray("conflicts").length());
        assertEquals(1, state().getInt("pending"));
        // The server still differs, so this sync conflicts again.
        sync();
        // Without retry, the server's copy is taken and the operation is dropped.
        ok("OfflineApp", "resolve", "{entity: '345', resource: 'shift'}");
        JSONObject state = state();
        assertEquals(0, state.getInt("pending"));
        assertEquals("am Server", shift(state, "345").getString("notes"));
    }

    @Test public void logoutWaitsForChangesThenClearsEverything() throws Exception {
        login();
        ok("OfflineApp", "mutate", "{kind: 'ticket.claim', entity: '900'}");
        // Logout is refused while a change is still queued.
        assertEquals("Bitte ausstehende Änderungen zuerst synchronisieren oder Konflikte klären.", rejected("OfflineApp", "logout", "{}"));
        // The claim goes through without a conflict, which empties the queue.
        sync();
        ok("OfflineApp", "logout", "{}");
        assertTrue(state().isNull("profile"));
        // Logout clears the stored scope and the session cookie as well as the profile.
        assertNull(OfflineStore.get(RuntimeEnvironment.getApplication()).scope());
        assertNull(CookieManager.getInstance().getCookie("https://app.example"));
    }

    @Test public void openWebShowsTheServerPageInTheAppUntilNavigationReturns() throws Exception {
        // Refused before sign-in, for any view.
        assertEquals("Bitte zuerst anmelden.", rejected("OfflineApp", "openWeb", "{view: 'assets'}"));
        login();
        ok("OfflineApp", "openWeb", "{view: 'winter-history'}");
        Intent started = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(MobileWebActivity.class.getName(), started.getComponent().getClassName());
        // The view name is mapped to a path under the account's slug.
        assertEquals("/app/musterdorf/winterdienst#history", started.getStringExtra("path"));
        ok("OfflineApp", "openWeb", "{view: 'completed-tickets'}");
        assertEquals("/app/musterdorf/?view=done", shadowOf(app.get()).getNextStartedActivity().getStringExtra("path"));

        MobileWebActivity page = Robolectric.buildActivity(MobileWebActivity.class, started).setup().get();
        WebView web = AndroidHost.webView(page);
        // The page loads that path on the server's origin.
        assertEquals("https://app.example/app/musterdorf/winterdienst#history", shadowOf(web).getLastLoadedUrl());
        // Returning false keeps paths of the same app inside the web view.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, navigation("https://app.example/app/musterdorf/assets")));
        // Other hosts are taken over by the app (true), and the page stays open.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, navigation("https://other.example/")));
        assertFalse(page.isFinishing());
        // Navigating back to the app's root both takes the navigation over and finishes the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, navigation("https://app.example/app/musterdorf")));
        assertTrue(page.isFinishing());
    }
}

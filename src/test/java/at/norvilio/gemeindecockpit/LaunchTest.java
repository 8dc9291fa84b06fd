/*
 * Tests that MainActivity registers both plugins on its bridge. It also checks that a tap on the
 * tracking notification, arriving as a new intent with a track extra, shows up in OfflineApp.state
 * as the track id and the time of the tap.
 */
package at.norvilio.gemeindecockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

public class LaunchTest extends AppTest {
    @Test public void bridgeLoadsBothPluginsAndTheNotificationTapReachesState() throws Exception {
        assertNotNull(app.get().getBridge().getPlugin("WinterTracking"));
        assertNotNull(app.get().getBridge().getPlugin("OfflineApp"));
        JSONObject state = state();
        // No one has signed in yet, so profile is JSON null rather than absent.
        assertTrue(state.isNull("profile"));
        assertTrue(state.isNull("notification_track"));

        // Captured before the intent is delivered, so notification_at can be checked as not
        // earlier than it.
        long before = System.currentTimeMillis();
        // newIntent delivers the intent to the existing activity's onNewIntent; no second instance
        // is built.
        app.newIntent(new Intent(app.get(), MainActivity.class).putExtra("track", "12:7:345")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        state = state();
        assertEquals("12:7:345", state.getString("notification_track"));
        assertTrue(state.getLong("notification_at") >= before);
    }
}

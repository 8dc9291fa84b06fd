package at.norvilio.gemeindecockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UpdateTest extends AppTest {
    /** The update part of state once the check that the app started has come back. */
    private JSONObject update() throws Exception {
        JSONObject update;
        while ((update = state().getJSONObject("update")).getBoolean("checking")) Thread.sleep(10);
        return update;
    }

    /** The server publishes another release, and the app is started again. */
    private void relaunch(String release) throws Exception {
        // Replaces the entry of the "release" channel; the check of the next launch answers from
        // it.
        server.data().getJSONObject("releases").put("release", new JSONObject(release));
        close();
        // setup() runs the new activity through its start, which begins a new check.
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test public void newerReleaseIsShownAndOpened() throws Exception {
        ok("OfflineApp", "checkUpdate", "{}");
        JSONObject update = update();
        assertEquals("1.0.0", update.getString("installed"));
        assertTrue(update.getBoolean("checked"));
        assertTrue(update.getBoolean("required"));
        assertEquals("1.4.2", update.getString("latest"));
        ok("OfflineApp", "openUpdate", "{}");
        Intent view = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The stub server builds download_url from the version name, so 1.4.2 gives this file
        // name.
        assertEquals("https://app.example/downloads/gemeindecockpit-1.4.2.apk", view.getDataString());
        assertEquals(view.getDataString(), update.getString("url"));
    }

    @Test public void openUpdateIsRefusedWithoutANewerRelease() throws Exception {
        // A version code of 1 with the installed name 1.0.0 is not newer, so no update is
        // required.
        relaunch("{version_code: 1, version_name: '1.0.0'}");
        JSONObject update = update();
        assertTrue(update.getBoolean("checked"));
        assertFalse(update.getBoolean("required"));
        assertEquals("1.0.0", update.getString("latest"));
        assertEquals("Der Download konnte nicht geöffnet werden.", rejected("OfflineApp", "openUpdate", "{}"));
    }

    @Test public void releaseThatFailsValidationIsNotTaken() throws Exception {
        // A fresh install: nothing remembered from an earlier check.
        update();
        RuntimeEnvironment.getApplication().getSharedPreferences("app-updates", Context.MODE_PRIVATE).edit().clear().commit();
        // Nothing is remembered and this release is not taken, so checked stays false and latest
        // is absent.
        relaunch("{version_code: 10500, version_name: '1.5'}");
        JSONObject update = update();
        assertFalse(update.getBoolean("checked"));
        assertFalse(update.getBoolean("required"));
        assertFalse(update.has("latest"));
    }
}

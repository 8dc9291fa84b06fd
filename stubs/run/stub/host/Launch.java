/*
 * The start: launches the app the way Android does, under Robolectric, with the server stand-in
 * up, and prints what the web layer gets for OfflineApp.state. Run by the README's start command.
 */
package stub.host;

import at.norvilio.gemeindecockpit.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        StubServer.start();
        AndroidHost.boot(true);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("OfflineApp.state: " + AndroidHost.call(app.get(), "OfflineApp", "state", new JSONObject()).toString(2));
        app.pause().stop().destroy();
    }
}

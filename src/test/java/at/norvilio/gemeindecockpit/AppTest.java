/*
 * Sets up a Robolectric base for tests that drive the app through its plugin bridge. Before each
 * test it starts StubServer, clears the TrackStore and OfflineStore singletons, installs a
 * WorkManager that runs on the calling thread, and takes MainActivity through its start-up
 * lifecycle. Subclasses call plugin methods through call, ok or rejected, which unwrap the
 * bridge's success, data and error fields. login, sync and point reach states the app would
 * otherwise reach through the login web view, scheduled background work or the GPS recorder.
 * waitFor pumps the main looper while it polls, so tasks posted to the main thread can finish
 * while a test waits.
 */
package at.norvilio.gemeindecockpit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import stub.host.AndroidHost;
import stub.server.StubServer;

/** A running app, as Android starts it, with the server stand-in up; calls go through the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Started again before each test. Subclasses edit server.data() to change records behind the
     * app's back, which is how they set up conflicts.
     */
    protected StubServer server;
    /**
     * Created in launch and taken down in close. app.get() is the activity that every bridge call
     * and started intent goes through.
     */
    protected ActivityController<MainActivity> app;

    @Before public void launch() throws Exception {
        server = StubServer.start();
        // A new process on Android: the app's singletons start empty.
        ReflectionHelpers.setStaticField(TrackStore.class, "instance", null);
        ReflectionHelpers.setStaticField(OfflineStore.class, "instance", null);
        // A static flag survives between tests in the same JVM, so it is cleared together with the
        // singletons.
        LocationTrackingService.alive = false;
        AndroidHost.boot(false);
        // This runs before the activity is set up, so any work the app enqueues during start-up
        // lands in this test WorkManager rather than a real one.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // setup() runs create, start and resume, so the bridge and its plugins exist before the
        // first call.
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After public void close() {
        // Takes the activity down through the lifecycle, so each test ends with it destroyed.
        app.pause().stop().destroy();
    }

    protected JSONObject call(String plugin, String method, String options) throws Exception {
        // Android's org.json parser accepts unquoted keys and single-quoted strings, so tests can
        // write options as {kind: 'ticket.claim'}.
        return AndroidHost.call(app.get(), plugin, method, new JSONObject(options));
    }

    protected JSONObject ok(String plugin, String method, String options) throws Exception {
        JSONObject answer = call(plugin, method, options);
        // Uses the whole reply as the assertion message so a failure shows the error.
        // optJSONObject returns null when the reply has no data object.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    protected String rejected(String plugin, String method, String options) throws Exception {
        JSONObject answer = call(plugin, method, options);
        assertFalse(answer.toString(), answer.getBoolean("success"));
        // Returns error.message, which is the user-facing text the tests compare word for word.
        return answer.getJSONObject("error").getString("message");
    }

    /** OfflineApp.connect as the user runs it: the login web view opens, the user signs in, the view closes. */
    protected MobileWebActivity login(String login, String password) throws Exception {
        // connect itself answers successfully at once; the actual sign-in happens in the activity
        // it starts.
        ok("OfflineApp", "connect", "{}");
        Intent started = shadowOf(app.get()).getNextStartedActivity();
        // The extra defaults to false when absent, so this fails if connect started a plain web
        // page instead of the sign-in page.
        assertTrue(started.getBooleanExtra("login", false));
        MobileWebActivity web = Robolectric.buildActivity(MobileWebActivity.class, started).setup().get();
        AndroidHost.signIn(web, login, password);
        // Returns on either outcome: a successful sign-in finishes the web view, while a refusal
        // leaves it open and shows a toast, as ConnectTest checks.
        waitFor(() -> web.isFinishing() || ShadowToast.getLatestToast() != null);
        return web;
    }

    protected MobileWebActivity login() throws Exception {
        return login("fahrer@musterdorf.example", "streuen");
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 seconds, expressed in nanoseconds.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            // The sleep gives background threads time to progress. Idling the main looper then
            // runs anything they posted, such as finish() or a toast.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** OfflineApp.sync, then what the system does for the queued work: its delay passes, the network is up. */
    protected void sync() throws Exception {
        // The sync call only enqueues the unique work named offline-sync; nothing has been sent at
        // this point.
        ok("OfflineApp", "sync", "{}");
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication());
        for (WorkInfo work : WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("offline-sync").get()) {
            // Work that already ran stays listed under the unique name, so only entries still
            // waiting are released.
            if (work.getState() != WorkInfo.State.ENQUEUED) continue;
            // With the synchronous executor, meeting the delay and the constraints runs the worker
            // right away. When sync returns, the work has therefore either finished or been
            // re-enqueued for a retry.
            driver.setInitialDelayMet(work.getId());
            driver.setAllConstraintsMet(work.getId());
        }
    }

    /** A point of track 12:7:345 put straight into the store at a given time, which Robolectric's wall clock can't be set to. */
    protected static void point(long time, int segment, String alt) {
        ContentValues point = new ContentValues();
        // The track id and position are fixed, so callers vary only time, segment and altitude.
        point.put("track_id", "12:7:345"); point.put("time", time); point.put("segment", segment); point.put("lat", 48.2); point.put("lng", 16.3);
        // alt is spliced in as raw JSON text, so passing "null" stores a JSON null. ExportTest
        // uses this to get a point written without an <ele>.
        point.put("data", "{\"t\":" + time + ",\"lat\":48.2,\"lng\":16.3,\"alt\":" + alt + ",\"segment\":" + segment + "}");
        // Writes the row straight into the points table, bypassing TrackStore.append.
        TrackStore.get(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("points", null, point);
    }

    protected JSONObject state() throws Exception {
        // Returns the data object of OfflineApp.state, which the tests read profile, shifts,
        // tickets, pending, conflicts and sync fields from.
        return ok("OfflineApp", "state", "{}");
    }
}

/*
 * Tests TrackStore directly, on a new instance per test and without the activity. It covers paged
 * reading of points through snapshot, the MAX_POINTS cap in append, and the rules for starting,
 * pausing, resuming and acknowledging tracks. points fills a track in one transaction with times 1
 * through count, so each page can be identified by its t values.
 */
package at.norvilio.gemeindecockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackStoreTest {
    private TrackStore store;

    @Before public void open() {
        store = new TrackStore(RuntimeEnvironment.getApplication());
    }

    private void points(String id, int count) {
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        // Segment and position are fixed; only time and the t in data vary per row.
        SQLiteStatement insert = db.compileStatement("INSERT INTO points(track_id,time,segment,lat,lng,data) VALUES(?,?,1,48.2,16.3,?)");
        for (int i = 1; i <= count; i++) {
            insert.bindString(1, id);
            insert.bindLong(2, i);
            insert.bindString(3, "{\"t\":" + i + "}");
            insert.executeInsert();
        }
        // Commits all rows at once; endTransaction without this mark would roll them back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Test public void pointsComeInPagesOfAThousandAfterTheCursor() throws Exception {
        store.start("1:1:1");
        points("1:1:1", 2500);
        // Cursor 0 reads from the start. count is the track's total, while a page holds at most
        // 1,000 points.
        JSONObject page = store.snapshot("1:1:1", 0);
        assertEquals(2500, page.getInt("count"));
        assertEquals(1000, page.getJSONArray("points").length());
        assertTrue(page.getBoolean("more"));
        // next is the cursor after the last point returned, so the second page starts at t = 1001.
        page = store.snapshot("1:1:1", page.getLong("next"));
        assertEquals(1001, page.getJSONArray("points").getJSONObject(0).getInt("t"));
        page = store.snapshot("1:1:1", page.getLong("next"));
        // The third page holds the remaining 500 points, and more turns false.
        assertEquals(500, page.getJSONArray("points").length());
        assertFalse(page.getBoolean("more"));
        long end = page.getLong("next");
        // Asking from the end returns an empty page with the same cursor, so a loop over pages
        // stops there.
        assertEquals(end, store.snapshot("1:1:1", end).getLong("next"));
    }

    @Test public void aFullTrackTakesNoMorePoints() {
        store.start("1:1:1");
        points("1:1:1", TrackMath.MAX_POINTS);
        // The fix is recent and 5 m accurate; even so, append refuses it because the track already
        // holds MAX_POINTS points.
        Location fix = new Location("gps");
        fix.setLatitude(48.3);
        fix.setLongitude(16.3);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        assertEquals("Die Strecke ist voll. Bitte hochladen und einen neuen Einsatz beginnen.",
            assertThrows(IllegalStateException.class, () -> store.append("1:1:1", fix)).getMessage());
    }

    @Test public void oneTrackRecordsAtATimeAndResumingAddsASegment() throws Exception {
        store.start("1:1:1");
        // Starting the recording track again is accepted and stays in segment 1.
        store.start("1:1:1");
        assertEquals(1, store.snapshot("1:1:1", 0).getInt("segment"));
        // Another track cannot start while this one is recording.
        assertThrows(IllegalStateException.class, () -> store.start("1:1:2"));
        store.pause("1:1:1", "paused", null);
        // Resuming after a pause opens segment 2.
        store.start("1:1:1");
        assertEquals(2, store.snapshot("1:1:1", 0).getInt("segment"));
        store.pause("1:1:1", "stopped", null);
        // Once a stopped track is acknowledged, it cannot be started again.
        store.acknowledge("1:1:1");
        assertEquals("Diese Strecke wurde bereits hochgeladen.", assertThrows(IllegalStateException.class, () -> store.start("1:1:1")).getMessage());
    }
}

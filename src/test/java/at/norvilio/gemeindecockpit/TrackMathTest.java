/*
 * Pins the bounds in TrackMath.valid and acceptStep. Most limits are tested with one value just
 * inside and one just outside.
 */
package at.norvilio.gemeindecockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackMathTest {
    private static final long NOW = 1_800_000_000_000L;

    @Test public void validAcceptsOnlyAccurateSaneRecentFixes() {
        // The third argument may be at most 30; the fourth at most 45, with -1 also accepted. The
        // fix time may be up to 30,000 ms before now or 5,000 ms after it.
        assertTrue(TrackMath.valid(48.2, 16.3, 30, 45, NOW - 30_000, NOW));
        assertTrue(TrackMath.valid(48.2, 16.3, 5, -1, NOW + 5_000, NOW));
        assertFalse(TrackMath.valid(48.2, 16.3, 30.1, 1, NOW, NOW));
        assertFalse(TrackMath.valid(48.2, 16.3, 5, 45.1, NOW, NOW));
        assertFalse(TrackMath.valid(48.2, 16.3, 5, 1, NOW - 30_001, NOW));
        assertFalse(TrackMath.valid(48.2, 16.3, 5, 1, NOW + 5_001, NOW));
        // A latitude above 90, a NaN longitude and a negative third argument are each rejected.
        assertFalse(TrackMath.valid(90.1, 16.3, 5, 1, NOW, NOW));
        assertFalse(TrackMath.valid(48.2, Double.NaN, 5, 1, NOW, NOW));
        assertFalse(TrackMath.valid(48.2, 16.3, -1, 1, NOW, NOW));
    }

    @Test public void stepsNeedTimeDistanceAndAPlausibleSpeed() {
        // 0.001 degrees of latitude is about 111.19 metres.
        assertEquals(111.19, TrackMath.distance(48.0, 16.0, 48.001, 16.0), 0.01);
        // A step needs at least 5 m of distance and more than zero time. 46 m in 1,000 ms is over
        // the limit of 45, but the unit that limit is in is not fixed here.
        assertTrue(TrackMath.acceptStep(5, 1_000, 5, 45));
        assertFalse(TrackMath.acceptStep(4.9, 1_000, 5, 45));
        assertFalse(TrackMath.acceptStep(46, 1_000, 5, 45));
        assertFalse(TrackMath.acceptStep(10, 0, 5, 45));
    }
}

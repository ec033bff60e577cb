/*
 * Tests the rules that take GPS fixes into a route and trim its ends for public display, using
 * points placed a given number of metres north of 55° N at 111 195 m per degree of latitude.
 */
package ru.dalvitra.driverassistant.track

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteTrackTest {
    /**
     * Seconds are added to a base time of 1 000 000 ms; the segment defaults to "a".
     */
    private fun point(metresNorth: Double, seconds: Long, segment: String = "a") =
        TrackPoint(55.0 + metresNorth / 111_195.0, 37.0, 1_000_000L + seconds * 1_000, 5f, segment)

    @Test
    fun acceptsAFixOnlyAfterFiveSecondsAndUnderSixtyMetresASecond() {
        val previous = point(0.0, 0)
        // Only 4 s after the previous fix, so it is refused at any distance.
        assertFalse(RouteTrack.accept(previous, point(100.0, 4)))
        // 599 m in 10 s is 59.9 m/s and passes; 611 m in 10 s is 61.1 m/s and is refused.
        assertTrue(RouteTrack.accept(previous, point(599.0, 10)))
        assertFalse(RouteTrack.accept(previous, point(611.0, 10)))
        // A new segment is taken whatever the distance.
        assertTrue(RouteTrack.accept(previous, point(5_000.0, 10, segment = "b")))
    }

    @Test
    fun publicSegmentsHideThreeHundredMetresAtEachEnd() {
        // 31 points 100 m apart, from 0 to 3 000 m.
        val route = (0..30).map { point(it * 100.0, it * 10L) }
        val kept = RouteTrack.publicSegments(route).flatten()
        // Points within 300 m of either end are hidden, so the drawn run is 400..2600 m.
        assertEquals(400.0, (kept.first().latitude - 55.0) * 111_195.0, 1.0)
        assertEquals(2_600.0, (kept.last().latitude - 55.0) * 111_195.0, 1.0)
    }
}

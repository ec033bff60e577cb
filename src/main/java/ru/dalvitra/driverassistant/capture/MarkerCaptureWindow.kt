/*
 * A closed time range reaching WINDOW_RADIUS_MS on each side of a marker's wall-clock time, plus
 * the offsets used for follow-up captures after the marker.
 */
package ru.dalvitra.driverassistant.capture

data class MarkerCaptureWindow(
    val markerWallClockMs: Long,
) {
    val startedAtMs: Long = markerWallClockMs - WINDOW_RADIUS_MS
    val finishedAtMs: Long = markerWallClockMs + WINDOW_RADIUS_MS

    fun containsWallClock(timestampMs: Long): Boolean =
        timestampMs in startedAtMs..finishedAtMs

    companion object {
        const val WINDOW_RADIUS_MS = 10_000L
        const val POST_CAPTURE_INTERVAL_MS = 500L
        /**
         * Yields 0, 500, …, 10000 ms: 21 offsets, with both ends included.
         */
        val POST_CAPTURE_OFFSETS_MS = (0L..WINDOW_RADIUS_MS step POST_CAPTURE_INTERVAL_MS).toList()
    }
}

/*
 * Turns raw GPS points into shift routes: forShift ties a point to the working stretch of a
 * running shift, accept filters noise between consecutive points, and publicSegments splits a
 * track into runs with the areas around every run's start and end removed. distance,
 * distanceToLine and world supply the geometry, and nothing is stored between calls.
 */
package ru.dalvitra.driverassistant.track

import java.util.UUID
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import ru.dalvitra.driverassistant.product.Shift

object RouteTrack {
    /**
     * Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1 000 = 2 592 000 000.
     */
    const val RETENTION = 30L * 24 * 60 * 60 * 1_000

    fun forShift(point: TrackPoint, shift: Shift?): TrackPoint? {
        if (shift == null || shift.endedAt != null || shift.paused || point.time < shift.startedAt) return null
        // An open pause (null end) covers every later time.
        if (shift.pauses.any { point.time >= it.start && point.time <= (it.end ?: Long.MAX_VALUE) }) return null
        // The segment restarts after the last pause that ended before this point.
        val segmentStart = shift.pauses
            .mapNotNull { pause -> pause.end }
            .lastOrNull { end -> end < point.time } ?: shift.startedAt
        // A name-based UUID of the source segment and the stretch start, so points between the
        // same pauses share an ID and each resumed stretch gets a new one; e.g. pauses ending at 1
        // 000 and 5 000 give a point at 6 000 the start 5 000.
        val segment = UUID.nameUUIDFromBytes("${point.segment}:$segmentStart".toByteArray()).toString()
        return point.copy(segment = segment)
    }

    // Haversine distance in metres; 12 742 000 is the Earth's mean diameter.
    fun distance(a: TrackPoint, b: TrackPoint): Double {
        val latitude = Math.toRadians(b.latitude - a.latitude)
        val longitude = Math.toRadians(b.longitude - a.longitude)
        val value = sin(latitude / 2).pow(2) +
            cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) *
            sin(longitude / 2).pow(2)
        return 12_742_000.0 * asin(sqrt(value.coerceIn(0.0, 1.0)))
    }

    fun accept(previous: TrackPoint?, point: TrackPoint): Boolean {
        if (!point.valid()) return false
        if (previous == null) return true
        val interval = point.time - previous.time
        // Points under 5 s apart are always rejected, which also keeps the speed division below
        // away from zero.
        if (interval < 5_000) return false
        if (point.segment != previous.segment || interval > 60_000) return true
        val distance = distance(previous, point)
        // Needs 10 m of movement or 30 s of waiting, and at most 60 m/s: 100 m in 20 s (5 m/s)
        // passes, 700 m in 10 s (70 m/s) does not.
        return (distance >= 10 || interval >= 30_000) && (distance / (interval / 1_000.0)) <= 60
    }

    fun publicSegments(points: List<TrackPoint>): List<List<TrackPoint>> {
        val segments = mutableListOf<MutableList<TrackPoint>>()
        points.filter { it.valid() }.forEach { point ->
            val previous = segments.lastOrNull()?.lastOrNull()
            val interval = previous?.let { point.time - it.time }
            // A new run starts on a segment change or when the gap is zero, negative or over 60 s.
            if (previous == null || point.segment != previous.segment || interval !in 1..60_000L) {
                segments.add(mutableListOf())
            }
            segments.last() += point
        }
        // Start and end points of every segment are hidden, together with their surroundings.
        val locationEdges = segments.flatMap { listOf(it.first(), it.last()) }
        val result = mutableListOf<List<TrackPoint>>()
        segments.forEach { source ->
            var kept = mutableListOf<TrackPoint>()
            source.forEach { point ->
                if (locationEdges.any { distance(it, point) < 300 }) {
                    // A point within 300 m of any run's first or last point closes the current
                    // run, and runs of fewer than two points are dropped.
                    if (kept.size >= 2) result += kept
                    kept = mutableListOf()
                    return@forEach
                }
                val previous = kept.lastOrNull()
                // Also split when the straight line from the previous kept point passes within 310
                // m of an edge, so no kept line cuts through a hidden zone.
                if (previous != null && locationEdges.any { distanceToLine(it, previous, point) < 310 }) {
                    if (kept.size >= 2) result += kept
                    kept = mutableListOf()
                }
                kept.add(point)
            }
            if (kept.size >= 2) result += kept
        }
        return result
    }

    // Local planar offset in metres of a point relative to the center (equirectangular projection).
    private fun planarOffset(center: TrackPoint, point: TrackPoint): Pair<Double, Double> {
        val delta = point.longitude - center.longitude
        // Wraps the difference into about −180…180 across the antimeridian: 179 to −179 gives
        // −358, rint(−0.994) = −1, so 2°.
        val longitudeDelta = delta - Math.rint(delta / 360) * 360
        return Math.toRadians(longitudeDelta) * cos(Math.toRadians(center.latitude)) * 6_371_000 to
            Math.toRadians(point.latitude - center.latitude) * 6_371_000
    }

    fun distanceToLine(center: TrackPoint, a: TrackPoint, b: TrackPoint): Double {
        val (startX, startY) = planarOffset(center, a)
        val (endX, endY) = planarOffset(center, b)
        val x = endX - startX
        val y = endY - startY
        val lengthSquared = x * x + y * y
        // Projects the center (the origin) onto segment a–b, clamped to its ends; a zero-length
        // segment measures to a.
        val ratio = if (lengthSquared == 0.0) 0.0 else (-(startX * x + startY * y) / lengthSquared).coerceIn(0.0, 1.0)
        return hypot(startX + x * ratio, startY + y * ratio)
    }

    // Normalized Web Mercator coordinates.
    fun world(point: TrackPoint): Pair<Double, Double> {
        val x = (point.longitude + 180) / 360
        val y = (1 - ln(tan(Math.toRadians(point.latitude) / 2 + PI / 4)) / PI) / 2
        return x to y
    }
}

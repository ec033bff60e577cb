/*
 * Turns a shift's track into a time window from start to end, split into segments, and derives
 * animation data from it. frame returns a clipped trail, a marker and a status for one moment.
 * revealed returns the route drawn up to a fraction of its total distance. Points are filtered,
 * sorted and deduplicated first; segments, connectedAfter and lengths are all computed from that
 * list at construction. connectedAfter stops position from interpolating across segment
 * boundaries.
 */
package ru.dalvitra.driverassistant.track

import ru.dalvitra.driverassistant.product.Pause

class RouteTimeline(
    points: List<TrackPoint>,
    val start: Long,
    val end: Long,
    private val pauses: List<Pause>,
) {
    /**
     * An end earlier than start throws IllegalArgumentException.
     */
    init { require(end >= start) }

    /**
     * For equal times, the stable sort plus distinctBy keeps the first point in input order, so
     * binarySearch sees unique times.
     */
    private val points = points
        .filter { it.valid() && it.time in start..end }
        .sortedBy { it.time }
        .distinctBy { it.time }

    val segments: List<List<TrackPoint>> = buildList<MutableList<TrackPoint>> {
        points.forEach { point ->
            val last = lastOrNull()?.lastOrNull()
            // With MAX_AUDITED_GAP at 60000, points at 0 and 60000 share a segment while 0 and
            // 60001 split. An open pause counts as lasting until end.
            if (last == null || last.segment != point.segment ||
                point.time - last.time > MAX_AUDITED_GAP ||
                pauses.any { it.start < point.time && (it.end ?: end) > last.time }) {
                add(mutableListOf()) // Новый сегмент: смена сегмента, разрыв по времени или пауза между точками
            }
            last().add(point)
        }
    }
    /**
     * Holds the times of points that have a successor in the same segment, so interpolation after
     * them stays on the route.
     */
    private val connectedAfter = segments.flatMap { s -> s.dropLast(1).map { it.time } }.toSet()
    private val lengths = segments.map { s ->
        if (s.isEmpty()) emptyList() else s.zipWithNext { a, b -> RouteTrack.distance(a, b) }
    }
    private val totalDistance = lengths.sumOf { it.sum() }

    private fun interpolate(a: TrackPoint, b: TrackPoint, time: Long): TrackPoint {
        if (time <= a.time) return a
        if (time >= b.time) return b
        val f = (time - a.time).toDouble() / (b.time - a.time)
        val rawDelta = b.longitude - a.longitude
        // Example: lon 179 to -179 gives raw -358 and rint(-0.994) = -1, so delta is 2; at f 0.5
        // the formula yields -180.
        val longitudeDelta = rawDelta - Math.rint(rawDelta / 360) * 360
        // Долгота интерполируется по кратчайшему пути, в том числе через антимеридиан.
        return a.copy(
            latitude = a.latitude + (b.latitude - a.latitude) * f,
            longitude = ((a.longitude + longitudeDelta * f + 540) % 360) - 180,
            time = time,
        )
    }

    private fun position(time: Long): TrackPoint? {
        // Relies on points being sorted by unique time.
        val exact = points.binarySearch { it.time.compareTo(time) }
        if (exact >= 0) return points[exact]
        val next = -exact - 1
        if (next == 0 || next == points.size) return null
        val a = points[next - 1]; val b = points[next]
        // A time between segments has no marker, which frame reports as GAP.
        return if (a.time in connectedAfter) interpolate(a, b, time) else null
    }

    fun frame(at: Long, recentMillis: Long = 30 * 60_000L): RouteFrame {
        val wanted = at.coerceIn(start, end)
        if (points.isEmpty()) return RouteFrame(emptyList(), null, RouteStatus.EMPTY)
        // The pause interval is half-open, except that at exactly end a pause reaching end still
        // counts, so PAUSE wins over FINISHED.
        val pause = pauses.lastOrNull { wanted >= it.start && (wanted < (it.end ?: end) || (wanted == end && (it.end ?: end) == end)) }
        val marker = if (pause != null) points.lastOrNull { it.time <= pause.start } else position(wanted)
        val trail = segments.mapNotNull { segment ->
            val first = maxOf(wanted - recentMillis, segment.first().time)
            val last = minOf(wanted, segment.last().time)
            if (first >= last) return@mapNotNull null
            buildList<TrackPoint> {
                // Хвост за последние recentMillis, края обрезаются интерполяцией.
                segment.zipWithNext().forEach { (a, b) ->
                    if (a.time > last || b.time < first) return@forEach
                    val visibleA = interpolate(a, b, maxOf(first, a.time))
                    val visibleB = interpolate(a, b, minOf(last, b.time))
                    // Adjacent pairs share a point, so equal times are added once.
                    if (lastOrNull()?.time != visibleA.time) add(visibleA)
                    if (lastOrNull()?.time != visibleB.time) add(visibleB)
                }
            }.takeIf { it.size >= 2 }
        }
        return RouteFrame(trail, marker, when {
            pause != null -> RouteStatus.PAUSE
            wanted == end -> RouteStatus.FINISHED
            marker == null -> RouteStatus.GAP
            else -> RouteStatus.MOVING
        })
    }

    fun revealed(progress: Double): List<List<TrackPoint>> {
        if (progress <= 0.0 || segments.isEmpty()) return emptyList()
        if (progress >= 1.0) return segments
        // The distance budget is spent segment by segment in order, in RouteTrack.distance units.
        var distance = totalDistance * progress
        return buildList {
            segments.forEachIndexed { segmentIndex, full ->
                if (distance <= 0.0) return@forEachIndexed
                val part = mutableListOf(full.first())
                for ((i, length) in lengths[segmentIndex].withIndex()) {
                    if (distance >= length) {
                        part += full[i + 1]; distance -= length
                    } else {
                        // Example: a step of length 100 from time 0 to 40000 with 25 left ends at
                        // time 10000.
                        part += interpolate(full[i], full[i + 1], full[i].time + ((full[i + 1].time - full[i].time) * distance / length).toLong())
                        distance = 0.0; break
                    }
                }
                // A segment reached only at its first point is omitted.
                if (part.size >= 2) add(part)
            }
        }
    }

    private companion object { const val MAX_AUDITED_GAP = 60_000L }
}

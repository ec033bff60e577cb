/*
 * Describes a viewport as a zoom level plus the top-left pixel offset into a world square of
 * 256·2^zoom pixels. fit picks the frame for a track, and pixel maps points into it.
 */
package ru.dalvitra.driverassistant.track

data class MapFrame(
    val zoom: Int,
    val left: Double,
    val top: Double,
    val width: Int,
    val height: Int,
) {
    /**
     * Example: zoom 3 gives 256·8 = 2048 pixels.
     */
    val worldSize: Double get() = 256.0 * (1 shl zoom)

    fun pixel(point: TrackPoint): Pair<Float, Float> {
        val (px, py) = RouteTrack.world(point)
        val ws = worldSize
        // Shift x by whole world widths so the point lands nearest the frame centre.
        val shiftedX = px * ws + Math.rint(((left + width / 2.0) - px * ws) / ws) * ws
        // Only x is wrapped; y is used as is.
        return (shiftedX - left).toFloat() to ((py * ws) - top).toFloat()
    }

    companion object {
        fun fit(points: List<TrackPoint>, width: Int, height: Int): MapFrame {
            // Throws IllegalArgumentException on an empty list or a side of 128 or less.
            require(points.isNotEmpty() && width > 128 && height > 128)
            val first = RouteTrack.world(points.first()).first
            // Unwrap x relative to the first point so tracks crossing the antimeridian stay contiguous.
            val east = points.map { point -> RouteTrack.world(point).let { (x, y) -> x + Math.rint(first - x) to y } }
            val minX = east.minOf { it.first }
            val maxX = east.maxOf { it.first }
            val minY = east.minOf { it.second }
            val maxY = east.maxOf { it.second }
            // The deepest zoom whose spans fit the size minus a 100-pixel margin wins; if none
            // fits, 2.
            val zoom = (16 downTo 2).firstOrNull { level ->
                val span = 256.0 * (1 shl level)
                (maxX - minX) * span <= width - 100 && (maxY - minY) * span <= height - 100
            } ?: 2
            val worldSize = 256.0 * (1 shl zoom)
            // Centres the bounding box in the frame.
            return MapFrame(
                zoom,
                ((minX + maxX) / 2.0) * worldSize - width / 2.0,
                ((minY + maxY) / 2.0) * worldSize - height / 2.0,
                width,
                height,
            )
        }
    }
}

/*
 * Holds one recorded location fix and decides whether its values are usable.
 */
package ru.dalvitra.driverassistant.track

data class TrackPoint(val latitude: Double, val longitude: Double, val time: Long, val accuracy: Float, val segment: String) {
    /**
     * NaN or infinite values fail; latitude 86.0, accuracy 61f or time 0 are each rejected.
     */
    fun valid() = latitude.isFinite() && longitude.isFinite() && accuracy.isFinite() && latitude in -85.0..85.0 && longitude in -180.0..180.0 && time > 0 && accuracy in 0f..60f
}

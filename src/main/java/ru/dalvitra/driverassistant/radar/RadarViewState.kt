/*
 * Holds the radar screen's state and tells when received data is too old to show.
 */
package ru.dalvitra.driverassistant.radar

data class RadarViewState(val loading: Boolean = false, val data: RadarData? = null, val error: String? = null, val receivedElapsed: Long = 0L, val receivedWall: Long = 0L, val accuracyMeters: Int? = null, val nextRequestElapsed: Long = 0L, val locating: Boolean = false, val failure: RadarFailure? = null) {
    /**
     * Stale from 90 s after receipt; without data, never stale.
     */
    fun stale(nowElapsed: Long): Boolean = data != null && nowElapsed - receivedElapsed >= 90_000L
}

/*
 * Grants a capture only when at least minIntervalMs has passed since the last granted one; the
 * first call always succeeds, and refused calls do not move the reference time.
 */
package ru.dalvitra.driverassistant.capture

class CaptureRateLimiter(
    private val minIntervalMs: Long,
) {
    init {
        require(minIntervalMs > 0L) { "minIntervalMs must be positive" }
    }

    private var lastCaptureAt: Long? = null

    fun tryAcquire(nowMs: Long): Boolean =
        synchronized(this) {
            val previous = lastCaptureAt
            if (previous != null && nowMs - previous < minIntervalMs) return@synchronized false
            lastCaptureAt = nowMs
            true
        }
}

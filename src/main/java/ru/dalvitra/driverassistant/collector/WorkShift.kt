/*
 * Models a shift as an immutable value whose constructor rejects inconsistent readings, so every
 * instance, whether opened, closed or rebuilt from storage, meets the same rules; status and
 * distance are derived from the optional end pair.
 */
package ru.dalvitra.driverassistant.collector

/** Work interval with start readings and, once completed, end readings. */
data class WorkShift(
    val id: String,
    val startedAtMs: Long,
    val startOdometerKm: Int,
    val endedAtMs: Long? = null,
    val endOdometerKm: Int? = null,
) {
    init {
        require(id.isNotBlank()) { "id must not be blank" }
        require(startedAtMs > 0) { "startedAtMs must be positive" }
        require(startOdometerKm in ODOMETER_RANGE) { "invalid start odometer" }
        // End time and end odometer must be set together, which lets endedAtMs alone decide
        // status.
        require((endedAtMs == null) == (endOdometerKm == null)) { "end time and odometer must both be present or absent" }
        require(endedAtMs == null || endedAtMs >= startedAtMs) { "end cannot precede start" }
        require(endOdometerKm == null || endOdometerKm in ODOMETER_RANGE) { "invalid end odometer" }
        require(endOdometerKm == null || endOdometerKm >= startOdometerKm) { "end odometer cannot decrease" }
    }

    val status: WorkShiftStatus
        get() = if (endedAtMs == null) WorkShiftStatus.Active else WorkShiftStatus.Completed

    val distanceKm: Int?
        get() = endOdometerKm?.minus(startOdometerKm)

    /**
     * A new copy is returned, and the copy reruns init: an end before start or a lower odometer
     * throws IllegalArgumentException, while closing twice throws IllegalStateException.
     */
    fun close(endedAtMs: Long, endOdometerKm: Int): WorkShift {
        check(status == WorkShiftStatus.Active) { "shift is already completed" }
        return copy(endedAtMs = endedAtMs, endOdometerKm = endOdometerKm)
    }

    companion object {
        private val ODOMETER_RANGE = 0..9_999_999

        fun open(id: String, startedAtMs: Long, startOdometerKm: Int): WorkShift =
            WorkShift(id = id, startedAtMs = startedAtMs, startOdometerKm = startOdometerKm)
    }
}

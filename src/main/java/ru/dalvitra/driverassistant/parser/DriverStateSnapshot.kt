/*
 * Tracks trip phase, offer visibility and when the phase last changed; initial() starts at Unknown
 * with a null change time until the first transition.
 */
package ru.dalvitra.driverassistant.parser

public data class DriverStateSnapshot(
    val tripPhase: TripPhase,
    val offerSignalVisible: Boolean,
    val changedAtMonotonicMs: Long?,
) {
    public companion object {
        public fun initial(): DriverStateSnapshot = DriverStateSnapshot(
            tripPhase = TripPhase.Unknown,
            offerSignalVisible = false,
            changedAtMonotonicMs = null,
        )
    }
}

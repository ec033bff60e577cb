/*
 * Pure state machine for one shift's permission-loss warning; RoutePermissionWarning stores it and
 * calls observe, then handled.
 */
package ru.dalvitra.driverassistant.track

data class RoutePermissionState(
    val shiftId: String? = null,
    val phase: RoutePermissionPhase = RoutePermissionPhase.NONE,
) {
    fun observe(activeShiftId: String?, granted: Boolean): RoutePermissionState {
        // No active shift resets everything to NONE.
        if (activeShiftId == null) return RoutePermissionState()
        if (activeShiftId != shiftId) {
            return RoutePermissionState(
                activeShiftId,
                if (granted) RoutePermissionPhase.GRANTED else RoutePermissionPhase.NONE,
            )
        }
        return when {
            granted -> copy(phase = RoutePermissionPhase.GRANTED)
            // Granted always returns to GRANTED, even from HANDLED. A loss after GRANTED becomes
            // PENDING. Otherwise the phase stays, so a shift that starts without permission never
            // reaches PENDING.
            phase == RoutePermissionPhase.GRANTED -> copy(phase = RoutePermissionPhase.PENDING)
            else -> this
        }
    }

    fun handled(): RoutePermissionState = if (phase == RoutePermissionPhase.PENDING) {
        copy(phase = RoutePermissionPhase.HANDLED)
    } else {
        this
    }
}

/*
 * Counts open capture windows for one session at a time, up to maxActiveWindows. Reserving for a
 * different session discards the old count and reports that it did. Release and clear affect only
 * the current session, so late calls for a replaced session do nothing. Background capture is
 * allowed only while the session has no open window.
 */
package ru.dalvitra.driverassistant.capture

class MarkerCaptureWindowReservations(
    private val maxActiveWindows: Int,
) {
    init {
        require(maxActiveWindows > 0) { "maxActiveWindows must be positive" }
    }

    private var sessionId: String? = null
    private var activeWindows: Int = 0

    @Synchronized
    fun reserve(requestedSessionId: String): MarkerWindowReservation {
        require(requestedSessionId.isNotBlank()) { "sessionId must not be blank" }
        // Computed before the switch below; it is false on the very first reservation, when no
        // session is set yet.
        val replacedPreviousSession = sessionId != null && sessionId != requestedSessionId
        if (sessionId != requestedSessionId) {
            sessionId = requestedSessionId
            activeWindows = 0
        }
        // For example, with a maximum of 2, a third reserve for the same session is rejected until
        // one window is released.
        if (activeWindows >= maxActiveWindows) return MarkerWindowReservation.Rejected
        activeWindows += 1
        return MarkerWindowReservation.Accepted(
            clearedPreviousSession = replacedPreviousSession,
        )
    }

    fun release(completedSessionId: String): Boolean =
        synchronized(this) {
            // Refuses instead of going below zero, so a duplicate release, or one after clear, is
            // ignored.
            if (sessionId != completedSessionId || activeWindows == 0) return@synchronized false
            activeWindows -= 1
            true
        }

    @Synchronized
    fun hasActiveWindow(requestedSessionId: String): Boolean =
        sessionId == requestedSessionId && activeWindows > 0

    @Synchronized
    fun allowsBackgroundCapture(requestedSessionId: String): Boolean =
        !hasActiveWindow(requestedSessionId)

    @Synchronized
    fun clear(clearedSessionId: String) {
        if (sessionId == clearedSessionId) activeWindows = 0
    }
}

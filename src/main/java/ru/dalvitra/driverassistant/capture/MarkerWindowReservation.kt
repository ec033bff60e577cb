package ru.dalvitra.driverassistant.capture

/**
 * Result of MarkerCaptureWindowReservations.reserve: Rejected when the session already holds the
 * maximum number of open windows.
 */
sealed interface MarkerWindowReservation {
    data object Rejected : MarkerWindowReservation

    /**
     * clearedPreviousSession is true when this reservation replaced another session's count.
     */
    data class Accepted(val clearedPreviousSession: Boolean) : MarkerWindowReservation
}

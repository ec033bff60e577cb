/*
 * Holds recent track segments, the current position and the route status.
 */
package ru.dalvitra.driverassistant.track

data class RouteFrame(
    val recent: List<List<TrackPoint>>,
    val position: TrackPoint?,
    val status: RouteStatus,
)

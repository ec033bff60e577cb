/*
 * Route length in meters and travel time in seconds, as whole numbers.
 */
package ru.dalvitra.driverassistant.routing

data class RouteMetrics(val distanceMeters: Int, val durationSeconds: Int)

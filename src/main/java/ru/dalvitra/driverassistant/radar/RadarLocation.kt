/*
 * Holds a GeoPoint together with its accuracy as an integer.
 */
package ru.dalvitra.driverassistant.radar

import ru.dalvitra.driverassistant.routing.GeoPoint

internal data class RadarLocation(val point: GeoPoint, val accuracyMeters: Int)

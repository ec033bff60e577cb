/*
 * Holds one mutable Long, starting at zero, shared process-wide through a singleton object.
 */
package ru.dalvitra.driverassistant.radar

object RadarRequestGate { var nextElapsed = 0L }

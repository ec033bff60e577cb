package ru.dalvitra.driverassistant.routing

/** A point in WGS-84 degrees: latitude first, then longitude. */
data class GeoPoint(val latitude: Double, val longitude: Double)

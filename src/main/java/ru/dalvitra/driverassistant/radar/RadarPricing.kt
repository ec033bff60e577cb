/*
 * Checks that a position lies near central Moscow and picks the polling delay; also holds the
 * endpoint and response size cap.
 */
package ru.dalvitra.driverassistant.radar

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import ru.dalvitra.driverassistant.routing.GeoPoint

const val RADAR_ENDPOINT = "https://ya-authproxy.taxi.yandex.ru/3.0/routestats"
const val RADAR_MAX_BYTES = 256 * 1024
// Haversine distance to the Moscow center must not exceed 50 km.
internal fun radarSupportsMoscow(point: GeoPoint): Boolean = point.latitude.isFinite() && point.latitude in -90.0..90.0 && point.longitude.isFinite() && point.longitude in -180.0..180.0 && run {
    // Uses the mean Earth radius in metres; clamping a keeps the sqrt and asin input within 0 to 1
    // despite rounding.
    val lat1 = Math.toRadians(point.latitude); val lat2 = Math.toRadians(55.75); val a = sin((lat1 - lat2) / 2).pow(2) + cos(lat1) * cos(lat2) * sin(Math.toRadians(point.longitude - 37.62) / 2).pow(2); 2 * 6_371_008.8 * asin(sqrt(a.coerceIn(0.0, 1.0))) <= 50_000
}
/**
 * 5 s after success, 60 s after any error.
 */
fun radarRefreshDelay(error: Exception?): Long = if (error == null) 5_000L else 60_000L

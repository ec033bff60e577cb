/*
 * Generates two rings of eight sample points around a center, at half and at full radius, and
 * merges sixteen radar readings into one averaged reading per tariff. mean treats the first eight
 * samples as the inner ring and the last eight as the outer ring, so the samples must keep the
 * order that points returns.
 */
package ru.dalvitra.driverassistant.radar

import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import ru.dalvitra.driverassistant.routing.GeoPoint

/** Deterministic area mean over two rings of samples around a center. */
object RadarAreaEstimatorV1 {
    const val VERSION = "1.2.0"

    private val moscowCenter = GeoPoint(55.75, 37.62)

    /**
     * Accepts only finite, in-range coordinates within 50 km of the fixed center.
     */
    fun supports(point: GeoPoint): Boolean =
        point.latitude.isFinite() && point.latitude in -90.0..90.0 &&
            point.longitude.isFinite() && point.longitude in -180.0..180.0 &&
            earthMeters(point, moscowCenter) <= 50_000.0

    fun points(center: GeoPoint, radiusKm: Int): List<GeoPoint> {
        require(center.latitude.isFinite() && center.latitude in -90.0..90.0)
        require(center.longitude.isFinite() && center.longitude in -180.0..180.0)
        require(radiusKm in 1..3)
        // A radius of 2 gives an inner ring at 1000 m and an outer ring at 2000 m.
        return ring(center, radiusKm * 500.0) + ring(center, radiusKm * 1000.0)
    }

    private fun ring(center: GeoPoint, radiusMeters: Double): List<GeoPoint> {
        val lat = Math.toRadians(center.latitude)
        val lon = Math.toRadians(center.longitude)
        // Mean Earth radius in meters, so 1000 m is about 0.000157 rad.
        val angular = radiusMeters / 6_371_008.8
        return List(8) { i ->
            val bearing = i * Math.PI / 4.0
            val dLat = cos(bearing) * sin(angular)
            val dLon = sin(bearing) * sin(angular)
            // Rotates the bearing offset by the center's latitude and then by its longitude, and
            // atan2 below turns the resulting vector back into degrees.
            val x = cos(lat) * cos(angular) - sin(lat) * dLat
            val y = cos(lon) * x - sin(lon) * dLon
            val z = sin(lon) * x + cos(lon) * dLon
            val w = sin(lat) * cos(angular) + cos(lat) * dLat
            GeoPoint(
                Math.toDegrees(atan2(w, hypot(y, z))),
                Math.toDegrees(atan2(z, y)),
            )
        }
    }

    fun mean(samples: List<RadarData>): RadarData {
        require(samples.size == 16)
        val currency = samples.first().currency
        require(samples.all { it.currency == currency })
        val names = RadarParserV1.names
        // The output keeps the ids and order of RadarParserV1.names, and a tariff missing from a
        // sample becomes null for that sample.
        val tariffs = names.map { (id, name) ->
            val ring = samples.map { radar ->
                radar.tariffs.firstOrNull { it.id == id }?.multiplier?.takeIf {
                    // Multipliers outside this scale or range are dropped like missing ones, not
                    // clamped.
                    it.scale() in -2..12 && it > BigDecimal.ZERO && it <= BigDecimal(100)
                }
            }
            val inner = ring.take(8).filterNotNull()
            val outer = ring.drop(8).filterNotNull()
            RadarTariff(
                id,
                name,
                average(inner + outer),
                null,
                null,
                area = RadarTariffArea(average(inner), average(outer), inner.size, outer.size),
            )
        }
        return RadarData(currency, tariffs)
    }

    private fun earthMeters(a: GeoPoint, b: GeoPoint): Double {
        val φ1 = Math.toRadians(a.latitude)
        val φ2 = Math.toRadians(b.latitude)
        val h = sin((φ2 - φ1) / 2).pow(2) +
            cos(φ1) * cos(φ2) *
            sin(Math.toRadians(b.longitude - a.longitude) / 2).pow(2)
        // The clamp keeps rounding from pushing h past 1, which would make asin return NaN.
        return 2 * 6_371_008.8 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /**
     * An empty list yields zero, so a tariff with no valid samples averages 0.
     */
    private fun average(values: List<BigDecimal>): BigDecimal =
        if (values.isEmpty()) BigDecimal.ZERO else values.fold(BigDecimal.ZERO, BigDecimal::add)
            .divide(BigDecimal(values.size), MathContext.DECIMAL128)
}

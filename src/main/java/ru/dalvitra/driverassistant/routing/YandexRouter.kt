/*
 * Computes driving distance and duration between two points with the Yandex routing API, using
 * realtime traffic. route checks the key and both coordinates, builds the request URL, fetches the
 * body through the injected transport, and totals the step lengths and durations across all legs.
 * A blank key, an out-of-range point, a null body, a thrown exception, a non-OK leg or an
 * implausible total each yields null instead of an error.
 */
package ru.dalvitra.driverassistant.routing

import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlin.math.roundToInt

import org.json.JSONObject

class YandexRouter(
    private val apiKey: String,
    private val transport: HttpsTransport = DefaultHttpsTransport,
) : Router {
    override fun route(from: GeoPoint, to: GeoPoint) =
        if (apiKey.isBlank() || !valid(from) || !valid(to)) null else try {
            transport.get(requestUrl(from, to))?.let(::parseMetrics)
        } catch (e: Exception) {
            null
        }

    private fun requestUrl(from: GeoPoint, to: GeoPoint) =
        URL("$ENDPOINT?apikey=${encode(apiKey)}&waypoints=${encode("${from.latitude},${from.longitude}|${to.latitude},${to.longitude}")}&mode=driving&traffic=realtime")

    private fun parseMetrics(json: String): RouteMetrics? {
        val legs = JSONObject(json).getJSONObject("route").getJSONArray("legs")
        if (legs.length() == 0) return null
        var distance = 0.0
        var duration = 0.0
        var steps = 0
        repeat(legs.length()) {
            val leg = legs.getJSONObject(it)
            // Any leg not OK discards the whole route, because this return leaves parseMetrics
            // from inside repeat.
            if (leg.getString("status") != "OK") return null
            val legSteps = leg.getJSONArray("steps")
            repeat(legSteps.length()) { step ->
                val entry = legSteps.getJSONObject(step)
                distance += entry.getDouble("length")
                duration += entry.getDouble("duration")
                steps++
            }
        }
        if (steps == 0 || !distance.isFinite() || !duration.isFinite()) return null
        // Reject implausible routes: up to 2000 km and one week of driving
        return RouteMetrics(distance.roundToInt(), duration.roundToInt()).takeIf {
            it.distanceMeters in 1..2_000_000 && it.durationSeconds in 1..604_800
        }
    }

    private fun valid(point: GeoPoint) =
        point.latitude.isFinite() && point.latitude in -90.0..90.0 && point.longitude.isFinite() && point.longitude in -180.0..180.0

    private fun encode(value: String) = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    private companion object {
        const val ENDPOINT = "https://api.routing.yandex.net/v2/route"
    }
}

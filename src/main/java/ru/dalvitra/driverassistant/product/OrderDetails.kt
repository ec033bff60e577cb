/*
 * Holds one order's route, stage timestamps, GPS track, pickup distance and tax regime, validates
 * them on construction, and converts them to and from org.json objects. encode writes all eight
 * keys, absent values included, and decode requires exactly that key set, so encode's output
 * passes decode's key checks. Timestamps are epoch milliseconds in memory and ISO-8601 instant
 * strings in JSON. decode builds its result through the constructor, so the init checks also apply
 * to decoded data.
 */
package ru.dalvitra.driverassistant.product

import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Полные данные заказа: точки маршрута, таймстемпы ключевых переходов, трек,
 * расстояние подачи и налоговый режим.
 *
 *  - При `route.size > 20` или `track.size > 128` экземпляр не собирается.
 *
 *  - Таймстемпы неотрицательны и идут по порядку; отсутствующие остаются `null`.
 *
 *  - [decode] принимает только известный набор ключей, иначе `IllegalArgumentException`.
 *
 * Сам класс хранит в памяти абсолютные таймстемпы `Long?` (epoch millis). На диск они
 * сериализуются как RFC-3339 и разбираются через `OffsetDateTime`.
 */
data class OrderDetails(
    val route: List<OrderPoint>,
    val startedAt: Long?,
    val arrivedAt: Long?,
    val transportingAt: Long?,
    val endedAt: Long?,
    val pickupMeters: Long?,
    val track: List<OrderTrackPoint> = emptyList(),
    val taxRegime: String? = null,
) {
    init {
        require(route.size <= MAX_POINTS && track.size <= MAX_TRACK_POINTS)
        val times = listOfNotNull(startedAt, arrivedAt, transportingAt, endedAt)
        // Nulls are dropped before the order check, so only present stamps are compared; equal
        // stamps pass. Example: startedAt 100, arrivedAt null, endedAt 50 gives [100, 50], which
        // differs from its sorted form and fails.
        require(times.all { it >= 0 } && times == times.sorted())
        // Track points must be non-decreasing by time; two points with the same time are allowed.
        require(track.zipWithNext().all { (a, b) -> a.at <= b.at })
        // Zero is allowed; the upper bound is inclusive.
        require(pickupMeters == null || pickupMeters in 0..1_000_000)
        require(taxRegime == null || taxRegime == "patent")
    }

    /**
     * Адрес — чувствительные данные, поэтому строковое представление их не печатает.
     */
    override fun toString(): String = "OrderDetails(redacted)"

    /**
     * Истёк ли срок хранения: с окончания заказа прошло больше 90 дней.
     * Без [endedAt] данные не истекают.
     */
    fun expired(now: Long): Boolean = endedAt != null && now - endedAt > EXPIRY_MS

    // Сериализация для хранения: отсутствующие значения пишутся как JSONObject.NULL.
    fun encode(): JSONObject = JSONObject()
        .put(
            "route",
            JSONArray(
                route.map {
                    JSONObject()
                        .put("address", it.address)
                        .put("lat", it.latitude ?: JSONObject.NULL)
                        .put("lon", it.longitude ?: JSONObject.NULL)
                },
            ),
        )
        .put("started_at", startedAt.encodeStamp())
        .put("arrived_at", arrivedAt.encodeStamp())
        .put("transporting_at", transportingAt.encodeStamp())
        .put("ended_at", endedAt.encodeStamp())
        .put("pickup_m", pickupMeters ?: JSONObject.NULL)
        .put("tax_regime", taxRegime ?: JSONObject.NULL)
        .put(
            "track",
            JSONArray(
                track.map {
                    JSONObject()
                        .put("lat", it.latitude)
                        .put("lon", it.longitude)
                        .put("at", it.at.encodeStamp())
                        .put("status", it.status)
                },
            ),
        )

    companion object {
        // 90 days × 86,400,000 ms per day = 7,776,000,000. expired uses a strict greater-than, so
        // exactly 90 days after endedAt is not yet expired.
        private const val EXPIRY_MS = 7_776_000_000L
        private const val MAX_POINTS = 20
        private const val MAX_TRACK_POINTS = 128

        fun decode(o: JSONObject): OrderDetails {
            // Set equality rejects both missing and extra keys, so an absent value must appear as
            // JSON null rather than being left out.
            require(
                o.keys().asSequence().toSet() == setOf(
                    "route", "started_at", "arrived_at", "transporting_at", "ended_at",
                    "pickup_m", "track", "tax_regime",
                ),
            )
            val routeJson = o.getJSONArray("route")
            val trackJson = o.getJSONArray("track")
            // The size limits are checked before any element is parsed, so an oversized array
            // fails early; the constructor checks them again.
            require(routeJson.length() <= MAX_POINTS && trackJson.length() <= MAX_TRACK_POINTS)
            // Расстояние подачи принимается только целым числом.
            val pickupMeters = if (o.isNull("pickup_m")) {
                null
            } else {
                o.get("pickup_m").let {
                    // A fractional value such as 12.5 fails here instead of being truncated.
                    require(it is Int || it is Long)
                    (it as Number).toLong()
                }
            }
            val route = (0 until routeJson.length()).map { i ->
                val point = routeJson.getJSONObject(i)
                require(point.keys().asSequence().toSet() == setOf("address", "lat", "lon"))
                // The address must be a string, but either coordinate may be null.
                OrderPoint(point.getString("address"), decodeCoord(point, "lat"), decodeCoord(point, "lon"))
            }
            val startedAt = decodeStamp(o, "started_at")
            val arrivedAt = decodeStamp(o, "arrived_at")
            val transportingAt = decodeStamp(o, "transporting_at")
            val endedAt = decodeStamp(o, "ended_at")
            val track = (0 until trackJson.length()).map { i ->
                val point = trackJson.getJSONObject(i)
                require(point.keys().asSequence().toSet() == setOf("lat", "lon", "at", "status"))
                // Unlike route points, track points require both coordinates, so a null lat or lon
                // fails here.
                OrderTrackPoint(
                    requireNotNull(decodeCoord(point, "lat")),
                    requireNotNull(decodeCoord(point, "lon")),
                    OffsetDateTime.parse(point.getString("at")).toInstant().toEpochMilli(),
                    point.getString("status"),
                )
            }
            val taxRegime = if (o.isNull("tax_regime")) null else o.getString("tax_regime")
            return OrderDetails(route, startedAt, arrivedAt, transportingAt, endedAt, pickupMeters, track, taxRegime)
        }

        // Instant.toString writes UTC with a trailing Z; for example, 0 becomes
        // 1970-01-01T00:00:00Z.
        private fun Long.encodeStamp(): String =
            Instant.ofEpochMilli(this).toString()

        // This returns JSONObject.NULL instead of null because org.json removes a key that is put
        // with a null value, and decode would then reject the object.
        private fun Long?.encodeStamp(): Any = this?.encodeStamp() ?: JSONObject.NULL

        private fun decodeStamp(obj: JSONObject, key: String): Long? =
            if (obj.isNull(key)) {
                null
            } else {
                // Any offset is accepted and converted to the same instant, so +03:00 input does
                // not round-trip as written; encode writes it back in UTC.
                OffsetDateTime.parse(obj.getString(key)).toInstant().toEpochMilli()
            }

        private fun decodeCoord(obj: JSONObject, key: String): Double? =
            if (obj.isNull(key)) {
                null
            } else {
                obj.get(key).let {
                    // Any JSON number is accepted and widened to Double; strings and booleans
                    // fail.
                    require(it is Number)
                    it.toDouble()
                }
            }
    }
}

/*
 * Stands in for Yandex Go's routestats (POST https://ya-authproxy.taxi.yandex.ru/3.0/routestats;
 * radar/RadarClient.kt). Computes each tariff's multiplier at the requested point from
 * stubs/data/routestats.json: a demand zone raises a tariff's multiplier from 1 at its edge to the
 * zone's demand at its centre (the highest zone wins, one decimal); the price is the tariff's base
 * price times the multiplier. While failWith is set, every request gets that HTTP status.
 */
package ru.dalvitra.driverassistant.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

class RouteStatsStandIn {
    @Volatile var failWith: Int? = null

    fun handle(call: Call) {
        failWith?.let { return call.fail(it, "unavailable") }
        if (call.method != "POST" || call.path != "/3.0/routestats") return call.fail(404, "not_found")
        val point = call.json.getJSONArray("route").getJSONArray(0)
        val lon = point.getDouble(0)
        val lat = point.getDouble(1)
        val data = JSONObject(File(StandIns.data, "routestats.json").readText())
        val zones = data.getJSONArray("zones").let { z -> (0 until z.length()).map { z.getJSONObject(it) } }
        val tariffs = data.getJSONArray("tariffs")
        val levels = JSONArray()
        for (i in 0 until tariffs.length()) {
            val tariff = tariffs.getJSONObject(i)
            val id = tariff.getString("class")
            val multiplier = zones.maxOfOrNull { zone ->
                val near = 1 - distanceMeters(lat, lon, zone.getDouble("lat"), zone.getDouble("lon")) / zone.getDouble("radius_m")
                1 + (zone.optJSONObject("demand")?.optDouble(id, 1.0) ?: 1.0).minus(1) * near.coerceAtLeast(0.0)
            }.let { BigDecimal(maxOf(it ?: 1.0, 1.0)).setScale(1, RoundingMode.HALF_UP) }
            val price = BigDecimal(tariff.getInt("base_price")).multiply(multiplier).setScale(0, RoundingMode.HALF_UP)
            levels.put(
                JSONObject().put("class", id).put("name", tariff.getString("name")).put("price", "$price ₽")
                    .put("price_raw", price.toInt()).put("is_hidden", false).put("paid_options", JSONObject().put("value", multiplier)),
            )
        }
        call.reply(JSONObject().put("currency_rules", JSONObject().put("code", data.getString("currency"))).put("service_levels", levels))
    }
}

/*
 * Stands in for the Yandex HTTP Geocoder (GET https://geocode-maps.yandex.ru/v1/;
 * routing/YandexGeocoder.kt) and Router (GET https://api.routing.yandex.net/v2/route;
 * routing/YandexRouter.kt). The geocoder looks the address up in stubs/data/addresses.tsv
 * (address, latitude, longitude; every word of the query must occur in the address); the router
 * answers straight lines between the waypoints at an average city speed.
 */
package ru.dalvitra.driverassistant.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class YandexMapsStandIn {
    fun geocode(call: Call) {
        if (call.method != "GET" || call.path != "/v1/") return call.fail(404, "not_found")
        if (call.query["apikey"].isNullOrBlank()) return call.fail(403, "forbidden")
        val words = call.query["geocode"].orEmpty().lowercase().split(Regex("[\\s,.]+")).filter(String::isNotBlank)
        val found = File(StandIns.data, "addresses.tsv").readLines().map { it.split('\t') }.filter { it.size == 3 }
            .firstOrNull { row -> words.isNotEmpty() && words.all { it in row[0].lowercase() } }
        val member = found?.let {
            "<featureMember><GeoObject><name>${it[0]}</name><Point><pos>${it[2]} ${it[1]}</pos></Point></GeoObject></featureMember>"
        }.orEmpty()
        val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><ymaps><GeoObjectCollection><metaDataProperty>" +
            "<GeocoderResponseMetaData><found>${if (found == null) 0 else 1}</found></GeocoderResponseMetaData>" +
            "</metaDataProperty>$member</GeoObjectCollection></ymaps>"
        call.reply(200, xml.toByteArray(), "text/xml; charset=utf-8")
    }

    fun route(call: Call) {
        if (call.method != "GET" || call.path != "/v2/route") return call.fail(404, "not_found")
        if (call.query["apikey"].isNullOrBlank()) return call.fail(403, "forbidden")
        val points = call.query["waypoints"].orEmpty().split('|').map { p -> p.split(',').map(String::toDouble) }
        require(points.size >= 2 && points.all { it.size == 2 })
        val legs = JSONArray()
        points.zipWithNext { from, to ->
            val length = distanceMeters(from[0], from[1], to[0], to[1])
            legs.put(
                JSONObject().put("status", "OK").put(
                    "steps",
                    JSONArray().put(JSONObject().put("length", length).put("duration", length / CITY_SPEED_MPS)),
                ),
            )
        }
        call.reply(JSONObject().put("route", JSONObject().put("legs", legs)))
    }

    private companion object {
        /** 25 km/h. */
        const val CITY_SPEED_MPS = 25_000.0 / 3600
    }
}

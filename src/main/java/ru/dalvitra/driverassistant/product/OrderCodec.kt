/*
 * Converts IncomingOrder to and from a JSON string with org.json; decode reads back the keys that
 * encode writes, and hands nested details and calculation to their own encode and decode.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONArray
import org.json.JSONObject

object OrderCodec {
    fun encode(order: IncomingOrder): String = JSONObject().apply {
        order.calculation?.let { put("calculation", it.encode()) }
        order.details?.let { put("details", it.encode()) }
        put("route", JSONArray(order.route))
        put("id", order.id)
        put("revision", order.revision)
        put("source", order.source)
        put("status", order.status)
        // org.json drops a key that is put with null, so JSONObject.NULL keeps each nullable field
        // present as an explicit null.
        put("receivedAt", order.receivedAt ?: JSONObject.NULL)
        put("completedAt", order.completedAt ?: JSONObject.NULL)
        put("gross", order.gross ?: JSONObject.NULL)
        put("aggregator", order.aggregator ?: JSONObject.NULL)
        put("park", order.park ?: JSONObject.NULL)
        put("tax", order.tax ?: JSONObject.NULL)
        put("meters", order.meters ?: JSONObject.NULL)
        put("unpaidTax", order.unpaidTax ?: JSONObject.NULL)
    }.toString()

    fun decode(text: String): IncomingOrder {
        val json = JSONObject(text)
        // isNull is true both for a missing key and for a JSON null, so either case gives null
        // here.
        fun number(name: String): Long? = if (json.isNull(name)) null else json.getLong(name)
        // id, revision, source and status are required, so getString and getLong throw
        // JSONException when they are absent; unpaidTax becomes 0 only when its key is missing,
        // while an explicit null stays null.
        return IncomingOrder(
            id = json.getString("id"),
            revision = json.getLong("revision"),
            source = json.getString("source"),
            receivedAt = number("receivedAt"),
            completedAt = number("completedAt"),
            gross = number("gross"),
            aggregator = number("aggregator"),
            park = number("park"),
            tax = number("tax"),
            meters = number("meters"),
            status = json.getString("status"),
            unpaidTax = if (json.has("unpaidTax")) number("unpaidTax") else 0L,
            route = json.route(),
            details = json.optJSONObject("details")?.let(OrderDetails.Companion::decode),
            calculation = json.optJSONObject("calculation")?.let(OrderCalculation.Companion::decode),
        )
    }
}

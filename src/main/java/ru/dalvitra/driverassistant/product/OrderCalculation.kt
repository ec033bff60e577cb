/*
 * Holds an order's calculation facts with checked ranges and a version 1 JSON form, and extends
 * IncomingOrder to read tax and distance from them. The stored calculation wins; otherwise one is
 * built from details without a track distance.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONObject

/** Calculation facts of an order with a versioned JSON form. */
data class OrderCalculation(
    val startedAt: Long?,
    val pickupMeters: Long?,
    val taxRegime: String?,
    val trackMeters: Long? = null,
) {
    /**
     * Distances are limited to 0..1,000,000 and the only accepted tax regime is patent.
     */
    init {
        require(startedAt == null || startedAt >= 0)
        require(pickupMeters == null || pickupMeters in 0..1_000_000)
        require(taxRegime == null || taxRegime == "patent")
        require(trackMeters == null || trackMeters in 0..1_000_000)
    }

    /**
     * Null fields are written as explicit JSON null, except trackMeters, which is left out; this
     * matches the key check in decode.
     */
    fun encode(): JSONObject = JSONObject()
        .put("version", 1)
        .put("startedAt", startedAt ?: JSONObject.NULL)
        .put("pickupMeters", pickupMeters ?: JSONObject.NULL)
        .put("taxRegime", taxRegime ?: JSONObject.NULL)
        .apply { trackMeters?.let { put("trackMeters", it) } }

    companion object {
        fun decode(o: JSONObject): OrderCalculation {
            val keys = o.keys().asSequence().toSet()
            // The key set must match exactly, with trackMeters optional; any extra or missing key
            // fails.
            require(keys - "trackMeters" == setOf("version", "startedAt", "pickupMeters", "taxRegime"))
            require(o["version"] == 1)
            return OrderCalculation(
                decodeNumber(o, "startedAt"),
                decodeNumber(o, "pickupMeters"),
                if (o.isNull("taxRegime")) null else o.getString("taxRegime"),
                decodeNumber(o, "trackMeters"),
            )
        }

        /**
         * A missing key also counts as null here, and doubles or strings are rejected rather than
         * converted.
         */
        private fun decodeNumber(o: JSONObject, name: String): Long? {
            if (o.isNull(name)) return null
            val value = o[name]
            require(value is Int || value is Long)
            return (value as Number).toLong()
        }
    }
}

/**
 * Patent-regime orders report zero withheld and due tax; other orders pass their stored values
 * through, null included.
 */
fun IncomingOrder.excludesTax(): Boolean = calculationFacts()?.taxRegime == "patent"
fun IncomingOrder.withheldTax(): Long? = if (excludesTax()) 0L else tax
fun IncomingOrder.dueTax(): Long? = if (excludesTax()) 0L else unpaidTax

/** Best known distance: calculation track, then order meters, then pickup distance. */
fun IncomingOrder.knownDistance(): Long? = calculationFacts()?.trackMeters ?: meters ?: calculationFacts()?.pickupMeters

fun IncomingOrder.calculationFacts(): OrderCalculation? = calculation ?: details?.let {
    OrderCalculation(it.startedAt, it.pickupMeters, it.taxRegime)
}

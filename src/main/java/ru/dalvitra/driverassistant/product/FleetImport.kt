/*
 * Decodes a fleet JSON feed into IncomingOrder values after checking its schema and owner. Each
 * record is validated and checked for duplicates, but only order records become results;
 * transaction records are skipped. Malformed structure throws, while an unusable fare or
 * commission amount becomes null instead.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.time.OffsetDateTime
import org.json.JSONObject

/** Decodes the server fleet import feed into incoming orders. */
internal object FleetImport {
    fun decode(feed: JSONObject, owner: String): List<IncomingOrder> {
        require(feed.decodeInteger("schema_version") == 1L && feed.getString("user_id") == owner)
        val sequence = feed.decodeInteger("sequence")
        val source = feed.getJSONArray("records")
        // A feed with more than 4,000 records throws before any record is read.
        require(source.length() <= 4_000)
        val identities = mutableSetOf<String>()
        return buildList {
            repeat(source.length()) { index ->
                val value = source.getJSONObject(index)
                require(value.decodeInteger("schema_version") == 1L && value.getString("source") == "yandex_fleet")
                val revision = value.decodeInteger("revision")
                // A record's revision must lie between 1 and the feed's sequence, inclusive.
                require(revision in 1..sequence)
                val kind = value.getString("kind")
                require(kind in listOf("order", "transaction"))
                val raw = value.getString("id")
                // Duplicates are detected per kind, so an order and a transaction may share an id.
                require(raw.isNotBlank() && raw.length <= 256 && identities.add("$kind:$raw"))
                if (kind == "transaction") return@repeat
                val fare = if (!value.isNull("price")) {
                    val text = value.getString("price")
                    require(text.length <= 20 && text.matches(Regex("-?[0-9]+(\\.[0-9]{1,4})?")))
                    // Amounts with more than two decimals make longValueExact throw, which becomes
                    // null. For example, "123.45" gives 12345, while "1.005" and "-1" both give
                    // null.
                    runCatching { BigDecimal(text).movePointRight(2).longValueExact() }.getOrNull()?.takeIf { it >= 0 }
                } else null
                val status = when (value.getString("status")) {
                    "complete" -> "completed"
                    "cancelled" -> "cancelled"
                    else -> "in_progress"
                }
                // SHA-256 of the raw fleet id, lower-case hex
                val hash = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it.toInt() and 0xff) }
                val distance = if (value.isNull("distance_m")) null else value.decodeInteger("distance_m").also { require(it <= 1_000_000) }
                val details = value.optJSONObject("details")?.let(OrderDetails::decode)
                // An explicit calculation object takes precedence. Otherwise one is built from the
                // details, with an optional track distance.
                val calculation = when {
                    value.has("calculation") -> OrderCalculation.decode(value.getJSONObject("calculation"))
                    details != null -> OrderCalculation(
                        details.startedAt, details.pickupMeters, details.taxRegime,
                        if (value.isNull("track_distance_m")) null else value.decodeInteger("track_distance_m")
                    )
                    else -> null
                }
                val ended = value.decodeTime("ended_at")
                // If booked_at is later than ended_at, the start time is dropped.
                val started = value.decodeTime("booked_at")?.takeUnless { ended != null && it > ended }
                // The hash is 64 lower-case hex characters, so this id meets FleetIdentity.local's
                // check for the plain "fleet:" prefix.
                val sourceId = "fleet:$hash"
                add(IncomingOrder(
                    sourceId, revision = revision, source = "yandex_fleet", receivedAt = started,
                    completedAt = ended, gross = fare,
                    aggregator = value.decodeCommission("aggregator_commission"),
                    park = value.decodeCommission("park_commission"), tax = null,
                    meters = distance, status = status, unpaidTax = null,
                    route = details?.route?.map { it.address }.orEmpty(), details = details,
                    calculation = calculation
                ))
            }
        }
    }

    /**
     * Only JSON integers in the range 0 up to 2^53 exclusive are accepted; negatives, decimals and
     * strings throw.
     */
    private fun JSONObject.decodeInteger(name: String): Long {
        val value = get(name)
        require(value is Int || value is Long)
        val number = (value as Number).toLong()
        require(number in 0 until 9_007_199_254_740_992L)
        return number
    }

    /**
     * Timestamps must carry an offset, and instants before the epoch throw.
     */
    private fun JSONObject.decodeTime(name: String): Long? =
        if (isNull(name)) null else OffsetDateTime.parse(getString(name))
            .toInstant().toEpochMilli().also { require(it >= 0) }

    /**
     * Returns null unless the record's currency_code is RUB. Values outside 0 to 1,000,000 also
     * give null, and the rest are rounded half-up to hundredths, so "12.345" gives 1235.
     */
    private fun JSONObject.decodeCommission(name: String): Long? {
        if (optString("currency_code") != "RUB" || isNull(name)) return null
        val text = getString(name)
        require(text.length <= 20 && text.matches(Regex("-?[0-9]+(\\.[0-9]{1,4})?")))
        val value = BigDecimal(text)
        return value.takeIf { it >= BigDecimal.ZERO && it <= BigDecimal.valueOf(1_000_000) }
            ?.movePointRight(2)?.setScale(0, RoundingMode.HALF_UP)?.longValueExact()
    }
}

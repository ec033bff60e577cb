/*
 * Turns a JSON response into RadarData. It first checks the size limits and that the currency is a
 * valid three-letter code with 0 to 3 fraction digits. Only service levels whose class appears in
 * names are kept, and the first entry for each class wins. Prices are converted to whole minor
 * units of the currency, and tariffs are returned in the insertion order of names. A failed check
 * throws IllegalArgumentException, and missing required keys throw from JSONObject.
 */
package ru.dalvitra.driverassistant.radar

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency

import org.json.JSONObject

object RadarParserV1 {
    const val VERSION = "1.3.0"
    private const val MAX_JSON_BYTES = 256 * 1024

    /**
     * Maps class ids to display names used when an entry has no usable name; its insertion order
     * also sets the order of the result.
     */
    val names: Map<String, String> = linkedMapOf(
        "econom" to "Эконом",
        "business" to "Комфорт",
        "comfortplus" to "Комфорт+",
        "vip" to "Business",
        "ultimate" to "Premier",
        "maybach" to "Élite",
        "child_tariff" to "Детский",
        "minivan" to "Минивэн",
        "premium_van" to "Cruise",
        "intercity" to "Межгород"
    )

    fun parse(json: String): RadarData {
        // The limit is measured in UTF-8 bytes, not characters, so non-Latin text reaches it
        // sooner.
        require(json.toByteArray(Charsets.UTF_8).size <= MAX_JSON_BYTES)
        val root = JSONObject(json)
        val code = root.getJSONObject("currency_rules").getString("code")
        // The format check runs before Currency.getInstance, which throws for codes it does not
        // know.
        require(code.matches(Regex("[A-Z]{3}")))
        val currency = Currency.getInstance(code)
        require(currency.defaultFractionDigits in 0..3)
        val classes = root.getJSONArray("service_levels")
        require(classes.length() <= 100)
        val tariffs = mutableMapOf<String, RadarTariff>()
        for (index in 0 until classes.length()) {
            val item = classes.optJSONObject(index) ?: continue
            val id = item.optString("class")
            val fallback = names[id] ?: continue
            if (tariffs.containsKey(id)) continue
            // price_raw is used when price is missing or does not parse.
            val price = amount(item.opt("price"), currency) ?: amount(item.opt("price_raw"), currency)
            val hidden = item.opt("is_hidden")
            // A discount exists only when is_hidden is exactly false. If paid_options is present,
            // its value must lie in (0, 100]; a paid_options that is not an object yields null.
            // Without paid_options, ONE is used when the price is positive.
            val discount = if (hidden == false) {
                val options = item.optJSONObject("paid_options")
                if (item.has("paid_options")) {
                    decimal(options?.opt("value"))?.takeIf {
                        it.scale() in -2..12 &&
                            it > BigDecimal.ZERO && it <= BigDecimal("100")
                    }
                } else {
                    BigDecimal.ONE.takeIf { price != null && price > 0L }
                }
            } else {
                null
            }
            val surge = amount(
                item.optJSONObject("paid_supply")?.opt("paid_supply_price_raw"),
                currency
            )
            val displayName = item.optString("name").takeIf {
                it.isNotBlank() &&
                    it.length <= 80 &&
                    it.none(Char::isISOControl)
            } ?: fallback
            // is_hidden is kept only when it is a real Boolean; any other type becomes null.
            tariffs[id] = RadarTariff(id, displayName, discount, price, surge, hidden as? Boolean)
        }
        return RadarData(code, tariffs.values.sortedBy { names.keys.indexOf(it.id) })
    }

    /**
     * Group 1 captures the number, with an optional leading word, spaces or no-break spaces as
     * digit grouping, and a comma or dot fraction, followed by an optional currency suffix from a
     * fixed set.
     */
    private val pricePattern = Regex(
        "^(?:от\\s+)?([0-9][0-9 \\u00a0\\u202f]*(?:[.,][0-9]+)?)(?:\\s*(?:руб\\.?|₽|[A-Z]{3}|${Regex.escape("\$SIGN\$\$CURRENCY\$")}))?$"
    )

    /**
     * Strings longer than 40 characters give null and are never parsed.
     */
    private fun decimal(value: Any?) =
        value?.toString()?.takeIf { it.length <= 40 }?.toBigDecimalOrNull()

    /**
     * Returns the amount in minor units. With 2 fraction digits, "1 234,5" becomes "1234.5", then
     * 1234.50, then 123450. "12.345" needs rounding, so setScale throws and the result is null.
     * Values outside 0 to 1e9 also give null.
     */
    internal fun amount(value: Any?, currency: Currency): Long? {
        if (value == null || value == JSONObject.NULL) return null
        val text = value.toString().takeIf { it.length <= 100 } ?: return null
        val match = pricePattern.matchEntire(text.trim().replace('\u00a0', ' ').replace('\u202f', ' '))
            ?: return null
        val number = match.groupValues[1]
            .replace(Regex("[ \\u00a0\\u202f]"), "")
            .replace(',', '.')
        // Amounts with more fraction digits than the currency allows are rejected
        return try {
            BigDecimal(number).takeIf {
                it >= BigDecimal.ZERO && it <= BigDecimal("1000000000")
            }
                ?.setScale(currency.defaultFractionDigits, RoundingMode.UNNECESSARY)
                ?.movePointRight(currency.defaultFractionDigits)
                ?.longValueExact()
        } catch (e: ArithmeticException) {
            null
        }
    }
}

package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import org.json.JSONObject

/**
 * Accepts only version 1 in RUB with exactly these keys and 1 to 128 components; any other shape
 * fails with IllegalArgumentException.
 */
internal fun decodeCommissionDetails(value: JSONObject): Map<String, BigDecimal> {
    require(value.keys().asSequence().toSet() == setOf("version", "currency", "components"))
    require(value.get("version") == 1 && value.getString("currency") == "RUB")
    val values = value.getJSONArray("components")
    require(values.length() in 1..128)
    return buildMap {
        repeat(values.length()) { index ->
            val item = values.getJSONObject(index)
            require(item.keys().asSequence().toSet() == setOf("category_id", "amount"))
            val category = item.getString("category_id")
            // Category ids must be unique within one payload; a repeated id fails instead of
            // overwriting.
            require(category.matches(Regex("[a-zA-Z0-9_:-]{1,100}")) && !containsKey(category))
            val amount = item.get("amount") as? String
                ?: throw IllegalArgumentException("Failed requirement.")
            require(amount.matches(Regex("-?[0-9]{1,7}(\\.[0-9]{1,4})?"))
            )
            val value = BigDecimal(amount)
            require(value.abs() <= BigDecimal(1_000_000))
            // Shifts two places without rounding, so "12.3456" is stored as 1234.56.
            put(category, value.movePointRight(2))
        }
    }
}

/*
 * Holds a fuel price and an electricity price as decimals, each required at construction to lie
 * between zero and 100000000 inclusive. They round-trip through JSON as plain-notation strings.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import org.json.JSONObject

data class EnergyPrices(val fuel: BigDecimal, val electricity: BigDecimal) {
    init {
        listOf(fuel, electricity).forEach {
            require(it >= BigDecimal.ZERO && it <= BigDecimal("100000000"))
        }
    }

    fun encode(): String = JSONObject()
        .put("fuel", fuel.toPlainString())
        .put("electricity", electricity.toPlainString())
        .toString()

    companion object {
        // Falls back to the config's double prices when no explicit pair is set.
        fun from(config: DriverConfig): EnergyPrices =
            config.energyPrices ?: EnergyPrices(
                BigDecimal.valueOf(config.fuelPrice),
                BigDecimal.valueOf(config.electricityPrice),
            )

        // Decoded values pass the same range check, so an out-of-range or non-numeric field
        // throws.
        fun decode(text: String): EnergyPrices = JSONObject(text).let {
            EnergyPrices(BigDecimal(it.getString("fuel")), BigDecimal(it.getString("electricity")))
        }
    }
}

package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

const val SHIFT_PROJECTION_FORMULA = "azimuth-known-finance-v3"

/**
 * Null when gross is unknown. Null deductions are skipped, so they count as zero.
 */
internal fun IncomingOrder.knownOnHand(): BigDecimal? = gross?.let { amount ->
    BigDecimal.valueOf(amount).subtract(listOfNotNull(aggregator, park, withheldTax(this)).fold(BigDecimal.ZERO) { sum, value ->
        sum.add(BigDecimal.valueOf(value))
    })
}

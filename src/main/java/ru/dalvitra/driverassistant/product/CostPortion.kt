/*
 * Pairs a cost source with a BigDecimal amount tied to that source.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

data class CostPortion(
    val source: CostSource,
    val amount: BigDecimal,
)

package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

/**
 * An empty list sums to zero; BigDecimal addition is exact, with no rounding.
 */
internal fun List<CostPortion>.sumMoney(): BigDecimal = fold(BigDecimal.ZERO) { acc, item -> acc + item.amount }

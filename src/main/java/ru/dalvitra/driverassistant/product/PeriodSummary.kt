/*
 * Groups one period's figures under a week label; average, hourly and best may be null.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

data class PeriodSummary(
    val weekLabel: String,
    val onHand: Long,
    val clean: BigDecimal,
    val completed: Int,
    val average: Long?,
    val hourly: Long?,
    val best: Shift?,
)

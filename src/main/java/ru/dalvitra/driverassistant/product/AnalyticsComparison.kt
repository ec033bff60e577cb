/*
 * Pairs a current and a previous analytics period with optional on-hand and cost amounts.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

data class AnalyticsComparison(
    val current: AnalyticsPeriod,
    val previous: AnalyticsPeriod,
    val onHand: BigDecimal?,
    val costs: BigDecimal?
)

/*
 * Day money totals: known income, costs, nullable net, and separate preliminary flags for income
 * and costs.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

data class DayTotal(
    val knownIncome: BigDecimal,
    val costs: BigDecimal,
    val net: BigDecimal?,
    val incomePreliminary: Boolean,
    val costsPreliminary: Boolean,
)

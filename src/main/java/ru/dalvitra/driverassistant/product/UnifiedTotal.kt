/*
 * Derives a net amount from income and costs, carrying gaps from both.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

data class UnifiedTotal(
    val income: FinanceAmount,
    val costs: FinanceAmount,
    val apiCoverageUnknown: Boolean
) {
    val net: FinanceAmount
        get() {
            // Net is null when income is unknown, and missing costs count as zero.
            val knownNet = income.known?.subtract(costs.known ?: BigDecimal.ZERO)
            val gaps = income.gaps + costs.gaps
            return FinanceAmount(knownNet, gaps)
        }
}

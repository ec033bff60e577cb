/*
 * Models an amount that may be partly unknown: known holds the sum of the values present, and gaps
 * records why the others are missing.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

data class FinanceAmount(val known: BigDecimal?, val gaps: Set<FinanceGap> = emptySet()) {
    val complete: Boolean get() = known != null && gaps.isEmpty()
    companion object {
        val ZERO = FinanceAmount(BigDecimal.ZERO)
        fun values(parts: List<BigDecimal?>, gap: FinanceGap): FinanceAmount =
            if (parts.isEmpty()) ZERO else sum(parts.map { FinanceAmount(it, if (it == null) setOf(gap) else emptySet()) })

        // With no known part the sum is null rather than zero, which is why values maps an empty
        // list to ZERO; e.g. 5 plus a gap part gives 5 with that gap.
        fun sum(parts: List<FinanceAmount>): FinanceAmount =
            FinanceAmount(parts.mapNotNull { it.known }.takeIf { it.isNotEmpty() }?.fold(BigDecimal.ZERO, BigDecimal::add), parts.flatMapTo(linkedSetOf()) { it.gaps })
    }
}

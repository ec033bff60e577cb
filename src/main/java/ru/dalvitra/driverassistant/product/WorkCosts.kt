/*
 * Stores one BigDecimal per cost kind; from builds an instance by calling a function per kind, and
 * plus and minus use it to combine kind by kind.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

/** Операционные расходы, разложенные по статьям [WorkCostKind]. */
data class WorkCosts(
    val fuel: BigDecimal = BigDecimal.ZERO,
    val maintenance: BigDecimal = BigDecimal.ZERO,
    val rent: BigDecimal = BigDecimal.ZERO,
    val insurance: BigDecimal = BigDecimal.ZERO,
    val other: BigDecimal = BigDecimal.ZERO
) {
    /**
     * Sum of all five amounts, recomputed on each access rather than cached.
     */
    val total: BigDecimal get() = fuel.add(maintenance).add(rent).add(insurance).add(other)
    operator fun get(kind: WorkCostKind): BigDecimal = when (kind) {
        WorkCostKind.FUEL -> fuel
        WorkCostKind.MAINTENANCE -> maintenance
        WorkCostKind.RENT -> rent
        WorkCostKind.INSURANCE -> insurance
        WorkCostKind.OTHER -> other
    }
    /**
     * Adds per kind, e.g. fuel 10 plus fuel 5 gives fuel 15.
     */
    operator fun plus(other: WorkCosts): WorkCosts = from { this[it].add(other[it]) }
    /**
     * Subtracts per kind; an amount can go negative, since nothing clamps it at zero.
     */
    operator fun minus(other: WorkCosts): WorkCosts = from { this[it].subtract(other[it]) }

    companion object {
        val ZERO = WorkCosts()
        fun from(amount: (WorkCostKind) -> BigDecimal) = WorkCosts(
            amount(WorkCostKind.FUEL), amount(WorkCostKind.MAINTENANCE), amount(WorkCostKind.RENT),
            amount(WorkCostKind.INSURANCE), amount(WorkCostKind.OTHER)
        )
    }
}

/*
 * Holds one shift's cost breakdown and derives total costs and the net result from it, with flags
 * for whether income and costs are known or preliminary.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

data class ShiftFinance(
    val fuel: BigDecimal,
    val maintenance: BigDecimal,
    val rent: BigDecimal,
    val insurance: BigDecimal,
    val other: BigDecimal,
    val unpaidTax: BigDecimal,
    val onHand: BigDecimal,
    val trips: List<TripFinance>,
    val incomeKnown: Boolean = true,
    val incomePreliminary: Boolean = false,
    val costsPreliminary: Boolean = false,
    val calculatedWorkMillis: Long? = null,
) {
    /**
     * Unpaid tax counts as a cost alongside the expense categories.
     */
    val costs: BigDecimal get() = fuel + maintenance + rent + insurance + other + unpaidTax
    /**
     * With onHand 5000 and costs 1200, clean is 3800, and it goes negative when costs exceed
     * onHand.
     */
    val clean: BigDecimal get() = onHand - costs
    // Shift costs not covered by the per-trip costs
    val unallocated: BigDecimal get() = costs - trips.fold(BigDecimal.ZERO) { s, t -> s + t.costs }
}

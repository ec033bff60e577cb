/*
 * Holds the projected days and the counted facts; undated facts are excluded from every day.
 */
package ru.dalvitra.driverassistant.product

data class UnifiedDayProjection(
    val days: List<UnifiedDay>,
    val facts: List<UnifiedMoneyFact>,
) {
    val unallocated: List<UnifiedMoneyFact> get() = facts.filter { it.day == null }
    /**
     * Unallocated facts add only their gap reasons to the totals, never their known amounts.
     */
    fun total(): UnifiedTotal {
        val income = FinanceAmount.sum(days.map { it.income })
        val costs = FinanceAmount.sum(days.map { it.costs })
        return UnifiedTotal(
            income.copy(gaps = income.gaps + unallocated.flatMap { it.income.gaps }),
            costs.copy(gaps = costs.gaps + unallocated.flatMap { it.costs.gaps }),
            days.any { it.apiCoverageUnknown },
        )
    }
}

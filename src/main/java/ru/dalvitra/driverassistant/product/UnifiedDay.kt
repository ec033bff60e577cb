/*
 * Holds one day's separate income and cost amounts and derives the totals, the net and a
 * preliminary flag from them on every read.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.time.LocalDate

data class UnifiedDay(
    val day: LocalDate,
    val manualApplicable: Boolean,
    val manualIncome: FinanceAmount,
    val apiIncome: FinanceAmount,
    val additionalIncome: FinanceAmount,
    val workCosts: FinanceAmount,
    val apiCosts: FinanceAmount,
    val work: List<DayWork>,
    val apiCoverageUnknown: Boolean,
) {
    val formulaVersion: String get() = UNIFIED_DAY_FORMULA
    val income: FinanceAmount get() = FinanceAmount.sum(listOf(manualIncome, apiIncome, additionalIncome))
    val costs: FinanceAmount get() = FinanceAmount.sum(listOf(workCosts, apiCosts))
    /**
     * Unknown known-costs count as zero, but unknown known-income leaves net unknown; for example,
     * income 500 with unknown costs nets 500 and carries both gap sets.
     */
    val net: FinanceAmount
        get() = FinanceAmount(
            known = income.known?.subtract(costs.known ?: BigDecimal.ZERO),
            gaps = income.gaps + costs.gaps,
        )
    val preliminary: Boolean get() = income.gaps.isNotEmpty() || costs.gaps.isNotEmpty() || apiCoverageUnknown
}

/*
 * Turns dayProductAppReviewIncome into a one-argument callback: the shiftId, route and selected
 * states stay fixed, and each UnifiedIncomeDay is passed last.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState

private class DayProductAppReviewIncome12(private val shiftId: MutableState<String>, private val route: MutableState<String>, private val selected: MutableState<String>) : (UnifiedIncomeDay) -> Unit {
    override fun invoke(income: UnifiedIncomeDay) = dayProductAppReviewIncome(shiftId, route, selected, income)
}

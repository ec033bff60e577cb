/*
 * Captures the shiftId, route and selected states; each UnifiedIncomeDay it receives goes to
 * dayProductAppReviewIncome after those three states.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableState

private class DayProductAppReviewIncome20(private val shiftId: MutableState<String>, private val route: MutableState<String>, private val selected: MutableState<String>) : (UnifiedIncomeDay) -> Unit {
    override fun invoke(income: UnifiedIncomeDay) = dayProductAppReviewIncome(shiftId, route, selected, income)
}
